/*
 * Adds an email-format check after the inherited validation passes; a failure shows a toast and
 * returns false.
 */
package cn.sydatro.account;

import cn.sydatro.main.TextEditAct;

import loader.PriceFormatter;

public class EmailEditAct extends TextEditAct {

	@Override
	protected boolean validate() {
		boolean flag = super.validate();
		if (flag) {
			if (!PriceFormatter.isEmail(inputText)) {
				showToast("邮箱不符合规则");
				flag = false;
			}
		}
		return flag;
	}
}
