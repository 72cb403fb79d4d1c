/*
 * Builds the bar's views in onCreateView and wires the back button to the activity's back
 * handling, so a screen's own onBackPressed decides what closing means. A title set before the
 * view exists is kept in title and applied when the view is made. The background follows
 * BaseActivity.themeMode at creation.
 */
package cn.sydatro.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * The title bar of a screen: a back button that closes the screen, the title, and a right-hand
 * action view (its share view is shown by TitleHomeFragment only). Screens put it in their layout
 * as a &lt;fragment&gt; with id fragment_title.
 */
public class TitleBackFragment extends Fragment {

	private View rootView;
	private TextView titleView;
	private TextView rightView;
	private CharSequence title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_title_back, container, false);
		titleView = (TextView) rootView.findViewById(R.id.title_back_text);
		rightView = (TextView) rootView.findViewById(R.id.title_back_right);
		rootView.findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// The fragment may already be detached, in which case there is no activity.
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
		if (title != null) {
			titleView.setText(title);
		}
		// themeMode 2 selects the night title colour; any other value selects the day colour.
		setNightMode(BaseActivity.themeMode == 2);
		return rootView;
	}

	public void setTitleText(String text) {
		title = text;
		// Before onCreateView titleView is null, and the stored title is applied there later.
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	public void setTitleRes(int resId) {
		setTitleText(getString(resId));
	}

	/**
	 * Null until onCreateView has run; the same holds for getActionButton.
	 */
	public TextView getTitleView() {
		return titleView;
	}

	/** The right-hand action view (empty unless a screen gives it text). */
	public TextView getActionButton() {
		return rightView;
	}

	public void setNightMode(boolean night) {
		// Before the view exists this does nothing; onCreateView applies the colour itself.
		if (rootView != null) {
			rootView.setBackgroundColor(getResources().getColor(night ? R.color.title_bg_night : R.color.title_bg));
		}
	}
}
