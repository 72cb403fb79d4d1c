/*
 * Opens a titled page with no fixed title and keeps two extras: the "LearnType" string, and the
 * "fromHomeLive" flag, which is false when the intent does not carry it.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 公开课: the public live courses. Extras: "title", "LearnType", "fromHomeLive" (boolean).
 */
public class PublicCourseLive extends TitledPageAct {

	private String learnType;
	private boolean fromHomeLive;

	public PublicCourseLive() {
		super(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		learnType = getIntent().getStringExtra("LearnType");
		fromHomeLive = getIntent().getBooleanExtra("fromHomeLive", false);
	}
}
