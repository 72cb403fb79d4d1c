/*
 * Collects and checks the learner's contact details before an electronic course agreement is
 * signed, then sends the user on to email verification or to reading the agreement. On creation it
 * asks the server whether the account's stored email is verified, and the reply, passed through
 * the handler, sets validState and the button wording. Pressing next validates the form, posts the
 * details to the account endpoint and, alongside, fetches the agreement HTML for the order's
 * course. The agreement's placeholders are filled from the form and the course fields, and
 * validState chooses the next screen; when that screen returns, this one closes.
 */
package cn.sydatro.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.CheckEmail;
import cn.sydatro.account.ViewAgreementAct;
import cn.sydatro.main.TextEditAct;
import cn.sydatro.main.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import loader.ApiRequester;
import loader.PriceFormatter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignAgreementAct extends BaseActivity implements View.OnClickListener {

	/**
	 * Passed on unchanged to the next screen as isSingleBuy.
	 */
	private boolean singleBuy;
	private EditText nameEdit,idCardEdit,mobileEdit,emailEdit,zipEdit;
	private TextView addressText;
	private TextView signTipText;
	private Button nextButton;
	private JSONArray courseList;
	private JSONObject courseItem;
	
	/**
	 * Snapshot of the form, taken in checkForm and again when the agreement arrives;
	 * handleResponse copies these into the cached account after the edit request returns.
	 */
	private String linkman = "",idCard="",tel="",address="",zip="",email="";
	
	//用于取协议 
	private String courseType="";
	/**
	 * These, with courseType, are copied from the chosen course entry in parseCourses and
	 * substituted into the agreement placeholders.
	 */
	private String courseTitle="";
	private String price="";
	private String studyTime="";
	private String project="";
	private View addressLayout;
	private String token = null;//服务器端产生参数,验证邮箱时使用
	
	//邮箱验证状态：-1 未填写，0 未验证，1 已验证
	private int validState = -1;
	
	/**
	 * Order as received in the jsonObject extra; it prefills the form and is forwarded as a string
	 * to the next screen.
	 */
	private JSONObject orderJson;
	
	/**
	 * Message 1 is posted after the email check reply, so the button and tip texts are refreshed
	 * through this handler.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				updateButtons();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_agreement);
		App.addActivity(this);
		// The check is only sent when the account already has an email; otherwise validState stays
		// -1 and updateButtons never runs, so the layout's own texts remain.
		if(!TextUtils.isEmpty(App.getAccount(context).getEmail())){
			checkEmailValid();
		}
		// readIntent must run before bindViews, which reads orderJson to prefill the fields.
		readIntent(getIntent());
		bindViews();
	}
	
	private void readIntent(Intent intent){
		singleBuy = intent.getBooleanExtra("isSingleBuy", false);
		// If the extra is missing or malformed, the exception is only printed, leaving orderJson
		// or courseList null.
		try {
			orderJson = NBSJSONObjectInstrumentation.init(intent.getStringExtra("jsonObject"));
			courseList = NBSJSONArrayInstrumentation.init(orderJson.optString("courselist"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void bindViews(){
		nextButton = (Button) findViewById(R.id.btn_sign_agreement_next);
		signTipText = (TextView) findViewById(R.id.text_sign_agreement);
		
		nameEdit = (EditText) findViewById(R.id.txt_name);
		mobileEdit = (EditText) findViewById(R.id.txt_mobile);
		// The mobile field never takes focus, so it cannot be typed in even when it is enabled.
		mobileEdit.setFocusable(false);
		mobileEdit.setFocusableInTouchMode(false);
		emailEdit = (EditText) findViewById(R.id.txt_emails);
		zipEdit = (EditText) findViewById(R.id.txt_zip);
		addressText = (TextView) findViewById(R.id.lbl_address);
		addressText.setText(orderJson.optString("address"));
		addressLayout = findViewById(R.id.lyt_address);
		idCardEdit = (EditText) findViewById(R.id.txt_idcard);
		String linkman = orderJson.optString("linkman");
		// Fields the order already supplies (name, mobile, ID card) are disabled so they keep the
		// order's values; email and zip always stay editable.
		if(!TextUtils.isEmpty(linkman)){
			nameEdit.setEnabled(false);
		}
		nameEdit.setText(linkman);
		String tel = orderJson.optString("mobile");
		if(!TextUtils.isEmpty(tel)){
			mobileEdit.setEnabled(false);
		}
		mobileEdit.setText(tel);
		zipEdit.setText(orderJson.optString("zip"));
		String email = orderJson.optString("email");
		emailEdit.setText(email);
		addressLayout.setOnClickListener(this);
		String idCard = orderJson.optString("idcard");
		if(!TextUtils.isEmpty(idCard)){
			idCardEdit.setEnabled(false);
		}
		idCardEdit.setText(idCard);
		nextButton.setOnClickListener(this);
	}
	
	private void updateButtons(){
		// Maps the three validState values to texts; any other value leaves the current texts as
		// they are.
		if(validState == -1){
			nextButton.setText("下一步，验证邮箱");
			signTipText.setText("注：请先填写邮箱后，再验证邮箱");
		}else if(validState == 0){
			nextButton.setText("下一步，验证邮箱");
			signTipText.setText("注：请先验证邮箱");
		}else if(validState == 1){
			nextButton.setText("下一步，阅读协议");
			signTipText.setText("注：为了保障您的学习权益，请详细阅读电子协议并在线签署后开始学习");
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		// The address is edited in a separate screen, and its result comes back in
		// onActivityResult with request code 0.
		case R.id.lyt_address:
			Intent addAddressIntent = new Intent(context,TextEditAct.class);
			addAddressIntent.putExtra("title", "编辑地址");
			addAddressIntent.putExtra("content", addressText.getText().toString());
			startActivityForResult(addAddressIntent, 0);
			break;
		case R.id.btn_sign_agreement_next:
			checkForm();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	/**
	 * Checks the fields in a fixed order and toasts only the first problem found. The ID card is
	 * only validated while its field is enabled, that is, when the order had no ID card.
	 */
	private void checkForm(){
		linkman = nameEdit.getText().toString();
		idCard = idCardEdit.getText().toString();
		tel = mobileEdit.getText().toString();
		address = addressText.getText().toString();
		zip = zipEdit.getText().toString();
		email = emailEdit.getText().toString();
		if(TextUtils.isEmpty(linkman)){
			showToast("请输入姓名");
		}else if(TextUtils.isEmpty(tel)){
			showToast("请输入手机号");
		}else if(!PriceFormatter.isMobile(tel)){
			showToast("手机号不符合规则");
		}else if(TextUtils.isEmpty(zip)){
			showToast("请输入邮编");
		}else if(TextUtils.isEmpty(address)){
			showToast("请输入地址");
		}else if(TextUtils.isEmpty(email)){
			showToast("请输入邮箱");
		}else if(!PriceFormatter.isEmail(email)){
			showToast("邮箱格式不正确");
		}else if(idCardEdit.isEnabled()&&
				(TextUtils.isEmpty(idCard)||!PriceFormatter.isIdCard(idCard))){
			showToast("请输入正确的身份证号");
		}else{
			// Both requests start here without waiting for each other: the account update and the
			// agreement fetch.
			submitAccount();
			parseCourses();
		}
	}
	
	private void parseCourses(){
		String courseId="";
		// Each pass overwrites courseItem and courseId, so after the loop both refer to the last
		// entry that parsed, and only that course's agreement is fetched.
		for(int i=0;i<courseList.length();i++){
			try {
				courseItem = courseList.getJSONObject(i);
				courseId = courseItem.getString("courseid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		courseType = courseItem.optString("banxing");
		courseTitle = courseItem.optString("coursename");
		price = courseItem.optString("price");
		studyTime = courseItem.optString("studytime");		
		project = courseItem.optString("project");
		fetchAgreement(courseId);
	}
	
	private void checkEmailValid(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("email", App.getAccount(context).getEmail());
		// Tag 10 routes the reply to the email-verification branch of handleResponse.
		sendRequest("http://api.course-app.example/Api/emailvalid/checkemail.ashx", params, 10);
	}
	
	private void submitAccount(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("linkman", linkman);
		params.put("tel", tel);
		// An empty string is sent rather than leaving out qq when the account has none.
		if(!TextUtils.isEmpty(App.getAccount(context).getQq())){
			params.put("qq", App.getAccount(context).getQq());
		}else {
			params.put("qq", "");
		}
		params.put("email", email);
		params.put("idcard", idCard);
		params.put("address", address);
		// Tag 2 makes handleResponse copy the submitted values into the cached account.
		sendRequest("https://api.course-app.example/Api/editaccount.ashx", params, 2);
	}

	@Override
	protected void handleResponse(JSONObject response, int tag) {
		super.handleResponse(response, tag);
		// Only an errcode of 0 updates validState and token; because optInt returns 0 for a
		// missing key, a reply without errcode counts as success. The button refresh is posted in
		// every case.
		if(tag==10){
			int errcode = response.optInt("errcode");
			if(errcode == 0){
				validState = response.optInt("isvalid");
				token = response.optString("token");
			}
			handler.sendEmptyMessage(1);
		}else if(tag==2){//编辑账户后，更新本地数据
			// These setters run for any tag-2 reply, without checking its errcode.
			App.getAccount(context).setAddress(address);
			App.getAccount(context).setEmail(email);
			App.getAccount(context).setIdCard(idCard);
			App.getAccount(context).setLinkman(linkman);
			App.getAccount(context).setTel(tel);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the address editor; a cancelled result or an empty content keeps the
		// current address.
		if(requestCode==0&&Activity.RESULT_OK==resultCode&&data!=null){
			String content = data.getStringExtra("content");
			if(!TextUtils.isEmpty(content)){
				addressText.setText(content);
			}
		}else if(requestCode==11){
			finish();
		}
	}

	@SuppressWarnings("unchecked")
	private void fetchAgreement(String courseId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("courseid", courseId);
		params.put("coursetype", courseType);
		params.put("datatype", "html");
		ApiRequester.request("http://api.course-app.example/Api/getagreement.ashx", params,
				new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						parseAgreement((String) response);
					}
					public void parseAgreement(String response) {
						try {
							JSONObject object = NBSJSONObjectInstrumentation.init(response);
							int errCode = object.optInt("errcode");
							String errmsg = object.optString("errmsg");
							if (errCode == 0) {
								String agreement = object.optString("agreement");
								if (!TextUtils.isEmpty(agreement)) {
									//获取协议书成功后，更新数据，生成协议书
									linkman = nameEdit.getText().toString();
									idCard = idCardEdit.getText().toString();
									tel = mobileEdit.getText().toString();
									address = addressText.getText().toString();
									zip = zipEdit.getText().toString();
									email = emailEdit.getText().toString();
									// Each token such as {Tel} is replaced with its value;
									// {AddTime} gets the current time formatted as
									// yyyy-MM-dd:HH:mm:ss.
									agreement = PriceFormatter.replace(agreement,"{IDCard}",idCard);
									agreement = PriceFormatter.replace(agreement, "{Tel}", tel);
									agreement = PriceFormatter.replace(agreement, "{Address}", address);
									agreement = PriceFormatter.replace(agreement, "{Zip}", zip);
									agreement = PriceFormatter.replace(agreement, "{Email}", email);
									agreement = PriceFormatter.replace(agreement, "{CourseTime}", studyTime);
									agreement = PriceFormatter.replace(agreement, "{Organizers}", project);
									agreement = PriceFormatter.replace(agreement, "{CourseTitle}", courseTitle);
									agreement = PriceFormatter.replace(agreement, "{Model}", courseType);
									agreement = PriceFormatter.replace(agreement, "{AddTime}", PriceFormatter.getCurrentTime("yyyy-MM-dd:HH:mm:ss"));
									agreement = PriceFormatter.replace(agreement, "{Price}", price);
									agreement = PriceFormatter.replace(agreement, "{LinkMan}", linkman);
									Intent intent = new Intent();
									// States -1 and 0 both go to CheckEmail with the server token;
									// only a verified email (1) goes straight to ViewAgreementAct.
									if(validState==-1){
										intent.setClass(context, CheckEmail.class)
										.putExtra("token", token)
										.putExtra("isvalid", validState)
										.putExtra("fromSignAgreementAct", true);
									}else if(validState==0){
										intent.setClass(context, CheckEmail.class)
										.putExtra("token", token)
										.putExtra("isvalid", validState)
										.putExtra("fromSignAgreementAct", true);
									}else if(validState==1){
										intent.setClass(context, ViewAgreementAct.class)
										.putExtra("fromSignAgreementAct", true);
									}
									intent.putExtra("isSingleBuy", singleBuy);
									intent.putExtra("zip", zip);
									intent.putExtra("agreement", agreement);
									intent.putExtra("jsonObject", orderJson.toString());
									// Request code 11 makes onActivityResult finish this screen
									// when the next one returns.
									startActivityForResult(intent, 11);
								}
							} else {
								// A non-zero errcode shows the server's message; an errcode of 0
								// with an empty agreement only dismisses the dialog.
								showToast(errmsg);
							}
							dismissLoadingDialog();
						} catch (JSONException e) {
							dismissLoadingDialog();
							showToast(R.string.unknown_json);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors only dismiss the dialog and print the error; no message
						// is shown to the user.
						dismissLoadingDialog();
						error.printStackTrace();
					}
				});
	}
	
}
