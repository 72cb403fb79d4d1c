/*
 * Adds an ID-card-number check after the inherited validation passes; a failure shows a toast and
 * returns false.
 */
package cn.sydatro.account;

import cn.sydatro.main.TextEditAct;

import loader.PriceFormatter;

public class IdNumEditAct extends TextEditAct {

	@Override
	protected boolean validate() {
		boolean flag = super.validate();
		if (flag) {
			if (!PriceFormatter.isIdCard(inputText)) {
				showToast("身份证号不符合规则");
				flag = false;
			}
		}
		return flag;
	}
}
