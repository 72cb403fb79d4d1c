/*
 * Opens the 考点精解 page and, once the base class has created it, keeps the knowledge-point codes
 * from the "zhishidian" extra in a field.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 考点精解: the knowledge points of a question. Extra: "zhishidian" (their codes, one a line).
 */
public class KnowledgePointAct extends TitledPageAct {

	private String knowledgeCodes;

	public KnowledgePointAct() {
		super("考点精解");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		knowledgeCodes = getIntent().getStringExtra("zhishidian");
	}
}
