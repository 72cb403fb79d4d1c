/*
 * Holds one scheduled lesson as strings filled by Gson, and turns its start and end times into
 * dates and a countdown text. getTimerHintDate parses both times through parse, compares them with
 * the current clock, and returns ended, live, or the time left rounded up to whole seconds.
 */
package cn.sydatro.domain;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One live lesson of the schedule (直播课程表), read with Gson from the live list. The start and
 * end times are "yyyy-MM-dd HH:mm" (seconds after that are ignored).
 */
public class Syllabus implements Serializable {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    private String categoryid;
    private String categoryname;
    private String coursename;
    private String title;
    private String starttime;
    private String endtime;

    public String getCategoryid() {
        return categoryid;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public String getCoursename() {
        return coursename;
    }

    public String getTitle() {
        return title;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public Date getStartDate() throws ParseException {
        return parse(starttime);
    }

    /**
     * The lesson's state now: "1" while it is live, "0" once it has ended, the time left before
     * it starts ("N天 HH:mm:ss" or "HH:mm:ss") while it is to come, and null when the times
     * cannot be read.
     */
    public String getTimerHintDate() {
        try {
            long start = getStartDate().getTime();
            long end = parse(endtime).getTime();
            long now = System.currentTimeMillis();
            // The end is checked before the start, so a lesson whose end is not after its start
            // reads as ended rather than live.
            if (now >= end) {
                return "0";
            }
            if (now >= start) {
                return "1";
            }
            // Rounds the remaining milliseconds up to whole seconds, so a fraction never shows as
            // 00:00:00 before the start. For example, 90061500 ms left becomes 90062 s, which is 1
            // day and 3662 s, shown as "1天 01:01:02".
            long seconds = (start - now + 999) / 1000;
            long days = seconds / 86400;
            String clock = String.format(Locale.US, "%02d:%02d:%02d",
                    (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
            return days > 0 ? days + "天 " + clock : clock;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A null time is turned into a ParseException, so callers handle it the same way as an
     * unreadable one.
     */
    private static Date parse(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("no time", 0);
        }
        // A new SimpleDateFormat is made on each call because that class is not safe to share
        // across threads.
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time);
    }
}
