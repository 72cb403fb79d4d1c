/*
 * Builds one month's grid of day cells as a custom ViewGroup, one child per CalendarDay, laid out
 * seven to a row. setAttrValues, and optionally setCustomLayout and setShowIndicatorList, must be
 * called before setDays, because setDays reads the date, colors, flags, layout and dot dates while
 * it inflates each cell. Each cell's click handler calls back into the parent, which must be a
 * CalendarView, to change month, record the clicked day or report a choice. Single selection is
 * tracked in selectedView and multi-selection in selectedDays, and updateItemStyle repaints a cell
 * from either one.
 */
package cn.sydatro.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import callback.DayViewBinder;
import listener.OnCalendarItemClickListener;
import callback.OnDayChooseListener;
import loader.Logger;
import util.DayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 每月视图
 */
public class MonthView extends ViewGroup {

    //未选中样式
    private static final int STYLE_NORMAL = 0;
    //选中样式
    private static final int STYLE_SELECTED = 1;
    //非本月日期是否显示
    private boolean showOtherMonth;
    //是否显示农历出来
    private boolean showLunar;
    //是否显示节假日
    private boolean showHoliday;
    //是否显示节气
    private boolean showTerm;
    //是否不让选择昨天之前的日期
    private boolean disablePast;
    //日的字体颜色
    private int solarColor;
    //农历的字体颜色
    private int lunarColor;
    //节假日颜色
    private int holidayColor;
    //被选中日期的字体颜色
    private int selectedTextColor;
    //日期字体大小
    private int solarSize;
    //农历字体大小
    private int lunarSize;
    //被选中日期的背景色
    private int selectedBackground;
    //<日模型集合>
    private List<CalendarDay> days;
    //年月日
    private int[] dateInit;
    //<相关Item>
    private View itemView;
    //被选中日期的View
    private View selectedView;
    //上下文
    private Context context;
    //自定义View的布局文件id
    private int layoutRes;
    //自定义View的绑定
    private DayViewBinder customBinder;
    //本月天数
    private int currentMonthCount;
    //上月天数
    private int prevMonthCount;
    //下月天数
    private int nextMonthCount;
    //今天的背景色圆形
    private int todayBackground = R.drawable.gray_circle;
    //标识日期的集合
    private ArrayList<Calendar> indicatorDates;
    //<多选天数>
    private Set<Integer> selectedDays = new HashSet<>();

    /**
     * These are static, so every MonthView shares the same two Drawable objects; each is created
     * on first use with the color resolved from the context of whichever instance asks first.
     */
    private static Drawable normalIndicator = null;// 非选中圆形标识view
    private static Drawable selectedIndicator = null;// 选中圆形标识view

    public MonthView(Context context) {
        this(context,null);
    }

    /**
     * Paints the view with the color the theme's title_bg attribute points to; any exception while
     * resolving it is printed and the default background stays.
     */
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        try {
            //(Attribute)属性,(Reference)引用,(Value)值,(Resource)资源,(Style)样式
            //调用getContext是获取自定义view的Context
            //获取 theme 中 title_bg 属性的值存在 value 中
            //resolveAttribute(int resid,TypedValue outValue, boolean resolveRefs)
            //把日历的背景换成 title_bg 对应的颜色
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.title_bg,value,true);
            // With resolveRefs true, resourceId holds the referenced color resource, so the color
            // is loaded through that id rather than read from value.data.
            int color = getResources().getColor(value.resourceId);//颜色里保存的是资源id
            setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * 设置显示出来的Dot
     *
     * @param indicatorDates
     */
    public void setShowIndicatorList(ArrayList<java.util.Calendar> indicatorDates) {
        // Only the reference is stored; setDays reads it, so dots appear only for dates set before
        // setDays runs.
        this.indicatorDates = indicatorDates;
    }

    /**
     * 设置月的数据
     *
     * @param data        CalendarDay日期属性模型的集合
     * @param currentMonthCount 本月天数
     */
    public void setDays(List<CalendarDay> data, int currentMonthCount) {
        //如果有子视图，则清除子视图
        if (getChildCount() > 0) {
            // Children are matched to data by index, so old cells must go before the new month is
            // added or the grid positions would be shifted.
            this.removeAllViews();
        }
        //给days赋值
        this.days = data;
        //设置上月天数为0，后期有其它月天数的算上去
        prevMonthCount = 0;
        //设置默认下月天数为0，后期有其它月天数的算上去
        nextMonthCount = 0;
        // Multi-selection from the previously shown month is dropped so day numbers are not
        // carried into the new month.
        selectedDays.clear();
        this.currentMonthCount = currentMonthCount;
        // Makes sure at most one cell receives the initial selection.
        boolean didSelectDay = false;
        //循环数据
        for (int i = 0; i < data.size(); i++) {
            final CalendarDay item = data.get(i);
            //上月的日期
            if (item.getMode() == CalendarDay.MODE_PREVIOUS) {
                // findItemView and updateItemStyle treat prevMonthCount as the index of the first
                // current-month child, so previous-month days are expected to come first in data.
                prevMonthCount++;
                //非本月日期不显示，new View的占位
                if (!showOtherMonth) {
                    // An empty placeholder keeps index i so later cells stay in their grid slots;
                    // it has no tag and no click handler.
                    this.addView(new View(context), i);
                    continue;
                }
            }
            //下月的日期
            if (item.getMode() == CalendarDay.MODE_NEXT) {
                nextMonthCount++;
                //非本月日期不显示，new View的占位
                if (!showOtherMonth) {
                    this.addView(new View(context), i);
                    continue;
                }
            }
            // The flag is set on the CalendarDay itself, so the first matching dot date marks it
            // and the search stops there.
            if (indicatorDates != null) {
                for (int j = 0; j < indicatorDates.size(); j++) {
                    //查找与该日期匹配的标识日期
                    if (DayUtils.isSameDay(item, indicatorDates.get(j))) {
                        item.setIndicator(true);
                        break;
                    }
                }
            }
            TextView solarDayView, lunarDayView;
            View indicatorView = null;
            // The custom layout is used only when both a layout id and a binder are set; the
            // binder must return the solar and lunar TextViews at index 0 and 1, and indicatorView
            // stays null so dot handling is skipped. updateItemStyle later finds text views by
            // R.id.solar_day and R.id.lunar_day, so a selectable custom cell needs views with
            // those ids.
            if (layoutRes != 0 && customBinder != null) {
                itemView = LayoutInflater.from(context).inflate(layoutRes, null);
              //解析自定义View的绑定
                TextView[] views = customBinder.bindView(itemView, item);
              //布局的第一个子控件太阳历显示数字范围在1-31
                solarDayView = views[0];
                lunarDayView = views[1];//布局的第二个子控件显示农历
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_month_layout, null);
                //如果没有自定义view，就把solarDayView控件指向第一个显示日的控件
                solarDayView = (TextView) itemView.findViewById(R.id.solar_day);
              //如果没有自定义view，就把lunarDayView控件指向第二个显示农历的控件
                lunarDayView = (TextView) itemView.findViewById(R.id.lunar_day);
              //solar_day下面白色小圆点
                indicatorView = itemView.findViewById(R.id.indicator);
            }

            //处理solar_day初始化(字体颜色 字体大小)
            solarDayView.setTextColor(solarColor);
            // The int is passed to TextView.setTextSize(float), which reads it as scaled pixels.
            solarDayView.setTextSize(solarSize);
            //处理lunar_day初始化(字体颜色 字体大小)
            lunarDayView.setTextColor(lunarColor);
            lunarDayView.setTextSize(lunarSize);
            //处理solar_day下面白色小圆点
            if (indicatorView != null) {
                // Only a flagged day makes the dot visible; otherwise the layout's own visibility
                // is kept.
                if (item.hasIndicator()) {
                    indicatorView.setVisibility(VISIBLE);
                }
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                	//将一个Drawable设置为View的背景对象
                    indicatorView.setBackgroundDrawable(getIndicatorDrawable());
                } else {
                    indicatorView.setBackground(getIndicatorDrawable());
                }
            }
            //不是本月日期，设置日期的字体颜色为农历字体颜色
            if (item.getMode() == CalendarDay.MODE_PREVIOUS || item.getMode() == CalendarDay.MODE_NEXT) {
                // Days from neighbouring months reuse the lunar color so they look dimmed next to
                // this month's days.
                solarDayView.setTextColor(lunarColor);
            }
            //Date
            solarDayView.setText(String.valueOf(item.getSolar()[2]));
            //显示农历，如果不显示，设为GONE
            if (showLunar) {
                // The lunar line picks one text in priority order: month name on the first lunar
                // day (Spring Festival on the first day of the first month when holidays are on),
                // then holiday, other holiday, solar term, otherwise the lunar day. For example
                // lunar {"正月","初一"} with showHoliday set shows "春节" in holidayColor.
                if ("初一".equals(item.getLunar()[1])) {
                    lunarDayView.setText(item.getLunar()[0]);
                    //正月初一即春节,替换字符串
                    if ("正月".equals(item.getLunar()[0]) && showHoliday) {
                        lunarDayView.setTextColor(holidayColor);
                        lunarDayView.setText("春节");
                    }
                } else if (!TextUtils.isEmpty(item.getHoliday()) && showHoliday) {
                    // setHolidayText also tags the view so a later deselect restores the holiday
                    // color instead of the lunar color.
                    setHolidayText(item.getHoliday(), lunarDayView, item.getMode());
                } else if (!TextUtils.isEmpty(item.getOtherHoliday()) && showHoliday) {
                    setHolidayText(item.getOtherHoliday(), lunarDayView, item.getMode());
                } else if (!TextUtils.isEmpty(item.getTerm()) && showTerm) {
                    setHolidayText(item.getTerm(), lunarDayView, item.getMode());
                } else {
                    lunarDayView.setText(item.getLunar()[1]);
                }
            } else {
                // When lunar text is off, the view is hidden without keeping its space.
                lunarDayView.setVisibility(View.GONE);
            }
            //处理初始选中当前日期
            if (!didSelectDay && item.getMode() == CalendarDay.MODE_CURRENT && 
            		dateInit[0] == item.getSolar()[0] &&
                    dateInit[1] == item.getSolar()[1] && 
                    dateInit[2] == item.getSolar()[2]) {
                // Only the current-month cell whose year, month and day all equal dateInit is
                // selected at the start; if dateInit lies in another month, no cell starts
                // selected.
                this.selectedView = itemView;
                selectedDays.add(item.getSolar()[2]);
                updateItemStyle(itemView, STYLE_SELECTED);
                didSelectDay = true;
            }
            
            
            
            //处理本月日期的标记
            if (item.getMode() == CalendarDay.MODE_CURRENT) {
                // The tag holds the day of month, and findItemView and updateItemStyle read it
                // back as an int; only current-month cells get one.
                itemView.setTag(item.getSolar()[2]);
                //控制是否禁止选择今天以前的日期
                if ((item.getSolar()[0] < dateInit[0] ||
                        (item.getSolar()[0] == dateInit[0] && item.getSolar()[1] < dateInit[1]) ||
                        (item.getSolar()[0] == dateInit[0] && item.getSolar()[1] == dateInit[1] && item.getSolar()[2] < dateInit[2])) && disablePast) {
                    // The past check compares year, then month, then day. With dateInit {Y,5,10},
                    // a day {Y,5,9} matches the third clause and is dimmed when disablePast is
                    // set.
                    solarDayView.setTextColor(lunarColor);
                    lunarDayView.setTextColor(lunarColor);
                    // Tag -1 marks the cell as disabled: it gets no click handler and findItemView
                    // returns null for it.
                    itemView.setTag(-1);
                    this.addView(itemView, i);
                    continue;
                }
            }
            //未被跳过的日期设置点击事件
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    int clickDay = item.getSolar()[2];
                    // The cast requires this MonthView's direct parent to be a CalendarView.
                    CalendarView parent = (CalendarView) MonthView.this.getParent();
                    OnCalendarItemClickListener clickListener = parent.getItemClickListener();
                    OnDayChooseListener chooseListener = parent.getItemChooseListener();
                    if (item.getMode() == CalendarDay.MODE_CURRENT) {
                        // With a choose listener the month is in multi-choice mode: a click
                        // toggles the day in selectedDays, then the parent and the listener get
                        // the new state. Without one, the previous single selection is cleared and
                        // this cell becomes selectedView.
                        if (chooseListener != null) {
                            boolean chooseFlag;
                            if (selectedDays.contains(clickDay)) {
                                updateItemStyle(v, STYLE_NORMAL);
                                selectedDays.remove(clickDay);
                                chooseFlag = false;
                            } else {
                                updateItemStyle(v, STYLE_SELECTED);
                                selectedDays.add(clickDay);
                                chooseFlag = true;
                            }
                            parent.chooseDay(clickDay, chooseFlag);
                            chooseListener.onDayChoose(v, item, chooseFlag);
                        } else {
                            parent.setLastClickDay(clickDay);
                            if (null != selectedView) {
                                updateItemStyle(selectedView, STYLE_NORMAL);
                            }
                            updateItemStyle(v, STYLE_SELECTED);
                            selectedView = v;
                            if (clickListener != null) {
                                clickListener.onItemClick(v, item);
                            }
                        }
                    } else if (item.getMode() == CalendarDay.MODE_PREVIOUS) {
                        parent.setLastClickDay(clickDay);
                        // For a neighbouring-month cell, clickDay is that other month's day
                        // number; it is recorded before the parent pages to that month.
                        parent.showPreviousMonth();
                        if (clickListener != null) {
                            clickListener.onItemClick(v, item);
                        }
                    } else if (item.getMode() == CalendarDay.MODE_NEXT) {
                        parent.setLastClickDay(clickDay);
                        parent.showNextMonth();
                        if (clickListener != null) {
                            clickListener.onItemClick(v, item);
                        }
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            this.addView(itemView, i);
        }
        // The children have changed, so measuring and layout must run again.
        requestLayout();
    }

    
    /**
     * 设置假期文字
     *
     * @param s        假期名称
     * @param textView 显示
     * @param mode
     */
    private void setHolidayText(String s, TextView textView, int mode) {
        textView.setText(s);
        if (mode == CalendarDay.MODE_CURRENT) {
            textView.setTextColor(holidayColor);
        }
        textView.setTag("holiday");
    }

    /**
     * 刷新日历在选中视图的显示
     *
     * @param view Item
     * @param style 选中或非选中标识
     */
    private void updateItemStyle(View view, int style) {
        //禁选的日期（findItemView返回null）不改样式
        if (view == null) {
            // findItemView returns null for disabled days, which lands here and leaves them
            // unstyled.
            return;
        }
        TextView solarText = (TextView) view.findViewById(R.id.solar_day);
        TextView lunarText = (TextView) view.findViewById(R.id.lunar_day);
        View indecator = null;
        try {
            indecator = view.findViewById(R.id.indicator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        solarText.setTextSize(solarSize);
        lunarText.setTextSize(lunarSize);
        if (style == STYLE_NORMAL) {
            // days.get(prevMonthCount) is the first current-month day, giving the shown year and
            // month; with the cell's tag as the day, this tells whether the cell is today. The tag
            // is unboxed to int, so the cell must be a current-month cell.
            CalendarDay firstDay = days.get(prevMonthCount);
            //如果view是当前日期 那么还原今天的背景
            if (dateInit[0] == firstDay.getSolar()[0] && dateInit[1] == firstDay.getSolar()[1] && dateInit[2] == (int) view.getTag()) {
                view.setBackgroundResource(todayBackground);
            } else {
                view.setBackgroundResource(0);
            }
            solarText.setTextColor(solarColor);
            // The tag set by setHolidayText marks cells whose lunar line shows a holiday or term
            // name.
            if ("holiday".equals(lunarText.getTag())) {
                lunarText.setTextColor(holidayColor);
            } else {
                lunarText.setTextColor(lunarColor);
            }
            if (indecator != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    indecator.setBackgroundDrawable(getIndicatorDrawable());
                } else {
                    indecator.setBackground(getIndicatorDrawable());
                }
            }
        } else if (style == STYLE_SELECTED) {
            view.setBackgroundResource(selectedBackground);
            solarText.setTextColor(selectedTextColor);
            lunarText.setTextColor(selectedTextColor);
            if (indecator != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    indecator.setBackgroundDrawable(getIndicatorSelectDrawable());
                } else {
                    indecator.setBackground(getIndicatorSelectDrawable());
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	//测量自定义View大小=内容+内边距
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //取出整个MonthView的像素宽
        int width = MeasureSpec.getSize(widthMeasureSpec);
        //设置MonthView测量的像素宽高
        setMeasuredDimension(width, (width / 7) * 6);
        // Cells are square, width/7 on each side, and the view is six rows high. A width of 700
        // gives 100-pixel cells and a height of 600.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            //设置子View的测量大小
            child.measure(MeasureSpec.makeMeasureSpec(width / 7, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width / 7, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {	
        int cCount = getChildCount();
        //当前布局中无显示子View
        if (cCount == 0) {
            return;
        }
        //取第一个子View的测量宽度
        View temp = getChildAt(0);
        int eWidth = temp.getMeasuredWidth();
        int eHeight = temp.getMeasuredHeight();
        int offset = 0;
        //只有35个子View(五行)时，增加行间距
        if (getChildCount() == 35) {
            // Thirty-five children means five rows, so the space of the sixth row is spread as a
            // gap between rows: eWidth 100 gives offset 20, rows at 0, 120, up to 480, ending at
            // 580 inside the 600 height.
            offset = eWidth / 5;
        }
        for (int i = 0; i < cCount; i++) {
            View cView = getChildAt(i);
            // Child i goes to column i % 7 and row i / 7, so the order of children is the order of
            // the grid.
            int cl = (i % 7) * eWidth;
            int ct = (i / 7) * (eHeight + offset);
            int cr = cl + eWidth;
            int cb = ct + eHeight;
            //子View布局自己的空间内
            cView.layout(cl, ct, cr, cb);
        }

    }

    /**
     * 修改当前选中的日
     *
     * @param day
     * @param selected 是否选中
     */
    public void setSelectedDay(int day, boolean selected) {
        // The old selection is always cleared first; with selected false no cell is left selected.
        if (null != selectedView) {
            updateItemStyle(selectedView, STYLE_NORMAL);
        }
        if (selected) {
            // For a disabled day findItemView returns null, updateItemStyle ignores it, and
            // selectedView becomes null.
            View clickView = findItemView(day);
            updateItemStyle(clickView, STYLE_SELECTED);
            selectedView = clickView;
            invalidate();
        }
    }

    /**
     * @param days 选中的日集合（支持多选）
     */
    public void setChooseDays(HashSet<Integer> days) {
        // The given days are added to the existing selection; days already in selectedDays and
        // missing from the set keep their state.
        for (Integer i : days) {
            updateItemStyle(findItemView(i), STYLE_SELECTED);
            selectedDays.add(i);
        }
        // setDays may have selected dateInit's day on its own; it is deselected here unless the
        // caller's set includes it.
        if (selectedDays.contains(dateInit[2])) {
            if (!days.contains(dateInit[2]) || days.isEmpty()) {
                updateItemStyle(findItemView(dateInit[2]), STYLE_NORMAL);
                selectedDays.remove(dateInit[2]);
            }
        }
        invalidate();
    }

    /**
     * 从子View中找到对应day的Item
     *
     * @param day
     * @return 禁选的日期返回null
     */
    private View findItemView(int day) {
        View itemView = null;
        // Only current-month children are scanned, between the leading and trailing
        // neighbouring-month cells.
        for (int i = prevMonthCount; i < this.getChildCount() - nextMonthCount; i++) {
            if ((int) getChildAt(i).getTag() == day) {
                itemView = getChildAt(i);
                break;
            }
        }
        if (itemView == null) {
            // When no tag matches, the last day of the month is used, so day 31 in a 30-day month
            // maps to the cell for the 30th.
            itemView = getChildAt(currentMonthCount + prevMonthCount - 1);
        }
        if ((int) itemView.getTag() == -1) {
            return null;
        } else {
            return itemView;
        }
    }

    /**
     * 创建圆形颜色
     *
     * @param color
     * @return
     */
    private static Drawable createOvalDrawable(int color) {
        // Builds an oval filled with the given color, used as the dot background.
        ShapeDrawable ovalShape = new ShapeDrawable(new OvalShape());
        ovalShape.getPaint().setColor(color);
        return ovalShape;
    }

    /**
     * 绘制非选中圆形标识
     *
     * @return
     */
    private Drawable getIndicatorDrawable() {
        // The white dot is created once and shared by every cell that shows a dot.
        if (normalIndicator == null) {
            normalIndicator = createOvalDrawable(ContextCompat.getColor(getContext(), R.color.white));
        }
        return normalIndicator;
    }

    /**
     * 绘制选中圆形标识
     *
     * @return
     */
    private Drawable getIndicatorSelectDrawable() {
        // The black dot is the one shown on a selected cell.
        if (selectedIndicator == null) {
            selectedIndicator = createOvalDrawable(ContextCompat.getColor(getContext(), R.color.black));
        }
        return selectedIndicator;
    }

    /**
     * 从CalendarView传递属性值到Month中
     *
     * @param dateInit           当前日期
     * @param showOtherMonth     为显示本月的上月或下月天数
     * @param showLunar         显示农历
     * @param showHoliday       显示节日
     * @param showTerm          显示节气
     * @param disablePast       禁止选择过去的时间
     * @param solarColor        日期颜色
     * @param lunarColor        农历颜色
     * @param holidayColor      节日颜色
     * @param selectedTextColor 选中时颜色
     * @param solarSize         日期字体大小
     * @param lunarSize         农历字体大小
     * @param selectedBackground 选中背景色
     */
    public void setAttrValues(int[] dateInit, boolean showOtherMonth, boolean showLunar,
                              boolean showHoliday, boolean showTerm, boolean disablePast,
                              int solarColor, int lunarColor, int holidayColor, int selectedTextColor,
                              int solarSize, int lunarSize, int selectedBackground) {
    	// dateInit holds year, month and day at index 0, 1 and 2, the same order as
    	// CalendarDay.getSolar(); the array is kept by reference and must be set before setDays.
    	Logger.e("MonthView","MonthView setAttrValues dateInit="+dateInit[0]+"-"+dateInit[1]+"-"+dateInit[2]);
        this.dateInit = dateInit;
        this.showOtherMonth = showOtherMonth;
        this.showLunar = showLunar;
        this.showHoliday = showHoliday;
        this.showTerm = showTerm;
        this.disablePast = disablePast;
        this.solarColor = solarColor;
        this.lunarColor = lunarColor;
        this.holidayColor = holidayColor;
        this.selectedTextColor = selectedTextColor;
        this.solarSize = solarSize;
        this.lunarSize = lunarSize;
        this.selectedBackground = selectedBackground;
    }

    /**
     * 设置自定义布局
     * 以及相应的绑定逻辑。
     */
    public void setCustomLayout(int layoutRes, DayViewBinder dayViewBinder) {
        // Both values must be non-zero and non-null for setDays to use the custom layout.
        this.layoutRes = layoutRes;
        this.customBinder = dayViewBinder;
    }
}
