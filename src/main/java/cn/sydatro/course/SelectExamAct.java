/*
 * Lists the sub-exams of the Exam passed in the intent and reacts to a pick according to the
 * "type" extra. With type 0 it saves the pick's title in preferences, reports it to the server
 * unless that sync is skipped, returns the pick as the result and in the static resultIntent,
 * flags MainAct.examChanged, and finishes. With type 1 it requests the courses of the picked
 * category; handleResponse then opens PackageListActNew when courses exist, and onActivityResult
 * passes that screen's result on as this screen's own result.
 */
package cn.sydatro.course;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import cn.sydatro.domain.Exam;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.pc.PackageListActNew;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import loader.ApiRequester;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectExamAct extends BaseActivity {

	private ListView examListView;

	private ExamAdapter examAdapter;

	Exam exam;

	private int examType = 0;
	/**
	 * Static, so the last type-0 choice can still be read after this activity has finished.
	 */
	public static Intent resultIntent = new Intent();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		readIntentExtras(getIntent());
		initViews();
	}

	private void readIntentExtras(Intent intent) {
		// The "exam" extra must be present, because initViews reads its title and sub-exams
		// without a null check.
		exam = (Exam) intent.getSerializableExtra("exam");
		examType = intent.getIntExtra("type", 0);
	}

	private void initViews() {
		setContentView(R.layout.activity_exam_type_list);
		findViewById(R.id.bottom_title).setVisibility(View.GONE);
		// Type 1 is the course-buying flow, so the heading asks for the exam to buy courses for.
		if (examType == 1) {
			TextView topTitle = (TextView) findViewById(R.id.top_title);
			topTitle.setText("请选择您要购买课程的考试");
		}
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText(exam.getTitle());
		examListView = (ListView) findViewById(R.id.list_exam);
		examAdapter = new ExamAdapter(context, R.layout.item_select_unit, exam.getSmallclass());
		examListView.setAdapter(examAdapter);
		examListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				Exam exam = (Exam) parent.getItemAtPosition(position);
				if (examType == 0) {
					// commit writes the title synchronously before the screen is closed.
					SharedPreferences info = context.getSharedPreferences("exameTitle", MODE_PRIVATE);
					SharedPreferences.Editor editor = info.edit();
					editor.putString("exameTitle", exam.getTitle());
					editor.commit();
					// When skipProjectSync is set, the choice stays local and no server call is
					// made.
					if(!App.getInstance().skipProjectSync){
						setProject(exam.getTitle());
					}
					Intent intent = new Intent();
					intent.putExtra("exam", exam);
					setResult(RESULT_OK, intent);
					resultIntent = intent;
					MainAct.examChanged = true;
					finish();
				} else if (1 == examType) {
					loadCoursesByCategory(exam.getId());
				}
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	private void setProject(String examTitle) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("project", examTitle);
		// The response is ignored; only a failure is reported, with a network error toast, while
		// the screen goes on closing.
		ApiRequester.request("http://api2.studyapp.example/Api/project/setproject.ashx", map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				showToast(R.string.network_error);
			}
		});
	}

	/**
	 * The picked exam's id is sent as the category id; the reply arrives in handleResponse.
	 */
	private void loadCoursesByCategory(String examId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", examId);
		String url = "http://api.studyapp.example/App/getcoursebycategory_v3.ashx";
		sendRequest(url, params);
	}

	@Override
	protected void handleResponse(JSONObject result, int requestCode) {
		// A non-empty courselist sends the whole JSON reply on as a string extra; an empty or
		// missing list shows a "no courses" toast instead.
		super.handleResponse(result, requestCode);
		JSONArray courseList = result.optJSONArray("courselist");
		if (courseList != null && courseList.length() > 0) {
			Intent intent = new Intent(context, PackageListActNew.class);
			intent.putExtra("exam", NBSJSONObjectInstrumentation.toString(result));
			startActivityForResult(intent, 0);
		} else {
			showToast("暂无课程");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code and data of the package list become this activity's result, but this
		// activity does not finish here.
		setResult(resultCode, data);
	}

	public class ExamAdapter extends ArrayAdapter<Exam> {
		int layoutRes;

		public ExamAdapter(Context context, int layoutRes, List<Exam> exams) {
			super(context, layoutRes, exams);
			this.layoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its holder in the tag, so findViewById runs only when a row is
			// first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Exam exam = getItem(position);
			holder.titleView.setText(exam.getTitle());
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
		}

	}
}
