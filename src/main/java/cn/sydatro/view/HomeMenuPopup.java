/*
 * Small drop-down menu of five fixed titles; tapping one builds an Intent for the matching
 * activity, starts it and closes the menu. The handler switches on the tapped title string, so
 * each array entry must equal its case label exactly. The last entry reads the public course
 * field, so that field has to be set before that entry is tapped.
 */
package cn.sydatro.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.main.StudyHistoryAct;
import cn.sydatro.pc.MyCommentAct;
import cn.sydatro.question.PerformanceReportAct;
import cn.sydatro.question.SelectUnitAct;

@SuppressWarnings("ResourceType")
public class HomeMenuPopup extends PopupWindow {

    private String[] titles;
    public Course course;

    public HomeMenuPopup(final Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pop_home, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView listView = (ListView) view.findViewById(R.id.home_list_view);
       // Kept in a field so the first two cases can pass the same text as their title extra.
       titles = new String[]{"我的收藏", "我的笔记", "我的提问", "学习记录", "学情分析"};
       ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.pop_home_item, R.id.home_item_text, titles);
        listView.setAdapter(arrayAdapter);
        // A transparent background together with outside-touchable lets a tap outside the menu
        // close it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setFocusable(true);
        setOutsideTouchable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Intent intent = null;
                // A title with no matching case leaves intent null, so nothing starts but the menu
                // still closes.
                switch ((String) parent.getItemAtPosition(position)) {
                    case "我的收藏":
                        intent = new Intent(context, SelectUnitAct.class);
                        intent.putExtra("title",titles[0]);
                        // The first two entries both open SelectUnitAct and differ only in title
                        // and the LearnType value, 12 or 13.
                        intent.putExtra("LearnType","12");
                        break;
                    case "我的笔记":
                        intent = new Intent(context, SelectUnitAct.class);
                        intent.putExtra("title",titles[1]);
                        intent.putExtra("LearnType","13");
                        break;
                    case "我的提问":
                            intent = new Intent(context,MyCommentAct.class);
                        break;
                    case "学习记录":
                            intent = new Intent(context,StudyHistoryAct.class);
                        break;
                    case "学情分析":
                        intent = new Intent(context,PerformanceReportAct.class);
                        // Name and id are sent as strings through String.valueOf.
                        intent.putExtra("courseName",String.valueOf(course.getCourseName()));
                        intent.putExtra("courseid",String.valueOf(course.getCourseId()));
                        break;
                }
                if (intent != null) {
                    context.startActivity(intent);
                }
                dismiss();
            }
        });
    }


}
