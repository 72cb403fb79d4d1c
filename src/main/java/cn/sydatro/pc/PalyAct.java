package cn.sydatro.pc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

import billing.BillingService;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 订单支付: shows the order it is handed and hands it to the payment service. Only a paid order
 * closes the screen with RESULT_OK.
 * <p>
 * Extras: "orderid", "orderguid", "orderprice" (the amount due, formatted). The starters' "isSingleBuy"
 * (always false) changes nothing here.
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
		titleFragment.setTitleText(getScreenTitle());

		loadOrder();
		((TextView) findViewById(R.id.tvOrderId_act_paly)).setText(String.format("订单编号：%s", orderId));
		((TextView) findViewById(R.id.tvPrice_act_paly)).setText(String.format("¥%s元", orderPrice));
		stateText = (TextView) findViewById(R.id.tvState_act_paly);
		showState(BillingService.getState(orderId));

		View payButton = findViewById(R.id.btnPay_act_paly);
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
		int state = BillingService.pay(orderId, orderGuid, orderPrice);
		showState(state);
		if (state == BillingService.STATE_PAID) {
			showToast("支付成功");
			setResult(RESULT_OK);
			finish();
		} else {
			showToast("订单未支付");
		}
	}

	private void showState(int state) {
		stateText.setText(state == BillingService.STATE_PAID ? "已支付" : "未支付");
	}
}
