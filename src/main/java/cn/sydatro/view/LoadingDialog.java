/*
 * Subclasses Dialog directly, so show, dismiss and cancel come from Dialog. create is a plain
 * factory, and setLoadingText changes the one line of text.
 */
package cn.sydatro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * A small modal dialog with a spinner and a line of text, shown while a request is running.
 */
public class LoadingDialog extends Dialog {

	private final TextView textView;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		textView = (TextView) view.findViewById(R.id.loading_dialog_text);
		setContentView(view);
		// Touches outside do not close it. Back still cancels it, since cancelable keeps Dialog's
		// default.
		setCanceledOnTouchOutside(false);
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context);
	}

	public void setLoadingText(String text) {
		textView.setText(text);
	}
}
