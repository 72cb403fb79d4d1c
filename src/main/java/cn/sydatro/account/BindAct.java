/*
 * Collects an account and password to link an existing account or, when started with the state
 * extra "create_now", to create a new one with a phone number. In create mode, onCreate changes
 * the hints, button label, agreement row, keyboard and isExistUser flag, then wires the back,
 * retrieve-password, SMS-login and submit clicks. Submit checks the input in order and returns it
 * to the caller with result code 1. The screen makes no network call itself.
 */
package cn.sydatro.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.SmsLoginAct;
import cn.sydatro.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.PriceFormatter;

/**
 * 绑定已有账号或创建新账号；
 * 用户输入账号密码，作为结果返回给调用方
 */
public class BindAct extends BaseActivity {
	private EditText accountEdit, passwordEdit;
	private final int accountType = 1;
	private String userNb;// 账号
	private String userPwd;// 密码
	/**
	 * Sent back as the isExistUser extra. It stays "1" unless create mode sets it to "0", and it
	 * also decides which error toasts the submit handler shows.
	 */
	private String isExistUser = "1";// 账号是否存在 0：不存在 1：存在

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.activity_bind);

		accountEdit = (EditText) findViewById(R.id.txt_account);
		passwordEdit = (EditText) findViewById(R.id.txt_password);

		if ("create_now".equals(getIntent()
				.getStringExtra("state"))) {
			findViewById(
					R.id.lbl_user_agreement_lyt)
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.button_txt))
					.setText("创建并绑定");
			((EditText) findViewById(
					R.id.txt_account))
					.setHint("请输入您的手机号码");
			((EditText) findViewById(
					R.id.txt_password))
					.setHint("设置密码");
			isExistUser = "0";
			// Create mode asks for a phone number, so the field gets the numeric keyboard;
			// validation below still accepts an email as well.
			accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		((TextView) findViewById(R.id.tvTitle_layout_login_title))
				.setText("关联优学网账号");
		// 返回按钮
		findViewById(R.id.bkw_login_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						BindAct.this.finish();
						NBSEventTraceEngine.onClickEventExit();
					}
				});

		// 找回密码
		findViewById(R.id.lbl_find_password)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						startActivity(new Intent(context,
								RetrievePasswordAct.class));
						NBSEventTraceEngine.onClickEventExit();
					}
				});

		// 短信登录
		findViewById(R.id.tvSmsLogin_activity_login)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						Intent intent = new Intent(context, SmsLoginAct.class);
						 startActivityForResult(intent, 1);
						NBSEventTraceEngine.onClickEventExit();
					}
				});

		

		// 提交账号密码
		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						// Checks run in a fixed order and stop at the first failure with one
						// toast: account non-empty, account is a mobile number or email, password
						// non-empty, password at least 6 characters. All are measured after trim,
						// so "  abc12 " counts as 5 characters and is rejected.
						if (!TextUtils.isEmpty(accountEdit.getText()
								.toString().trim())) {
							// 验证账号格式（手机号或邮箱）
							if (PriceFormatter.isMobile(
									accountEdit.getText().toString().trim())
									|| PriceFormatter
											.isEmail(accountEdit
													.getText().toString()
													.trim())) {
								if (!TextUtils.isEmpty(passwordEdit
										.getText().toString().trim())) {
									if (passwordEdit.getText().toString()
											.trim().length() >= 6) {
										// 密码格式正确，返回账号密码
										userNb = accountEdit.getText()
												.toString().trim();
										userPwd = passwordEdit.getText()
												.toString().trim();
										// The trimmed values and the mode flag go back as extras;
										// result code 1 is the code CheckBindAct waits for before
										// relaying them.
										Intent intent =new Intent();
										intent.putExtra("userNb", userNb);
										intent.putExtra("userPwd", userPwd);
										intent.putExtra("isExistUser", isExistUser);
										setResult(1,intent);
										finish();
									} else {
										showToast("密码长度低于6位");
									}
								} else {
									showToast("密码不能为空");
								}
							} else {
								// Error wording follows the mode: phone-number wording in create
								// mode, account wording otherwise.
								if ("0".equals(isExistUser)) {
									showToast("您输入的手机号码错误");
								} else {
									showToast("您输入的优学网账号错误");
								}
							}
						} else {
							if ("0".equals(isExistUser)) {
								showToast("手机号不能为空");
							} else {
								showToast("账号号不能为空");
							}
						}
						NBSEventTraceEngine.onClickEventExit();
					}
				});

		// 焦点改变
		accountEdit
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Ignores hasFocus: any focus change on the account field makes its
						// underline blue and resets the password underline to grey, and the
						// password listener does the reverse.
						findViewById(R.id.txt_account_line)
								.setBackgroundColor(
										getResources().getColor(
												R.color.lbl_blue));
						findViewById(
								R.id.txt_password_line)
								.setBackgroundColor(
										Color.parseColor("#bababa"));// 灰色
					}
				});
		passwordEdit
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						findViewById(R.id.txt_account_line)
								.setBackgroundColor(
										Color.parseColor("#bababa"));// 灰色
						findViewById(
								R.id.txt_password_line)
								.setBackgroundColor(
										getResources().getColor(
												R.color.lbl_blue));
					}
				});
	}


	@Override
	public void onBackPressed() {
		// Leaving by back sets no result, so the caller gets the default cancelled result and no
		// account data.
		super.onBackPressed();
		finish();
	}

}
