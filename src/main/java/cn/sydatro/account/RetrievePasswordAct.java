package cn.sydatro.account;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 找回密码
 */
public class RetrievePasswordAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("找回密码");
	}
}
