/*
 * Keeps the room's messages in its own list, appended through addMessage or addSentMessage, and
 * lets RowAdapter draw each one with bind. bind marks the signed-in user's own messages, formats
 * the send time and joins the message's text elements into an emoji text view. The emoji style
 * follows setUseSystemDefault.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.TIMManager;
import com.tencent.TIMMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.sydatro.R;
import cn.sydatro.emojiUtil.EmojiconTextView;

/**
 * The messages of a chat room: sender, time and text; the user's own messages are marked. Emoji
 * show as the system's or as the bundled art.
 */
public class ChatMessageAdapter extends RowAdapter<TIMMessage> {

	private final Context context;
	private final List<TIMMessage> messages = new ArrayList<TIMMessage>();
	/**
	 * Hours and minutes only, such as 14:05.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
	private boolean useSystemDefault;

	public ChatMessageAdapter(Context context) {
		super(context, R.layout.item_chat_message);
		this.context = context;
	}

	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
		// Refreshes so that rows already on screen are bound again with the new emoji style.
		notifyDataSetChanged();
	}

	/** Adds a message at the end; notify refreshes the list at once. */
	public void addMessage(TIMMessage message, boolean notify) {
		messages.add(message);
		// Passing false lets a caller append many messages and refresh once afterwards.
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/** Adds a message the user has just sent and shows it. */
	public void addSentMessage(TIMMessage message) {
		addMessage(message, true);
	}

	@Override
	protected List<TIMMessage> items() {
		return messages;
	}

	@Override
	protected void bind(View row, TIMMessage message) {
		// A message counts as the user's own only when its sender equals the login user, so a null
		// sender is never own.
		boolean self = message.getSender() != null && message.getSender().equals(TIMManager.getInstance().getLoginUser());
		// Falls back to the sender id when the nickname is empty.
		String name = TextUtils.isEmpty(message.getSenderNickName()) ? message.getSender() : message.getSenderNickName();
		TextView nameText = (TextView) row.findViewById(R.id.chat_message_name);
		// Own messages get the live_chat_self label around the name and blue text; others show the
		// bare name in gray.
		nameText.setText(self ? context.getString(R.string.live_chat_self, name) : name);
		// The time line below treats timestamp() as seconds and multiplies by 1000 for Date, so
		// 3600 becomes 3600000 ms; a timestamp of 0 leaves the time blank.
		nameText.setTextColor(context.getResources().getColor(self ? R.color.lbl_blue : R.color.TextColorGray));
		((TextView) row.findViewById(R.id.chat_message_time)).setText(message.timestamp() == 0 ? ""
				: timeFormat.format(new Date(message.timestamp() * 1000)));
		// Joins the text of every element in order; elements with null text add nothing, so
		// elements "hi", a non-text one and " all" give "hi all".
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < message.getElementCount(); i++) {
			if (message.getElement(i).getText() != null) {
				text.append(message.getElement(i).getText());
			}
		}
		EmojiconTextView content = (EmojiconTextView) row.findViewById(R.id.chat_message_content);
		content.setUseSystemDefault(useSystemDefault);
		content.setText(text);
	}
}
