package cn.sydatro.main;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;

/**
 * 短信登录
 */
public class SmsLoginAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("短信登录");
	}
}
