/*
 * Callback for multiple-choice day picking: chosen is true when a day of the shown month is picked
 * and false when it is dropped again.
 */
package callback;

import android.view.View;

import cn.sydatro.calendar.CalendarDay;

/**
 * Told when a day of the shown month is chosen (multiple choice) or no longer chosen.
 */
public interface OnDayChooseListener {

    void onDayChoose(View view, CalendarDay day, boolean chosen);
}
