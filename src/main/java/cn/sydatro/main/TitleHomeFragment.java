/*
 * Extends the back title bar by making its share view visible and ignoring night mode; the title
 * and the right view come from the parent.
 */
package cn.sydatro.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * The title bar of a top-level screen: the back title bar with a share view shown before the
 * right-hand view, and always in the day colours. Screens put it in their layout as a
 * &lt;fragment&gt; with id fragment_title.
 */
public class TitleHomeFragment extends TitleBackFragment {

	private View leftView;
	private TextView shareView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent's onCreateView calls setNightMode, which here is the empty override, so the
		// day colour stays.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		leftView = rootView.findViewById(R.id.title_back_button);
		shareView = (TextView) rootView.findViewById(R.id.title_back_share);
		shareView.setVisibility(View.VISIBLE);
		return rootView;
	}

	public void setTitle(String text) {
		setTitleText(text);
	}

	/**
	 * leftView is set in onCreateView, so this needs the view to exist first.
	 */
	public void setLeftButtonVisibility(int visibility) {
		leftView.setVisibility(visibility);
	}

	public TextView getShareView() {
		return shareView;
	}

	public TextView getRightView() {
		return getActionButton();
	}

	@Override
	public void setNightMode(boolean night) {
	}
}
