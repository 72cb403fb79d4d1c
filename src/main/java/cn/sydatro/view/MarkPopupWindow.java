/*
 * Builds a full-width popup offering four mark options and a cancel button. Every mark option
 * reports to the one listener the caller passes in, so that listener must tell the options apart
 * by the clicked view. The cancel button only dismisses the popup. The constructor inflates the
 * layout, wires the clicks, and then sets size, focus and background. A touch listener on the root
 * view dismisses the popup when a finger is lifted above the pop_layout area.
 */
package cn.sydatro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class MarkPopupWindow extends PopupWindow{
	private View contentView;
	private TextView importantText;
	private TextView difficultyText;
	private TextView noText;
	private TextView cancelMarkText;
	private Button cancelButton;

	/**
	 * Construct popup window with the given activity and button click listener;
	 * @param context the host activity
	 * @param itemClickListener listener for the mark items
	 */
	public MarkPopupWindow(Activity context,
			View.OnClickListener itemClickListener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so its root layout params are not used; the
		// setWidth and setHeight calls below decide the popup's size instead.
		contentView = inflater.inflate(R.layout.activity_model_dialog,null);
		importantText = (TextView) contentView.findViewById(R.id.title_important);
		difficultyText= (TextView) contentView.findViewById(R.id.title_difficulty);
		noText= (TextView) contentView.findViewById(R.id.title_no);
		cancelMarkText= (TextView) contentView.findViewById(R.id.title_cancelmark);
		cancelButton = (Button)contentView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The enter and exit trace calls bracket the handler, so keep them paired around
				// any new code added here.
				NBSEventTraceEngine.onClickEventEnter(v, this);
				dismiss();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		// All four options share itemClickListener, and it is the only place where a chosen mark
		// is handled.
		importantText.setOnClickListener(itemClickListener);
		difficultyText.setOnClickListener(itemClickListener);
		noText.setOnClickListener(itemClickListener);
		cancelMarkText.setOnClickListener(itemClickListener);

		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// A non-null background lets the focusable popup react to the back key and to outside
		// touches on older platform versions.
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.contentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				View pop = MarkPopupWindow.this.contentView
						.findViewById(R.id.pop_layout);
				// getTop() is measured from pop_layout's parent and getY() from contentView, so
				// the two only line up when pop_layout sits directly inside contentView.
				int height = pop.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// For example, if pop_layout's top is at 600 and the finger lifts at y=300,
					// the popup closes; a lift at y=700 lands inside the panel and leaves the
					// popup open.
					if (y < height) {
						MarkPopupWindow.this.dismiss();
					}
				}
				// Returning true consumes every event, ACTION_DOWN included, so the later
				// ACTION_UP still reaches this listener.
				return true;
			}
		});
	}
}
