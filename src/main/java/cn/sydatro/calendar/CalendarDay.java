/*
 * Describes one calendar cell and works out its texts on demand. The lunar month and day are
 * computed once, lazily, from the platform's Chinese calendar and feed both getLunar and
 * getOtherHoliday. getHoliday matches fixed solar dates, and getTerm compares the sun's longitude
 * at the two midnights that bound the day. CalendarView builds these cells and sets the indicator
 * dot.
 */
package cn.sydatro.calendar;

import android.icu.util.ChineseCalendar;
import android.os.Build;

import java.util.Calendar;

/**
 * One day cell of the calendar: its solar date, whether it belongs to the shown month, and what
 * the lunar line shows for it (lunar date, festival or solar term).
 */
public class CalendarDay {

    /** mode: a day of the month before the shown one */
    public static final int MODE_PREVIOUS = 0;
    /** mode: a day of the shown month */
    public static final int MODE_CURRENT = 1;
    /** mode: a day of the month after the shown one */
    public static final int MODE_NEXT = 2;

    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    /** The 24 solar terms, in steps of 15 degrees of the sun's longitude from 0 (春分). */
    private static final String[] TERMS = {"春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至",
            "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪",
            "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰"};

    private final int[] solar;
    private final int mode;
    /**
     * Dot flag, set by CalendarView for days that have something on them.
     */
    private boolean indicator;

    /**
     * Makes computeLunar run only once.
     */
    private boolean lunarComputed;
    private String[] lunar;
    /**
     * Stays 0 until computed, and stays 0 before Android 7.0; getOtherHoliday reads 0 as no lunar
     * date.
     */
    private int lunarMonth;
    private int lunarDay;
    private boolean leapMonth;
    private boolean lastDayOfLunarMonth;

    /**
     * @param month 1-12
     * @param mode  {@link #MODE_PREVIOUS}, {@link #MODE_CURRENT} or {@link #MODE_NEXT}
     */
    public CalendarDay(int year, int month, int day, int mode) {
        this.solar = new int[]{year, month, day};
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * @return {year, month (1-12), day}
     */
    public int[] getSolar() {
        return solar;
    }

    /**
     * @return {lunar month name such as "正月" (with "闰" for a leap month), lunar day name such as
     * "初一"}; empty texts where the platform has no Chinese calendar
     */
    public String[] getLunar() {
        computeLunar();
        return lunar;
    }

    /**
     * @return the festival kept on this solar date, or null
     */
    public String getHoliday() {
        // Month and day are packed as month*100+day, so 1 October gives 1001.
        switch (solar[1] * 100 + solar[2]) {
            case 101: return "元旦";
            case 214: return "情人节";
            case 308: return "妇女节";
            case 312: return "植树节";
            case 501: return "劳动节";
            case 504: return "青年节";
            case 601: return "儿童节";
            case 701: return "建党节";
            case 801: return "建军节";
            case 910: return "教师节";
            case 1001: return "国庆节";
            case 1225: return "圣诞节";
            default: return null;
        }
    }

    /**
     * @return the festival kept on this lunar date, or null
     */
    public String getOtherHoliday() {
        computeLunar();
        // A day with no lunar data, or one in a leap month, has no lunar festival.
        if (lunarMonth == 0 || leapMonth) {
            return null;
        }
        // The twelfth month's last day can be the 29th or the 30th, so the computed flag is used
        // instead of a fixed day.
        if (lunarMonth == 12 && lastDayOfLunarMonth) {
            return "除夕";
        }
        switch (lunarMonth * 100 + lunarDay) {
            case 115: return "元宵节";
            case 505: return "端午节";
            case 707: return "七夕";
            case 815: return "中秋节";
            case 909: return "重阳节";
            case 1208: return "腊八";
            case 1223: return "小年";
            default: return null;
        }
    }

    /**
     * @return the solar term that begins on this day (China time), or null
     */
    public String getTerm() {
        // 0:00 UT minus 8 hours is 0:00 China time, and plus 16 hours is the next midnight there,
        // so the two longitudes bound this day.
        double start = sunLongitude(julianDay() - 8 / 24.0);
        double end = sunLongitude(julianDay() + 16 / 24.0);
        // Each term spans 15 degrees: start 14.9 (index 0) and end 15.2 (index 1) means 清明 begins
        // today, and start 359.9 (index 23) with end 0.3 (index 0) gives 春分.
        int startIndex = (int) (start / 15);
        int endIndex = (int) (end / 15) % 24;
        if (startIndex == endIndex) {
            return null;
        }
        return TERMS[endIndex];
    }

    public boolean hasIndicator() {
        return indicator;
    }

    void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    private void computeLunar() {
        if (lunarComputed) {
            return;
        }
        // Set before the version check, so an early return still counts as computed and leaves the
        // empty texts.
        lunarComputed = true;
        lunar = new String[]{"", ""};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        Calendar noon = Calendar.getInstance();
        noon.clear();
        // Noon local time keeps the instant well away from both midnights of the date.
        noon.set(solar[0], solar[1] - 1, solar[2], 12, 0);
        ChineseCalendar chinese = new ChineseCalendar(noon.getTime());
        // The platform's month is 0-based, so adding 1 gives 1-12 for LUNAR_MONTHS.
        lunarMonth = chinese.get(ChineseCalendar.MONTH) + 1;
        lunarDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        leapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        // True when the day equals the length of that lunar month.
        lastDayOfLunarMonth = lunarDay == chinese.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
        lunar[0] = (leapMonth ? "闰" : "") + LUNAR_MONTHS[lunarMonth - 1];
        lunar[1] = lunarDayName(lunarDay);
    }

    private static String lunarDayName(int day) {
        // Days 1-10 give 初一 to 初十, 11-19 give 十一 to 十九, 21-29 give 廿一 to 廿九, so 23 gives 廿三.
        if (day <= 10) {
            return "初" + NUMBERS[day - 1];
        }
        if (day < 20) {
            return "十" + NUMBERS[day - 11];
        }
        if (day == 20) {
            return "二十";
        }
        if (day < 30) {
            return "廿" + NUMBERS[day - 21];
        }
        return "三十";
    }

    /** Julian day at 0:00 UT of this date. */
    private double julianDay() {
        // a is 1 for January and February, so the year is counted from March and the leap day
        // falls last. The integer day number counts from noon, so 0.5 is taken off to reach
        // midnight.
        int a = (14 - solar[1]) / 12;
        int y = solar[0] + 4800 - a;
        int m = solar[1] + 12 * a - 3;
        long jdn = solar[2] + (153 * m + 2) / 5 + 365L * y + y / 4 - y / 100 + y / 400 - 32045;
        return jdn - 0.5;
    }

    /** The sun's apparent ecliptic longitude in degrees [0, 360) (accurate to about 0.01 degree). */
    private static double sunLongitude(double julianDay) {
        double n = julianDay - 2451545.0;
        double meanLongitude = 280.460 + 0.9856474 * n;
        double meanAnomaly = Math.toRadians(357.528 + 0.9856003 * n);
        double longitude = meanLongitude + 1.915 * Math.sin(meanAnomaly) + 0.020 * Math.sin(2 * meanAnomaly);
        // Java's % keeps the sign of the dividend, so a result of -10 is moved to 350.
        longitude %= 360;
        return longitude < 0 ? longitude + 360 : longitude;
    }
}
