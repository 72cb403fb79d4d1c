/*
 * Pages through the months from 1900 to 2100, one page per month, where a page's position counts
 * months from January 1900. MonthAdapter creates and destroys the MonthView pages and keeps the
 * live ones by position in monthViews, so indicator changes and the selection reach every live
 * page. The selected day is one number kept across months and clamped to each month's length. When
 * a choose listener is set the calendar is in multiple-choice mode and keeps chosen days per page
 * instead of a selection. init must run first: it records today, installs the adapter and jumps to
 * today's month.
 */
package cn.sydatro.calendar;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.sydatro.R;

import callback.OnDayChooseListener;
import listener.OnCalendarItemClickListener;
import listener.OnCalendarPagerChangeListener;
import util.DayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * A month calendar that pages one month at a time (swipe, or tap a day of the month before or
 * after). Each page is a {@link MonthView}. Call {@link #init()} before use; the calendar then
 * shows today's month with today selected.
 */
public class CalendarView extends ViewPager {

    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;
    /**
     * 201 years of 12 months give 2412 positions, numbered 0 to 2411.
     */
    private static final int MONTH_COUNT = (END_YEAR - START_YEAR + 1) * 12;

    /** today, {year, month (1-12), day} */
    private int[] dateInit;
    /** the selected day of the month, kept when paging to another month */
    private int lastClickDay;
    private ArrayList<Calendar> indicatorDates = new ArrayList<>();
    /** live month pages by position */
    private SparseArray<MonthView> monthViews = new SparseArray<>();
    /** days chosen in multiple-choice mode, by position */
    private SparseArray<HashSet<Integer>> chosenDays = new SparseArray<>();

    private OnCalendarItemClickListener itemClickListener;
    private OnDayChooseListener itemChooseListener;
    private OnCalendarPagerChangeListener pagerChangeListener;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        Calendar today = Calendar.getInstance();
        dateInit = new int[]{today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)};
        // Today's day of the month starts out selected.
        lastClickDay = dateInit[2];
        setAdapter(new MonthAdapter());
        // The page listener is added only after this jump, so the first month is not reported to
        // pagerChangeListener.
        setCurrentItem(toPosition(dateInit[0], dateInit[1]), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each newly shown month selects the kept day again and reports the clamped date.
                showSelectedDay(position);
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPagerChanged(getCurrentDate());
                }
            }
        });
    }

    /**
     * @return today
     */
    public CalendarDay getDateInit() {
        return new CalendarDay(dateInit[0], dateInit[1], dateInit[2], CalendarDay.MODE_CURRENT);
    }

    /**
     * @return {year, month (1-12), day} selected in the shown month
     */
    public int[] getCurrentDate() {
        int[] month = toMonth(getCurrentItem());
        // Clamps without changing lastClickDay: 31 in February of a common year gives 28, and a
        // later 31-day month shows 31 again.
        return new int[]{month[0], month[1], Math.min(lastClickDay, daysInMonth(month[0], month[1]))};
    }

    /**
     * Shows the month of the date and selects the day (the month's last day if it is shorter).
     *
     * @param month 1-12
     * @return false if the date is outside the calendar
     */
    public boolean jumpToDate(int year, int month, int day) {
        // day is only checked against 1; a day past the month's end is clamped by getCurrentDate.
        if (year < START_YEAR || year > END_YEAR || month < 1 || month > 12 || day < 1) {
            return false;
        }
        lastClickDay = day;
        int position = toPosition(year, month);
        // Staying on the same page fires no page change, so the selection is redrawn here;
        // otherwise onPageSelected does it.
        if (position == getCurrentItem()) {
            showSelectedDay(position);
        } else {
            setCurrentItem(position, false);
        }
        return true;
    }

    /**
     * Marks the days that have something on them with a dot.
     */
    public void setShowIndicator(ArrayList<Calendar> indicatorDates) {
        this.indicatorDates = indicatorDates;
        // Only live pages are rebound; pages made later read the new list when they are created.
        for (int i = 0; i < monthViews.size(); i++) {
            bindMonth(monthViews.valueAt(i), monthViews.keyAt(i));
        }
    }

    public void setOnItemClickListener(OnCalendarItemClickListener listener) {
        itemClickListener = listener;
    }

    public OnCalendarItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public OnDayChooseListener getItemChooseListener() {
        return itemChooseListener;
    }

    public void setOnPagerChangeListener(OnCalendarPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    /**
     * Records a day of the shown month as chosen or no longer chosen (multiple-choice mode).
     */
    public void chooseDay(int day, boolean chosen) {
        // Keyed by the shown page's position, so the same day number in another month is a
        // separate entry; a page's set is created on first use.
        HashSet<Integer> days = chosenDays.get(getCurrentItem());
        if (days == null) {
            days = new HashSet<>();
            chosenDays.put(getCurrentItem(), days);
        }
        if (chosen) {
            days.add(day);
        } else {
            days.remove(day);
        }
    }

    public void setLastClickDay(int day) {
        lastClickDay = day;
    }

    public void showPreviousMonth() {
        // Stops at the first and the last month; the move is animated.
        if (getCurrentItem() > 0) {
            setCurrentItem(getCurrentItem() - 1, true);
        }
    }

    public void showNextMonth() {
        if (getCurrentItem() < MONTH_COUNT - 1) {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Six square rows, unless the layout fixes the height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The cell side is the inner width divided by 7, so 700 px inside the padding gives
            // 100 px cells and a height of 600 px plus top and bottom padding, enough for six
            // weeks.
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int height = (width / 7) * 6 + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void showSelectedDay(int position) {
        MonthView monthView = monthViews.get(position);
        // Only in single-choice mode, that is, with no choose listener set.
        if (monthView != null && itemChooseListener == null) {
            monthView.setSelectedDay(getCurrentDate()[2], true);
        }
    }

    private void bindMonth(MonthView monthView, int position) {
        int[] month = toMonth(position);
        // newDay reads indicatorDates, so the list is set before the days are rebuilt; chosen days
        // are restored only in multiple-choice mode.
        monthView.setShowIndicatorList(indicatorDates);
        monthView.setDays(buildDays(month[0], month[1]), daysInMonth(month[0], month[1]));
        HashSet<Integer> days = chosenDays.get(position);
        if (days != null && itemChooseListener != null) {
            monthView.setChooseDays(days);
        }
        // Only the page on screen shows the selection.
        if (position == getCurrentItem()) {
            showSelectedDay(position);
        }
    }

    /**
     * The cells of a month from Sunday to Saturday: the end of the month before, the month, and
     * the start of the month after, in whole weeks (at least five).
     */
    private List<CalendarDay> buildDays(int year, int month) {
        List<CalendarDay> days = new ArrayList<>();
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        // SUNDAY is 1, so a month that starts on a Wednesday (4) gets 3 leading days.
        int leading = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

        int[] previous = month == 1 ? new int[]{year - 1, 12} : new int[]{year, month - 1};
        int previousLength = daysInMonth(previous[0], previous[1]);
        // Counts back from the previous month's last day, so 3 leading days after a 30-day month
        // are 28, 29 and 30.
        for (int i = leading - 1; i >= 0; i--) {
            days.add(newDay(previous[0], previous[1], previousLength - i, CalendarDay.MODE_PREVIOUS));
        }
        int length = daysInMonth(year, month);
        for (int d = 1; d <= length; d++) {
            days.add(newDay(year, month, d, CalendarDay.MODE_CURRENT));
        }
        int[] next = month == 12 ? new int[]{year + 1, 1} : new int[]{year, month + 1};
        // Rounds up to whole weeks, with at least five: 3+31 = 34 gives 35 (one day of the next
        // month), 6+31 = 37 gives 42, and a 28-day month starting on a Sunday still gets a full
        // extra week to reach 35.
        int cells = Math.max(35, (days.size() + 6) / 7 * 7);
        for (int d = 1; days.size() < cells; d++) {
            days.add(newDay(next[0], next[1], d, CalendarDay.MODE_NEXT));
        }
        return days;
    }

    private CalendarDay newDay(int year, int month, int day, int mode) {
        CalendarDay calendarDay = new CalendarDay(year, month, day, mode);
        // A day gets the dot when any indicator date falls on it; a null list marks none.
        if (indicatorDates != null) {
            for (Calendar date : indicatorDates) {
                if (DayUtils.isSameDay(calendarDay, date)) {
                    calendarDay.setIndicator(true);
                    break;
                }
            }
        }
        return calendarDay;
    }

    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time fields and the date is set to day 1, so getActualMaximum measures
        // the month asked for, such as 29 for February of a leap year.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static int toPosition(int year, int month) {
        // For year 2000 and March: (2000-1900)*12+2 = 1202; toMonth inverts it, since 1202/12 =
        // 100 gives 2000 and 1202%12 = 2 gives month 3.
        return (year - START_YEAR) * 12 + month - 1;
    }

    private static int[] toMonth(int position) {
        return new int[]{START_YEAR + position / 12, position % 12 + 1};
    }

    private class MonthAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return MONTH_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = getContext();
            MonthView monthView = new MonthView(context);
            // The lunar line needs the platform's Chinese calendar (Android 7.0).
            boolean showLunar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            monthView.setAttrValues(dateInit, true, showLunar, true, true, false,
                    ContextCompat.getColor(context, R.color.calendar_solar_text),
                    ContextCompat.getColor(context, R.color.calendar_lunar_text),
                    ContextCompat.getColor(context, R.color.calendar_holiday_text),
                    ContextCompat.getColor(context, R.color.calendar_selected_text),
                    14, 9, R.drawable.calendar_selected_bg);
            // The page goes into monthViews before bindMonth, because bindMonth's showSelectedDay
            // looks it up there.
            container.addView(monthView);
            monthViews.put(position, monthView);
            bindMonth(monthView, position);
            return monthView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropped so that setShowIndicator stops rebinding it; its chosen days stay in
            // chosenDays.
            monthViews.remove(position);
        }
    }
}
