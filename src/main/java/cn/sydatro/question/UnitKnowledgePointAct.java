/*
 * Opens the 考点精解 page and keeps the "ebookunitid" extra from its intent after the base class has
 * set the page up.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 考点精解: the knowledge points of a chapter. Extra: "ebookunitid".
 */
public class UnitKnowledgePointAct extends TitledPageAct {

	private String ebookUnitId;

	public UnitKnowledgePointAct() {
		super("考点精解");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ebookUnitId = getIntent().getStringExtra("ebookunitid");
	}
}
