/*
 * Displays agreement HTML passed in the intent as styled text under the title 查看协议.
 */
package cn.sydatro.account;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.main.TitledPageAct;

/**
 * Shows the study agreement that SignAgreementAct filled in (extra "agreement", HTML).
 */
public class ViewAgreementAct extends TitledPageAct {

	public ViewAgreementAct() {
		super(R.layout.act_view_agreement, "查看协议");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String agreement = getIntent().getStringExtra("agreement");
		// A missing or empty extra leaves the text view as the layout sets it.
		if (!TextUtils.isEmpty(agreement)) {
			((TextView) findViewById(R.id.txt_view_agreement)).setText(Html.fromHtml(agreement));
		}
	}
}
