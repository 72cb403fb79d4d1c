/*
 * Shows every entry of EmojiData.items in a seven-column grid and passes the clicked item to the
 * listener. The inner adapter reads the array directly, so a cell's position is its index in the
 * array. Each cell is an EmojiconTextView that draws either the system glyph or the bundled art,
 * depending on the shared flag.
 */
package cn.sydatro.emojiUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import emoji.EmojiData;
import emoji.EmojiItem;

/**
 * A grid of the bundled emoji; a click on one is told to the {@link EmojiconListener}.
 */
public class EmojiGrid extends GridView {

	/** Told which emoji was clicked. */
	public interface EmojiconListener {
		void onEmojiconClicked(EmojiItem emojicon);
	}

	private EmojiconListener listener;
	private boolean useSystemDefault;
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return EmojiData.items.length;
		}

		@Override
		public EmojiItem getItem(int position) {
			return EmojiData.items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The grid hands back recycled cells for reuse. Only fresh cells get their gravity,
			// size and padding set, since those never change.
			EmojiconTextView cell = (EmojiconTextView) convertView;
			if (cell == null) {
				cell = new EmojiconTextView(getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				// Converts 6 dp to pixels. At a density of 2 this gives 12 px above and below.
				int padding = (int) (6 * getResources().getDisplayMetrics().density);
				cell.setPadding(0, padding, 0, padding);
			}
			// Set on every bind and before setText, because the text view applies the choice only
			// when its text is set.
			cell.setUseSystemDefault(useSystemDefault);
			cell.setText(getItem(position).getEmoji());
			return cell;
		}
	};

	public EmojiGrid(Context context) {
		this(context, null);
	}

	public EmojiGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(7);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The position is the array index, which matches getItem. Nothing happens when
					// no listener is set.
					listener.onEmojiconClicked(EmojiData.items[position]);
				}
			}
		});
	}

	public void setEmojiconListener(EmojiconListener listener) {
		this.listener = listener;
	}

	/** Shows the system's emoji or the bundled art. */
	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
		// Rebinds the visible cells so they redraw with the new choice.
		adapter.notifyDataSetChanged();
	}
}
