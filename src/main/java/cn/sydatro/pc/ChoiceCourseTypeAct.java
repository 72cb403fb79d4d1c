/*
 * Lets the user pick an upgrade package for one course and places the order. Starting from the
 * upcourse extra, it chains three requests. The update-course list (code 2) gives the token for
 * that course. The price request (code 3) fills the package list and selects the first entry. The
 * balance request (code 1) then refreshes the account's balance and coins. Submitting posts every
 * selected package, and a successful reply opens BuyCourseAct with the order details.
 */
package cn.sydatro.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Classes;
import cn.sydatro.domain.Course;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.ApiRequester;
import loader.PriceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceCourseTypeAct extends BaseActivity
{

	/**
	 * 类型ListView
	 */
	private ListView courseTypeList;

	/**
	 * 购买套餐列表适配器
	 */
	private CourseTypeAdapter adapter;
	
	/**
	 * 课程标题
	 */
	private TextView courseTitleText;

	/**
	 * 订单金额，套餐合计价格View引用
	 */
	private TextView totalPriceText;
	
	/**
	 * Request code for the balance reply; as a constant it can serve as a case label in
	 * handleResponse.
	 */
	private final int balanceCode = 1;
	
	/**
	 * Built by loadPackages from the price reply. It is null until then, so submitPurchase reports
	 * that nothing is selected.
	 */
	private Course course;
	
	/**
	 * Refilled on each submit and passed to BuyCourseAct as the courses extra.
	 */
	private ArrayList<Object> selectedItems = new ArrayList<Object>();
	
	private Course upgradeCourse;
	
	/**
	 * Kept so onDestroy can pass its hash code to ApiRequester.cancel.
	 */
	private OrderListener orderListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_course_type);
		
		// initViews runs first because loadUpgradeCourse writes into courseTitleText.
		initViews();
		loadUpgradeCourse();
	}
	
	private void requestBalance()
	{
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
		param.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		// The reply returns through handleResponse with balanceCode.
		sendListRequest("http://api2.course-shop.example/Api/mybalance.ashx", param, balanceCode);
	}
	
	private void initViews()
	{
		//标题栏
		TitleBackFragment frgTitle = (TitleBackFragment)getSupportFragmentManager().findFragmentById(
				R.id.fragment_title_act_course_type);
		if (frgTitle != null)
		{
			frgTitle.setTitleText(getIntent().getStringExtra("title"));
			frgTitle.getActionButton().setVisibility(View.GONE);
		}
		
		//套餐选择
		courseTypeList = (ListView)findViewById(R.id.listView_act_course_type);
		// The empty view shows until loadPackages fills the adapter.
		courseTypeList.setEmptyView(findViewById(R.id.listView_act_course_type_empty));
		adapter = new CourseTypeAdapter(this);
		courseTypeList.setAdapter(adapter);
		courseTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				NBSEventTraceEngine.onItemClickEnter(v, position, this);
				selectPackage(position);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		
		courseTitleText = (TextView)findViewById(R.id.tv_Course_Title);
		totalPriceText = (TextView)findViewById(R.id.tvTotal_package_price);
		
		//购买套餐按钮
		View btnSubmit = findViewById(R.id.btn_submit_package);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				NBSEventTraceEngine.onClickEventEnter(v, this);
				submitPurchase();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}
	
	/**
	 * 提交订单,进行下单操作
	 */
	private void submitPurchase()
	{
		// Cleared first so repeated presses do not add the same items twice.
		selectedItems.clear();
		if (course != null)
		{
			selectedItems.addAll(course.getSelectedCourse());
		}
		if (selectedItems.size() == 0)
		{
			showToast("请先选择您要购买的课程");
		}
		else
		{
			try
			{
				JSONObject params = new JSONObject();
				params.put("sessionid", App.getAccount(context).getSessionid());
				params.put("uid", App.getAccount(context).getUid());

				JSONArray orderlist = new JSONArray();
				double totalAmount = 0;
				// Items that are not a Course are skipped. Each selected package of each course
				// becomes one order entry and adds its price to the total: packages at 30 and 45
				// give two entries and a totalprice of 75.
				for (Object item : selectedItems)
				{
					if (item instanceof Course)
					{
						Course course = (Course)item;
						for (Classes classes : course.getSelectedPackageByType())
						{
							// Null entries in the selection are skipped.
							if (classes == null)
								continue;

							JSONObject order = new JSONObject();
							order.put("coursename", course.getCourseName());
							order.put("courseid", course.getCourseId());
							order.put("price", PriceFormatter.format(classes.getPrice()));
							order.put("typeid", classes.getTypeid());
							totalAmount += classes.getPrice();

							orderlist.put(order);
						}

					}
				}
				// 最后支付的价格
				params.put("totalprice", PriceFormatter.format(totalAmount));
				// 订单列表
				params.put("list", orderlist);
				// A new listener per submit replaces the one onDestroy would cancel.
				orderListener = new OrderListener();
				ApiRequester.postJson("http://localapi2.course-shop.example/api/buyadded_v2.ashx", params, orderListener, new Response.ErrorListener() {

					// On failure the dialog closes and the error is only logged; the user sees no
					// message.
					@Override
					public void onErrorResponse(VolleyError error)
					{
						dismissLoadingDialog();
						error.printStackTrace();
					}
				});
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private class OrderListener implements Response.Listener
	{

		@Override
		public void onResponse(Object response)
		{
			handleOrderResponse((JSONObject) response);
		}
		
		public void handleOrderResponse(JSONObject result)
		{
			dismissLoadingDialog();
			int code = result.optInt("errcode");
			String message = result.optString("errmsg");

			if (code == 0)
			{
				String orderGuid = result.optString("orderguid");
				String orderId = result.optString("orderid");
				// BuyCourseAct receives the server's orderprice, not the locally summed total.
				double orderPrice = result.optDouble("orderprice");

				Intent intent = new Intent(context, BuyCourseAct.class);
				intent.putExtra("orderguid", orderGuid);
				intent.putExtra("orderid", orderId);
				intent.putExtra("orderprice", orderPrice);
				intent.putExtra("courses", selectedItems);
				startActivityForResult(intent, 1);
			}
			else
			{
				showToast(message);
			}
		}
		
	}
	
	@Override
	protected void handleResponse(JSONObject result, int requestCode)
	{
		switch (requestCode)
		{
			//余额
		case balanceCode:
			App.getAccount(context).setBalance(result.optDouble("balance"));
			// bkgold arrives as a string and only the part before the first dot is parsed, so
			// 12.50 becomes 12.
			App.getAccount(context).setBkgold(Integer.parseInt(result.optString("bkgold").split("\\.")[0]));
			break;
			//章节补充
		case 2:
			// The first entry whose courseid matches upgradeCourse starts the price request with
			// that entry's token. With no match the chain stops and the loading dialog closes.
			boolean priceRequested = false;
			JSONArray array = result.optJSONArray("list");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.optJSONObject(i);
				if (entry.optInt("courseid") == upgradeCourse.getCourseId())
				{
					requestUpdatePrice("" + upgradeCourse.getCourseId(), entry.optString("token"));
					priceRequested = true;
					break;
				}
			}
			
			if (!priceRequested)
			{
				dismissLoadingDialog();
			}
			break;
			//购买套餐
		case 3:
			// The balance is requested only after the package list is built.
			loadPackages(result);
			requestBalance();
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels through ApiRequester using the listener's hash code once the screen is gone.
		if (null != orderListener)
			ApiRequester.cancel(orderListener.hashCode());
		
		
	}
	
	/**
	 * 套餐点击
	 */
	private void selectPackage(int pos)
	{
		// Looks for the coursePackages key equal to the clicked package's attribution. Only on a
		// match are the checked ids, the adapter highlight and the total updated; otherwise the
		// selection stays as it was.
		LinkedHashMap<String, List<String>> map = course.getCoursePackages();
		Classes clickPackage = course.getPackages().get(pos);
		for (String key : map.keySet())
		{
			if (key.equals(clickPackage.getAttribution()))
			{
				course.putCheckedIds(key, clickPackage);
				adapter.setSelectedPosition(pos);
				// %d needs an int, so the price is truncated: 99.9 shows as 99.
				totalPriceText.setText(String.format("订单金额：¥%d元", (int)clickPackage.getPrice()));
				break;
			}
		}
	}
	
	private void loadUpgradeCourse()
	{
		// Without upcourse no request is made and the list stays empty.
		upgradeCourse = (Course)getIntent().getSerializableExtra("upcourse");
		if (upgradeCourse != null)
		{
			courseTitleText.setText(upgradeCourse.getCourseName());
			
			requestUpdateCourse();
		}
	}
	
	private void requestUpdateCourse()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("type", "update");

		// The reply returns through handleResponse with code 2.
		sendRequest("http://api2.course-shop.example/Api/getupdatecourse.ashx", params, 2, true, false);
	}
	
	private void requestUpdatePrice(String courseId,String token)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("type", "update");
		params.put("courseid", courseId);
		params.put("token",token);

		// The reply returns through handleResponse with code 3, which builds the package list.
		sendRequest("http://api2.course-shop.example/Api/getupdateprice_v2.ashx", params, 3);
	}
	
	/**
	 * Every loaded package gets this attribution, which selectPackage compares with the keys of
	 * getCoursePackages.
	 */
	private final String attribution = "智能刷题";
	
	// 方法处理套餐键值对
	private void loadPackages(JSONObject result)
	{
		// 初始化数据
		JSONArray priceList = result.optJSONArray("list");
		int len = priceList.length();
		// A fresh Course copies id, category and name from upgradeCourse, so each load discards
		// earlier selections.
		course = new Course();
		course.setCourseId(upgradeCourse.getCourseId());
		course.setCategoryid(upgradeCourse.getCategoryid());
		course.setCourseName(upgradeCourse.getCourseName());
		course.getPackages().clear();

		// 多个套餐
		for (int i = 0; i < len; i++)
		{
			Classes classes = Classes.parse(priceList.optJSONObject(i));
			// Each package takes its update title as its title, gets the shared attribution and
			// points back to course.
			classes.setTitle(classes.getUpdatetitle());
			classes.setAttribution(attribution);
			classes.setParent(course);
			course.getPackages().add(classes);
		}

		course.getCoursePackages();
		if (course.getPackages().size() > 0)
		{

			for (Classes classes : course.getPackages())
			{
				adapter.add(classes);
			}

		}
		// The first package is selected by default, which also sets the shown order total.
		if (course.getPackages() != null && course.getPackages().size() > 0)
		{
			// 默认第一个套餐选中
			selectPackage(0);
		}
	}
}
