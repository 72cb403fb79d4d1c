/*
 * Registers an account by mobile number and password. attemptRegister shows a loading dialog and
 * checks the form locally in a fixed order, then submitRegister posts the encrypted password with
 * device and channel fields. Any reply reaching handleResponse sends the mobile and typed password
 * to LoginAct with registerSuccess set, so LoginAct logs in by itself, and then all registered
 * screens are finished. When started with a "user" extra, onCreate fills the form and presses
 * register without user input.
 */
package cn.sydatro.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.view.CustomToast;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.CommonParams;
import loader.CryptoUtil;
import loader.NetworkUtil;
import loader.TrialChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 注册
 * 
 *
 */
public class RegisterEmailAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Assigned only in attemptRegister and read in handleResponse, so a reply is expected only
	 * after attemptRegister has run.
	 */
	private EditText mobileEdit;
	private Spinner professionSpinner;
	private EditText passwordEdit;
	private TextView professionText;
	private View registerButton;

	private CheckBox agreementCheck;
	private TextView agreementView;

	// what 为 1000 的消息内容以提示显示
	@SuppressLint("HandlerLeak")
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showToast(String.valueOf(msg.obj));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);






		// initViews must come first, since the auto-register below clicks the registerButton it
		// assigns.
		initViews();
		// 创建新账号并绑定 (LogInActivity): the mobile and password typed there are registered at once
		String user = getIntent().getStringExtra("user");
		// Both password fields get the same pwd so the match check passes. Validation still
		// requires the agreement box to be checked.
		if (!TextUtils.isEmpty(user)) {
			((EditText) findViewById(R.id.txt_mobile)).setText(user);
			((EditText) findViewById(R.id.txt_password)).setText(getIntent().getStringExtra("pwd"));
			((EditText) findViewById(R.id.txt_repeat_pwd)).setText(getIntent().getStringExtra("pwd"));
			registerButton.performClick();
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_register_by_email);
		// Spinner items come from R.array.profession; a selection copies its label into
		// professionText through onItemSelected.
		String[] items = getResources().getStringArray(R.array.profession);
		professionSpinner = (Spinner) findViewById(R.id.spinner_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_simple_spinner, items);
		professionSpinner.setAdapter(adapter);
		professionSpinner.setOnItemSelectedListener(this);
		professionText = (TextView) findViewById(R.id.txt_type);
		registerButton = findViewById(R.id.btn_register);
		agreementCheck = (CheckBox) findViewById(R.id.lbl_user_agreement_lyt_checkbox);
		registerButton.setOnClickListener(this);
		// Tapping the profession row opens the spinner by simulating a click on it.
		findViewById(R.id.lyt_type).setOnClickListener(this);

		agreementView = (TextView) findViewById(R.id.lbl_user_agreement_lyt);
		// The string has 12 characters. The spans over 6 to 12 cover its last six, 用户注册协议. If the
		// text changes, the offsets must follow, or setSpan throws and the catch leaves the view
		// with its layout text.
		String str = "已阅读并同意用户注册协议";
		try {

			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 6, 12,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannableString.setSpan(new ClickableSpan(){
				@Override
				public void onClick(View widget) {
					NBSEventTraceEngine.onClickEventEnter(widget, this);
					Intent intent = new Intent(RegisterEmailAct.this, UserAgreementAct.class);
					startActivity(intent);
					NBSEventTraceEngine.onClickEventExit();
				}
			}, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			agreementView.setText(spannableString);
			// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the
			// agreement link does nothing.
			agreementView.setMovementMethod(LinkMovementMethod.getInstance());
		}catch (Exception e){
			e.printStackTrace();
		}



		// hasFocus is ignored; any focus change on a field turns its own underline blue and the
		// other two grey.
		findViewById(R.id.txt_mobile).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				findViewById(R.id.txt_pnone_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.txt_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.txt_confirmpw_line).setBackgroundColor(Color.parseColor("#bababa"));
			}
		});
		findViewById(R.id.txt_password).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				findViewById(R.id.txt_pnone_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.txt_password_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.txt_confirmpw_line).setBackgroundColor(Color.parseColor("#bababa"));
			}
		});
		findViewById(R.id.txt_repeat_pwd).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				findViewById(R.id.txt_pnone_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.txt_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.txt_confirmpw_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			}
		});

	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.lyt_type:
			professionSpinner.performClick();  //模拟点击事件
			break;
		case R.id.btn_register:
			attemptRegister();
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		NBSEventTraceEngine.onItemSelectedEnter(view, position, this);
		// Concatenating with "" turns the adapter item into its string label.
		professionText.setText(parent.getAdapter().getItem(position) + "");
		NBSEventTraceEngine.onItemSelectedExit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * 注册操作开始
	 */
	private void attemptRegister() {
		// The dialog is shown before validation. The failure branch dismisses it, and on success
		// it stays up until the reply arrives.
		showLoadingDialog(false);
		mobileEdit = (EditText) findViewById(R.id.txt_mobile);
		passwordEdit = (EditText) findViewById(R.id.txt_password);
		EditText repeatPwdEdit = (EditText) findViewById(R.id.txt_repeat_pwd);
		String mobile = mobileEdit.getText().toString();
		String profession = professionSpinner.getSelectedItem().toString();
		String password = passwordEdit.getText().toString();
		String repeatPassword = repeatPwdEdit.getText().toString();
		// The mobile number is passed as both mobile and user, so the server receives it as the
		// user name too.
		if (validateInput(mobile, mobile, password, repeatPassword)) {
			try {
				submitRegister(mobile, mobile, profession, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dismissLoadingDialog();
		}
	}

	/**
	 * 校验输入 目标：提升用户友好体验
	 * 
	 * @param mobile
	 *            手机号
	 * @param user
	 *            用户名
	 * @param password
	 *            密码
	 * @param repeatPassword
	 *            重复密码
	 * @return true通过，false不通过
	 */
	private boolean validateInput(String mobile, String user, String password, String repeatPassword) {
		// Checks run in order and only the first failing one shows a toast. For example "12345"
		// with a valid mobile fails the six-character minimum. A missing agreement checkbox skips
		// that check.
		boolean isOk = false;
		if (TextUtils.isEmpty(mobile)) {
			showToast("请输入手机号");
		} else if (!TrialChecker.isMobile(mobile)) {
			showToast("输入的手机号不正确");
		} else if (TextUtils.isEmpty(password)) {
			showToast("请输入密码");
		} else if (TextUtils.isEmpty(repeatPassword)) {
			showToast("请重复输入密码");
		} else if (password.length() < 6) {
			showToast("密码长度低于6位");
		} else if (!password.equals(repeatPassword)) {
			showToast("两次输入的密码不一致");
		} else if (agreementCheck != null && !agreementCheck.isChecked()) {
			CustomToast.createToast(this, "请同意用户注册协议", Toast.LENGTH_SHORT).show();
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * 提交注册信息
	 * 
	 * @param mobile
	 *            手机号码
	 * @param user
	 *            用户名
	 * @param profession
	 *            所选职业
	 * @param password
	 *            密码
	 * @throws Exception
	 *             异常
	 */
	@SuppressWarnings("deprecation")
	private void submitRegister(String mobile, String user, String profession, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("pwd", CryptoUtil.encrypt(password, "<encryption-key>")));
		params.add(new BasicNameValuePair("mobile", mobile));
		// The two literals differ, so projecttype is always sent as "0".
		String projectType = "青年金融家训练营".equals("建筑八大员岗位资格考试") ? "3" : "0";

		
		
		params.add(new BasicNameValuePair("projecttype", projectType));
		params.add(new BasicNameValuePair("ip", NetworkUtil.getIpAddress()));
		params.add(new BasicNameValuePair("platform", "androidapp"));
		params.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("extend", ""));
		// The channel number is read from the integer meta-data BANGKAO_CHANNEL; if that key is
		// absent, Bundle.getInt gives 0.
		params.add(new BasicNameValuePair("market", getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("BANGKAO_CHANNEL")+""));
		params.addAll(CommonParams.asPairs());

		// Request code 0 identifies this reply in handleResponse.
		sendFormRequest("https://api.courses.example/Api/register_v2.ashx", params, 0, false);
	}

	/**
	 * 注册响应
	 * @param responseObj 服务器返回的json
	 * @param requestCode  请求码
	 */
	@Override
	protected void handleResponse(JSONObject responseObj, int requestCode) {
		// responseObj is not read here: whatever the base class passes on counts as a successful
		// registration.
		super.handleResponse(responseObj, requestCode);
		String mobile = mobileEdit.getText().toString();
		MANServiceProvider.getService().getMANAnalytics().userRegister(mobile);  // 手机用户注册
		Intent intent = new Intent(context, LoginAct.class);
		intent.putExtra("user", mobile);
		// The plain password goes to LoginAct, which fills its field and clicks login because
		// registerSuccess is true.
		intent.putExtra("pwd", passwordEdit.getText().toString());
		intent.putExtra("registerSuccess", true);
		startActivity(intent);
		// Called after startActivity, so the LoginAct just requested is launched before the
		// registered screens are finished.
		App.finishActivities();

	}
}
