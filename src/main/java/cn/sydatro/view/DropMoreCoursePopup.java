/*
 * Lets the user switch MainAct's current course from the courses shown by CourseListFragment. A
 * tap on a selectable entry writes the chosen course into the home page, the App instance, both
 * locked flags and the per-user preferences, then tells MainAct's course-change listener and
 * closes. Courses the account owns are swapped for the account's own instance and unlocked; other
 * selectable courses are set current but locked. Apart from size, every setting, handler and the
 * preference listener is set up only when at least two courses are displayed.
 */
package cn.sydatro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import loader.ApiRequester;
import loader.CourseJsonParser;
import loader.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen course picker. It lists every displayed course except the first, and reloads the
 * user's courses when the "mycourse" preference changes, until it is dismissed.
 */
@SuppressWarnings("ResourceType")
public class DropMoreCoursePopup extends PopupWindow implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Backing list of the adapter; filled once in the constructor and not changed afterwards.
     */
    private List<Course> courses = new ArrayList<Course>();
    private MainAct mainAct;
    private CourseAdapter adapter;
    public Course course;
    /**
     * Stays null when fewer than two courses are displayed, which is why dismiss checks it before
     * unregistering.
     */
    public SharedPreferences preferences;


    public DropMoreCoursePopup(final MainAct mainAct) {
        LayoutInflater inflater = LayoutInflater.from(mainAct);
        final View contentView = inflater.inflate(R.layout.pop_drop_more, null, false);
        setContentView(contentView);
        this.mainAct = mainAct;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // With a null list or fewer than two displayed courses the popup gets no adapter,
        // background, focus, touch handler or preference listener.
        if (CourseListFragment.displayedCourses != null && CourseListFragment.displayedCourses.size() > 1) {
            courses.clear();
            // Index starts at 1, so displayed [A, B, C] becomes [B, C].
            for (int i = 1; i < CourseListFragment.displayedCourses.size(); i++) {
                courses.add(CourseListFragment.displayedCourses.get(i));
            }
            ListView listView = (ListView) contentView.findViewById(R.id.home_list_drop_more);
            adapter = new CourseAdapter(mainAct, 0, courses);
            listView.setAdapter(adapter);
            // The file name carries the account uid, so each account keeps its own curCourse; this
            // is also the file whose changes trigger a reload.
            preferences = mainAct.getSharedPreferences("user_"+App.getAccount(mainAct).getUid(), Context.MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(this);
            setBackgroundDrawable(mainAct.getResources().getDrawable(R.color.pop_drop_bg));
            setFocusable(true);

            // Touches that reach the content view itself, not consumed by the list rows, close the
            // popup on finger lift; returning true consumes the whole gesture.
            contentView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                    }
                    return true;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Course course = (Course) parent.getItemAtPosition(position);

                    // Only type 0 courses can be chosen; any other entry ignores the tap and
                    // leaves the popup open.
                    if (course.getType() != 0) {
                        return;
                    }

                    // For an owned course the account's Course with the same id is used, so that
                    // instance, not the displayed one, becomes current and is saved; e.g. tapping
                    // id 7 stores the account's id 7 entry.
                    if (containsCourse(course)) {
                        for (int i = 0; i < App.getAccount(mainAct).getAvailableCourses().size(); i++) {
                            final Course crs = App.getAccount(mainAct).getAvailableCourses().get(i);
                            if (course.getCourseId() == crs.getCourseId()) {
                                mainAct.homePage.course=App.getInstance().currentCourse = crs;
                                mainAct.homePage.titleBarName.setText(crs.getCourseName());
                                HomeFragment.notPurchased = false;
                                mainAct.isCourseLocked = false;
                                applyCourse(crs);
                                adapter.notifyDataSetChanged();
                                // Saved under curCourse, not mycourse, so this write to the
                                // watched file does not start a reload.
                                preferences.edit().putString("curCourse", new Gson().toJson(crs, Course.class)).commit();
                                dismiss();
                                break;
                            }
                        }
                    } else {
                        // A selectable course the account does not own still becomes current, but
                        // is marked not purchased and locked, and the home menu is refreshed to
                        // match.
                        mainAct.homePage.course=App.getInstance().currentCourse  = course;
                        mainAct.homePage.titleBarName.setText(course.getCourseName());
                        adapter.notifyDataSetChanged();
                        HomeFragment.notPurchased = true;
                        mainAct.isCourseLocked = true;
                        applyCourse(course);
                        mainAct.homePage.menuAdapter.notifyDataSetChanged();
                        preferences.edit().putString("curCourse", new Gson().toJson(course, Course.class)).commit();

                    }

                    // Runs after the course, flags and preference are all updated, so the listener
                    // sees the new state.
                    if(mainAct.courseChangeListener!=null){
                        mainAct.courseChangeListener.onCourseChanged();
                    }

                    dismiss();
                }

            });
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Same sizing as a drop-down to the screen bottom: a 1920-pixel screen with an anchor
            // bottom of 300 gives a height of 1620.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);

    }

    @Override
    public void dismiss() {
        // A new popup is made for each showing: this one stops following the preference.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.dismiss();
    }

    private void applyCourse(Course crs) {
        mainAct.homePage.refreshCourse(crs);
    }

    /**
     * Linear scan of the account's available courses comparing ids; true on the first match, false
     * for an empty list.
     */
    public boolean containsCourse(Course course) {
        for (Course crs : App.getAccount(mainAct).getAvailableCourses()) {
            if (course.getCourseId() == crs.getCourseId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.debug(getClass().getSimpleName(), "onSharedPreferenceChanged, key is " + key);
        // Only the mycourse key reloads; other keys, including the curCourse written by item taps,
        // are just logged.
        if ("mycourse".equals(key)) {


            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(mainAct).getSessionid());
            params.put("uid", App.getAccount(mainAct).getUid());
            // Asks for the first page of at most 100 courses; nothing beyond that page is
            // requested.
            params.put("pagesize", "100");
            params.put("pagecurrent", "1");
            ApiRequester.request("https://api2.example/Api/mycourse.ashx", params, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    parseResponse(response);
                }

                private void parseResponse(String response) {
                    try {
                        // The reply is URL-decoded as UTF-8 before parsing; a missing errcode
                        // reads as 0 and is treated as success.
                        JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
                        int errcode = json.optInt("errcode");
                        if (errcode == 0) {
                            CourseJsonParser.parseCourses(mainAct, json);
                        }
                    } catch (JSONException e) {
                        // Decode or parse failures are only printed; nothing is retried or shown
                        // to the user.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only printed; the list on screen is left as it was.
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Inner class so rows can read mainAct and containsCourse; the resource id 0 passed in is
     * never used because getView inflates its own layout.
     */
    public class CourseAdapter extends ArrayAdapter<Course> {

        public CourseAdapter(Context context, int resource, List<Course> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Course course = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row is inflated on every call; convertView is not reused.
            convertView = inflater.inflate(R.layout.item_main_drop, null);
            TextView text = (TextView) convertView.findViewById(R.id.home_item_text_drop);

            // In effect only a match with the home page's current course decides the color: a
            // matching row gets #189cfb and every other row #666666, owned or not.
            if(mainAct.homePage.course!=null &&
                    course.getCourseId() == mainAct.homePage.course.getCourseId() && !containsCourse(course)){
                text.setTextColor(Color.parseColor("#189cfb"));
            }else if(mainAct.homePage.course!=null &&
                    course.getCourseId() == mainAct.homePage.course.getCourseId()){
                text.setTextColor(Color.parseColor("#189cfb"));
            }else if(containsCourse(course)){
                text.setTextColor(Color.parseColor("#666666"));
            }else {
                text.setTextColor(Color.parseColor("#666666"));
            }


            text.setText(course.getCourseName());
            return convertView;
        }

    }
}
