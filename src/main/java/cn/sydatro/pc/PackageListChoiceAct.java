/*
 * Shows the courses from CourseListFragment.displayedCourses, leaving out the first one, as a list
 * to choose from. Tapping a course opens PackageListActNew in personal-center mode with that
 * course as "centercourse", which supplies its category and the course to preselect. When one
 * course or none is displayed, no adapter is set and the list stays empty.
 */
package cn.sydatro.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class PackageListChoiceAct extends BaseActivity {

	private ListView listView;
	private List<Course> courseList = new ArrayList<Course>();
	private ChoiceAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_packagelist_choice);
		initViews();
	}

	private void initViews() {
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_act_buy_choice);
		if (null != titleFragment) {
			titleFragment.setTitleText("购买课程");
			titleFragment.getActionButton().setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.act_package_list_choice_listview);
		// 跳过列表中的第一项
		if (CourseListFragment.displayedCourses != null
				&& CourseListFragment.displayedCourses.size() > 1) {
			courseList.clear();
			for (int i = 1; i < CourseListFragment.displayedCourses.size(); i++) {
				courseList.add(CourseListFragment.displayedCourses.get(i));
			}
			// Resource 0 is never used, because getView inflates its own row layout.
			adapter = new ChoiceAdapter(PackageListChoiceAct.this,
					0, courseList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NBSEventTraceEngine.onItemClickEnter(view, position, this);
					Course course = (Course) parent.getItemAtPosition(position);
					// These extra keys are the ones PackageListActNew reads for personal-center
					// mode.
					startActivity(new Intent(context, PackageListActNew.class)
							.putExtra("centercourse", course)
							.putExtra("isPersonalCenter", true));
					NBSEventTraceEngine.onItemClickExit();
				}
			});
		}
	}

	public class ChoiceAdapter extends ArrayAdapter<Course> {

		public ChoiceAdapter(Context context, int resource, List<Course> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			Course course = getItem(position);
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.item_packagelist_choice, null);
			TextView title = (TextView) view.findViewById(R.id.itemTitle);
			title.setText(course.getCourseName());
			return view;
		}
	}
}
