/*
 * Full-width popup holding a text-size slider for a reading screen, plus static helpers that
 * restyle that screen. The constructor inflates the layout, passes the focusable flag true and
 * hands the caller's listener to the slider, so the caller decides what each slider move does.
 * showAtLocation sets the slider from TextSizeUtil before showing. setTextSize2 and setNightMode
 * find views by fixed ids and cast them, so the activity's layout must contain every one of those
 * ids, and both save their setting to the default shared preferences with a synchronous commit.
 */
package cn.sydatro.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sydatro.R;

@SuppressWarnings("ResourceType")
public class TextSizePopup extends PopupWindow {

	private SeekBar seekBar;
	private Activity activity;

	/** The text-size slider over the activity; the listener follows the slider. */
	public TextSizePopup(Activity activity, SeekBar.OnSeekBarChangeListener listener) {
		super(android.view.LayoutInflater.from(activity).inflate(R.layout.pop_text_size, null),
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		// The listener is attached once here and stays for the life of the popup.
		seekBar = (SeekBar) getContentView().findViewById(R.id.text_size_seekbar);
		seekBar.setOnSeekBarChangeListener(listener);
		setOutsideTouchable(true);
	}

	/**
	 * The progress value is used directly as sp: progress 18 gives 18sp on both the content and
	 * knowledintro views and saves 18 under textSize.
	 */
	public static void setTextSize2(Activity activity, int progress) {
		((TextView) activity.findViewById(R.id.content)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, progress);

		((TextView) activity.findViewById(R.id.knowledintro)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, progress);
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("textSize", progress).commit();

	}


	public static void setNightMode(boolean night, Activity activity, View pop) {
		// The flag is saved before any view is changed, so it is stored even if a lookup below
		// fails.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("isnight", night).commit();
		Resources res = activity.getResources();
		// Night mode uses white text on black and dark gray; day mode uses gray text, a separate
		// accent color on knowledcount, and white or light gray backgrounds.
		if (night) {
			((TextView) activity.findViewById(R.id.content)).setTextColor(Color
					.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledstudent))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledhold))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledcount))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledcount1))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledbrief))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledintro))
					.setTextColor(Color.rgb(255, 255, 255));
			((TextView) activity.findViewById(R.id.knowledsolution))
					.setTextColor(Color.rgb(255, 255, 255));
			activity.findViewById(R.id.bkw_point_night1).setBackgroundColor(
					Color.rgb(0, 0, 0));
			activity.findViewById(R.id.bkw_point_night2).setBackgroundColor(
					Color.rgb(45, 45, 45));
			activity.findViewById(R.id.bkw_point_night3).setBackgroundColor(
					Color.rgb(45, 45, 45));
			activity.findViewById(R.id.knowledge_layout).setBackgroundColor(
					Color.rgb(45, 45, 45));
			// pop may be null to restyle only the activity; when given, it must contain the four
			// ids below.
			if (pop != null) {
				Drawable pop_layout = res.getDrawable(R.drawable.bkw_point_backgroundblack);
				pop.findViewById(R.id.pop_layout).setBackgroundDrawable(pop_layout);
				pop.findViewById(R.id.pop_layout2).setBackgroundColor(
						Color.rgb(43, 42, 42));
				pop.findViewById(R.id.bkw_point_back_line1)
						.setBackgroundColor(Color.rgb(43, 42, 42));
				pop.findViewById(R.id.bkw_point_back_line2)
						.setBackgroundColor(Color.rgb(43, 42, 42));
			}
		} else {
			((TextView) activity.findViewById(R.id.content)).setTextColor(Color
					.rgb(115, 115, 115));
			((TextView) activity.findViewById(R.id.knowledstudent))
					.setTextColor(Color.parseColor("#737373"));
			((TextView) activity.findViewById(R.id.knowledhold))
					.setTextColor(Color.parseColor("#737373"));
			((TextView) activity.findViewById(R.id.knowledcount))
					.setTextColor(Color.parseColor("#3399FF"));
			((TextView) activity.findViewById(R.id.knowledcount1))
					.setTextColor(Color.parseColor("#737373"));
			((TextView) activity.findViewById(R.id.knowledbrief))
					.setTextColor(Color.rgb(115, 115, 115));
			((TextView) activity.findViewById(R.id.knowledintro))
					.setTextColor(Color.rgb(115, 115, 115));
			((TextView) activity.findViewById(R.id.knowledsolution))
					.setTextColor(Color.rgb(115, 115, 115));
			activity.findViewById(R.id.bkw_point_night1).setBackgroundColor(
					Color.rgb(255, 255, 255));
			activity.findViewById(R.id.bkw_point_night2).setBackgroundColor(
					Color.rgb(245, 245, 245));
			activity.findViewById(R.id.bkw_point_night3).setBackgroundColor(
					Color.rgb(245, 245, 245));
			activity.findViewById(R.id.knowledge_layout).setBackgroundColor(
					Color.rgb(245, 245, 245));
			// Day-mode counterpart of the pop restyling, using the light background drawable and
			// light gray lines.
			if (pop != null) {
				Drawable pop_layout = res.getDrawable(R.drawable.bkw_point_modelback);
				pop.findViewById(R.id.pop_layout).setBackgroundDrawable(pop_layout);
				pop.findViewById(R.id.pop_layout2).setBackgroundColor(
						Color.rgb(245, 245, 245));
				pop.findViewById(R.id.bkw_point_back_line1)
						.setBackgroundColor(Color.rgb(221, 221, 221));
				pop.findViewById(R.id.bkw_point_back_line2)
						.setBackgroundColor(Color.rgb(221, 221, 221));
			}
		}

	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Read again on every show, so a size saved elsewhere appears the next time it opens; the
		// attached listener may receive this change as a non-user move.
		seekBar.setProgress(loader.TextSizeUtil.getTextSizeProgress(activity));
		super.showAtLocation(parent, gravity, x, y);
	}

}
