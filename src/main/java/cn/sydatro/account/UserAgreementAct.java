/*
 * Registration-agreement screen titled 用户注册协议, using the base page's defaults.
 */
package cn.sydatro.account;

import cn.sydatro.main.TitledPageAct;

/**
 * 用户注册协议
 */
public class UserAgreementAct extends TitledPageAct {

	public UserAgreementAct() {
		super("用户注册协议");
	}
}
