/*
 * Stand-in for com.yyydjk.library.BannerLayout, a banner view library that is not on Maven
 * Central: it shows its image URLs one at a time, moving on every few seconds, with a row of dots
 * that marks the one shown.
 *
 * A library cannot reach the app's request queue, and every request of the app must go through
 * it, so this stand-in fetches nothing: each page is a plain grey panel that carries its URL as
 * its content description.
 */
package com.yyydjk.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BannerLayout extends FrameLayout {

	private static final long INTERVAL_MS = 3000;

	private final List<ImageView> pages = new ArrayList<ImageView>();
	private final LinearLayout indicator;
	private int current;

	/**
	 * Pages change only on this timer, while the library's pages sit in a ViewPager that the user
	 * can also swipe.
	 */
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (pages.size() > 1) {
				show((current + 1) % pages.size());
				postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		indicator = new LinearLayout(context);
		indicator.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params.bottomMargin = dp(8);
		addView(indicator, params);
	}

	/** The image URLs to show, in order; the first is shown at once. */
	public void setViewUrls(List<String> urls) {
		removeCallbacks(next);
		for (ImageView page : pages) {
			removeView(page);
		}
		pages.clear();
		indicator.removeAllViews();
		if (urls != null) {
			for (String url : urls) {
				ImageView page = new ImageView(getContext());
				page.setScaleType(ImageView.ScaleType.CENTER_CROP);
				page.setBackgroundColor(Color.LTGRAY);
				page.setContentDescription(url);
				addView(page, pages.size(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				pages.add(page);

				View dot = new View(getContext());
				LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
				dotParams.leftMargin = dp(3);
				dotParams.rightMargin = dp(3);
				indicator.addView(dot, dotParams);
			}
		}
		indicator.setVisibility(pages.size() > 1 ? VISIBLE : GONE);
		show(0);
		if (pages.size() > 1) {
			postDelayed(next, INTERVAL_MS);
		}
	}

	private void show(int position) {
		current = position;
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).setVisibility(i == position ? VISIBLE : GONE);
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? Color.WHITE : Color.GRAY);
			indicator.getChildAt(i).setBackground(dot);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(next);
		if (pages.size() > 1) {
			postDelayed(next, INTERVAL_MS);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
