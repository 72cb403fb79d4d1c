package cn.sydatro.offline;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 离线缓存
 */
public class OffLineManageActivity extends BaseActivity {

	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("离线缓存");
		type = getIntent().getIntExtra("type", 0);
	}
}
