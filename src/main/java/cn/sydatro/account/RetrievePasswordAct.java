/*
 * Password-recovery screen titled 找回密码, showing the base page's default content.
 */
package cn.sydatro.account;

import cn.sydatro.main.TitledPageAct;

/**
 * 找回密码
 */
public class RetrievePasswordAct extends TitledPageAct {

	public RetrievePasswordAct() {
		super("找回密码");
	}
}
