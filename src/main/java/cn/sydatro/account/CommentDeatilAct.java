/*
 * Shows one comment on a question, both taken from the intent, with its replies in a list.
 * Replying to the comment or to a reply row stores the comment on the App instance (and in one
 * case the question too) and opens CommentReplyAct for a result. When a result carries data, its
 * content is added locally as a new reply by the current user and the list adapter is rebuilt.
 * Nothing is reloaded from a server.
 */
package cn.sydatro.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Comment;
import cn.sydatro.domain.Question;
import cn.sydatro.domain.Reply;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.question.AskAnswerAct;
import cn.sydatro.question.CommentReplyAct;
import cn.sydatro.view.CircularImage;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.List;

public class CommentDeatilAct extends BaseActivity {
	private View replyLayout;
	private ListView replyList;
	private Question question;
	private Comment comment;
	private String replyPetname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		readIntent(getIntent());
		initViews();
	}

	private void readIntent(Intent intent) {
		// Both extras must be present: initViews dereferences comment and question without null
		// checks.
		comment = (Comment) intent.getSerializableExtra("comment");
		question = (Question) intent.getSerializableExtra("question");
	}

	private void initViews() {
		setContentView(R.layout.activity_comment_detail);
		CircularImage userphoto = (CircularImage) findViewById(R.id.userphoto);
		TextView petname = (TextView) findViewById(R.id.petname);
		TextView title = (TextView) findViewById(R.id.title);
		TextView content = (TextView) findViewById(R.id.content);
		TextView addTime = (TextView) findViewById(R.id.addtime);
		ImageView reply = (ImageView) findViewById(R.id.question_reply);
		replyLayout = findViewById(R.id.lyt_reply);
		replyList = (ListView) findViewById(R.id.reply);
		replyList.setFocusable(false);
		userphoto.setUrl(comment.userphoto);
		petname.setText(comment.petname);
		title.setText(question.getTitle());
		// Decoded twice: the first pass turns escaped entities into markup text and the second
		// renders that markup, so "&lt;b&gt;hi&lt;/b&gt;" ends up as bold "hi".
		content.setText(Html.fromHtml(Html.fromHtml(comment.content).toString()));
		addTime.setText(comment.addtime);
		reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				// The comment is handed over through this shared App field, set before the reply
				// screen starts; only the nickname goes in the intent.
				App.getInstance().currentComment = comment;
				startActivityForResult(new Intent(CommentDeatilAct.this, CommentReplyAct.class).putExtra("nickname", comment.petname), 1);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		// The reply section is hidden when the list is null or empty.
		if (comment.reply != null && comment.reply.size() > 0) {
			replyList.setAdapter(new ReplyAdapter(context, R.layout.item_ask_answer_reply, comment.reply));
			replyLayout.setVisibility(View.VISIBLE);
		} else {
			replyLayout.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data, such as a cancelled reply, changes nothing. With data, the reply
		// text is read from the "content" extra whatever the request or result code.
		if (data != null) {
			super.onActivityResult(requestCode, resultCode, data);
			Bundle bundle = data.getExtras();
			String content = bundle.getString("content");
			Reply replyItem = new Reply();
			replyItem.reply_petname = App.getAccount(context).getNickname();
			// The reply is built locally from the account's nickname and icon, with a fixed
			// just-posted label in place of a server time.
			replyItem.reply_addtime = "刚刚发布";
			replyItem.reply_content = content;
			replyItem.reply_userphoto = App.getAccount(context).getIcon();
			// Creates the list on the first reply so add has somewhere to go; the adapter is then
			// recreated over the same list.
			if (comment.reply == null) comment.reply = new java.util.ArrayList<Reply>();
			comment.reply.add(replyItem);
			if (comment.reply != null && comment.reply.size() > 0) {
				replyList.setAdapter(new ReplyAdapter(context, R.layout.item_ask_answer_reply, comment.reply));
				replyLayout.setVisibility(View.VISIBLE);
			} else {
				replyLayout.setVisibility(View.GONE);
			}
		}
	};

	public class ReplyAdapter extends ArrayAdapter<Reply> {
		int mResource;

		public ReplyAdapter(Context context, int resource, List<Reply> objects) {
			super(context, resource, objects);
			mResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyViewHolder viewHolder = null;
			// Holder reuse: a fresh row inflates the layout and caches its views in the tag, and a
			// recycled row reads them back.
			if (convertView == null) {
				viewHolder = new ReplyViewHolder();
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				convertView = mInflater.inflate(mResource, null);
				viewHolder.userPhoto = (CircularImage) convertView.findViewById(R.id.reply_userphoto);
				viewHolder.petName = (TextView) convertView.findViewById(R.id.reply_petname);
				viewHolder.content = (TextView) convertView.findViewById(R.id.reply_content);
				viewHolder.addTime = (TextView) convertView.findViewById(R.id.reply_addtime);
				viewHolder.position = (TextView) convertView.findViewById(R.id.reply_postion);
				viewHolder.replyText = (TextView) convertView.findViewById(R.id.reply_replyText);
				viewHolder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_reply);
				viewHolder.replyLayout = (LinearLayout) convertView.findViewById(R.id.reply_replyLL);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ReplyViewHolder) convertView.getTag();
			}

			final Reply item = this.getItem(position);
			replyPetname = item.reply_petname;
			viewHolder.userPhoto.setUrl(item.reply_userphoto);
			viewHolder.petName.setText(item.reply_petname);
			viewHolder.replyText.setText(item.reply_petname);
			viewHolder.content.setText(Html.fromHtml(Html.fromHtml(item.reply_content).toString()));
			viewHolder.addTime.setText(item.reply_addtime);
			// Rows are numbered from 2, so position 0 shows 2楼 and position 3 shows 5楼.
			viewHolder.position.setText((position + 2) + "楼");
			viewHolder.replyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					// Both branches open the reply screen with the clicked row's petname, read
					// from the reply_replyText view inside the clicked layout; only the else
					// branch also sets currentQuestion.
					if (AskAnswerAct.hasQuestion) {
						TextView textView = (TextView) v.findViewById(R.id.reply_replyText);
						App.getInstance().currentComment = comment;
						Intent intent = new Intent(CommentDeatilAct.this, CommentReplyAct.class);
						intent.putExtra("nickname", textView.getText());
						startActivityForResult(intent, 1);
					} else {
						TextView textView = (TextView) v.findViewById(R.id.reply_replyText);
						App.getInstance().currentQuestion = question;
						App.getInstance().currentComment = comment;
						Intent intent = new Intent(CommentDeatilAct.this, CommentReplyAct.class);
						intent.putExtra("nickname", textView.getText());
						startActivityForResult(intent, 1);
					}
					NBSEventTraceEngine.onClickEventExit();
				}
			});

			return convertView;
		}

		/**
		 * Holds a row's child views between getView calls on a recycled row.
		 */
		class ReplyViewHolder {
			CircularImage userPhoto;
			TextView petName;
			TextView content;
			TextView addTime;
			TextView position;
			TextView replyText;
			ImageView replyIcon;
			LinearLayout replyLayout;
		}
	}
}
