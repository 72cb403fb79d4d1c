/*
 * Callback interface with a single method, given the tapped view and its CalendarDay.
 */
package listener;

import android.view.View;

import cn.sydatro.calendar.CalendarDay;

/**
 * Told when a day of the calendar is tapped.
 */
public interface OnCalendarItemClickListener {

    void onItemClick(View view, CalendarDay day);
}
