/*
 * Shows only a title bar titled 短信登录, through TitledPageAct's plain layout.
 */
package cn.sydatro.main;

/**
 * 短信登录
 */
public class SmsLoginAct extends TitledPageAct {

	public SmsLoginAct() {
		super("短信登录");
	}
}
