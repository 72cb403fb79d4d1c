/*
 * Screen that only supplies the title 修改密码 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 修改密码 (change password)
 */
public class ModifyPwdAct extends TitledPageAct {

	public ModifyPwdAct() {
		super("修改密码");
	}
}
