/*
 * Changes the QQ number: after the base TextEditAct checks pass, inputText must also satisfy
 * TrialChecker.isQq, or a toast is shown.
 */
package cn.sydatro.account;

import cn.sydatro.main.TextEditAct;

import loader.TrialChecker;

/**
 * 修改qq
 *
 *
 */
public class QQEditAct extends TextEditAct {
	@Override
	protected boolean validate() {
		boolean isOk = super.validate();
		if (!isOk) {
			return false;
		}
		isOk = TrialChecker.isQq(inputText);
		if (!isOk) {
			showToast("QQ号不符合规则");
		}
		return isOk;
	}

}
