/*
 * Shows a course's lessons in an expandable list: each group is a title from groupTitles, and its
 * children are the lessons the map holds under that title. Group and child rows are inflated once
 * and refilled on reuse. A lesson's title turns blue when it is playing here, and its state line
 * is picked from isPlaying and getState.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import cn.sydatro.R;
import cn.sydatro.domain.ReplayCourse;

/**
 * The lessons of a live course, grouped: each group title with its lessons (title, date and time,
 * and whether it is playing here, still to come (state 1), on air (state 2) or a replay). The map
 * and the titles are the caller's; after changing them the caller calls notifyDataSetChanged.
 */
public class CourseExpandableAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final Context context;
	private final HashMap<String, ArrayList<ReplayCourse>> groups;
	private final ArrayList<String> groupTitles;

	public CourseExpandableAdapter(Context context, HashMap<String, ArrayList<ReplayCourse>> groups, ArrayList<String> groupTitles) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.groupTitles = groupTitles;
	}

	/**
	 * Looks lessons up by the group's title; a title missing from the map gives an empty list, so
	 * that group shows no children instead of failing.
	 */
	private ArrayList<ReplayCourse> lessons(int groupPosition) {
		ArrayList<ReplayCourse> lessons = groups.get(groupTitles.get(groupPosition));
		return lessons == null ? new ArrayList<ReplayCourse>() : lessons;
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return lessons(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public ReplayCourse getChild(int groupPosition, int childPosition) {
		return lessons(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions and change when groups or lessons move, which is why hasStableIds
	 * reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_course_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.course_group_title)).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_course_child, parent, false);
		}
		ReplayCourse lesson = getChild(groupPosition, childPosition);
		TextView title = (TextView) convertView.findViewById(R.id.course_child_title);
		title.setText(lesson.getTitle());
		// The time line below reads date, then start-end, so date D with 19:00 and 21:00 shows "D
		// 19:00-21:00".
		title.setTextColor(context.getResources().getColor(lesson.isPlaying() ? R.color.lbl_blue : R.color.g333333));
		((TextView) convertView.findViewById(R.id.course_child_time)).setText(String.format("%1$s %2$s-%3$s",
				lesson.getDate(), lesson.getStarttime(), lesson.getEndtime()));
		int state;
		// isPlaying is tested first, so a lesson playing here shows that label whatever its state;
		// any state other than 1 or 2, such as 0 or 3, falls through to replay.
		if (lesson.isPlaying()) {
			state = R.string.live_lesson_playing;
		} else if (lesson.getState() == 1) {
			state = R.string.live_lesson_not_started;
		} else if (lesson.getState() == 2) {
			state = R.string.live_lesson_on_air;
		} else {
			state = R.string.live_lesson_replay;
		}
		((TextView) convertView.findViewById(R.id.course_child_state)).setText(state);
		return convertView;
	}

	/**
	 * Every lesson row can be selected, so child clicks reach the list's listener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
