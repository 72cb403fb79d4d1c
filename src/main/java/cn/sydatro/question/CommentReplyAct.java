/*
 * Reply screen: the send button trims the text and refuses it if empty; otherwise it posts the
 * text with the account's session and the current comment's id. On success, handleResponse returns
 * the server's content as the result and closes the screen.
 */
package cn.sydatro.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.main.TitledPageAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 回复: writes a reply to someone ("nickname") under the comment App.currentComment, keeps it on
 * the server and hands the text back to the caller as the result extra "content".
 */
public class CommentReplyAct extends TitledPageAct {

	private EditText contentEdit;

	public CommentReplyAct() {
		super(R.layout.act_comment_reply, "回复");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentEdit = (EditText) findViewById(R.id.comment_reply_content);
		String nickname = getIntent().getStringExtra("nickname");
		// Without a nickname, the layout's own hint stays.
		if (!TextUtils.isEmpty(nickname)) {
			contentEdit.setHint("回复 " + nickname + "：");
		}
		findViewById(R.id.comment_reply_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				// Trimmed first, so input of only whitespace counts as empty and is not sent.
				String content = contentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					showToast("回复内容不能为空");
				} else {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("sessionid", App.getAccount(context).getSessionid());
					params.put("uid", App.getAccount(context).getUid());
					// App.currentComment must have been set by the screen that opened this one.
					params.put("commentid", App.getInstance().currentComment.id);
					params.put("content", content);
					sendRequest("http://api.service.example/App/comment/addreply.ashx", params);
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		// The returned text is the server's content field, not the typed text; a missing field
		// gives an empty string.
		setResult(RESULT_OK, new Intent().putExtra("content", json.optString("content")));
		finish();
	}
}
