package cn.sydatro.account;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * Shows the study agreement that SignAgreementAct filled in (extra "agreement", HTML).
 */
public class ViewAgreementAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_view_agreement);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("查看协议");
		String agreement = getIntent().getStringExtra("agreement");
		if (!TextUtils.isEmpty(agreement)) {
			((TextView) findViewById(R.id.txt_view_agreement)).setText(Html.fromHtml(agreement));
		}
	}
}
