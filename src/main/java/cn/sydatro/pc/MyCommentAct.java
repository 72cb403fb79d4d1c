/*
 * Screen that only supplies the title 我的提问 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 我的提问 (my questions)
 */
public class MyCommentAct extends TitledPageAct {

	public MyCommentAct() {
		super("我的提问");
	}
}
