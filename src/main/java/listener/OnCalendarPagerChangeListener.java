package listener;

/**
 * Told when the calendar shows another month.
 */
public interface OnCalendarPagerChangeListener {

    /**
     * @param date {year, month (1-12), day} now selected in the shown month
     */
    void onPagerChanged(int[] date);
}
