/*
 * Robolectric tests drive the app's view widgets the way a user would and check what reaches their
 * listeners or the screen. Each test builds its widget on a fresh resumed activity, then uses real
 * clicks or synthetic touch events from the touch helper. It asserts on recorded events, toasts or
 * child views. The XListView test must idle the main looper after setContentView so the list is
 * laid out before touches are sent and footerOf looks for its children.
 */
package cn.sydatro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import cn.sydatro.R;
import cn.sydatro.calendar.CalendarDay;
import cn.sydatro.calendar.MonthView;
import cn.sydatro.view.xlist.XListView;
import cn.sydatro.view.xlist.XListViewFooter;

@RunWith(RobolectricTestRunner.class)
public class ViewComponentsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own created, started and
	 * resumed activity.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void customToastShowsItsText() {
		CustomToast.createToast(activity, "已保存", Toast.LENGTH_SHORT).show();

		View view = ShadowToast.getLatestToast().getView();
		assertEquals("已保存", ((TextView) view.findViewById(R.id.my_toast_text)).getText().toString());
	}

	@Test
	public void xListViewReportsPullToRefreshAndLoadMore() {
		final List<String> events = new ArrayList<>();
		XListView list = new XListView(activity);
		list.setPullLoadEnable(true);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		list.setXListViewListener(new XListView.XListViewListener() {
			public void onRefresh() {
				events.add("refresh");
			}

			public void onLoadMore() {
				events.add("more");
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// A drag from y=10 down to y=600 followed by a release is expected to trigger exactly one
		// refresh and no load-more.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 600);
		touch(list, MotionEvent.ACTION_UP, 600);
		assertEquals(Arrays.asList("refresh"), events);

		// Events accumulate across steps, so after the footer click the list must read refresh,
		// then more.
		footerOf(list).performClick();
		assertEquals(Arrays.asList("refresh", "more"), events);
	}

	@Test
	public void brushTypeDialogHandsBackTheChosenType() {
		final List<Integer> types = new ArrayList<>();
		BrushTypeDialog dialog = new BrushTypeDialog(activity);
		dialog.setOnTypeChosenListener(new BrushTypeDialog.OnTypeChosenListener() {
			public void onTypeSelected(int type) {
				types.add(type);
			}
		});
		dialog.show();
		// The brush row must report type 2 and close the dialog, so the dialog is shown again
		// before the order row reports type 1.
		dialog.findViewById(R.id.lyt_choose_brush).performClick();
		assertFalse(dialog.isShowing());

		dialog.show();
		dialog.findViewById(R.id.lyt_choose_order).performClick();
		assertEquals(Arrays.asList(2, 1), types);
	}

	@Test
	public void monthViewDotsTheGivenDatesAndKeepsBlockedPastDaysUnselected() {
		MonthView month = new MonthView(activity);
		// Today is 15 June 2024; May is shown with its lesson days dotted, past days blocked.
		month.setAttrValues(new int[] { 2024, 6, 15 }, true, false, true, true, true, 0, 0, 0, 0, 14, 9, R.drawable.calendar_selected_bg);
		Calendar lesson = Calendar.getInstance();
		// clear() drops the current time of day. Calendar months count from 0, while CalendarDay
		// below takes 5 for May.
		lesson.clear();
		lesson.set(2024, Calendar.MAY, 20);
		month.setShowIndicatorList(new ArrayList<>(Arrays.asList(lesson)));
		List<CalendarDay> days = new ArrayList<>();
		for (int day = 1; day <= 31; day++) {
			days.add(new CalendarDay(2024, 5, day, CalendarDay.MODE_CURRENT));
		}
		month.setDays(days, 31);
		// Child i is taken as day i+1: child 19 is the dotted 20 May, and child 20 is the undotted
		// 21 May.
		assertEquals(View.VISIBLE, month.getChildAt(19).findViewById(R.id.indicator).getVisibility());
		assertEquals(View.INVISIBLE, month.getChildAt(20).findViewById(R.id.indicator).getVisibility());

		// Day 10 is before today, so with past days blocked it gets no selected background even
		// when it is chosen.
		month.setSelectedDay(10, true);
		month.setChooseDays(new HashSet<>(Arrays.asList(10)));
		assertNull(month.getChildAt(9).getBackground());
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to MotionEvent's shared pool once it has been dispatched.
		event.recycle();
	}

	private static View footerOf(ViewGroup list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof XListViewFooter) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no footer shown");
	}
}
