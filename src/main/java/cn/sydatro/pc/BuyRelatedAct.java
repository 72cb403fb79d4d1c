/*
 * Offers two buttons: one opens PackageListActNew to choose a package, the other opens MyOrderAct
 * to manage orders.
 */
package cn.sydatro.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 购买相关的界面
 * @category 负责跳转到购买的界面和我的订单界面
 */
public class BuyRelatedAct extends BaseActivity  implements View.OnClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App.addActivity(this);
		
		setContentView(R.layout.layout_buy_related_act);
		
		TitleBackFragment frgTitle = (TitleBackFragment)getSupportFragmentManager().findFragmentById(
				R.id.fragment_title_act_buy_related);
		if (frgTitle != null)
		{
			frgTitle.setTitleRes(R.string.buy_course_str);
			// The title bar's action button is hidden, since this menu has no action.
			frgTitle.getActionButton().setVisibility(View.GONE);
		}
		
		findViewById(R.id.tvButton_act_buy_course).setOnClickListener(this);
		findViewById(R.id.tvButton_act_my_order).setOnClickListener(this);
	}
	
	
	
	@Override
	public void onClick(View v)
	{
		// The click is bracketed by trace enter and exit calls; an unknown id reaches default and
		// does nothing.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId())
		{
		case R.id.tvButton_act_buy_course://购买课程
			//直接跳转到套餐选择界面
			startActivity(new Intent(this, PackageListActNew.class));
			break;
			
		case R.id.tvButton_act_my_order:
			//跳转到订单管理界面
			startActivity(new Intent(this, MyOrderAct.class));
			break;

		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	
}
