package cn.sydatro.pc;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 视频播放设置 (video player settings)
 */
public class ModifyVideoSettingAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_pc_plain);
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText("视频播放设置");
	}
}
