/*
 * Screen that fetches the exam categories once at creation, shows their titles in a list, and on a
 * tap opens SelectExamAct for that category with the mode in type passed on. The fetch refills
 * examList in place, and the adapter shares that list, so a notify is enough to show it. When
 * SelectExamAct returns RESULT_OK, its result intent is forwarded unchanged as this screen's
 * result and the screen closes, so the caller gets the chosen exam in one step.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.domain.Exam;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.ApiRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the exam categories (getcategory.ashx). Tapping one opens its exams (SelectExamAct, with
 * the extra "type" passed on); the exam chosen there comes back here and is handed to the caller
 * as extra "exam" with RESULT_OK.
 */
public class ExamTypeListAct extends BaseActivity implements View.OnClickListener {

	protected ListView listView;
	protected ListAdapter adapter;
	/**
	 * The adapter is built over this same list object, so it must be cleared and refilled in
	 * place, never replaced.
	 */
	protected List<Exam> examList = new ArrayList<Exam>();
	/** 0: choose the current exam; 1: choose an exam to buy a course of */
	protected int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// Read before setupViews, which uses it to change the heading; a missing extra means mode
		// 0.
		type = getIntent().getIntExtra("type", 0);
		setupViews();
		loadCategories();
	}

	/** Builds the screen around listView, adapter and examList; subclasses use their own layout. */
	protected void setupViews() {
		setContentView(R.layout.activity_exam_type_list);
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitleText("选择考试");
		if (type == 1) {
			((TextView) findViewById(R.id.top_title)).setText("请选择您要购买课程的考试");
		}
		listView = (ListView) findViewById(R.id.list_exam);
		adapter = new ExamListAdapter(context, R.layout.item_select_unit, examList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The Exam comes from the adapter through the parent, so it is whatever item sits
				// at the tapped row.
				Exam exam = (Exam) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, SelectExamAct.class);
				intent.putExtra("exam", exam);
				intent.putExtra("type", type);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	private void loadCategories() {
		// Not cancelable; both outcomes dismiss it before doing anything else.
		showLoadingDialog(false);
		ApiRequester.request("http://api.learning-portal.example/App/getcategory.ashx", null,
				new Response.Listener<Object>() {
					@Override
					public void onResponse(Object response) {
						dismissLoadingDialog();
						// onCategories expects the raw body as a String; any other type would fail
						// this cast.
						onCategories((String) response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoadingDialog();
						error.printStackTrace();
						showToast(R.string.network_error);
					}
				});
	}

	private void onCategories(String response) {
		// An unparsable body gives null and a toast, and a nonzero errcode shows the server's
		// errmsg; in both cases the list already shown is left as it was.
		JSONObject result = ApiRequester.parseJson(response);
		if (result == null) {
			showToast(R.string.unknown_json);
			return;
		}
		if (result.optInt("errcode") != 0) {
			showToast(result.optString("errmsg"));
			return;
		}
		JSONArray bigClass = result.optJSONArray("bigclass");
		// Cleared before parsing, so a successful answer without bigclass empties the list and
		// brings up the empty toast.
		examList.clear();
		if (bigClass != null) {
			Gson gson = new Gson();
			for (int i = 0; i < bigClass.length(); i++) {
				// Each entry's JSON text is mapped to an Exam by Gson.
				examList.add(gson.fromJson(bigClass.optJSONObject(i).toString(), Exam.class));
			}
		}
		if (examList.isEmpty()) {
			showToast("获取考试门类为空");
		}
		// Only an ArrayAdapter is told to redraw; a subclass that sets another adapter type gets
		// no refresh here.
		if (adapter instanceof ArrayAdapter) {
			((ArrayAdapter<?>) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// Only the title bar's menu button is handled, and it closes the screen.
		if (v.getId() == R.id.title_bar_menu_btn) {
			finish();
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of SelectExamAct, keeps this list open for another
		// choice.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public static class ExamListAdapter extends ArrayAdapter<Exam> {
		private final int layoutRes;

		public ExamListAdapter(Context context, int layoutRes, List<Exam> exams) {
			super(context, layoutRes, exams);
			this.layoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent; a recycled row is reused and only its title text is
				// reset.
				convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
			}
			((TextView) convertView.findViewById(R.id.itemTitle)).setText(getItem(position).getTitle());
			return convertView;
		}
	}
}
