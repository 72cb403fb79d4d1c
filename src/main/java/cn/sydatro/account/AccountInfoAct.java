/*
 * Account details screen: shows the cached account's name and four fields and opens an editor for
 * the tapped field. When the editor returns a value, the screen posts it with sessionid and uid to
 * editaccount and then writes it into the cached account. The four arrays run in parallel by
 * index, and that index is the request code that ties an editor's result to its field; the e-mail
 * check uses code 10, outside 0-3.
 */
package cn.sydatro.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Account;
import cn.sydatro.main.TitledPageAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 帐号信息: the account name, then a row each for the mobile, ID-card number, QQ and e-mail. A row
 * opens its editor; the value handed back is saved (editaccount) and shown. 验证邮箱 opens the
 * e-mail check (CheckEmail), which answers 10 once the address is verified.
 */
public class AccountInfoAct extends TitledPageAct implements View.OnClickListener {

	/** The rows with their labels, editors and editaccount fields; a row's index is its request code. */
	private static final int[] ROWS = { R.id.txt_account_info_mobile, R.id.txt_account_info_idcard,
			R.id.txt_account_info_qq, R.id.txt_account_info_email };
	/**
	 * LABELS, EDITORS and FIELDS must keep the order of ROWS.
	 */
	private static final String[] LABELS = { "手机号", "身份证号", "QQ号", "邮箱" };
	private static final Class<?>[] EDITORS = { MobileEditAct.class, IdNumEditAct.class, QQEditAct.class, EmailEditAct.class };
	private static final String[] FIELDS = { "tel", "idcard", "qq", "email" };

	/** The value being saved. */
	private String editedValue;

	public AccountInfoAct() {
		super(R.layout.act_account_info, "帐号信息");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txt_account_info_name)).setText("帐号：" + App.getAccount(context).getUsername());
		for (int row : ROWS) {
			findViewById(row).setOnClickListener(this);
		}
		findViewById(R.id.lbl_account_info_check_email).setOnClickListener(this);
		showRows();
	}

	private String[] values() {
		Account account = App.getAccount(context);
		// Same order as ROWS; showRows prints 暂无 for an empty value.
		return new String[] { account.getTel(), account.getIdCard(), account.getQq(), account.getEmail() };
	}

	private void showRows() {
		String[] values = values();
		for (int i = 0; i < ROWS.length; i++) {
			((TextView) findViewById(ROWS[i])).setText(LABELS[i] + "：" + (TextUtils.isEmpty(values[i]) ? "暂无" : values[i]));
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// After this branch the loop still runs but matches nothing, because the check-email view
		// is not in ROWS.
		if (v.getId() == R.id.lbl_account_info_check_email) {
			startActivityForResult(new Intent(context, CheckEmail.class).putExtra("fromAccountInfoAct", true), 10);
		}
		for (int i = 0; i < ROWS.length; i++) {
			if (v.getId() == ROWS[i]) {
				// The editor gets the label as its title, the current value and a 请输入 hint, and
				// request code i.
				startActivityForResult(new Intent(context, EDITORS[i]).putExtra("title", LABELS[i])
						.putExtra("content", values()[i]).putExtra("hint", "请输入" + LABELS[i]), i);
			}
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 10 with result 10 means the e-mail is now verified, so the rows are redrawn from
		// the account.
		if (requestCode == 10 && resultCode == 10) {
			showRows();
		} else if (requestCode < ROWS.length && resultCode == RESULT_OK && data != null) {
			editedValue = data.getStringExtra("content");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			params.put(FIELDS[requestCode], editedValue);
			sendRequest("http://api.course-app.example/Api/editaccount.ashx", params, requestCode);
		}
	}

	@Override
	protected void handleResponse(JSONObject json, int row) {
		// row picks which field of the cached account takes editedValue, and any row other than
		// 0-2 counts as the e-mail; the JSON body is not read.
		Account account = App.getAccount(context);
		if (row == 0) {
			account.setTel(editedValue);
		} else if (row == 1) {
			account.setIdCard(editedValue);
		} else if (row == 2) {
			account.setQq(editedValue);
		} else {
			account.setEmail(editedValue);
		}
		showRows();
	}
}
