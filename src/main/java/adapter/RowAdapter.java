/*
 * Base class for lists built from a single layout: subclasses supply items() and bind. It answers
 * count, item and id from items() and reuses row views in getView.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list whose rows are made from one layout and filled item by item.
 */
public abstract class RowAdapter<T> extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int layoutId;

	protected RowAdapter(Context context, int layoutId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	/** The items shown now. */
	protected abstract List<T> items();

	/** Fills the row with the item. */
	protected abstract void bind(View row, T item);

	@Override
	public int getCount() {
		// items() is asked on every call, so a subclass that swaps its list is counted again at
		// once.
		return items().size();
	}

	@Override
	public T getItem(int position) {
		return items().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row still holds its last item's values, so bind must set every field it shows.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		bind(convertView, getItem(position));
		return convertView;
	}
}
