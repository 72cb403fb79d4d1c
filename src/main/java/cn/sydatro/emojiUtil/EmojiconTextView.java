/*
 * Turns the bundled emoji in a text into image spans. setText copies the text and runs addEmojis,
 * which removes old EmojiconSpans and then scans left to right, matching at each index the first
 * item of EmojiData.items whose text starts there. The edit text and the backspace logic use the
 * same static helpers. Each span draws a tinted copy of one placeholder drawable at the text size.
 */
package cn.sydatro.emojiUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.sydatro.R;
import emoji.EmojiData;
import emoji.EmojiItem;

/**
 * A TextView that draws the bundled emoji art in place of the emoji in its text, unless it is set
 * to use the system's emoji.
 */
public class EmojiconTextView extends TextView {

	private boolean useSystemDefault;

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether the system's emoji are shown; the bundled art is drawn otherwise. Applies to the text set next. */
	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text == null) {
			super.setText(text, type);
			return;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		addEmojis(getContext(), builder, (int) getTextSize(), useSystemDefault);
		// The buffer type is raised to SPANNABLE so the spans survive. EDITABLE is kept as it is,
		// because it already holds spans.
		super.setText(builder, type == BufferType.EDITABLE ? type : BufferType.SPANNABLE);
	}

	/** The bundled emoji whose text starts at the index, or null. */
	static EmojiItem emojiAt(CharSequence text, int index) {
		for (EmojiItem item : EmojiData.items) {
			String emoji = item.getEmoji();
			// The first match in array order wins. When one emoji's text is the start of
			// another's, whichever comes earlier in the array decides the match.
			if (index + emoji.length() <= text.length() && emoji.contentEquals(text.subSequence(index, index + emoji.length()))) {
				return item;
			}
		}
		return null;
	}

	/** Puts the bundled art over each bundled emoji in the text, or takes it away when the system's emoji are used. */
	static void addEmojis(Context context, Spannable text, int size, boolean useSystemDefault) {
		// Old spans are removed first, so a second pass or a switch to the system's emoji leaves
		// no stale art behind.
		for (EmojiconSpan span : text.getSpans(0, text.length(), EmojiconSpan.class)) {
			text.removeSpan(span);
		}
		if (useSystemDefault) {
			return;
		}
		int i = 0;
		while (i < text.length()) {
			EmojiItem item = emojiAt(text, i);
			if (item == null) {
				i++;
			} else {
				int end = i + item.getEmoji().length();
				text.setSpan(new EmojiconSpan(context, item, size), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Jumps past the matched emoji, so its chars are not matched a second time.
				i = end;
			}
		}
	}

	/** The bundled art of an emoji: the placeholder shape in the emoji's colour. */
	static class EmojiconSpan extends DynamicDrawableSpan {

		private final Context context;
		private final EmojiItem item;
		private final int size;

		EmojiconSpan(Context context, EmojiItem item, int size) {
			super(ALIGN_BOTTOM);
			this.context = context;
			this.item = item;
			this.size = size;
		}

		@Override
		public Drawable getDrawable() {
			// mutate is called so the tint applies to this copy only, not to the drawable shared
			// with every other span.
			Drawable drawable = context.getResources().getDrawable(R.drawable.emoji_placeholder).mutate();
			drawable.setTint(item.getColor());
			drawable.setBounds(0, 0, size, size);
			return drawable;
		}
	}
}
