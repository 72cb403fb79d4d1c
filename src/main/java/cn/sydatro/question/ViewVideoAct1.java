/*
 * Opens a titled page with no fixed title and keeps the "LearnType" extra; AnalysisFragment starts
 * it with the title 视频解析.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 视频学习: the videos of a study module. Extras: "title", "LearnType".
 */
public class ViewVideoAct1 extends TitledPageAct {

	private String learnType;

	public ViewVideoAct1() {
		super(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		learnType = getIntent().getStringExtra("LearnType");
	}
}
