/*
 * Screen that only supplies the title 微信 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 微信 (WeChat)
 */
public class WeChatMyAct extends TitledPageAct {

	public WeChatMyAct() {
		super("微信");
	}
}
