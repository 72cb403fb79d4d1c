package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 考点精解: the knowledge points of a chapter. Extra: "ebookunitid".
 */
public class UnitKnowledgePointAct extends BaseActivity {

	private String ebookUnitId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		ebookUnitId = getIntent().getStringExtra("ebookunitid");
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("考点精解");
	}
}
