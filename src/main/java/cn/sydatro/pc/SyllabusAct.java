/*
 * Shows a calendar of live lessons in two modes: a day list under a month calendar, and an
 * expandable list of the month's lesson days grouped by date. Calendar page changes, day taps and
 * the date-picker dialog call loadDayLives or loadMonthLives. These send keyed requests whose
 * answers come back through handleResponse: key 0 for a day, 1 for a month, 10 for the course
 * check. The day answer also fills indicatorDates, which a delayed Handler message pushes into the
 * calendar; the month answer rebuilds monthGroups and monthGroupKeys, which MonthExpandAdapter
 * reads. Tapping a lesson that starts today stores it in selectPublicCourse and runs the course
 * check, whose answer opens LiveHomeAct, while a self-reposting Runnable refreshes the countdown
 * hints of visible day rows every second until onDestroy removes it.
 */
package cn.sydatro.pc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.calendar.CalendarDay;
import cn.sydatro.calendar.CalendarView;
import cn.sydatro.domain.PublicCourse;
import cn.sydatro.domain.Syllabus;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleHomeFragment;
import cn.sydatro.question.LiveHomeAct;
import cn.sydatro.view.xlist.XListHelper;

import listener.OnCalendarItemClickListener;
import listener.OnCalendarPagerChangeListener;

import com.google.gson.Gson;

import loader.NetworkUtil;
import loader.PriceFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyllabusAct extends BaseActivity {

    private CalendarView calendarView;

    /**
     * Year-month prefix (the first seven characters of the requested date) of the latest day
     * request; handleResponse reads it to know which month's markers an answer belongs to.
     */
    private String loadedMonth;
    /**
     * Dates that get a marker on the calendar; the same list object is handed to calendarView at
     * start and again by the handler, and it only grows, one batch per month recorded in
     * loadedMonths.
     */
    private ArrayList<Calendar> indicatorDates = new ArrayList<>();
    /**
     * Months whose date lists have already been merged into indicatorDates, so that loading
     * another day of the same month adds no duplicate markers.
     */
    private ArrayList<String> loadedMonths = new ArrayList<>();
    /**
     * Backing list of dayAdapter; key 0 answers clear and refill it in place, so the adapter never
     * needs a new list.
     */
    private ArrayList<Syllabus> dayList = new ArrayList<>();
    private ListView dayListView;
    private DayListAdapter dayAdapter;
    /**
     * 1 means the day tab is shown, 2 the month tab; it decides the tab colours, whether the
     * dialog's confirm reloads the month list, and whether the timer task refreshes rows.
     */
    private int viewMode = 1;
    private ExpandableListView monthListView;
    private MonthExpandAdapter monthAdapter;
    /**
     * Set from each course-check answer and passed on to LiveHomeAct; the initial true is always
     * replaced before it is sent.
     */
    private boolean needCheckFree = true;
    /**
     * Built on the first title tap and then reused, so the pickers keep their last values between
     * showings.
     */
    private Dialog timeDialog;
    private TitleHomeFragment titleFragment;
    private XListHelper xListHelper;
    /**
     * Lessons per day heading, keyed by the same strings held in monthGroupKeys; the key list
     * gives the display order, since a HashMap keeps none.
     */
    private Map<String, List<Syllabus>> monthGroups = new HashMap<>();
    private List<String> monthGroupKeys = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus);
        initViews();
    }

    /**
     * Turns a year, 1-based month and day array into a yyyy-MM-dd string; the month is lowered by
     * one because Calendar months start at 0, so month 3, day 5 prints as -03-05. Out-of-range
     * days roll over under the default lenient Calendar, so day 31 of a 30-day month prints as the
     * first of the next month.
     */
    private String formatDate(int[] date) {
        Calendar c = Calendar.getInstance();
        c.set(date[0], date[1] - 1, date[2]);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(c.getTime());
    }

    /**
     * Requests the lessons of one day under key 0; the date must start with yyyy-MM because its
     * first seven characters become loadedMonth, which handleResponse reads when the answer
     * arrives.
     */
    private void loadDayLives(String date) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("livedate", date);

        loadedMonth = date.substring(0, 7);
        sendRequest("https://api3.lessons.example:8080/live/getlivelist", params, 0, false, true);
    }

    /**
     * Requests a whole month under key 1; callers build the date with %d, so month and day carry
     * no leading zero here, unlike the day request.
     */
    private void loadMonthLives(String date) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "month");
        params.put("livedate", date);
        sendRequest("http://api3.lessons.example:8080/live/getnewlivelist", params, 1, true, true);
    }

    /** The current course's check, as the home screen sends it; its answer (key 10) opens the live list. */
    private void checkCourse() {
        // Sends session, uid, the current course id, the device IP and a fixed definition value;
        // nothing here depends on the tapped lesson, which is kept in selectPublicCourse instead.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("ip", NetworkUtil.getIpAddress());
        params.put("definition", "ld");
        sendRequest("http://api.course-api.example/App/checkcourse_v7.ashx", params, 10);
    }

    /**
     * Lesson chosen by the last tap on a lesson starting today; it must be set before checkCourse
     * runs, because the key-10 answer puts it and its category id into the LiveHomeAct intent.
     */
    private PublicCourse selectPublicCourse;
    /**
     * Wires the title bar, calendar, both lists and the tab buttons, loads today's lessons and
     * starts the one-second countdown refresh; it runs once from onCreate after the layout is set.
     */
    private void initViews() {
        xListHelper = new XListHelper(this);
        titleFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.setLeftButtonVisibility(View.GONE);
        titleFragment.getTitleView().setVisibility(View.VISIBLE);
        titleFragment.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeDialog == null) timeDialog = createTimeDialog();
                timeDialog.show();
            }
        });
        titleFragment.getShareView().setVisibility(View.GONE);
        titleFragment.getShareView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xListHelper.setParentLayout(R.id.syllabus_root_layout);
                // The helper is attached to the root layout before every share call.
                xListHelper.share("http://www.lessons.example/live/getAllLivelistview", "示例直播课程表\n示例网直播课程一览表，让精彩不错过", "示例网直播课程一览表，让精彩不错过");
            }
        });
        titleFragment.getRightView().setVisibility(View.GONE);

        calendarView = (CalendarView) findViewById(R.id.act_syllabus_calendarview);
        calendarView.init();
        // Hands the still empty marker list to the calendar; markers added later appear when the
        // handler passes the same list again.
        calendarView.setShowIndicator(indicatorDates);

        // The title shows the year and month of the calendar's start date; each page change
        // rewrites it.
        titleFragment.getTitleView().setText(calendarView.getDateInit().getSolar()[0] + "年" + calendarView.getDateInit().getSolar()[1] + "月");
        calendarView.setOnPagerChangeListener(new OnCalendarPagerChangeListener() {
            @Override
            public void onPagerChanged(int[] date) {
                // A page change loads the lessons of the date the calendar reports, which also
                // fetches that month's marker dates when the month is new.
                loadDayLives(formatDate(date));
                titleFragment.getTitleView().setText(date[0] + "年" + date[1] + "月");
            }
        });

        calendarView.setOnItemClickListener(new OnCalendarItemClickListener() {
            @Override
            public void onItemClick(View v, CalendarDay calendarDay) {
                loadDayLives(formatDate(calendarDay.getSolar()));
            }
        });

        dayListView = (ListView) findViewById(R.id.act_syllabus_listview);
        dayListView.setEmptyView(findViewById(R.id.act_syllabus_listview_empty));
        dayAdapter = new DayListAdapter(context, 0, dayList);
        dayListView.setAdapter(dayAdapter);
        dayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a lesson whose start falls on today's year, month and day opens the live
                // list; taps on lessons of other days do nothing. getStartDate can throw
                // ParseException, which is only printed.
                try {
                    Syllabus l = (Syllabus) parent.getItemAtPosition(position);
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(l.getStartDate());

                    Calendar c2 = Calendar.getInstance();
                    if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                            && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                            && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                        // 课程是在今天
                        selectPublicCourse = new PublicCourse();
                        selectPublicCourse.setCategoryid(l.getCategoryid());
                        selectPublicCourse.setTitle(l.getCategoryname() + " — " + l.getCoursename());
                        checkCourse();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // The first load uses the current time in yyyy-MM-dd form, matching the prefix
        // loadDayLives takes as loadedMonth.
        loadDayLives(PriceFormatter.getCurrentTime("yyyy-MM-dd"));

        findViewById(R.id.tvbt_liveday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(view);
            }
        });
        findViewById(R.id.tvbt_livemonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(view);

                // The month list is loaded for the calendar's selected date, not for today, so the
                // answer can scroll to that day's group.
                int[] date = calendarView.getCurrentDate();
                loadMonthLives(String.format("%d-%d-%d", date[0], date[1], date[2]));
            }
        });
        monthListView = (ExpandableListView) findViewById(R.id.expandablelistview_month);
        monthAdapter = new MonthExpandAdapter();
        monthListView.setAdapter(monthAdapter);
        // Removes the default expand arrow from group rows.
        monthListView.setGroupIndicator(null);
        monthListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                try {
                    // Looks up the tapped lesson by group key and child index, the same path
                    // MonthExpandAdapter uses; the same today-only rule as the day list applies.
                    Syllabus l = monthGroups.get(monthGroupKeys.get(groupPosition)).get(childPosition);
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(l.getStartDate());

                    Calendar c2 = Calendar.getInstance();
                    if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                            && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                            && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                        // 课程是在今天
                        selectPublicCourse = new PublicCourse();
                        selectPublicCourse.setCategoryid(l.getCategoryid());
                        selectPublicCourse.setTitle(l.getCategoryname() + " — " + l.getCoursename());
                        checkCourse();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Returning true marks the click as handled whether or not a lesson was opened.
                return true;
            }
        });

        // Colours the tabs for the starting mode, which is the day tab.
        refreshTabColors();

        // Starts the countdown refresh one second after setup; onDestroy removes it again.
        rootView.postDelayed(refreshTimerTask, 1000); // 倒计时刷新
    }

    /**
     * Shows the panel matching the clicked tab button and hides the other, then recolours the
     * tabs; an id other than the two tab buttons changes nothing but still recolours.
     */
    private void switchTab(View v) {
        switch (v.getId()) {
            case R.id.tvbt_liveday:
                viewMode = 1;
                findViewById(R.id.linearly_day).setVisibility(View.VISIBLE);
                findViewById(R.id.linearly_month).setVisibility(View.GONE);
                break;
            case R.id.tvbt_livemonth:
                viewMode = 2;
                findViewById(R.id.linearly_month).setVisibility(View.VISIBLE);
                findViewById(R.id.linearly_day).setVisibility(View.GONE);
                break;
            default:
                break;
        }

        refreshTabColors();
    }

    /**
     * The active tab gets downLoadTextNomal and the other gets textColorforItemTitle, chosen by
     * viewMode alone.
     */
    private void refreshTabColors() {
        if (viewMode == 1) {
            TextView tv = (TextView) findViewById(R.id.tvbt_liveday);
            tv.setTextColor(getResources().getColor(R.color.downLoadTextNomal));
            tv = (TextView) findViewById(R.id.tvbt_livemonth);
            tv.setTextColor(getResources().getColor(R.color.textColorforItemTitle));
        } else {
            TextView tv = (TextView) findViewById(R.id.tvbt_livemonth);
            tv.setTextColor(getResources().getColor(R.color.downLoadTextNomal));
            tv = (TextView) findViewById(R.id.tvbt_liveday);
            tv.setTextColor(getResources().getColor(R.color.textColorforItemTitle));
        }
    }

    /**
     * Builds the year/month/day picker dialog opened from the title; confirming moves the calendar
     * and reloads the data of the open tab.
     */
    private Dialog createTimeDialog() {
        final Dialog dialog = new Dialog(SyllabusAct.this, R.style.dialog_style);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_syllabus_choose_time, null);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // requestWindowFeature has to run before setContentView, since Android rejects window
        // features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
        dialog.setContentView(v); // 设置布局

        final TextView timeTextView = (TextView) v.findViewById(R.id.dialog_time);
        final NumberPicker yearPicker = (NumberPicker) v.findViewById(R.id.picker_year);
        // Years run from 1990 to 2030 and days always from 1 to 31 whatever the month, so an
        // impossible day such as the 31st of a 30-day month can be picked and is passed on as it
        // is.
        yearPicker.setMaxValue(2030);
        yearPicker.setMinValue(1990);
        // The pickers start at the calendar's initial date, not the page shown when the dialog
        // opens.
        yearPicker.setValue(calendarView.getDateInit().getSolar()[0]);
        final NumberPicker monthPicker = (NumberPicker) v.findViewById(R.id.picker_month);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setValue(calendarView.getDateInit().getSolar()[1]);
        final NumberPicker dayPicker = (NumberPicker) v.findViewById(R.id.picker_day);
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        dayPicker.setValue(calendarView.getDateInit().getSolar()[2]);

        // Only year and month changes update the preview text; the day never appears in it.
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                timeTextView.setText(newVal + "年" + monthPicker.getValue() + "月");
            }
        });

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                timeTextView.setText(yearPicker.getValue() + "年" + newVal + "月");
            }
        });

        TextView cancel = (TextView) v.findViewById(R.id.btn_cancel); // 取消按钮
        TextView confirm = (TextView) v.findViewById(R.id.btn_confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In month mode the month list is requested first; the day list is then loaded
                // only when jumpToDate reports true, with the date read back from the calendar
                // rather than from the pickers.
                if (viewMode == 2)
                    loadMonthLives(String.format("%d-%d-%d", yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()));

                if (calendarView.jumpToDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()))
                    loadDayLives(formatDate(calendarView.getCurrentDate()));

                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Message 1 hands indicatorDates to the calendar again so markers added by the day answer are
     * drawn; other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 显示
                    if (calendarView != null)
                        calendarView.setShowIndicator(indicatorDates);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the answers of the requests sent with keys 0, 1 and 10; each case reads the JSON
     * shape of its own request.
     */
    @Override
    protected void handleResponse(JSONObject json, int key) {
        switch (key) {
            case 0: {
                // 获取指定日期的直播列表, 总返回当月直播日期
                JSONArray array = json.optJSONArray("datelist");

                // Markers are added only for the first answer in each month: once loadedMonth is
                // in loadedMonths, the whole datelist is skipped on later loads of that month.
                if (!loadedMonths.contains(loadedMonth)) { // 标记活动时间
                    // 添加月份
                    loadedMonths.add(loadedMonth);

                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject dateObject = array.optJSONObject(i);
                            String[] parts = dateObject.optString("date").split("-");
                            Calendar c = Calendar.getInstance();
                            // Each date is split on '-' into year, month and day, with the month
                            // lowered by one for Calendar; a date without three numeric parts
                            // throws and ends the handling of this answer.
                            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                            indicatorDates.add(c);
                        }

                        // Removing any pending message before posting a new one means several
                        // quick answers cause a single redraw 200 ms after the last.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 200); // 200毫秒后再去显示
                    }
                }

                // The day list is replaced, not merged, so an empty or missing livelist leaves
                // only the empty view showing.
                dayList.clear(); // 先清空旧数据

                array = json.optJSONArray("livelist");
                if (array != null && array.length() > 0) {
                    int i = 0;
                    while (i < array.length()) {
                        json = array.optJSONObject(i);

                        // Each entry is mapped to Syllabus with Gson; only lessons whose category
                        // name or course name equals the fixed name are kept, and all others are
                        // dropped.
                        Syllabus l = new Gson().fromJson(json.toString(), Syllabus.class);
                        if (TextUtils.equals(l.getCategoryname(), "青年金融家训练营") ||
                                TextUtils.equals(l.getCoursename(), "青年金融家训练营"))
                            dayList.add(l);

                        i++;
                    }
                }

                // dayAdapter reads dayList directly, so a notify is all it needs.
                if (dayAdapter != null) dayAdapter.notifyDataSetChanged();
            }
            break;
            case 1: {
                // 获取指定月份的直播列表
                JSONArray array = json.optJSONArray("livelist");
                // Both collections are cleared together so that group positions and map keys stay
                // in step for MonthExpandAdapter.
                monthGroups.clear();
                monthGroupKeys.clear();

                if (array != null && array.length() > 0) {
                    int i = 0;
                    while (i < array.length()) {
                        JSONObject dayObject = array.optJSONObject(i);

                        boolean isAdd = false;
                        // The group heading and key are the day's livedate and weak fields joined
                        // by one space; the lookup after the loop relies on that leading date and
                        // the space.
                        String day = String.format("%s %s", dayObject.optString("livedate"), dayObject.optString("weak"));

                        List<Syllabus> dayLiveList = new ArrayList<>();

                        // Morning, afternoon and evening arrays are read in that order with the
                        // same fixed-name filter, so a day's children list morning lessons first.
                        JSONArray lives = dayObject.optJSONArray("am");
                        if (lives != null && lives.length() > 0) {
                            // 上午
                            int j = 0;
                            while (j < lives.length()) {
                                JSONObject item = lives.optJSONObject(j);
                                Syllabus l = new Gson().fromJson(item.toString(), Syllabus.class);

                                if (TextUtils.equals(l.getCategoryname(), "青年金融家训练营") ||
                                        TextUtils.equals(l.getCoursename(), "青年金融家训练营")) {
                                    dayLiveList.add(l);
                                    isAdd = true;
                                }

                                j++;
                            }
                        }

                        lives = dayObject.optJSONArray("pm");
                        if (lives != null && lives.length() > 0) {
                            // 下午
                            int j = 0;
                            while (j < lives.length()) {
                                JSONObject item = lives.optJSONObject(j);
                                Syllabus l = new Gson().fromJson(item.toString(), Syllabus.class);

                                if (TextUtils.equals(l.getCategoryname(), "青年金融家训练营") ||
                                        TextUtils.equals(l.getCoursename(), "青年金融家训练营")) {
                                    dayLiveList.add(l);
                                    isAdd = true;
                                }

                                j++;
                            }
                        }

                        lives = dayObject.optJSONArray("night");
                        if (lives != null && lives.length() > 0) {
                            // 晚上
                            int j = 0;
                            while (j < lives.length()) {
                                JSONObject item = lives.optJSONObject(j);
                                Syllabus l = new Gson().fromJson(item.toString(), Syllabus.class);

                                if (TextUtils.equals(l.getCategoryname(), "青年金融家训练营") ||
                                        TextUtils.equals(l.getCoursename(), "青年金融家训练营")) {
                                    dayLiveList.add(l);
                                    isAdd = true;
                                }

                                j++;
                            }
                        }

                        // A day becomes a group only when at least one of its lessons passed the
                        // filter, so group positions do not follow day-of-month numbers.
                        if (isAdd) {
                            monthGroupKeys.add(day);
                            monthGroups.put(day, dayLiveList);
                        }

                        i++;
                    }
                }

                if (monthAdapter != null) {
                    monthAdapter.notifyDataSetChanged();

                    // Finds the group of the calendar's selected date by matching the yyyy-MM-dd
                    // text plus a space at the start of each key; if several match, the last wins,
                    // and with none the list does not move.
                    int[] date = calendarView.getCurrentDate();

                    int group = -1; // 只有有直播的日子才有分组，按日期查找分组
                    for (int k = 0; k < monthGroupKeys.size(); k++) if (monthGroupKeys.get(k).startsWith(formatDate(date) + " ")) group = k;
                    if (group >= 0 && group < monthGroupKeys.size()) { // 跳转日期
                        // The flat scroll position counts each earlier group header plus the
                        // children of earlier groups that are expanded: for group 2, with group 0
                        // expanded over 3 lessons and group 1 collapsed, scrollPos is 2 + 3 = 5.
                        int scrollPos = group;
                        for (int i = 0; i < group; i++) {
                            if (monthListView.isGroupExpanded(i))
                                scrollPos += monthAdapter.getChildrenCount(i);
                        }

                        // The target group is expanded with animation before the scroll, so its
                        // lessons show under the heading.
                        monthListView.expandGroup(group, true);
                        monthListView.smoothScrollToPositionFromTop(scrollPos, 0);
                    }
                }
            }
            break;
            // An m26 value of "2" sets needCheckFree true; any other value, a missing field
            // included, sets it false.
            case 10: {
                // 去视频直播列表页
                if (json.optString("m26").equals("2"))
                    needCheckFree = true; // 需要检查
                else needCheckFree = false;

                // Opens the live list with the app's current course and the lesson stored by the
                // last today-tap; selectPublicCourse is read here, so this answer only makes sense
                // after such a tap.
                startActivity(new Intent(context, LiveHomeAct.class)
                        .putExtra("needCheckFree", needCheckFree) // true，需要检查；false，不需要检查
                        .putExtra("fromHomeFragment", false)
                        .putExtra("course", App.getInstance().currentCourse)
                        .putExtra("publicCourse", selectPublicCourse)
                        .putExtra("categoryid", selectPublicCourse.getCategoryid())
                );
            }
            default:
        }
    }

    /**
     * Every second while the day tab is active, rebinds the timer hint of each visible day row
     * from its Syllabus; it reposts itself unconditionally, so only onDestroy stops it.
     */
    Runnable refreshTimerTask = new Runnable() {
        @Override
        public void run() {

            if (viewMode == 1) {
                // 得到当前显示的第一项和最后一项
                int first = dayListView.getFirstVisiblePosition();
                int last = dayListView.getLastVisiblePosition();
                if (last >= 0) { // 有数据
                    for (int i = first; i <= last; i++) {
                        // getChildAt counts from the first visible row, hence i - first, while the
                        // adapter position i selects the lesson.
                        View v = dayListView.getChildAt(i - first);
                        if (v != null) {
                            // The tag is the ViewHolder that DayListAdapter.getView stored, so
                            // this cast holds only for rows built by that adapter.
                            DayListAdapter.ViewHolder vh = (DayListAdapter.ViewHolder) v.getTag();
                            dayAdapter.bindTimerHint(i, vh);
                        }
                    }
                }
            }

            // 每秒刷新一次
            rootView.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending runnable ends the self-reposting loop; without it the task would
        // keep running and touching the list's views after the activity is gone.
        rootView.removeCallbacks(refreshTimerTask);
        super.onDestroy();
    }

    /**
     * Exposes monthGroupKeys as groups and each key's lesson list in monthGroups as children;
     * every lookup goes through the key first, so the two collections must always change together.
     */
    private class MonthExpandAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return monthGroups.get(monthGroupKeys.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds is false, so the list does not track items
            // across a rebuild.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return monthGroups.get(monthGroupKeys.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return monthGroups.get(monthGroupKeys.get(groupPosition));
        }

        @Override
        public int getGroupCount() {
            return monthGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Inflates the shared lesson row when there is no view to reuse and fills it by lookup
         * each time, without a holder; the bottom line is hidden in the month list.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater l = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = l.inflate(R.layout.act_syllabus_listview_item, null);
            }

            Syllabus l = monthGroups.get(monthGroupKeys.get(groupPosition)).get(childPosition);

            TextView name = (TextView) view.findViewById(R.id.listview_item_categoryname);
            name.setText(l.getCategoryname() + " — " + l.getCoursename());

            name = (TextView) view.findViewById(R.id.listview_item_title);
            name.setText(l.getTitle());

            name = (TextView) view.findViewById(R.id.listview_item_starttime);
            name.setText("S:" + l.getStarttime());

            name = (TextView) view.findViewById(R.id.listview_item_endtime);
            name.setText("E:" + l.getEndtime());

            view.findViewById(R.id.syllabus_listview_bottonline).setVisibility(View.GONE);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Group rows show only the key text, the date and the weak field.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater l = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = l.inflate(R.layout.month_expand_parent_item, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.parent_title);
            name.setText(monthGroupKeys.get(groupPosition));

            return convertView;
        }
    }

    /**
     * Array adapter over dayList; resource 0 is passed because getView always inflates its own row
     * layout.
     */
    private class DayListAdapter extends ArrayAdapter<Syllabus> {

        public DayListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Syllabus> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row caches its views in a ViewHolder stored as the tag, which refreshTimerTask
            // later reads back to redraw the hint without rebinding the whole row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.act_syllabus_listview_item, null);
                viewHolder = new ViewHolder();

                viewHolder.categoryNameView = (TextView) convertView.findViewById(R.id.listview_item_categoryname);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.listview_item_title);
                viewHolder.startTimeView = (TextView) convertView.findViewById(R.id.listview_item_starttime);
                viewHolder.endTimeView = (TextView) convertView.findViewById(R.id.listview_item_endtime);
                viewHolder.timerHintView = (TextView) convertView.findViewById(R.id.timer_hint);
                viewHolder.timerHintDateView = (TextView) convertView.findViewById(R.id.timer_hint_date);
                viewHolder.timerHintLayout = (LinearLayout) convertView.findViewById(R.id.lay_timer_hint);

                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            // The hint is bound on every getView so that a reused row never keeps the state of its
            // previous lesson.
            bindTimerHint(position, viewHolder);

            Syllabus l = getItem(position);

            viewHolder.categoryNameView.setText(l.getCategoryname() + " — " + l.getCoursename());
            viewHolder.titleView.setText(l.getTitle());
            viewHolder.startTimeView.setText("S:" + l.getStarttime());
            viewHolder.endTimeView.setText("E:" + l.getEndtime());

            return convertView;
        }

        /**
         * Maps the lesson's timer-hint string to the badge: "1" shows a live label, "0" an ended
         * label, any other text is shown as it is with the countdown view visible, and null hides
         * the whole badge.
         */
        public void bindTimerHint(int pos, ViewHolder vh) {
            //绑定timerhintView
            String timerhint = getItem(pos).getTimerHintDate();
            if (timerhint != null) {
                //刷新timerhintView
                if (timerhint.equals("1")) {
                    //进行时，隐藏倒计时，更改提示文字，背景改为实线背景
                    vh.timerHintView.setVisibility(View.GONE);
                    vh.timerHintDateView.setText("正在直播中");
                    vh.timerHintDateView.setBackgroundResource(R.drawable.chat_tvname_textview_border);
                } else if (timerhint.equals("0")) {
                    //已结束
                    vh.timerHintView.setVisibility(View.GONE);
                    vh.timerHintDateView.setText("已结束");
                    vh.timerHintDateView.setBackgroundResource(R.drawable.live_textview_grey_border);
                } else {
                    //准备直播，倒计时生效
                    vh.timerHintView.setVisibility(View.VISIBLE);
                    vh.timerHintDateView.setText(timerhint);
                    vh.timerHintDateView.setBackgroundResource(R.drawable.live_textview_lightgrey_border);
                }
                vh.timerHintLayout.setVisibility(View.VISIBLE);
            } else vh.timerHintLayout.setVisibility(View.GONE);
        }

        /**
         * Views of one day row, found once at inflation; the three timer fields are also changed
         * by bindTimerHint from the refresh task.
         */
        class ViewHolder {
            TextView timerHintView;
            TextView timerHintDateView;
            LinearLayout timerHintLayout;

            TextView categoryNameView;
            TextView titleView;
            TextView startTimeView;
            TextView endTimeView;
        }
    }
}
