/*
 * Opens a titled page with no fixed title, since the base class gets null, and keeps the
 * "LearnType" extra once the base onCreate has run.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 考点精解: the knowledge points of the course by chapter. Extras: "title", "LearnType".
 */
public class KnowledgePointUnitAct extends TitledPageAct {

	private String learnType;

	public KnowledgePointUnitAct() {
		super(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		learnType = getIntent().getStringExtra("LearnType");
	}
}
