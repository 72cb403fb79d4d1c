/*
 * Shows the user's settings screen and keeps it in step with the server. onResume sends request 1
 * for the stored question count and mode. handleResponse copies the reply into fields and
 * MainAct's statics, then posts message 2 so messageHandler writes the values into the labels.
 * onClick passes the fetched choice lists to PersonalSettingsContent for editing. The night switch
 * repaints views through applyTheme and applyTextColors, and records in MainAct.themeChanged
 * whether the final mode differs from the one read at start, which onBackPressed checks. Logout
 * clears the stored login flags and sends request 3, whose reply opens LoginAct.
 */
package cn.sydatro.pc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.LoginAct;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.TextSizeSetting;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.AppUtil;
import loader.CommonParams;
import loader.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalSettings extends BaseActivity implements OnClickListener {

	private LinearLayout questionAmountLayout;
	private LinearLayout questionModelLayout;
	private LinearLayout versionLayout;
	/**
	 * Theme read once by isNightMode while the switch is set up (true when themeMode is 2); later
	 * toggles compare against it.
	 */
	private boolean nightMode;
	private SwitchCompat nightModelSwitch;
	private TextView questionAmountSettings;
	private TextView questionModelSettings;
	private TextView versionSettings;
	/**
	 * Mode titles from the server's modelist; index 0 stands for mode 1 and index 1 for mode 2, as
	 * messageHandler maps them.
	 */
	private ArrayList<String> modelList;
	/**
	 * Question counts from numberlist, kept as strings; PersonalSettingsContent parses each one
	 * back with Integer.parseInt.
	 */
	private ArrayList<String> amountList;
	/**
	 * Stays 0 until request 1 returns, and optInt also gives 0 for a missing field; onClick
	 * refuses to open either editor while this or questionModel is 0.
	 */
	private int questionAmount;
	private int questionModel;
	private TextView editPwd;
	private View rootView;
	private TextView editVideo;
	private TextView feedback;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_settings);
		App.addActivity(this);

		initViews();
	}

	private void initViews() {
		rootView = findViewById(R.id.personal_settings_root);
		// themeMode 2 means night; any other value gets the light background.
		if(themeMode!=2){
			rootView.setBackgroundColor(Color.parseColor("#F8F8F8"));
		}
		else {
			rootView.setBackgroundColor(getResources().getColor(R.color.left_bg_night));
		}

		findViewById(R.id.settings_text_size_layout).setOnClickListener(this);
		findViewById(R.id.btn_login_out).setOnClickListener(this);

		questionAmountLayout = (LinearLayout) findViewById(R.id.settings_question_amount_layout);
		questionAmountLayout.setOnClickListener(this);
		questionModelLayout = (LinearLayout) findViewById(R.id.settings_question_model_layout);
		questionModelLayout.setOnClickListener(this);

		versionLayout = (LinearLayout) findViewById(R.id.settings_version_layout);
		versionLayout.setOnClickListener(this);

		questionAmountSettings = (TextView) findViewById(R.id.question_amount_settings);
		questionModelSettings = (TextView) findViewById(R.id.question_model_settings);

		versionSettings = (TextView) findViewById(R.id.version_settings);
		versionSettings.setText(AppUtil.getVersionName(this));
		
		editPwd = (TextView) findViewById(R.id.settings_edit_pwd);
		editPwd.setOnClickListener(this);
		
		editVideo = (TextView) findViewById(R.id.settings_edit_video);
		editVideo.setOnClickListener(this);//修改视频播放器设置
		
		feedback= (TextView) findViewById(R.id.settings_feedback);
		feedback.setOnClickListener(this);
		
		nightModelSwitch = (SwitchCompat) findViewById(R.id.night_model_settings);
		// Checked before the listener is attached, so showing the saved state doesn't run
		// applyTheme or touch MainAct.themeChanged.
		nightModelSwitch.setChecked(isNightMode());
		nightModelSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				applyTheme(isChecked);
				// True only when the new state differs from the theme read at start. For example,
				// switching on and then off again leaves it false, so onBackPressed won't restart
				// MainAct.
				MainAct.themeChanged = !(nightMode == isChecked);
				// 2 is night and 1 is day, the same values initViews and isNightMode test.
				BaseActivity.themeMode = isChecked?2:1;

			}
		});
	}

	private boolean isNightMode() {
		nightMode = BaseActivity.themeMode==2;
		return nightMode;
	}
	private void applyTheme(boolean isNight) {
		if (isNight) {
			if(rootView!=null){
				rootView.setBackgroundColor(getResources().getColor(R.color.left_bg_night));

			}
			applyTextColors(true);
			// The title bar is a fragment, so it is recoloured through its own setNightMode rather
			// than by applyTextColors.
			TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
			titleFragment.setNightMode(true);
			// Window.setStatusBarColor exists only from API 21, so older devices keep their status
			// bar colour.
			if(Build.VERSION.SDK_INT>=21){
				getWindow().setStatusBarColor(getResources().getColor(R.color.title_bg_night));
			}
		} else {
			if(rootView!=null){
				rootView.setBackgroundColor(Color.parseColor("#F8F8F8"));

			}
			applyTextColors(false);
			TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);

			titleFragment.setNightMode(false);
			if(Build.VERSION.SDK_INT>=21){
				getWindow().setStatusBarColor(getResources().getColor(R.color.title_bg));
			}

		}
	}

	/**
	 * Recolours each label, row background, value text and the logout button by id. Every entry
	 * picks its night colour or its day colour from isNight, so a row added to the layout must
	 * also be added here to follow the theme.
	 */
	private void applyTextColors(boolean isNight) {
		((TextView)findViewById(R.id.text_personal_settings_smart_brush)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.w70000000));
		((TextView)findViewById(R.id.text_personal_settings_general)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.w70000000));
		((TextView)findViewById(R.id.text_personal_settings_softwear)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.w70000000));
		((TextView)findViewById(R.id.text_personal_settings_question_number)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.text_personal_settings_question_model)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.text_personal_settings_textsize)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.settings_edit_video)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.text_personal_settings_nightmodel)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.text_personal_settings_curversion)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.settings_edit_pwd)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));
		((TextView)findViewById(R.id.settings_feedback)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.g333333));


		((LinearLayout)findViewById(R.id.settings_question_amount_layout)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((LinearLayout)findViewById(R.id.settings_question_model_layout)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((LinearLayout)findViewById(R.id.settings_text_size_layout)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((LinearLayout)findViewById(R.id.settings_night_layout)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((LinearLayout)findViewById(R.id.settings_version_layout)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((TextView)findViewById(R.id.settings_edit_pwd)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((TextView)findViewById(R.id.settings_edit_video)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));
		((TextView)findViewById(R.id.settings_feedback)).setBackgroundColor(getResources().getColor(isNight?R.color.act_bg_night:R.color.gffffff));

		((TextView)findViewById(R.id.question_amount_settings)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.line_gray));
		((TextView)findViewById(R.id.question_model_settings)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.line_gray));
		((TextView)findViewById(R.id.version_settings)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.line_gray));
		((TextView)findViewById(R.id.text_size_settings)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.line_gray));

		((Button)findViewById(R.id.btn_login_out)).setTextColor(getResources().getColor(isNight?R.color.text_night:R.color.white));
		((Button)findViewById(R.id.btn_login_out)).setBackgroundColor(getResources().getColor(isNight?R.color.button_press_night:R.color.lbl_blue));

	}

	/**
	 * Runs on the main thread. Message 2, posted once request 1 is parsed, copies questionAmount
	 * and the title for questionModel into the labels.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:

				if (questionAmountSettings != null)
					questionAmountSettings.setText(questionAmount + "");

				try {
					// Modes 1 and 2 map to modelList indices 0 and 1, and any other value leaves
					// the label unchanged. For example, mode 2 with a one-item list makes get(1)
					// throw, and the exception text is shown as a toast.
					switch (questionModel) {
					case 1:
						questionModelSettings.setText(modelList.get(0));
						break;
					case 2:
						questionModelSettings.setText(modelList.get(1));
						break;
					}
				} catch (Exception e) {
					showToast(e.toString());
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Fetched on every resume, so a change saved in PersonalSettingsContent shows up on
		// return.
		loadSettings();
		// The label below maps textSize 1, 2 and 3 to small, medium and large, and any other value
		// to medium.
		Logger.debug("PersonalSettings",BaseActivity.textSize+"");
		((TextView) findViewById(R.id.text_size_settings)).setText((BaseActivity.textSize) == 1 ? "小号"	: (BaseActivity.textSize) == 2 ? "中号" : (BaseActivity.textSize) == 3 ? "大号" : "中号");
		
	}

	@Override
	public void onClick(View v) {
		// Click-tracing enter call, paired with the exit call at the end of the method, which
		// every case reaches through break.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.settings_question_amount_layout:
			// Both lists and both values come only from request 1, so until it has returned the
			// editor is not opened.
			if (amountList == null || amountList.size() == 0) {
				showToast("无法更改");
				break;
			} else if (questionModel == 0 || questionAmount == 0) {
				showToast("无法更改");
				break;
			}
			Logger.debug("personalSettings 0000", amountList.toString());

			// isModel false makes PersonalSettingsContent list counts and tick the one equal to
			// amount. Model and amount are both passed so the save can resend the value that isn't
			// being changed.
			startActivity(new Intent(this, PersonalSettingsContent.class).putExtra("isModel", false)
					.putStringArrayListExtra("list", amountList).putExtra("model", questionModel).putExtra("amount", questionAmount));
			break;
		case R.id.settings_question_model_layout:
			if (modelList == null || modelList.size() == 0) {
				showToast("无法更改");
				break;
			} else if (questionModel == 0 || questionAmount == 0) {
				showToast("无法更改");
				break;
			}

			// isModel true makes the editor tick row model minus 1 and save the tapped row's
			// position plus 1 as the new mode.
			startActivity(new Intent(this, PersonalSettingsContent.class).putExtra("isModel", true)
					.putStringArrayListExtra("list", modelList)
					.putExtra("model", questionModel)
					.putExtra("amount", questionAmount));
			break;
		case R.id.settings_text_size_layout:
			startActivity(new Intent(context, TextSizeSetting.class));
			break;
		
		case R.id.settings_edit_video:/*跳转到修改视频播放器设置界面*/
			
			startActivity(new Intent(this,ModifyVideoSettingAct.class));
			break;
		case R.id.settings_version_layout:
			openMarket();

			break;
		case R.id.settings_edit_pwd:
			startActivity(new Intent(this,ModifyPwdAct.class));
			
			break;
			
		case R.id.settings_feedback://意见反馈
			startActivity(new Intent(this,FeedbackAct.class));
			break;
		case R.id.btn_login_out:

			// Logout runs only from the confirm button; the cancel button has no listener.
			showConfirmDialog(getString(R.string.app_alert), "确认退出？",getString(R.string.app_confirm), new ConfirmDialog.DialogButtonListener() {
				@Override
				public void onButtonClick(int buttonId, View view) {

					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(context);
					// The local login flags are cleared before the server request is sent, so they
					// are false whatever the reply.
					sp.edit().putBoolean("login_state", false).commit();
					sp.edit().putBoolean("weixinlogin", false).commit();
					
					HashMap<String, String> params = new HashMap<String, String>();
					// The session id is read from the current account and merged with the common
					// parameters; the reply arrives in handleResponse as request code 3.
					params.put("sessionid", App.getAccount(context).getSessionid());
					params.putAll(CommonParams.getCommonParams());
					sendRequest("https://api.example/App/loginout.ashx", params, 3);
				}
			}, getString(R.string.app_cancel), null);

			break;
		}
        NBSEventTraceEngine.onClickEventExit();
    }

	/**
	 * Asks the server for the user's current count and mode and the choices for each; the reply
	 * arrives in handleResponse as request code 1.
	 */
	private void loadSettings() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(this).getSessionid());
		params.put("uid", App.getAccount(this).getUid());
		sendRequest("https://api.example/App/brushquestionmode/myset.ashx", params, 1);
	}

	@Override
	protected void handleResponse(JSONObject obj, int requestCode) {
		switch (requestCode) {

		case 1:
			questionAmount = obj.optInt("brushquestion_number");
			questionModel = obj.optInt("brushquestion_mode");
			// Copied into MainAct's statics so code outside this screen reads the latest values.
			MainAct.questionAmount = questionAmount;
			MainAct.questionMode = questionModel;

			JSONArray numberList = obj.optJSONArray("numberlist");
			JSONArray model = obj.optJSONArray("modelist");

			// If numberlist is missing, the null access throws before modelList is rebuilt:
			// amountList is left empty, modelList keeps its previous value, the toast is shown,
			// and message 2 is still sent.
			try {
				amountList = new ArrayList<String>();
				for (int i = 0; i < numberList.length(); i++) {
					amountList.add(numberList.optString(i));
				}
				modelList = new ArrayList<String>();
				for (int i = 0; i < model.length(); i++) {
					// Each mode entry is an object and only its title is kept; its list position
					// stands for the mode number minus 1.
					modelList.add(model.optJSONObject(i).optString("title"));
				}
			} catch (Exception e) {
				showToast("获取数据异常");
				e.printStackTrace();

			}

			messageHandler.sendEmptyMessage(2);

			break;
		case 3:
			// Logout reply: opens the login screen and sets CourseListFragment.needsLogin.
			startActivity(new Intent(context, LoginAct.class));
			CourseListFragment.needsLogin = true;
			break;
		case 4:
			messageHandler.obtainMessage(4).sendToTarget();
			break;
		}
	}

	/**
	 * 处理从后台传来的消息
	 */
	@Override
	public void handleMessage(Message msg) {
		// Every message code ends all tracked activities and exits the app; codes 4 and 1000 first
		// show msg.obj as a toast.
		super.handleMessage(msg);
		switch (msg.what) {
		case 4:
			showToast(String.valueOf(msg.obj));
			App.finishActivities();
			AppUtil.exitApp();
			break;
		case 1000:
			showToast(String.valueOf(msg.obj));
			App.finishActivities();
			AppUtil.exitApp();

			break;
		default:
			App.finishActivities();
			AppUtil.exitApp();

			break;
		}
	}

	private void openMarket() {
		try {
			// The market scheme asks an installed app store to show this package's page. If no
			// activity handles it, startActivity throws and the toast is shown instead.
			Uri uri = Uri.parse("market://details?id="
					+ context.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.createToast(context, "打开应用市场失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, a changed theme starts MainAct again and closes the
		// tracked activities, so the main screen is created under the new themeMode.
		if (MainAct.themeChanged) {
			startActivity(new Intent(context, MainAct.class));
			finish();
			App.finishActivities();
		}
	}

	@Override
	protected void onRequestFailed(int requestCode) {
		super.onRequestFailed(requestCode);
		switch (requestCode) {
		case 3:
			messageHandler.obtainMessage(4).sendToTarget();
			break;
		}
	}
	@Override
	protected void onRequestError(int requestCode) {
		super.onRequestError(requestCode);
		switch (requestCode) {
		case 3:
			messageHandler.obtainMessage(4).sendToTarget();
			break;
		}
	}



}
