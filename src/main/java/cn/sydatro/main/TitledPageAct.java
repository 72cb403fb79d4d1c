/*
 * Sets the given layout on creation and puts the title into its fragment_title TitleBackFragment,
 * which every layout used here must contain.
 */
package cn.sydatro.main;

import android.os.Bundle;

import cn.sydatro.App;
import cn.sydatro.R;

/**
 * A screen under a title bar (the TitleBackFragment with id fragment_title in its layout). With the
 * title alone it is a screen that the app only opens: layout act_titled_page, which holds nothing
 * but the title bar. Without a title of its own it shows the "title" extra.
 */
public abstract class TitledPageAct extends BaseActivity {

	private final int layoutId;
	private final String title;

	protected TitledPageAct(String title) {
		// Subclasses that use this constructor show only a title bar.
		this(R.layout.act_titled_page, title);
	}

	protected TitledPageAct(int layoutId, String title) {
		this.layoutId = layoutId;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// A fixed title wins; a null one falls back to the "title" extra, which may itself be
		// null.
		setContentView(layoutId);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(title != null ? title : getIntent().getStringExtra("title"));
	}
}
