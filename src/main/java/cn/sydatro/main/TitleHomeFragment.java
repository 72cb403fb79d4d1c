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
 * The title bar of a top-level screen: a left button that closes the screen, the title, a share
 * view and a right-hand view. Screens put it in their layout as a &lt;fragment&gt; with id
 * fragment_title.
 */
public class TitleHomeFragment extends Fragment {

	private TextView leftView;
	private TextView titleView;
	private TextView shareView;
	private TextView rightView;
	private CharSequence title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_title_home, container, false);
		leftView = (TextView) rootView.findViewById(R.id.title_home_left);
		titleView = (TextView) rootView.findViewById(R.id.title_home_text);
		shareView = (TextView) rootView.findViewById(R.id.title_home_share);
		rightView = (TextView) rootView.findViewById(R.id.title_home_right);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
		if (title != null) {
			titleView.setText(title);
		}
		return rootView;
	}

	public void setTitle(String text) {
		title = text;
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	public void setLeftButtonVisibility(int visibility) {
		leftView.setVisibility(visibility);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getShareView() {
		return shareView;
	}

	public TextView getRightView() {
		return rightView;
	}
}
