/*
 * Screen that only supplies the title 意见反馈 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 意见反馈 (feedback)
 */
public class FeedbackAct extends TitledPageAct {

	public FeedbackAct() {
		super("意见反馈");
	}
}
