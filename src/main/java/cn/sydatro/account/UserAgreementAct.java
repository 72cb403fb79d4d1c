package cn.sydatro.account;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 用户注册协议
 */
public class UserAgreementAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("用户注册协议");
	}
}
