/*
 * Builds the emoji panel and keeps the style choice in step across the grid, the preference store
 * and two listeners. onAttach reads the stored choice and takes the host as OnEmojiconsListener
 * when it implements it. onCreateView wires the grid's clicks to the host, sets up the switch and
 * the backspace key, then shows the choice and reports it once. input and backspace are helpers
 * the host calls with its edit text. They edit the text at its selection, and backspace removes a
 * whole bundled emoji when one ends at the cursor.
 */
package cn.sydatro.emojiUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.R;
import emoji.EmojiItem;

/**
 * The emoji panel: a grid of the bundled emoji, a backspace key and a switch between the system's
 * emoji and the bundled art. The choice is kept in the preferences "RECENT_EMOJI", key
 * "useSystemDefault". The host activity hears of the clicks when it implements
 * {@link OnEmojiconsListener} and {@link EmojiGrid.EmojiconListener}.
 */
public class EmojiconsFragment extends Fragment {

	/** What the panel tells its host activity. */
	public interface OnEmojiconsListener {
		/** The backspace key was clicked. */
		void onEmojiconBackspaceClicked(View v);

		/** Whether the system's emoji are used: told when the panel starts and at each switch. */
		void setSystemDefaultEmoji(boolean isSystemDefault);
	}

	/** Told when the user switches between the system's emoji and the bundled art. */
	public interface OnEmojiconToggleListener {
		void onToggle(View view, boolean useSystemDefault);
	}

	private static final String PREFS = "RECENT_EMOJI";
	private static final String KEY_USE_SYSTEM_DEFAULT = "useSystemDefault";

	private SharedPreferences prefs;
	private boolean useSystemDefault;
	private OnEmojiconsListener emojiconsListener;
	private OnEmojiconToggleListener toggleListener;
	private EmojiGrid grid;
	private TextView toggleText;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Defaults to the bundled art when no choice has been stored yet.
		useSystemDefault = prefs.getBoolean(KEY_USE_SYSTEM_DEFAULT, false);
		if (context instanceof OnEmojiconsListener) {
			emojiconsListener = (OnEmojiconsListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emojicons, container, false);
		grid = (EmojiGrid) view.findViewById(R.id.emojicons_grid);
		if (getActivity() instanceof EmojiGrid.EmojiconListener) {
			grid.setEmojiconListener((EmojiGrid.EmojiconListener) getActivity());
		}
		grid.setUseSystemDefault(useSystemDefault);
		toggleText = (TextView) view.findViewById(R.id.emojicons_toggle);
		toggleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useSystemDefault = !useSystemDefault;
				// apply writes to disk in the background. The field is already flipped, so the
				// screen does not wait for the write.
				prefs.edit().putBoolean(KEY_USE_SYSTEM_DEFAULT, useSystemDefault).apply();
				showChoice();
				if (emojiconsListener != null) {
					emojiconsListener.setSystemDefaultEmoji(useSystemDefault);
				}
				if (toggleListener != null) {
					toggleListener.onToggle(v, useSystemDefault);
				}
			}
		});
		view.findViewById(R.id.emojicons_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiconsListener != null) {
					emojiconsListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		showChoice();
		// Reported once at creation, so the host can give its edit text the stored style before
		// any switch happens.
		if (emojiconsListener != null) {
			emojiconsListener.setSystemDefaultEmoji(useSystemDefault);
		}
		return view;
	}

	private void showChoice() {
		grid.setUseSystemDefault(useSystemDefault);
		// the switch names the style it switches to
		toggleText.setText(useSystemDefault ? R.string.emoji_use_bundled : R.string.emoji_use_system);
	}

	public void setOnEmojiconToggleListener(OnEmojiconToggleListener listener) {
		toggleListener = listener;
	}

	/** Puts the emoji into the edit text in place of its selection. */
	public void input(EmojiconEditText editText, EmojiItem emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		Editable text = editText.getText();
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		// A negative selection means there is no cursor, and the emoji then goes at the end of the
		// text.
		if (start < 0) {
			start = end = text.length();
		}
		// With a selection the emoji replaces it; with a bare cursor the emoji is simply inserted.
		text.replace(start, end, emojicon.getEmoji());
	}

	/** Deletes the selection, or else the emoji or character before the cursor. */
	public void backspace(EmojiconEditText editText) {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		// Same rule as input: with no selection, deletion acts at the end of the text.
		if (start < 0) {
			start = end = text.length();
		}
		if (start != end) {
			text.delete(start, end);
			return;
		}
		// At the start of the text there is nothing to delete.
		if (end == 0) {
			return;
		}
		// The default removes one code point, so a surrogate pair (2 chars) goes in a single step.
		int from = end - Character.charCount(Character.codePointBefore(text, end));
		// Looks back up to 4 chars for a bundled emoji that ends exactly at the cursor, starting
		// from the farthest index, so the longest match wins. For example, a 4-char emoji starting
		// at end-4 is removed whole. Emoji longer than 4 chars are not found this way.
		for (int i = Math.max(0, end - 4); i < end; i++) {
			EmojiItem item = EmojiconTextView.emojiAt(text, i);
			if (item != null && i + item.getEmoji().length() == end) {
				from = i;
				break;
			}
		}
		text.delete(from, end);
	}
}
