/*
 * Comments screen for the question held in App.currentQuestion. Each onResume fetches its comments
 * by qid, handleResponse refills the shared comments list, and the adapter reads that same list.
 * Tapping a row opens the detail screen with that comment and the question. The static hasQuestion
 * flag is set on create from whether a question is present and reset on destroy.
 */
package cn.sydatro.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.RowAdapter;
import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.CommentDeatilAct;
import cn.sydatro.domain.Comment;
import cn.sydatro.main.TitledPageAct;

/**
 * 有问必答: the comments on the current practice question (App.currentQuestion, set by the
 * question screen that opens it), each with its replies; a comment opens CommentDeatilAct.
 */
public class AskAnswerAct extends TitledPageAct {

	/** Whether the open 有问必答 screen is about a practice question. */
	public static boolean hasQuestion = false;

	/**
	 * Owned here and read by CommentAdapter through items(), so it is refilled in place.
	 */
	private final List<Comment> comments = new ArrayList<Comment>();
	private CommentAdapter adapter;

	public AskAnswerAct() {
		super(R.layout.act_ask_answer, "有问必答");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Other code can read this while the screen exists; onDestroy sets it back to false.
		hasQuestion = App.getInstance().currentQuestion != null;
		ListView listView = (ListView) findViewById(R.id.ask_answer_list);
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The position indexes comments directly, because the adapter's items are that
				// same list.
				startActivity(new Intent(context, CommentDeatilAct.class).putExtra("comment", comments.get(position))
						.putExtra("question", App.getInstance().currentQuestion));
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded again on coming back from a comment: a reply may have been added.
		HashMap<String, String> params = new HashMap<String, String>();
		// currentQuestion is read on every resume, so it must still be set whenever this screen
		// comes back.
		params.put("qid", App.getInstance().currentQuestion.getQid());
		sendRequest("http://api.service.example/App/comment/getcommentlist.ashx", params);
	}

	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		JSONArray list = json.optJSONArray("list");
		// The list is replaced as a whole; a missing list in the answer leaves it empty.
		comments.clear();
		for (int i = 0; list != null && i < list.length(); i++) {
			comments.add(new Gson().fromJson(list.optJSONObject(i).toString(), Comment.class));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Reset before super, so the flag is already false once the screen is gone.
		hasQuestion = false;
		super.onDestroy();
	}

	private class CommentAdapter extends RowAdapter<Comment> {

		CommentAdapter(Context context) {
			super(context, R.layout.item_ask_answer);
		}

		@Override
		protected List<Comment> items() {
			return comments;
		}

		/**
		 * Fills one row. The content goes through Html.fromHtml twice, so markup that arrives
		 * escaped is first turned back into tags and then rendered. The reply count shows as, for
		 * example, 3条回复.
		 */
		@Override
		protected void bind(View row, Comment comment) {
			((TextView) row.findViewById(R.id.ask_answer_petname)).setText(comment.petname);
			((TextView) row.findViewById(R.id.ask_answer_content)).setText(Html.fromHtml(Html.fromHtml(comment.content).toString()));
			((TextView) row.findViewById(R.id.ask_answer_addtime)).setText(comment.addtime);
			((TextView) row.findViewById(R.id.ask_answer_replies)).setText(comment.reply.size() + "条回复");
		}
	}
}
