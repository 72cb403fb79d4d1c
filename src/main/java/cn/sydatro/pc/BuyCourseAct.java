/*
 * Pay screen variant that builds the order from its own extras: the price arrives as a double and
 * is formatted here, and the ordered courses become one line each, naming the course and its
 * chosen packages. PalyAct's onCreate calls loadOrder before it fills the order number and price
 * views, so the fields set here are ready by then.
 */
package cn.sydatro.pc;

import android.view.View;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.Classes;
import cn.sydatro.domain.Course;

import loader.PriceFormatter;

import java.util.ArrayList;

/**
 * 购买课程: the pay screen for an upgrade order, which also lists the courses and packages
 * ordered.
 * <p>
 * Extras: "orderid", "orderguid", "orderprice" (double), "courses" (the Course items ordered).
 */
public class BuyCourseAct extends PalyAct {

	@Override
	protected String getScreenTitle() {
		return "购买课程";
	}

	@Override
	protected void loadOrder() {
		orderId = getIntent().getStringExtra("orderid");
		orderGuid = getIntent().getStringExtra("orderguid");
		// A missing price extra is read as 0 before it is formatted.
		orderPrice = PriceFormatter.format(getIntent().getDoubleExtra("orderprice", 0));

		StringBuilder lines = new StringBuilder();
		// A missing list leaves the text empty, and items that are not a Course are skipped rather
		// than failing the cast.
		ArrayList<?> courses = (ArrayList<?>) getIntent().getSerializableExtra("courses");
		if (courses != null) {
			for (Object item : courses) {
				if (!(item instanceof Course)) {
					continue;
				}
				Course course = (Course) item;
				StringBuilder titles = new StringBuilder();
				for (Classes classes : course.getSelectedPackageByType()) {
					if (classes != null) {
						titles.append(titles.length() > 0 ? "、" : "").append(classes.getTitle());
					}
				}
				// Lines are joined with newlines; a course with chosen packages A and B gives
				// "name：A、B", and a course with none is just its name.
				lines.append(lines.length() > 0 ? "\n" : "").append(course.getCourseName());
				if (titles.length() > 0) {
					lines.append("：").append(titles);
				}
			}
		}
		TextView coursesText = (TextView) findViewById(R.id.tvCourses_act_paly);
		coursesText.setText(lines);
		// The view is hidden when no course produced a line.
		coursesText.setVisibility(lines.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
