/*
 * Order payment screen: onCreate calls loadOrder to fill orderId, orderGuid and orderPrice, then
 * shows the number, the amount and the current paid state, and enables paying only when there is
 * an order id. Paying goes through BillingService, and a paid result fetches the order's
 * description from the server; handleResponse then opens the agreement with it and closes with
 * RESULT_OK. Subclasses change the title and the source of the order by overriding getScreenTitle
 * and loadOrder, which must set the fields before the views are filled.
 */
package cn.sydatro.pc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.course.SignAgreementAct;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

import billing.BillingService;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 订单支付: shows the order it is handed and hands it to the payment service. A paid order opens
 * the course agreement to sign (SignAgreementAct, with the order as the server describes it) and
 * closes the screen with RESULT_OK.
 * <p>
 * Extras: "orderid", "orderguid", "orderprice" (the amount due, formatted), "isSingleBuy" (handed on
 * to the agreement).
 */
public class PalyAct extends BaseActivity implements View.OnClickListener {

	protected String orderId;
	protected String orderGuid;
	/** the amount due, as shown */
	protected String orderPrice;

	private TextView stateText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_paly);

		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		// getScreenTitle is called before loadOrder, so an override cannot rely on the order
		// fields.
		titleFragment.setTitleText(getScreenTitle());

		// Must run before the views below, which read orderId and orderPrice; the state shown is
		// what the billing service reports for this id.
		loadOrder();
		((TextView) findViewById(R.id.tvOrderId_act_paly)).setText(String.format("订单编号：%s", orderId));
		((TextView) findViewById(R.id.tvPrice_act_paly)).setText(String.format("¥%s元", orderPrice));
		stateText = (TextView) findViewById(R.id.tvState_act_paly);
		showState(BillingService.getState(orderId));

		View payButton = findViewById(R.id.btnPay_act_paly);
		// An empty or missing id disables the button, so pay is not reached without one.
		payButton.setEnabled(!TextUtils.isEmpty(orderId));
		payButton.setOnClickListener(this);
	}

	protected String getScreenTitle() {
		return "订单支付";
	}

	/**
	 * Reads the order from the extras.
	 */
	protected void loadOrder() {
		orderId = getIntent().getStringExtra("orderid");
		orderGuid = getIntent().getStringExtra("orderguid");
		orderPrice = getIntent().getStringExtra("orderprice");
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		if (v.getId() == R.id.btnPay_act_paly) {
			pay();
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void pay() {
		// The returned state is shown at once, whatever it is; only STATE_PAID goes on to fetch
		// the order.
		int state = BillingService.pay(orderId, orderGuid, orderPrice);
		showState(state);
		if (state == BillingService.STATE_PAID) {
			showToast("支付成功");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			params.put("orderid", orderId);
			// Request code 1; handleResponse ignores the code and treats every answer as this one.
			sendRequest("http://api2.course-shop.example/Api/getorder.ashx", params, 1);
		} else {
			showToast("订单未支付");
		}
	}

	/** The paid order's description: the agreement to sign for it. */
	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		startActivity(new Intent(context, SignAgreementAct.class).putExtra("jsonObject", json.toString())
				.putExtra("isSingleBuy", getIntent().getBooleanExtra("isSingleBuy", false)));
		// The agreement opens while this screen closes, so the caller sees RESULT_OK as soon as
		// the order description arrives.
		setResult(RESULT_OK);
		finish();
	}

	private void showState(int state) {
		// Any state other than STATE_PAID shows as unpaid.
		stateText.setText(state == BillingService.STATE_PAID ? "已支付" : "未支付");
	}
}
