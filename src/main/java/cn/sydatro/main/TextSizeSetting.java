/*
 * Lists the three sizes with a check mark on the current one. A tap stores the chosen size in
 * textSize and closes the screen without returning a result.
 */
package cn.sydatro.main;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 字体大小: the question text size (BaseActivity.textSize 1 small, 2 medium, 3 large), chosen from
 * a list like the other settings.
 */
public class TextSizeSetting extends TitledPageAct {

	/**
	 * Row order matters: row i stands for textSize i + 1.
	 */
	private static final String[] SIZES = { "小号", "中号", "大号" };

	public TextSizeSetting() {
		super(R.layout.personal_settings_content, "字体大小");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < SIZES.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item", SIZES[i]);
			// E.g. textSize 2 marks 中号; a value outside 1 to 3 marks no row.
			map.put("select", i + 1 == textSize ? "√" : "");
			listItems.add(map);
		}
		ListView listView = (ListView) findViewById(R.id.personal_setting_content_listview);
		// The "item" and "select" keys map, in that order, to the row's text view and check view.
		listView.setAdapter(new SimpleAdapter(this, listItems, R.layout.personal_settings_content_item,
				new String[] { "item", "select" },
				new int[] { R.id.personal_settings_content_item_txt, R.id.personal_settings_content_item_select }));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// Position 0 to 2 becomes size 1 to 3, e.g. the third row gives 3.
				textSize = position + 1;
				finish();
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}
}
