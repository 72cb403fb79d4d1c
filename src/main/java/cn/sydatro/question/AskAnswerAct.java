package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 有问必答: questions and answers about a practice question (App.currentQuestion, when it was
 * opened from the question menu).
 */
public class AskAnswerAct extends BaseActivity {

	/** Whether the open 有问必答 screen is about a practice question. */
	public static boolean hasQuestion = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		hasQuestion = App.getInstance().currentQuestion != null;
		setContentView(R.layout.act_titled_page);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("有问必答");
	}

	@Override
	protected void onDestroy() {
		hasQuestion = false;
		super.onDestroy();
	}
}
