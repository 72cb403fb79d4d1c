/*
 * Changes the mobile number: after the base TextEditAct checks pass, inputText must also satisfy
 * TrialChecker.isMobile, or a toast is shown.
 */
package cn.sydatro.account;

import cn.sydatro.main.TextEditAct;

import loader.TrialChecker;

/**
 * 修改手机
 *
 *
 */
public class MobileEditAct extends TextEditAct {
	@Override
	protected boolean validate() {
		boolean isOk = super.validate();
		if (!isOk) {
			return false;
		}
		isOk = TrialChecker.isMobile(inputText);
		if (!isOk) {
			showToast("手机号不符合规则");
		}
		return isOk;
	}

}
