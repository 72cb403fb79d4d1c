/*
 * Screen that only supplies the title 消息通知 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 消息通知 (notices)
 */
public class MessageActivity extends TitledPageAct {

	public MessageActivity() {
		super("消息通知");
	}
}
