/*
 * Verifies an email address in two server steps: having a code sent, then checking the code the
 * user types. The get-code tap validates the format, then either asks the server to check the
 * address (request type 10) or sends the code at once with the token from the intent. A successful
 * check reply supplies a new token and triggers the send through the handler. Every send starts a
 * 60-second button countdown. A correct code either returns result 10 or opens the agreement
 * screen, and the address is saved on the account.
 */
package cn.sydatro.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.TitleHomeFragment;
import cn.sydatro.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.PriceFormatter;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmail extends BaseActivity implements View.OnClickListener {
	private EditText emailEdit;
	private EditText yzmEdit;
	private Button yzmButton;
	private Button nextButton;
	/**
	 * Identifies the pending verification to the server. It comes from the intent or from the
	 * address-check reply and is sent with both the send-code and check-code requests.
	 */
	private String token;
	private String email;
	/**
	 * Read from the "isvalid" extra, or -1 when absent, and replaced by the server's value after a
	 * successful address check; -1 forces a server check on every get-code tap.
	 */
	private int isValid;
	private boolean isSingleBuy;
	private String agreement;
	private JSONObject jsonObject;
	private String zip;
	private int countdown;

	private final int sendYzmType = 1;
	private final int checkYzmType = 2;
	private boolean fromAccountInfoAct;
	private boolean fromSignAgreementAct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		readIntent(getIntent());
		initViews();
	}

	private void readIntent(Intent intent) {
		fromAccountInfoAct = intent.getBooleanExtra("fromAccountInfoAct", false);
		fromSignAgreementAct = intent.getBooleanExtra("fromSignAgreementAct", false);
		zip = intent.getStringExtra("zip");
		token = intent.getStringExtra("token");
		isValid = intent.getIntExtra("isvalid", -1);
		// The agreement fields and jsonObject are read only in this mode, and handleResponse uses
		// them only in the matching branch.
		if (fromSignAgreementAct) {
			agreement = intent.getStringExtra("agreement");
			isSingleBuy = intent.getBooleanExtra("isSingleBuy", false);
			try {
				jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {
		setContentView(R.layout.act_checkemail);
		((TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title))
				.setTitle("验证邮箱");
		emailEdit = (EditText) findViewById(R.id.email_edt);
		yzmEdit = (EditText) findViewById(R.id.email_edt_yzm);
		yzmButton = (Button) findViewById(R.id.emaili_yzm_get);
		nextButton = (Button) findViewById(R.id.email_edt_next);
		yzmButton.setSelected(true);
		yzmButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		if (App.getAccount(context).getEmail() != null) {
			emailEdit.setText(App.getAccount(context).getEmail());
		}

	}

	/**
	 * Created on the activity's thread, so messages and the countdown task posted to it run there;
	 * a sendYzmType message sends the code and starts the countdown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case sendYzmType:
				startCountdown();
				break;

			default:
				break;
			}
		}
	};

	private TimerTask countdownTask = new TimerTask() {
		@Override
		public void run() {
			// Reschedules itself before counting down. With countdown at 61, the first run shows
			// 60s. After the run that reaches 0, the button resets and removeCallbacks cancels the
			// repost just queued, so the label counts 60 down to 1 about a second apart.
			handler.postDelayed(this, 1000);
			countdown = countdown - 1;
			updateCountdownButton();
		}
	};

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.emaili_yzm_get:
			email = emailEdit.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				showToast("请输入邮箱");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			// 验证邮箱
			if (!PriceFormatter.isEmail(email)) {
				showToast("邮箱不符合规则");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			// For 0 or 1, the server check is skipped when the address equals the one stored on
			// the account, and the current token is reused; a changed address is checked first,
			// which yields a new token.
			if (isValid == -1) {
				checkEmail();
			} else if (isValid == 0) {
				if (!TextUtils.equals(email, App.getAccount(context).getEmail())) {
					checkEmail();
				} else {
					// 邮箱未变，直接发送验证码并开始计时
					startCountdown();
				}
			} else if (isValid == 1) {
				if (!TextUtils.equals(email, App.getAccount(context).getEmail())) {
					checkEmail();
				} else {
					startCountdown();
				}
			}
			break;
		case R.id.email_edt_next:
			email = emailEdit.getText().toString().trim();
			// Only emptiness is checked here; whether the code is correct is decided by the
			// server.
			if (yzmEdit.getText().toString().trim().isEmpty()) {
				showToast("请输入验证码");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			checkYzm();
			break;

		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void checkEmail() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("email", email);
		sendRequest("http://api2.exam.example/Api/emailvalid/checkemail.ashx", params, 10);
	}

	private void checkYzm() {
		showLoadingDialog(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("yzm", yzmEdit.getText().toString().trim());
		params.put("token", token);
		sendRequest("http://api2.exam.example/Api/emailvalid/checkyzm.ashx", params, checkYzmType);

	}

	@Override
	protected void handleResponse(JSONObject json, int type) {
		super.handleResponse(json, type);
		dismissLoadingDialog();
		if (type == sendYzmType) {
			int errcode = json.optInt("errcode");
			String errMsg = json.optString("errmsg");
			if (errcode == 0) {
				Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
			}
		} else if (type == checkYzmType) {
			int errcode = json.optInt("errcode");
			String errMsg = json.optString("errmsg");
			if (errcode == 0) {
				if (fromAccountInfoAct) {
					setResult(10);
					finish();
				} else if(fromSignAgreementAct){
					Intent intent = new Intent();
					intent.setClass(context, ViewAgreementAct.class).putExtra("fromSignAgreementAct", true);
					intent.putExtra("isSingleBuy", isSingleBuy);
					intent.putExtra("agreement", agreement);
					intent.putExtra("zip", zip);
					intent.putExtra("jsonObject", jsonObject.toString());
					startActivityForResult(intent, 11);
				}
				// Runs after either branch, so the verified address is stored on the account
				// whichever screen follows.
				App.getAccount(context).setEmail(email);
			} else {
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
			}
		} else if (type == 10) {
			int errcode = json.optInt("errcode");
			if (errcode == 0) {
				isValid = json.optInt("isvalid");
				token = json.optString("token");
				handler.sendEmptyMessage(sendYzmType);
			}
		}
	}

	private void startCountdown() {
		sendYzm();
		// 61 because the task decrements before it updates the button, so the first label reads
		// 60.
		countdown = 61;
		handler.post(countdownTask);
	}

	private void sendYzm() {
		showLoadingDialog(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("token", token);
		sendRequest("http://api2.exam.example/Api/emailvalid/sendyzm.ashx", params, sendYzmType);
	}

	private void updateCountdownButton() {
		if (countdown == 0) {
			yzmButton.setText("获取验证码");
			yzmButton.setEnabled(true);
			handler.removeCallbacks(countdownTask);
		} else {
			yzmButton.setText(String.format("请稍候(%ss)", countdown));
			yzmButton.setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the reposting countdown so it no longer updates the button after destroy.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the agreement screen, whatever its result code, is passed up as result
		// 11 and closes this screen.
		if(requestCode == 11){
			setResult(11);
			finish();
		}
		
	}
}
