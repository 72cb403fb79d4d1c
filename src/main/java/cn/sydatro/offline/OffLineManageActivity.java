/*
 * Only type 0, which is also the default, does anything beyond the title: it loads the account's
 * courses into the list and turns a tapped row into an order. Both requests carry the session and
 * uid. In handleResponse, request code 1 is the course list and any other code is the order for
 * the course last tapped, whose id, guid and price go with the course to AddTimePayAct.
 */
package cn.sydatro.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.UpdateCourse;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.main.TitledPageAct;
import cn.sydatro.pc.AddTimePayAct;
import cn.sydatro.pc.CourseListAdapter;
import cn.sydatro.pc.PackageListChoiceAct;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * 离线缓存; with "type" 0 it is 我的课程: the account's courses, a row orders more study time for it
 * (AddTimePayAct), the title bar's 购买课程 opens PackageListChoiceAct.
 */
public class OffLineManageActivity extends TitledPageAct {

	private int type;
	private ListView listView;
	/**
	 * The row last tapped, read again when the order answer arrives.
	 */
	private UpdateCourse course;

	public OffLineManageActivity() {
		super(R.layout.act_my_course, "离线缓存");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any type other than 0 leaves the screen with just the 离线缓存 title and an empty list.
		type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			showMyCourses();
		}
	}

	private void showMyCourses() {
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText("我的课程");
		titleFragment.getActionButton().setText("购买课程");
		titleFragment.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				startActivity(new Intent(context, PackageListChoiceAct.class));
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		listView = (ListView) findViewById(R.id.list_my_course);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				course = (UpdateCourse) parent.getItemAtPosition(position);
				// A copy is made for each order, so the shared params keep only the session and
				// uid.
				HashMap<String, String> order = new HashMap<String, String>(params);
				order.put("courseid", String.valueOf(course.getCourseid()));
				// Code 2 marks the order; handleResponse treats every code other than 1 this way.
				sendRequest("http://api2.course-shop.example/Api/buyaddtime.ashx", order, 2);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		sendRequest("http://api2.course-shop.example/Api/getaddtimecourse.ashx", params, 1);
	}

	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		if (requestCode == 1) {
			// The "list" value holds the courses as JSON array text, read with Gson into
			// UpdateCourse items.
			List<UpdateCourse> courses = NBSGsonInstrumentation.fromJson(new Gson(), json.optString("list"),
					new TypeToken<List<UpdateCourse>>() {
					}.getType());
			listView.setAdapter(new CourseListAdapter(context, courses));
		} else {
			// Missing order fields give "" for the texts and NaN for the price, as org.json's opt
			// methods do.
			startActivity(new Intent(context, AddTimePayAct.class).putExtra("course", course)
					.putExtra("orderid", json.optString("orderid"))
					.putExtra("orderguid", json.optString("orderguid"))
					.putExtra("orderprice", json.optDouble("orderprice")));
		}
	}
}
