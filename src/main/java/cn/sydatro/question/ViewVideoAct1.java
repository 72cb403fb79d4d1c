package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 视频学习: the videos of a study module. Extras: "title", "LearnType".
 */
public class ViewVideoAct1 extends BaseActivity {

	private String learnType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		learnType = getIntent().getStringExtra("LearnType");
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(getIntent().getStringExtra("title"));
	}
}
