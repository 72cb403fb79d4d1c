/*
 * Shows the payment page for adding study time to a course order and sends the payment check.
 * onCreate reads the account, wires the views and loads the order from the launching Intent.
 * Toggling the balance or coin box reruns refreshAmounts, which fills coinsUsed, balanceUsed and
 * amountDue; submitOrder later sends those fields. A reply with errcode 0 goes to the base handler
 * as message 1. There the returned step either closes the screen after a confirmation or opens
 * PalyAct to pay the rest, and that screen's result closes this one too.
 */
package cn.sydatro.pc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.domain.Account;
import cn.sydatro.domain.UpdateCourse;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.view.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.ApiRequester;
import loader.PriceFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 增加学时页面
 */
public class AddTimePayAct extends BaseActivity implements View.OnClickListener
{
	private TextView orderIdText;

	// 购买课程
	private TextView priceText;
	private TextView couponText;
	private TextView coinText;
	private TextView useCoinText;
	private TextView balanceText;
	private TextView useBalanceText;
	private TextView paymentText;
	private CheckBox coinCheckBox;
	private CheckBox balanceCheckBox;
	private Button payButton;

	// 订单guid
	private String orderGuid;
	// 订单编号
	private String orderId;
	// 用币
	private Double coinsUsed;
	/**
	 * Amount of account balance applied to the order, set by refreshAmounts; like coinsUsed it is
	 * null until that method first runs.
	 */
	private Double balanceUsed;
	// 订单总价
	private double orderPrice;
	/**
	 * Subtracted from orderPrice before balance and coins are applied.
	 */
	private double discount;
	// 实付价格
	private double amountDue;
	/**
	 * Coins left after coinsUsed is taken, reloaded from the account on each refreshAmounts call.
	 */
	private int coinBalance;
	/**
	 * Balance left after balanceUsed is taken, reloaded from the account on each refreshAmounts
	 * call.
	 */
	private double balance;
	/**
	 * Wraps a formatted amount in an HTML font tag, so the text must pass through Html.fromHtml to
	 * show in colour.
	 */
	private final String payFormat = "<font color='#0090FD'>%s元</font>";

	private int status;
	private Account account;
	private UpdateCourse course;

	/**
	 * Passed to PalyAct as isSingleBuy; this screen leaves it false.
	 */
	private boolean singleBuy = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App.addActivity(this);
		setContentView(R.layout.act_buy_addtime);

		// Read before refreshAmounts can run, since that method takes balance and coins from it.
		account = App.getAccount(context);

		initViews();

		// Must follow initViews, because it writes into the views found there and checks the
		// balance box.
		loadOrderData();

	}

	/**
	 * 初始化视图
	 */
	private void initViews()
	{
		TitleBackFragment frgTitle = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_buy_course);
		if (frgTitle != null)
		{
			frgTitle.setTitleText("增加学时");
		}

		orderIdText = (TextView) findViewById(R.id.tvOrderId_act_buy_course);
		// 购买课程
		priceText = (TextView) findViewById(R.id.tvPrice_act_buy_course);
		couponText = (TextView) findViewById(R.id.tvCoupon_act_buy_course);
		// No coupon can be chosen here; submitOrder sends couponid and couponprice empty.
		couponText.setEnabled(false);
		coinText = (TextView) findViewById(R.id.tvCoin_act_buy_course);
		useCoinText = (TextView) findViewById(R.id.tvUseCoin_act_buy_course);
		balanceText = (TextView) findViewById(R.id.tvBalance_act_buy_course);
		useBalanceText = (TextView) findViewById(R.id.tvUseBalance_act_buy_course);
		paymentText = (TextView) findViewById(R.id.tvPayment_act_buy_course);
		coinCheckBox = (CheckBox) findViewById(R.id.toggleCoin_act_buy_course);
		// A change to either box recomputes every amount from scratch, so the order of toggling
		// does not change the result.
		coinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				refreshAmounts();
			}
		});
		balanceCheckBox = (CheckBox) findViewById(R.id.toggleBalance_act_buy_course);
		balanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				refreshAmounts();
			}
		});
		payButton = (Button) findViewById(R.id.btnPay_act_buy_course);
		payButton.setOnClickListener(this);
	}

	/**
	 * 刷新计算实付
	 */
	private void refreshAmounts()
	{
		// 最后支付的价格
		amountDue = orderPrice - discount;
		// Balance is applied before coins. For an order of 100 with balance 30 and 50 coins, both
		// boxes checked: balance covers 30, coins cover 50 and 20 stays due. With only coins
		// checked, 50 stays due.
		if (amountDue < 0)
			amountDue = 0;

		String strBalanceUsed = "";
		String strCanUseBalance = "";
		// Reloaded on every call, so repeated toggles never deduct twice.
		balance = account.getBalance();
		if (amountDue > 0 && balanceCheckBox.isChecked())
		{
			// When balance covers the whole amount, only what is due is taken and the rest is
			// shown as still usable.
			if (amountDue <= balance)
			{
				// 余额足够
				balanceUsed = amountDue;
				strBalanceUsed = String.format("-%s元", PriceFormatter.format(amountDue));
				balance = balance - amountDue;
				amountDue = 0;
				strCanUseBalance = getString(R.string.can_use_balance_str, PriceFormatter.format(balance));
			}
			else
			{// 余额不足
				// Balance short: all of it is used and the rest carries over to the coin step,
				// e.g. 100 due with balance 30 leaves 70.
				balanceUsed = balance;
				amountDue = amountDue - balance;
				strBalanceUsed = String.format("-%s元", PriceFormatter.format(balance));
				strCanUseBalance = getString(R.string.can_use_balance_str, "0");
			}
			useBalanceText.setText(strBalanceUsed);
			balanceText.setText(strCanUseBalance);
		}
		else
		{
			balanceUsed = 0.0;
			useBalanceText.setText("");
			balanceText.setText(getString(R.string.can_use_balance_str, PriceFormatter.format(balance)));
		}

		String strCoinUsed = "";
		String strCanUseCoin = "";
		coinBalance = account.getBkgold();
		// Unlike the balance step, coins are applied even when nothing is due. Then amountDue is
		// 0, so with a non-negative coin count coinsUsed becomes 0 and the count is unchanged.
		if (coinCheckBox.isChecked())
		{
			if (amountDue <= coinBalance)
			{
				coinsUsed = amountDue;
				strCoinUsed = String.format("-%s元", PriceFormatter.format(amountDue));
				// The int cast drops fractions: 50 coins against 20.5 due leaves 29.
				coinBalance = (int) (coinBalance - amountDue);
				strCanUseCoin = getString(R.string.can_use_coin_str, String.valueOf(coinBalance));
				// 用币后就只剩下
				amountDue = 0;
			}
			else
			{

				// Coins short: the whole count is spent and the rest stays due, e.g. 70 due with
				// 50 coins leaves 20.
				coinsUsed = (double) coinBalance;
				amountDue = amountDue - coinBalance;
				strCoinUsed = String.format("-%s元", coinBalance);
				strCanUseCoin = getString(R.string.can_use_coin_str, "0");
				coinBalance = 0;
			}
			useCoinText.setText(strCoinUsed);
			coinText.setText(strCanUseCoin);
		}
		else
		{
			coinsUsed = 0.0;
			useCoinText.setText("");
			coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(coinBalance)));
		}

		// The remainder goes through payFormat and the string resource, then Html.fromHtml renders
		// the colour.
		paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(payFormat, PriceFormatter.format(amountDue)))));
	}

	/**
	 * 加载订单数据
	 */
	private void loadOrderData()
	{

		// Order data comes from Intent extras; orderprice falls back to 0 when absent, while
		// course is dereferenced below and so must be present.
		orderGuid = getIntent().getStringExtra("orderguid");
		orderId = getIntent().getStringExtra("orderid");
		orderPrice = getIntent().getDoubleExtra("orderprice", 0);
		course = (UpdateCourse) getIntent().getSerializableExtra("course");

		orderIdText.setText(String.format("订单编号：%s", orderId));

		((TextView) findViewById(R.id.tvCourseName_act_buy_course)).setText(course.getCoursename());
		((TextView) findViewById(R.id.tvAddTime_act_buy_course)).setText("增加学时" + course.getUpdatetitle() + "(" + course.getCoursetype() + ")");
		// The list price shown comes from the course, not from orderprice.
		priceText.setText(Html.fromHtml(String.format("¥%s元", course.getPrice())));
		coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(account.getBkgold())));
		balanceText.setText(getString(R.string.can_use_balance_str, String.valueOf(account.getBalance())));
		paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(payFormat, PriceFormatter.format(orderPrice - discount)))));
		// Checking the box fires its listener when the state changes, which runs refreshAmounts,
		// so balance is applied by default.
		balanceCheckBox.setChecked(true);
	}

	@Override
	public void onClick(View v)
	{
		// The trace enter and exit calls bracket the click handling so the click is recorded.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId())
		{
		case R.id.btnPay_act_buy_course:
			submitOrder();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void submitOrder()
	{
		showLoadingDialog(false);
		try
		{
			JSONObject params = new JSONObject();
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			params.put("orderguid", orderGuid);
			params.put("orderid", orderId);
			// totalprice is sent as a string, while bkgold and balance are the values
			// refreshAmounts stored.
			params.put("totalprice", orderPrice + "");
			params.put("bkgold", coinsUsed);
			params.put("balance", balanceUsed);
			// 最后支付的价格
			params.put("amountdue", PriceFormatter.format(amountDue));
			// list节点
			JSONArray list = new JSONArray();

			// The list holds one entry for this single course.
			JSONObject json = new JSONObject();
			json.put("courseid", course.getCourseid());
			json.put("price", course.getPrice());
			json.put("couponid", "");
			json.put("couponprice", "");
			list.put(json);

			params.put("list", list);

			ApiRequester.postJson("http://api2.course-shop.example/Api/checkorder.ashx", params, new Response.Listener() {

				@Override
				public void onResponse(Object response)
				{
					handleCheckResponse((JSONObject) response);
				}

				public void handleCheckResponse(JSONObject response)
				{
					// Errcode 0 passes the whole reply to handleMessage as message 1; any other
					// code shows errmsg. The loading dialog closes in both cases.
					int errCode = response.optInt("errcode");
					String errMsg = response.optString("errmsg");
					if (errCode == 0)
					{
						// 根据返回的结果判断是付款成功，还是转入付款界面
						Message msg = handler.obtainMessage(1, response);
						msg.sendToTarget();
					}
					else
					{
						showToast(errMsg);
					}
					dismissLoadingDialog();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error)
				{
					dismissLoadingDialog();
					showToast("网络出错啦");
					error.printStackTrace();
				}
			});

		}
		catch (Exception e)
		{
			// A failure while building the JSON is only logged.
			e.printStackTrace();
		}
	}

	@Override
	protected void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		case 1:
			JSONObject jobj = (JSONObject) msg.obj;
			// The step field decides the outcome. The success text closes the screen once the user
			// confirms, the other known step opens PalyAct, and any other step only records the
			// time.
			String step = jobj.optString("step");
			if ("课程加时成功！".equals(step))
			{
				showConfirmDialog("课程加时成功，请点击课程刷新", new ConfirmDialog.DialogButtonListener() {

					@Override
					public void onButtonClick(int buttonId, View view)
					{
						// RESULT_OK tells the caller the course has changed.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
			else if ("zhifu".equals(step))
			{
				Intent intent = new Intent(context, PalyAct.class);
				intent.putExtra("orderid", orderId);
				intent.putExtra("orderguid", orderGuid);
				// Passes the remainder left after balance and coins, not the full order price.
				intent.putExtra("orderprice", PriceFormatter.format(amountDue));
				intent.putExtra("isSingleBuy", singleBuy);
				startActivityForResult(intent, 3);
			}
			// Runs for every errcode-0 reply, whatever the step.
			recordPurchaseTime();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 3 is the PalyAct launch above, and request 5 is handled the same way. Whatever
		// the result, this screen closes, returning the current exam when CourseListFragment holds
		// one.
		if (requestCode == 3)
		{
			if (CourseListFragment.currentExam != null)
			{
				Intent intent = new Intent();
				intent.putExtra("exam", CourseListFragment.currentExam);
				// Also stored in the static SelectExamAct.resultIntent, so that screen can read
				// it.
				SelectExamAct.resultIntent = intent;
				setResult(RESULT_OK, intent);
			}
			finish();
		}
		else if (requestCode == 5)
		{
			if (CourseListFragment.currentExam != null)
			{
				Intent intent = new Intent();
				intent.putExtra("exam", CourseListFragment.currentExam);
				SelectExamAct.resultIntent = intent;
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	private void recordPurchaseTime()
	{
		// Stores the current time under mycourse in a preferences file named per user id; commit
		// writes synchronously.
		SharedPreferences sharedPreferences = getSharedPreferences("user_" + App.getAccount(this).getUid(), Context.MODE_PRIVATE);
		sharedPreferences.edit().putLong("mycourse", System.currentTimeMillis()).commit();
	}
}
