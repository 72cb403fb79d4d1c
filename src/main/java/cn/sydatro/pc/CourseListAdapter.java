/*
 * Binds each UpdateCourse in the list to a row that shows its course name and course type. getView
 * inflates the row layout only when Android passes no recycled view, and keeps the two TextViews
 * in a ViewHolder stored as the view's tag so recycled rows skip findViewById. The title colour
 * comes from the theme; the type text always gets a fixed grey.
 */
package cn.sydatro.pc;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.UpdateCourse;

import java.util.List;

/**
 * @description 用户课程列表
 */
public class CourseListAdapter extends ArrayAdapter<UpdateCourse> {

    public CourseListAdapter(Context context, List<UpdateCourse> models) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default single-TextView binding.
        super(context, 0, models);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_my_course, null);
            viewHolder.titleView = (TextView) convertView
                    .findViewById(R.id.itemTitle);
            viewHolder.typeView = (TextView) convertView
                    .findViewById(R.id.itemType);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view always carries the ViewHolder set on it when it was first inflated,
            // so the cast holds for rows made by this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.titleView.setText(getItem(position).getCoursename());
        viewHolder.typeView.setText(getItem(position).getCoursetype());

        try {
            // The title colour is resolved from the context theme's text_color_black attribute, so
            // it follows the current theme; any failure is only printed and the title keeps its
            // earlier colour.
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    R.attr.text_color_black, typedValue, true);
            viewHolder.titleView.setTextColor(getContext().getResources()
                    .getColor(typedValue.resourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.typeView.setTextColor(Color.parseColor("#666460"));
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView typeView;
    }
}
