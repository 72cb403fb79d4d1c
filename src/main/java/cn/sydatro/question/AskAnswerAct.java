package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.main.TitledPageAct;

/**
 * 有问必答: questions and answers about a practice question (App.currentQuestion, when it was
 * opened from the question menu).
 */
public class AskAnswerAct extends TitledPageAct {

	/** Whether the open 有问必答 screen is about a practice question. */
	public static boolean hasQuestion = false;

	public AskAnswerAct() {
		super("有问必答");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasQuestion = App.getInstance().currentQuestion != null;
	}

	@Override
	protected void onDestroy() {
		hasQuestion = false;
		super.onDestroy();
	}
}
