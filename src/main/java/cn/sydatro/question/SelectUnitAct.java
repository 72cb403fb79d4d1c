/*
 * Lists either the chapters or the knowledge points of a study module in one ListView. The
 * showingKnowledge flag picks between two backing lists, and both the click handler and
 * UnitAdapter read it. Chapters load through unitLoader at creation and again on every restart.
 * Knowledge points load once, the first time their tab is shown, through a second PaperLoader. A
 * tapped row goes to the loader of the list on screen, and both loaders have their requests
 * cancelled in onDestroy.
 */
package cn.sydatro.question;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.sydatro.R;
import cn.sydatro.domain.Knowledge;
import cn.sydatro.domain.Unit;
import cn.sydatro.main.TitledPageAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import adapter.RowAdapter;
import loader.PaperLoader;

/**
 * Chooses what to practise in a study module: a chapter of the course, or a knowledge point of
 * it. The choice goes to PaperLoader, which offers the last record or a new paper and opens the
 * question screen on it. Extras: "title", "LearnType".
 * <p>
 * The free trial (LearnType 15) and the pre-exam talks (18) go by chapter only.
 */
public class SelectUnitAct extends TitledPageAct implements View.OnClickListener {

	private String learnType;
	private PaperLoader unitLoader;
	/**
	 * Null until the knowledge tab is first shown; its being null is what triggers the one load.
	 */
	private PaperLoader knowledgeLoader;
	private final List<Unit> units = new ArrayList<Unit>();
	/** The knowledge points, each as a unit whose id is the point's id. */
	private final List<Unit> knowledgeUnits = new ArrayList<Unit>();
	/**
	 * Read by the item click handler and by UnitAdapter.items, so the list shown and the list
	 * clicked always agree.
	 */
	private boolean showingKnowledge;

	private TextView unitTab;
	private TextView knowledgeTab;
	private UnitAdapter adapter;

	public SelectUnitAct() {
		super(R.layout.act_select_unit, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		learnType = getIntent().getStringExtra("LearnType");

		unitTab = (TextView) findViewById(R.id.select_unit_tab_unit);
		knowledgeTab = (TextView) findViewById(R.id.select_unit_tab_knowledge);
		unitTab.setOnClickListener(this);
		knowledgeTab.setOnClickListener(this);
		// With the tab bar hidden, the chapter tab is the only one that can be reached.
		if ("15".equals(learnType) || "18".equals(learnType)) {
			findViewById(R.id.select_unit_tabs).setVisibility(View.GONE);
		}

		ListView listView = (ListView) findViewById(R.id.select_unit_list);
		listView.setEmptyView(findViewById(R.id.select_unit_empty));
		adapter = new UnitAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The list and the loader are chosen by the same flag, so position indexes the
				// list that is on screen.
				List<Unit> list = showingKnowledge ? knowledgeUnits : units;
				PaperLoader loader = showingKnowledge ? knowledgeLoader : unitLoader;
				// The second unit is the one the free trial allows: the first chapter.
				loader.onUnitSelected(position, list.get(position), list.get(0));
				NBSEventTraceEngine.onItemClickExit();
			}
		});

		// Must be set before loadUnits, which uses it at once.
		unitLoader = new PaperLoader(this, learnType);
		loadUnits();
		// Starts on the chapter tab; this also draws the list while it is still empty.
		showTab(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from practising: the question counts may have changed.
		loadUnits();
	}

	@Override
	protected void onDestroy() {
		// unitLoader always exists after onCreate, but the knowledge loader exists only if its tab
		// was opened.
		unitLoader.cancelRequests();
		if (knowledgeLoader != null) {
			knowledgeLoader.cancelRequests();
		}
		super.onDestroy();
	}

	private void loadUnits() {
		unitLoader.loadUnits(new PaperLoader.Callback() {
			@Override
			public void onResult(List<Object> list) {
				// The list is refilled in place, because the adapter reads this same object.
				units.clear();
				for (Object item : list) {
					units.add((Unit) item);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadKnowledge() {
		// A new loader is made on each call. showTab only calls this while knowledgeLoader is
		// null, so in practice it runs once.
		knowledgeLoader = new PaperLoader(this, learnType);
		knowledgeLoader.loadKnowledge(new PaperLoader.Callback() {
			@Override
			public void onResult(List<Object> list) {
				knowledgeUnits.clear();
				for (Object item : list) {
					Knowledge knowledge = (Knowledge) item;
					// As with chapters, a point without questions is not offered.
					if (knowledge.getQuecount() > 0) {
						// Each point is wrapped in a Unit, so one adapter and the same
						// onUnitSelected path serve both tabs.
						Unit unit = new Unit();
						unit.setUnitIdStr(knowledge.getNodeId());
						unit.setTitle(knowledge.getNodeName());
						unit.setQuecount(knowledge.getQuecount());
						knowledgeUnits.add(unit);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void showTab(boolean knowledge) {
		showingKnowledge = knowledge;
		unitTab.setSelected(!knowledge);
		knowledgeTab.setSelected(knowledge);
		if (knowledge && knowledgeLoader == null) {
			loadKnowledge();
		}
		// Redraws whichever list the flag now selects, even before the knowledge points have
		// arrived.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.select_unit_tab_unit:
				showTab(false);
				break;
			case R.id.select_unit_tab_knowledge:
				showTab(true);
				break;
			default:
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private class UnitAdapter extends RowAdapter<Unit> {

		UnitAdapter(Context context) {
			super(context, R.layout.item_unit);
		}

		@Override
		protected List<Unit> items() {
			return showingKnowledge ? knowledgeUnits : units;
		}

		@Override
		protected void bind(View row, Unit unit) {
			((TextView) row.findViewById(R.id.unit_title)).setText(TextUtils.isEmpty(unit.getTitle()) ? "" : unit.getTitle());
			((TextView) row.findViewById(R.id.unit_count)).setText(unit.getQuecount() > 0 ? "共" + unit.getQuecount() + "题" : "");
		}
	}
}
