/*
 * Lists the choices passed in by PersonalSettings, either modes or question counts, with the
 * current one ticked. A tap sends the new count and mode to the server as request 0. When the
 * reply arrives, a dialog opens and its button finishes this screen, and PersonalSettings then
 * reloads the values in its onResume.
 */
package cn.sydatro.pc;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置页面菜单内容Activity
 */
public class PersonalSettingsContent extends BaseActivity {

	private ListView listView;
	private int model;
	private int amount;
	/**
	 * Set from the isModel extra; it decides the title, how the tick is placed and what a tap
	 * saves.
	 */
	private boolean isModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_settings_content);

		TitleBackFragment title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		listView = (ListView) findViewById(R.id.personal_setting_content_listview);

		isModel = getIntent().getBooleanExtra("isModel", false);
		if (isModel) {
			title.setTitleText("刷题模式");
		} else {
			title.setTitleText("出题数量");
		}
		ArrayList<String> list = getIntent().getStringArrayListExtra("list");
		model = getIntent().getIntExtra("model", 0);
		// Both current values arrive as extras so a save can resend the one not being edited; each
		// is 0 when absent.
		amount = getIntent().getIntExtra("amount", 0);
		ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();

		// With a null or empty list, the adapter gets no items and the screen shows no rows.
		if (list != null && list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("item", list.get(i));
				// Modes are numbered by position from 1, so row i is ticked when i + 1 equals
				// model (model 2 ticks the second row). Counts are instead compared by value.
				if (isModel) {
					// 刷题模式
					if (i + 1 == model) {
						map.put("select", "√");
					} else {
						map.put("select", "");
					}
				} else {
					// 出题数量
					if (amount == Integer.parseInt(list.get(i))) {
						map.put("select", "√");
					} else {
						map.put("select", "");
					}
				}

				Logger.debug("PersonalSettingsContent", map.toString());
				listItems.add(map);
			}
		}
		// Key item fills the row text and key select fills the tick column of each row layout.
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.personal_settings_content_item, 
				new String[] {"item","select"}, 
				new int[] {R.id.personal_settings_content_item_txt,R.id.personal_settings_content_item_select});
		listView.setAdapter(mSimpleAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	NBSEventTraceEngine.onItemClickEnter(view, position, this);
		    	if (isModel) {
		    		// Position 0 is mode 1, matching how onCreate placed the tick.
		    		int i = position+1;// 刷题模式, 从0开始计数
					if (i == 0) {
						try {
							CustomToast.createToast(
									PersonalSettingsContent.this, "数据错误",
									Toast.LENGTH_SHORT).show();
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						NBSEventTraceEngine.onItemClickExit();
						return;
					}
		    		saveSettings(amount, i);
		    	} else {
		    		// 出题数量
		    		HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
		    		// Reads the count back from the tapped row's map and sends the current mode
		    		// unchanged; a count of 0 is not saved.
		    		int amount = Integer.parseInt(map.get("item"));
		    		if(amount != 0){
						saveSettings(amount, model);
		    		}
		    	}
		        NBSEventTraceEngine.onItemClickExit();
		    }
		});
	}

	/**
	 * Sends both values every time; the reply comes to handleResponse as request code 0.
	 */
	private void saveSettings(int amount, int model) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(this).getSessionid());
		params.put("uid", App.getAccount(this).getUid());
		params.put("brushquestion_number", amount + "");
		params.put("brushquestion_mode", model + "");
		sendRequest("http://api.example/App/brushquestionmode/saveset.ashx", params, 0);
	}

	@Override
	protected void handleResponse(JSONObject obj, int requestCode) {
		switch (requestCode) {
		case 0:
			// The screen finishes only from the dialog button, so the user stays here until they
			// acknowledge the change.
			showConfirmDialog("更改成功", new ConfirmDialog.DialogButtonListener() {

				@Override
				public void onButtonClick(int buttonId, View view) {
					finish();
				}
			});

			break;

		}
	}

}
