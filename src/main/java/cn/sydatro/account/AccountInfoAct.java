package cn.sydatro.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Account;
import cn.sydatro.main.TitledPageAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 帐号信息: the account name and e-mail; the e-mail row opens the e-mail check (CheckEmail),
 * which answers 10 once the address is verified.
 */
public class AccountInfoAct extends TitledPageAct implements View.OnClickListener {

	private TextView emailText;

	public AccountInfoAct() {
		super(R.layout.act_account_info, "帐号信息");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txt_account_info_name)).setText("帐号：" + App.getAccount(context).getUsername());
		emailText = (TextView) findViewById(R.id.txt_account_info_email);
		findViewById(R.id.lyt_account_info_email).setOnClickListener(this);
		showEmail();
	}

	private void showEmail() {
		Account account = App.getAccount(context);
		emailText.setText(TextUtils.isEmpty(account.getEmail()) ? "暂无" : account.getEmail());
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		if (v.getId() == R.id.lyt_account_info_email) {
			startActivityForResult(new Intent(context, CheckEmail.class).putExtra("fromAccountInfoAct", true), 10);
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == 10) {
			showEmail();
		}
	}
}
