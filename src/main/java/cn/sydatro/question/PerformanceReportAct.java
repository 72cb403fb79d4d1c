package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 学情分析: the study report of a course. Extras: "courseName", "courseid" (Strings).
 */
public class PerformanceReportAct extends BaseActivity {

	private String courseName;
	private String courseId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_titled_page);
		courseName = getIntent().getStringExtra("courseName");
		courseId = getIntent().getStringExtra("courseid");
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("学情分析");
	}
}
