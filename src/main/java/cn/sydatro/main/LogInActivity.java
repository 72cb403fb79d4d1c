/*
 * Routes the sign-in choices of this screen. The account button opens LoginAct directly, while the
 * two third-party buttons record the service in loginType and start CheckBindAct for a result.
 * That answer decides the next screen: an existing account is logged in through LoginAct with the
 * returned number and password, and any other answer sends the same pair to RegisterEmailAct. Both
 * third-party paths share request code 0, so only loginType tells them apart afterwards.
 */
package cn.sydatro.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sydatro.R;
import cn.sydatro.account.CheckBindAct;
import cn.sydatro.account.LoginAct;
import cn.sydatro.account.RegisterEmailAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * The sign-in entrance shown after logging out: the account login, or signing in through WeChat or
 * QQ. No WeChat/QQ sign-in service is available here, so that path goes straight to linking an
 * app account (CheckBindAct), whose account and password are then logged in with LoginAct; a new
 * account is first registered with them (RegisterEmailAct).
 */
public class LogInActivity extends TitledPageAct implements View.OnClickListener {

	/** The third-party service used for signing in: "1" WeChat, "2" QQ. */
	public static String loginType = "";

	/**
	 * Set on the first run and when another user logs in; the side menu then starts again from the
	 * default exam and clears it.
	 */
	public static boolean isFirstRun = false;

	public LogInActivity() {
		super(R.layout.act_log_in, "登录");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_log_in_account).setOnClickListener(this);
		findViewById(R.id.btn_log_in_wechat).setOnClickListener(this);
		findViewById(R.id.btn_log_in_qq).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.btn_log_in_account:
				// No result is awaited here, so LoginAct's outcome never reaches onActivityResult.
				startActivity(new Intent(context, LoginAct.class));
				break;
			case R.id.btn_log_in_wechat:
				loginType = "1";
				// Request code 0 is the one onActivityResult checks, and both services use it.
				startActivityForResult(new Intent(context, CheckBindAct.class), 0);
				break;
			case R.id.btn_log_in_qq:
				loginType = "2";
				startActivityForResult(new Intent(context, CheckBindAct.class), 0);
				break;
			default:
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CheckBindAct answers 2 with the account to use ("userNb", "userPwd") and whether it exists.
		if (requestCode == 0 && resultCode == 2 && data != null) {
			// Only the exact string "1" counts as an existing account; a missing extra or any
			// other value, such as "0", leads to registration.
			if ("1".equals(data.getStringExtra("isExistUser"))) {
				Intent intent = new Intent(context, LoginAct.class);
				intent.putExtra("user", data.getStringExtra("userNb"));
				intent.putExtra("pwd", data.getStringExtra("userPwd"));
				intent.putExtra("registerSuccess", true);
				startActivity(intent);
			} else {
				startActivity(new Intent(context, RegisterEmailAct.class).putExtra("user", data.getStringExtra("userNb"))
						.putExtra("pwd", data.getStringExtra("userPwd")));
			}
		}
	}
}
