/*
 * Lets the user choose between creating a new account and binding an existing one; both choices
 * are handled by BindAct started for a result. The prompt wording depends on the shared
 * LogInActivity.loginType value. When BindAct returns result code 1, its three extras are copied
 * into a new intent and passed up with result code 2 before this screen closes.
 */
package cn.sydatro.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.main.LogInActivity;
import cn.sydatro.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class CheckBindAct extends BaseActivity implements View.OnClickListener {


	private TextView loginMethodView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkbind);
		loginMethodView = (TextView) findViewById(R.id.login_method);
		findViewById(R.id.create_now).setOnClickListener(this); 
		findViewById(R.id.bind_now).setOnClickListener(this);
		findViewById(R.id.bkw_login_back).setOnClickListener(this);
		if("1".equals(LogInActivity.loginType)){
			loginMethodView.setText("只差一步完成设置，以后即可使用微信登录");
		}else{
			loginMethodView.setText("只差一步完成设置，以后即可使用QQ登录");
		}
		
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		Intent intent =null;
		switch (v.getId()) {
		case R.id.create_now:
			intent =new Intent(this,BindAct.class);
			// The state extra puts BindAct into create mode; without it BindAct binds an existing
			// account.
			intent.putExtra("state", "create_now");
			startActivityForResult(intent, 0);
			break;
		case R.id.bind_now:
			intent =new Intent(this,BindAct.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.bkw_login_back:
			finish();
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 1 carries data; BindAct always attaches its extras intent with that code, so
		// data is non-null here. Any other result, such as back, leaves this screen open.
		if(resultCode==1){
			Intent intent =new Intent();
			intent.putExtra("userNb", data.getStringExtra("userNb"));
			intent.putExtra("userPwd", data.getStringExtra("userPwd"));
			intent.putExtra("isExistUser", data.getStringExtra("isExistUser"));
			setResult(2,intent);
			finish();
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
