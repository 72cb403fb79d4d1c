/*
 * Feeds chat-log rows to a list through RowAdapter, filling nickname, time text and content from
 * each ChatLog into item_chat_message; the list belongs to the caller and is shown as it stands.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import cn.sydatro.R;
import cn.sydatro.domain.ChatLog;

/**
 * The lines of a chat log: nickname, time and text.
 */
public class ChatLogAdapter extends RowAdapter<ChatLog> {

	private final List<ChatLog> logs;

	public ChatLogAdapter(Context context, List<ChatLog> logs) {
		super(context, R.layout.item_chat_message);
		this.logs = logs;
	}

	@Override
	protected List<ChatLog> items() {
		return logs;
	}

	/**
	 * Uses the log's own id as the row id, where RowAdapter would give the position.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	protected void bind(View row, ChatLog log) {
		((TextView) row.findViewById(R.id.chat_message_name)).setText(log.getNickname());
		((TextView) row.findViewById(R.id.chat_message_time)).setText(log.getAddtime());
		((TextView) row.findViewById(R.id.chat_message_content)).setText(log.getChatcontent());
	}
}
