/*
 * Re-runs the emoji span pass of EmojiconTextView over its own editable text after every change.
 * Typed or pasted emoji therefore get the bundled art unless the flag asks for the system's emoji.
 */
package cn.sydatro.emojiUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that draws the bundled emoji art in place of the emoji typed into it, unless it is
 * set to use the system's emoji.
 */
public class EmojiconEditText extends EditText {

	private boolean useSystemDefault;

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether the system's emoji are shown; the bundled art is drawn otherwise. Applies from the next change of the text. */
	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (getText() != null) {
			// The spans are set on the live Editable rather than on a copy, so the text object is
			// not replaced and the selection is kept.
			EmojiconTextView.addEmojis(getContext(), getText(), (int) getTextSize(), useSystemDefault);
		}
	}
}
