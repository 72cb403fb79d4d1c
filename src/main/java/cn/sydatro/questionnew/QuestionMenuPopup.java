/*
 * Builds a drop-down menu for the question screen from the course's module switches, the host's
 * study mode and whether wrong questions can be removed. initMenuItems fills menuItems before the
 * constructor copies their names into the list adapter, so each row position indexes the same
 * entry. A tap on a module that is listed but not open asks the activity to show its lock tip; any
 * other tap reaches the listener, and the popup closes either way.
 */
package cn.sydatro.questionnew;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.HomeFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuestionMenuPopup extends PopupWindow
{
	private BaseActivity activity;
	
	private OnMenuItemSelectedListener listener;
	
	/**
	 * Each entry maps "itemkey" and "itemname", in the order initMenuItems adds them, so positions
	 * shift with which items are included.
	 */
	private ArrayList<HashMap<String,String>> menuItems;
	
	/**
	 * Both flags start false and are set only from the module config, so they stay false in the
	 * not-purchased case.
	 */
	private boolean askEnabled;
	
	private boolean keyPointEnabled;
	
	private boolean canRemoveWrong;
	
	public void setListener(OnMenuItemSelectedListener listener)
	{
		this.listener = listener;
	}

	public QuestionMenuPopup(BaseActivity context, boolean canRemoveWrong)
	{
		super(context);
		activity = context;
		this.canRemoveWrong = canRemoveWrong;
		View contentView = LayoutInflater.from(context).inflate(R.layout.pop_home, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
		setFocusable(true);
		setOutsideTouchable(true);
		initMenuItems();

		String[] itemNames = new String[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i++)
		{
			itemNames[i] = menuItems.get(i).get("itemname");
		}
		ListView listView = (ListView) contentView.findViewById(R.id.home_list_view);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.pop_home_item, R.id.home_item_text, itemNames));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Every return path calls onItemClickExit to pair with this call.
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				Map<String, String> item = menuItems.get(position);
				String itemKey = item.get("itemkey");
				if (itemKey.equals("m22"))
				{
					// 模块未开通时交给页面提示
					if (!askEnabled)
					{
						activity.showModuleLockedTip(1);
						dismiss();
						NBSEventTraceEngine.onItemClickExit();
						return;
					}
				}
				else if (itemKey.equals("m24"))
				{
					if (!keyPointEnabled)
					{
						activity.showModuleLockedTip(2);
						dismiss();
						NBSEventTraceEngine.onItemClickExit();
						return;
					}
				}
				if (listener != null)
				{
					// position counts only the rows present: with just the ask module open and
					// removal allowed, the rows are ask and remove, and remove is position 1, so
					// itemKey is the stable way to tell items apart.
					listener.onMenuItemSelected(position, itemKey, item.get("itemname"));
				}
				dismiss();
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	private void initMenuItems()
	{
		menuItems = new ArrayList<>();
		JSONObject moduleSwitches = HomeFragment.courseConfig;

		HashMap<String,String> analysisItem = new HashMap<>();
		analysisItem.put("itemkey", "m-1");
		analysisItem.put("itemname", "答案解析");

		HashMap<String,String> askItem = new HashMap<>();
		askItem.put("itemkey", "m22");
		askItem.put("itemname", "有问必答");

		HashMap<String,String> keyPointItem = new HashMap<>();
		keyPointItem.put("itemkey", "m24");
		keyPointItem.put("itemname", "考点精解");

		HashMap<String,String> removeWrongItem = new HashMap<>();
		removeWrongItem.put("itemkey", "m-2");
		removeWrongItem.put("itemname", "移除错题");

		// The analysis entry appears only when the host is a QuestionActNew in practice mode.
		if (activity instanceof QuestionActNew && ((QuestionActNew) activity).studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice)
		{
			menuItems.add(analysisItem);
		}
		// Without a purchase, both module items are listed while their flags stay false, so
		// tapping either one shows the lock tip.
		if (HomeFragment.notPurchased)
		{
			menuItems.add(askItem);
			menuItems.add(keyPointItem);
		}
		else
		{
			// 0：不显示  1：已开通  其他：显示但未开通
			if (moduleSwitches != null && moduleSwitches.has("m22"))
			{
				// Reached only when the key exists, so a config without the key hides the item
				// just as state 0 does.
				int state = moduleSwitches.optInt("m22");
				askEnabled = state == 1;
				if (state != 0)
				{
					menuItems.add(askItem);
				}
			}
			if (moduleSwitches != null && moduleSwitches.has("m24"))
			{
				int state = moduleSwitches.optInt("m24");
				keyPointEnabled = state == 1;
				if (state != 0)
				{
					menuItems.add(keyPointItem);
				}
			}
		}
		if (canRemoveWrong)
		{
			menuItems.add(removeWrongItem);
		}
	}

	public interface OnMenuItemSelectedListener
	{
		void onMenuItemSelected(int position, String itemKey, String itemName);
	}
}
