/*
 * Switches the area under an edit text between the soft keyboard and an emoji panel by showing or
 * hiding the footer view. The builder setters store views and wire click listeners. The toggle
 * either opens the panel, hiding the keyboard first, or closes it and brings the keyboard back; a
 * tap on the edit text closes the panel. Whether the panel is open is read only from the footer's
 * visibility, and each change is reported to the toggle listener. Views can be given in any order,
 * because the listeners read the fields only when they are clicked.
 */
package cn.sydatro.emojiUtil;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the emoji panel (the footer view) in place of the soft keyboard. The toggle
 * view switches between the two; tapping the edit text brings the keyboard back. Built with
 * {@code EmojiPopup.with(activity).footerView(..).rootView(..).editText(..).toggleView(..)}.
 */
public class EmojiPopup {

	/**
	 * Told when the panel opens or closes: isKeyboardShow is true when the panel is open and the
	 * toggle now offers the keyboard, false when the keyboard is back.
	 */
	public interface OnToggleListener {
		void onClick(View view, boolean isKeyboardShow);
	}

	/**
	 * Used only to reach the input method service.
	 */
	private final Activity activity;
	private View footerView;
	private View rootView;
	private EmojiconEditText editText;
	private View toggleView;
	private OnToggleListener toggleListener;

	private EmojiPopup(Activity activity) {
		this.activity = activity;
	}

	public static EmojiPopup with(Activity activity) {
		return new EmojiPopup(activity);
	}

	/** The view that holds the emoji panel; it is shown in place of the keyboard. */
	public EmojiPopup footerView(View footerView) {
		this.footerView = footerView;
		return this;
	}

	/** The screen's root view, whose window the keyboard is hidden from. */
	public EmojiPopup rootView(View rootView) {
		this.rootView = rootView;
		return this;
	}

	public EmojiPopup editText(EmojiconEditText editText) {
		this.editText = editText;
		if (editText != null) {
			// Replaces any click listener the edit text already had. A tap only closes the panel;
			// no call for the keyboard is made here.
			editText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
		}
		return this;
	}

	/** The view whose clicks open and close the panel. */
	public EmojiPopup toggleView(View toggleView) {
		this.toggleView = toggleView;
		if (toggleView != null) {
			toggleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isShowing()) {
						hide();
						// The keyboard is asked for only when the panel was open. When the panel
						// was closed, show hides the keyboard instead.
						showKeyboard();
					} else {
						show();
					}
				}
			});
		}
		return this;
	}

	public void setOnToggleListener(OnToggleListener listener) {
		toggleListener = listener;
	}

	private boolean isShowing() {
		// No separate flag is kept, so a footer shown or hidden by other code is seen here too.
		return footerView != null && footerView.getVisibility() == View.VISIBLE;
	}

	private void show() {
		if (footerView == null) {
			return;
		}
		// The keyboard is hidden before the panel is shown, so the two are not on screen together.
		hideKeyboard();
		footerView.setVisibility(View.VISIBLE);
		if (toggleListener != null) {
			toggleListener.onClick(toggleView, true);
		}
	}

	/** Closes the panel if it is open. */
	public void hide() {
		// When the panel is already closed, nothing happens and no listener is told.
		if (isShowing()) {
			footerView.setVisibility(View.GONE);
			if (toggleListener != null) {
				toggleListener.onClick(toggleView, false);
			}
		}
	}

	/** Closes the panel; true if it was open. */
	public boolean dismissIfShowing() {
		// Read before hide, because hide changes the visibility that isShowing checks.
		boolean showing = isShowing();
		hide();
		return showing;
	}

	private void hideKeyboard() {
		// Any view in the window carries the window's token. The root view is preferred, the edit
		// text is used when there is no root view, and nothing is done when neither is set.
		View view = rootView != null ? rootView : editText;
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void showKeyboard() {
		if (editText != null) {
			// Focus is requested first, because showSoftInput acts on the view that has input
			// focus.
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
