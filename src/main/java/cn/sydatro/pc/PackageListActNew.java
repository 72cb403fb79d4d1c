/*
 * Lets the user pick one package of one course and order it. The packages come from a server list
 * for a single exam category, and the course is the one matching whichever source opened the
 * screen: a public course, a course from the personal center, or the app's current course.
 * loadIntentExtras either closes the screen through a dialog or sends the list request.
 * handleResponse parses the reply, sets selectedCourse and selects its last package.
 * selectedCourse is shared state: the adapter, selectPackage and submitOrder all read it.
 * submitOrder posts the order, OrderResponseListener opens PalyAct with request code 3, and
 * onActivityResult passes the exam back and finishes.
 */
package cn.sydatro.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.domain.Classes;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.Packages;
import cn.sydatro.domain.PublicCourse;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.view.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import loader.ApiRequester;
import loader.PriceFormatter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageListActNew extends BaseActivity {

	/**
	 * Intent extra "course"; only together with publicCourse does it turn on public-course mode,
	 * and in that mode its id picks the course to select.
	 */
	private Course course;
	/**
	 * Extra "centercourse"; in personal-center mode it gives both the category to request and the
	 * course id to match.
	 */
	private Course centerCourse;
	private PublicCourse publicCourse;

	private ListView listView;
	/**
	 * Course from the latest response whose id matched the mode's reference course; it stays null
	 * until one matches, and then the list shows nothing.
	 */
	private Course selectedCourse;// 当前选中的课程
	/**
	 * Holds every course parsed from the latest response; it is cleared at the start of each
	 * response.
	 */
	private List<Course> courseList = new ArrayList<Course>();
	private PackageAdapter adapter;

	private TextView courseTitleView;// 顶部课程标题
	private TextView totalPriceView;// 底部总价格

	/**
	 * Tag passed to sendRequest and matched in handleResponse's switch; it must stay a
	 * compile-time constant to serve as a case label.
	 */
	private final int packageListCode = 1;// 加载数据组逻辑判断标识
	private final int pageSize = 1;

	private int yaTiType;//押题界面的类型，0表示不是从押题界面来的，1:是从考前押题来的
	private String categoryId;// 存储当前列表中课程的考试id
	private boolean isSingleBuy = false;// 保存单独购买的标记，PalyAct要用到
	/**
	 * Rebuilt on each submit; each element is either a Course or a List<Packages>, and submitOrder
	 * branches on that.
	 */
	private ArrayList<Object> selectedItems = new ArrayList<Object>();// 购买包的列表，存储本次要提交订单的课程包

	private OrderResponseListener orderResponseListener;

	private boolean isPersonalCenter = false;// 我的课程中跳转过来，与首页区分传值使用

	private boolean isPublicCourse=false;
	
	private boolean isFilterExercise = false;// 是否过滤掉 coursetype 为 4 的包，默认不过滤
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_package_list_new);
		// Views and adapter are built before the extras are read, because the request started
		// there ends in handleResponse, which writes to courseTitleView, totalPriceView and the
		// adapter.
		initViews();
		loadIntentExtras();
	}

	private void initViews() {
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_act_buy_related);
		if (null != titleFragment) {
			titleFragment.setTitleText("购买课程");
			titleFragment.getActionButton().setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.listview_package_course);
		adapter = new PackageAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				selectPackage(position);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		courseTitleView = (TextView) findViewById(R.id.tv_Course_Title);
		totalPriceView = (TextView) findViewById(R.id.tvTotal_package_price);
		findViewById(R.id.btn_submit_package).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						submitOrder();
						NBSEventTraceEngine.onClickEventExit();
					}
				});
	}

	private void submitOrder() {
		// Cleared first so that repeated taps on submit never stack earlier selections; only
		// selectedCourse contributes items.
		selectedItems.clear();
		if (selectedCourse != null)
			selectedItems.addAll(selectedCourse.getSelectedCourse());
		if (selectedItems.size() == 0) {
			showToast("请先选择您要购买的课程");
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("sessionid", App.getAccount(context).getSessionid());
			json.put("uid", App.getAccount(context).getUid());

			JSONArray jsonArrayCourse = new JSONArray();
			JSONArray jsonArrayPackage = new JSONArray();
			// Raw double prices are summed and formatted once for "totalprice", e.g. packages of
			// 99.0 and 50.5 give 149.5.
			double totelPrices = 0;
			for (Object object : selectedItems) {
				// A Course adds one "list" entry for each non-null package it returns from
				// getSelectedPackageByType; any other item is cast to List<Packages> and goes into
				// the "package" array.
				if (object instanceof Course) {
					Course course = (Course) object;
					List<Classes> selectedPackages = course.getSelectedPackageByType();
					for (Classes coursePackage : selectedPackages) {
						if (null != coursePackage) {
							JSONObject jsonPack = new JSONObject();
							jsonPack.put("coursename", course.getCourseName());
							jsonPack.put("courseid", course.getCourseId());
							jsonPack.put("categoryid", course.getCategoryid());
							jsonPack.put("coursetype",
									coursePackage.getCoursetype());
							jsonPack.put("price", PriceFormatter.format(coursePackage
									.getPrice()));
							jsonPack.put("studytime", coursePackage.getXueshi());
							totelPrices += coursePackage.getPrice();
							jsonArrayCourse.put(jsonPack);
						}
					}
				} else {
					List<Packages> packages = (List<Packages>) object;
					for (Packages temp : packages) {
						JSONObject objCourse = new JSONObject();
						objCourse.put("title", temp.getTitle());
						objCourse.put("id", temp.getId());
						objCourse.put("price",
								PriceFormatter.format(temp.getPrice()));
						totelPrices += temp.getPrice();
						jsonArrayPackage.put(objCourse);
					}
				}
			}
			json.put("totalprice", PriceFormatter.format(totelPrices));
			json.put("list", jsonArrayCourse);
			json.put("package", jsonArrayPackage);
			orderResponseListener = new OrderResponseListener();
			// Success goes to OrderResponseListener; failure only dismisses the loading dialog and
			// prints the stack trace.
			ApiRequester.postJson("http://api2.shop.example/Api/buycourse_v2.ashx",
					json, orderResponseListener, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoadingDialog();
							error.printStackTrace();
						}
					});
		} catch (JSONException e) {
			// On a JSON error nothing is posted and only the trace is printed.
			e.printStackTrace();
		}
	}

	/**
	 * Maps the tapped row to the package at the same index of selectedCourse's packages. It
	 * records that package only when its attribution is a key of getCoursePackages, so a package
	 * outside every group changes neither the highlight nor the price. Callers must make sure
	 * selectedCourse is set.
	 */
	private void selectPackage(int position) {
		LinkedHashMap<String, List<String>> linkedHashMap = selectedCourse
				.getCoursePackages();
		Classes tempClasses = selectedCourse.getPackages().get(position);
		for (String name : linkedHashMap.keySet()) {
			if (name.equals(tempClasses.getAttribution())) {
				selectedCourse.putCheckedIds(name, tempClasses);
				adapter.setSelectedPosition(position);// 变更背景
				// The cast drops the fraction, so a price of 199.9 shows as 199.
				totalPriceView.setText(String.format("订单金额：¥%d元",
						(int) tempClasses.getPrice()));
				break;
			}
		}
	}

	public void loadIntentExtras() {
		yaTiType = getIntent().getIntExtra("YaTiType", 0);
		publicCourse=(PublicCourse) getIntent().getSerializableExtra("publicCourse");
		course = (Course) getIntent().getSerializableExtra("course");
		isFilterExercise = getIntent().getBooleanExtra("isFilterExercise",false);
		centerCourse = (Course) getIntent().getSerializableExtra("centercourse");
		isPersonalCenter = getIntent().getBooleanExtra("isPersonalCenter",false);
		// Public-course mode needs both extras. Otherwise personal-center mode needs centerCourse,
		// and the home path needs both currentExam and currentCourse. Each missing value shows a
		// dialog whose button finishes the screen, and the return skips the request.
		if(publicCourse!=null&&course!=null){
			isPublicCourse=true;
		}else{
			if (isPersonalCenter) {
				if (centerCourse == null) {
					showConfirmDialog("您没有选择考试，请选择考试！",
							new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onButtonClick(int i, View view) {
									finish();
								}
							});
					return;
				}
			} else {
				if (CourseListFragment.currentExam == null) {
					showConfirmDialog("您没有选择考试，请选择考试！",
							new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onButtonClick(int i, View view) {
									finish();
								}
							});
					return;
				} else if (App.getInstance().currentCourse == null) {
					showConfirmDialog("您没有选择课程，请选择课程！",
							new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onButtonClick(int i, View view) {
									finish();
								}
							});
					return;
				}
			}
		}
		// The category comes from the source that matches the mode chosen above.
		if(isPublicCourse){
			requestPackageList(publicCourse.getCategoryid());
		}else{
			if (isPersonalCenter) {
				requestPackageList(centerCourse.getCategoryid());
			} else {
				requestPackageList(CourseListFragment.currentExam.getId());
			}
		}
	}

	private void requestPackageList(String categoryId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("categoryid", categoryId);
		// Kept so handleResponse can stamp it on every parsed course, which submitOrder then sends
		// as "categoryid".
		this.categoryId = categoryId;
		sendRequest("http://api.shop.example/App/shoppingcart/productlist_v2.ashx",
				param, packageListCode);
	}

	@Override
	protected void handleResponse(JSONObject response, int action) {
		super.handleResponse(response, action);
		switch (action) {
		case packageListCode:
			try {
				// Only the latest response is kept, so earlier results never mix in.
				courseList.clear();
				Gson gson = new Gson();
				if (response.has("courselist")) {
					JSONArray courselistArray = response
							.optJSONArray("courselist");
					int length = courselistArray.length();
					JSONObject courseObject = null;
					for (int i = 0; i < length; i++) {
						courseObject = courselistArray.optJSONObject(i);
						// Reset for each course; it becomes true only when this course's id equals
						// the reference course's id.
						boolean isSetCurrentClass =false;
						Course course = new Course();
						// 课程ID
						if (courseObject.has("id")) {
							// Any missing field leaves the Course default in place.
							course.setCourseId(courseObject.getInt("id"));
						}
						// 课程标题
						if (courseObject.has("title")) {
							course.setCourseName(courseObject
									.getString("title"));
						}
						course.setCategoryid(categoryId);
						// 课程包列表
						if (courseObject.has("coursetype")) {
							// The "coursetype" value is JSON array text that Gson, through the
							// instrumented wrapper, turns into a list of Classes.
							Type type = new TypeToken<ArrayList<Classes>>() {
							}.getType();
							String coursetypes = courseObject
									.optString("coursetype");
							List<Classes> packageList = NBSGsonInstrumentation.fromJson(gson,coursetypes, type);
							course.setPackages(packageList);
						}
						courseList.add(course);
						// The reference course depends on the same mode as in loadIntentExtras. If
						// several courses match, each one overwrites selectedCourse, so the last
						// match wins.
						if(isPublicCourse){
							isSetCurrentClass =(course.getCourseId() == this.course.getCourseId());
						}else{
							if (isPersonalCenter) {
								isSetCurrentClass =(course.getCourseId() == centerCourse.getCourseId());
							} else {
								isSetCurrentClass =(course.getCourseId() == App.getInstance().currentCourse
										.getCourseId());
							}
						}
						if (isSetCurrentClass) {
							selectedCourse = course;
							courseTitleView.setText(selectedCourse
									.getCourseName());
							if (selectedCourse.getPackages() != null
									&& selectedCourse.getPackages().size() > 0) {
								
								// Only the first package with coursetype 4 is removed; the break
								// right after remove stops the loop before it steps past the
								// changed list.
								if(isFilterExercise){
									// 去掉第一个 coursetype 为 4 的包
									for(Classes kClasses: selectedCourse.getPackages()){
										if(kClasses.getCoursetype() == 4){
											selectedCourse.getPackages().remove(kClasses);
											break;
										}
									}
								}
								// Checked again because the filter may have emptied the list. With
								// three packages left, position 2 is preselected.
								if(selectedCourse.getPackages().size()>0){
									selectPackage(selectedCourse.getPackages().size() - 1);// 默认选中最后一个包
								}
							}
						}
					}
				}
				// When opened from pre-exam prediction and the selected course has no packages, a
				// dialog is shown whose button closes the screen.
				if(yaTiType==1){
					if(selectedCourse.getPackages().size()<=0){
						showConfirmDialog("此课程暂无考前押题",new ConfirmDialog.DialogButtonListener() {
							@Override
							public void onButtonClick(int i, View view) {
								finish();
							}
						});
					}
				}
			} catch (Exception e) {
				// Any parse error only prints the trace; courses parsed before the error stay in
				// courseList.
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Reads rows straight from selectedCourse's package list, with no copy of its own; the display
	 * is refreshed through setSelectedPosition.
	 */
	public class PackageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * -1 means no row is highlighted.
		 */
		private int selectedPosition = -1;

		public PackageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		// 用于变更背景，重新动态绘制
		public void setSelectedPosition(int position) {
			// 选中的不能出列表的界限
			if (position >= 0 && position < getCount()) {
				// 选中位置改变重新绘制
				if (selectedPosition != position) {
					selectedPosition = position;
					// A redraw happens only when the position actually changes, so tapping the
					// same row again does no work.
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public int getCount() {
			// No rows when no course matched or the matched course has no packages.
			return (selectedCourse != null && selectedCourse.getPackages() != null) ? selectedCourse
					.getPackages().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return selectedCourse.getPackages().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the adapter reads rows by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated once and then reused through the ViewHolder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.listview_package_course_item, null);
				holder.classNameView = (TextView) convertView
						.findViewById(R.id.list_item_classname);
				holder.detailLayout = (LinearLayout) convertView
						.findViewById(R.id.list_item_detial_layout);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.list_item_price);
				holder.validityView = (TextView) convertView
						.findViewById(R.id.list_item_validity);
				holder.studyTimeView = (TextView) convertView
						.findViewById(R.id.list_item_studytime);
				holder.freeRestudyView = (TextView) convertView
						.findViewById(R.id.list_item_free_restudy);
				holder.returnSecurityView = (TextView) convertView
						.findViewById(R.id.list_item_return_security);
				holder.yatiView = (TextView) convertView
						.findViewById(R.id.list_item_yati);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Classes tempClasses = selectedCourse.getPackages().get(position);
			// Each row is titled with the course name, not with a name of the package.
			holder.classNameView.setText(selectedCourse.getCourseName());
			holder.priceView.setText(String.format("价    格：%d元",
					(int) tempClasses.getPrice()));
			holder.validityView.setText(String.format("有 效 期：%s天",
					tempClasses.getYouxiaoqi()));
			holder.studyTimeView.setText(String.format("学    时：%s小时",
					tempClasses.getXueshi()));
			holder.freeRestudyView.setText(String.format("免费重学：%s",
					tempClasses.getRestudytimes()));
			holder.returnSecurityView.setText(String.format("退费保障：%s",
					tempClasses.getRefunds()));
			holder.yatiView.setText(String.format("押题数量：%s",
					tempClasses.getYati()));
			// Only the selected row gets the highlight and shows its detail block; every other row
			// collapses it.
			if (selectedPosition == position) {// 选中状态背景改变
				holder.classNameView
						.setBackgroundResource(R.drawable.bg_listitem_package_coursename);
				holder.classNameView.setTextColor(ContextCompat.getColor(PackageListActNew.this, R.color.TextColorWhite));
				holder.detailLayout.setVisibility(View.VISIBLE);
			} else {// 普通状态
				holder.classNameView
						.setBackgroundResource(R.drawable.transparent);
				holder.classNameView.setTextColor(ContextCompat.getColor(PackageListActNew.this, R.color.TextColorGray));
				holder.detailLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so that recycled rows skip findViewById.
		 */
		public class ViewHolder {
			private TextView classNameView;
			private LinearLayout detailLayout;
			private TextView priceView;
			private TextView validityView;
			private TextView studyTimeView;
			private TextView freeRestudyView;
			private TextView returnSecurityView;
			private TextView yatiView;
		}
	}

	/**
	 * 订单生成的后执行的操作
	 * */
	private class OrderResponseListener implements Response.Listener {
		@Override
		public void onResponse(Object response) {
			handleOrderResponse((JSONObject) response);
		}

		/**
		 * optInt yields 0 when "errcode" is absent, so a reply without that field counts as
		 * success. On success the order data goes to PalyAct under request code 3, which
		 * onActivityResult handles.
		 */
		public void handleOrderResponse(JSONObject response) {
			dismissLoadingDialog();
			int errcode = response.optInt("errcode");
			String msg = response.optString("errmsg");
			if (0 == errcode) {
				String orderGuid = response.optString("orderguid");// 订单的UID
				String orderId = response.optString("orderid");// 订单ID
				double orderPrice = response.optDouble("orderprice");// 订单的价格
				Intent intent = new Intent(context, PalyAct.class);
				intent.putExtra("orderid", orderId);
				intent.putExtra("orderguid", orderGuid);
				// The price is formatted the same way as when the order was built.
				intent.putExtra("orderprice", PriceFormatter.format(orderPrice));
				intent.putExtra("isSingleBuy", isSingleBuy);
				startActivityForResult(intent, 3);
			} else {
				showToast(msg);// 显示错误消息
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 just closes this screen.
		if (requestCode == 1) {
			finish();
		} else if (requestCode == 3) {
			if (CourseListFragment.currentExam != null) {
				Intent intent = new Intent();
				intent.putExtra("exam", CourseListFragment.currentExam);
				setResult(RESULT_OK, intent);
				SelectExamAct.resultIntent = intent;
			}
			finish();
		}
	}
}
