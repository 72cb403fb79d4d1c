package cn.sydatro.pc;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 消息通知 (notices)
 */
public class MessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_pc_plain);
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText("消息通知");
	}
}
