/*
 * Wraps a plain Dialog built from one inflated layout. The constructor finds the title, message,
 * content frame and two buttons once, and the setters change those views in place. Callers set
 * text and buttons, then call show. Subclasses reach the inflater through getInflater to build
 * their content.
 */
package cn.sydatro.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * A dialog with a title, a content area (a message by default) and up to two buttons. A button
 * closes the dialog and then tells its listener. Subclasses put their own view into the content
 * area with {@link #setContentView(View, ViewGroup.LayoutParams)}.
 */
public class ConfirmDialog {

	/** Told which button was clicked: the button's view id and the button itself. */
	public interface DialogButtonListener {
		void onButtonClick(int buttonId, View view);
	}

	private final Dialog dialog;
	private final LayoutInflater inflater;
	private final TextView titleView;
	private final TextView messageView;
	private final FrameLayout contentLayout;
	private final Button positiveButton;
	private final Button negativeButton;

	public ConfirmDialog(Context context) {
		dialog = new Dialog(context);
		// The title feature has to be removed before setContentView, or requesting it fails.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.dialog_confirm, null);
		titleView = (TextView) root.findViewById(R.id.confirm_dialog_title);
		messageView = (TextView) root.findViewById(R.id.confirm_dialog_message);
		contentLayout = (FrameLayout) root.findViewById(R.id.confirm_dialog_content);
		positiveButton = (Button) root.findViewById(R.id.confirm_dialog_positive);
		negativeButton = (Button) root.findViewById(R.id.confirm_dialog_negative);
		dialog.setContentView(root);
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	/** Puts the view into the content area in place of the message; params may be null. */
	protected void setContentView(View contentView, ViewGroup.LayoutParams params) {
		// The frame is cleared first, so calling this twice leaves only the last view.
		contentLayout.removeAllViews();
		if (params == null) {
			contentLayout.addView(contentView);
		} else {
			contentLayout.addView(contentView, params);
		}
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
		// An empty or null title hides the title view entirely rather than leaving a blank line.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public void setPositiveButton(String text, DialogButtonListener listener) {
		bindButton(positiveButton, text, listener);
	}

	public void setNegativeButton(String text, DialogButtonListener listener) {
		bindButton(negativeButton, text, listener);
	}

	private void bindButton(Button button, String text, final DialogButtonListener listener) {
		button.setText(text);
		// A button is made visible only when bound, so an unbound button keeps whatever visibility
		// the layout gives it.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first lets the listener show another dialog or finish the screen
				// without this dialog still showing.
				dismiss();
				if (listener != null) {
					listener.onButtonClick(v.getId(), v);
				}
			}
		});
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public Window getWindow() {
		return dialog.getWindow();
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dismiss() {
		// Checked so that dismissing twice, or dismissing a dialog never shown, does nothing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
