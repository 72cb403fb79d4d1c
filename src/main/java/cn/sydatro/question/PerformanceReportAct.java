/*
 * Opens the 学情分析 page and reads the course name and course id extras into fields after the base
 * class has created the page. Either field stays null when its extra is absent.
 */
package cn.sydatro.question;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 学情分析: the study report of a course. Extras: "courseName", "courseid" (Strings).
 */
public class PerformanceReportAct extends TitledPageAct {

	private String courseName;
	private String courseId;

	public PerformanceReportAct() {
		super("学情分析");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseName = getIntent().getStringExtra("courseName");
		courseId = getIntent().getStringExtra("courseid");
	}
}
