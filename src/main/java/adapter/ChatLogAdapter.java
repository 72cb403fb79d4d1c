package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.sydatro.R;
import cn.sydatro.domain.ChatLog;

/**
 * The lines of a chat log: nickname, time and text.
 */
public class ChatLogAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ChatLog> logs;

	public ChatLogAdapter(Context context, List<ChatLog> logs) {
		this.inflater = LayoutInflater.from(context);
		this.logs = logs;
	}

	@Override
	public int getCount() {
		return logs.size();
	}

	@Override
	public ChatLog getItem(int position) {
		return logs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
		}
		ChatLog log = getItem(position);
		((TextView) convertView.findViewById(R.id.chat_message_name)).setText(log.getNickname());
		((TextView) convertView.findViewById(R.id.chat_message_time)).setText(log.getAddtime());
		((TextView) convertView.findViewById(R.id.chat_message_content)).setText(log.getChatcontent());
		return convertView;
	}
}
