package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 公开课: the public live courses. Extras: "title", "LearnType", "fromHomeLive" (boolean).
 */
public class PublicCourseLive extends BaseActivity {

	private String learnType;
	private boolean fromHomeLive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		learnType = getIntent().getStringExtra("LearnType");
		fromHomeLive = getIntent().getBooleanExtra("fromHomeLive", false);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(getIntent().getStringExtra("title"));
	}
}
