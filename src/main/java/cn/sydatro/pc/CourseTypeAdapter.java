/*
 * List adapter of purchasable packages (Classes) that shows each one's title and price and marks
 * one row as chosen, with a highlight background and white text, while the others get a
 * transparent background and gray text. The owner calls setSelectedPosition when a row is tapped,
 * and the adapter redraws only when the chosen row actually changes.
 */
package cn.sydatro.pc;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.Classes;

import loader.PriceFormatter;

/**
 * The packages that can be bought, the chosen one highlighted.
 */
public class CourseTypeAdapter extends ArrayAdapter<Classes> {

	/**
	 * -1 means no row is chosen, so every row draws unselected until a position is set.
	 */
	private int selectedPosition = -1;

	public CourseTypeAdapter(Context context) {
		super(context, 0);
	}

	/**
	 * Choosing the same row again causes no redraw; any int is accepted, and one outside the list
	 * leaves every row unselected.
	 */
	public void setSelectedPosition(int position) {
		if (selectedPosition != position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: the holder is built once per inflated row and kept in its tag, so
		// later binds skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_course_type, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle_item_course_type);
			holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice_item_course_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Classes classes = getItem(position);
		holder.titleView.setText(classes.getTitle());
		// The formatted price is wrapped as ¥…元.
		holder.priceView.setText(String.format("¥%s元", PriceFormatter.format(classes.getPrice())));
		// A recycled row may carry the other state, so both branches set everything.
		int textColor;
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.drawable.bg_listitem_package_coursename);
			textColor = ContextCompat.getColor(getContext(), R.color.TextColorWhite);
		} else {
			convertView.setBackgroundResource(R.drawable.transparent);
			textColor = ContextCompat.getColor(getContext(), R.color.TextColorGray);
		}
		holder.titleView.setTextColor(textColor);
		holder.priceView.setTextColor(textColor);
		return convertView;
	}

	private static class ViewHolder {
		TextView titleView;
		TextView priceView;
	}
}
