/*
 * Screen that only supplies the title 签到 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 签到: opened after a successful daily sign-in
 */
public class SignAct extends TitledPageAct {

	public SignAct() {
		super("签到");
	}
}
