/*
 * Compares the solar date of a CalendarDay, read from getSolar as year, month and day, with a
 * Calendar's date, ignoring the time of day.
 */
package util;

import java.util.Calendar;

import cn.sydatro.calendar.CalendarDay;

public class DayUtils {

    /**
     * @return whether the day and the calendar fall on the same date
     */
    public static boolean isSameDay(CalendarDay day, Calendar calendar) {
        int[] solar = day.getSolar();
        // Calendar.MONTH counts from 0, so 1 is added before comparing with the solar month.
        return solar[0] == calendar.get(Calendar.YEAR)
                && solar[1] == calendar.get(Calendar.MONTH) + 1
                && solar[2] == calendar.get(Calendar.DAY_OF_MONTH);
    }
}
