package callback;

import android.view.View;
import android.widget.TextView;

import cn.sydatro.calendar.CalendarDay;

/**
 * Binds a day to a custom day layout of the calendar.
 */
public interface DayViewBinder {

    /**
     * @return the view showing the day of the month at [0] and the lunar text at [1]
     */
    TextView[] bindView(View itemView, CalendarDay item);
}
