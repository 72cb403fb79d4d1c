package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 考点精解: the knowledge points of the course by chapter. Extras: "title", "LearnType".
 */
public class KnowledgePointUnitAct extends BaseActivity {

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
