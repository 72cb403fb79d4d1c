/*
 * Plays a live or replayed course video next to a group chat room built on the Tencent IM SDK, and
 * offers an optional flow for buying the course. onCreate checks the network and builds the
 * heartbeat task. loadCourseData reads the intent extras and binds the views, initChatRoom fetches
 * a chat token and logs in, and initVideoView wires the player and posts handler message 0 to
 * start playback. A successful login posts message 1, which joins the group, loads the last 20
 * messages and starts a one-minute poll of the watcher count. Buying runs as a chain of handler
 * messages: balance (code 10), then course list (code 11), then buyCourse, then the payment screen
 * (request 3). isReplay decides whether replayCourse or liveCourse supplies the chat room id,
 * channel number and play address everywhere.
 */
package cn.sydatro.question;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ChatLogAdapter;
import adapter.ChatMessageAdapter;
import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.domain.ChatLog;
import cn.sydatro.domain.Classes;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.LiveCourse;
import cn.sydatro.domain.Order;
import cn.sydatro.domain.ReplayCourse;
import cn.sydatro.emojiUtil.EmojiGrid;
import cn.sydatro.emojiUtil.EmojiPopup;
import cn.sydatro.emojiUtil.EmojiconEditText;
import cn.sydatro.emojiUtil.EmojiconTextView;
import cn.sydatro.emojiUtil.EmojiconsFragment;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.TextEditAct;
import cn.sydatro.offline.OfflineManager;
import cn.sydatro.pc.PalyAct;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.CustomToast;
import cn.sydatro.vitamio.VitamioBaseActivity;
import cn.sydatro.vitamio.VitamioMediaController;
import cn.sydatro.vitamio.VitamioVideoView;
import emoji.EmojiData;
import emoji.EmojiItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMGroupManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;

import loader.ApiRequester;
import loader.CourseTracker;
import loader.CourseTracker2;
import loader.DownloadHelper;
import loader.HeartbeatSender;
import loader.Logger;
import loader.NetworkUtil;
import loader.PriceFormatter;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for emoji input, offline download state, player scale, network,
 * share and download callbacks, and pushed IM messages; all of these read the view and course
 * fields below, so they act only after onCreate has bound them.
 */
public class ChatRoomAct extends VitamioBaseActivity implements EmojiconsFragment.OnEmojiconsListener,
		EmojiGrid.EmojiconListener, OfflineManager.OfflineDownloadListener, VitamioVideoView.OnScaleChangeListener,
		VitamioVideoView.NetworkChangeListener, VitamioVideoView.ShareListener, VitamioVideoView.DownloadListener,
		TIMMessageListener {
	/**
	 * Reused as a scratch reference while the chat log list is parsed in handleResponse; each row
	 * gets a fresh ChatLog that is appended to chatLogs.
	 */
	private ChatLog chatLog;
	private static final String TAG = "ChatRoomAct";
	/**
	 * Delay in milliseconds between watcher-count requests: 60000 ms is one minute.
	 */
	private static final int POLL_INTERVAL = 60000;
	private VitamioVideoView videoView;
	private EmojiconTextView emptyText;
	private ListView listView;
	private View bottomLayout, replyLayout, videoLayout;
	private HeartbeatSender heartbeatSender;
	private TimerTask heartbeatTask;
	private ImageView emojiButton, sendButton, downloadButton;
	private EmojiconEditText inputEdit;
	private EmojiconsFragment emojiFragment;
	private EmojiPopup emojiPopup;
	private SharedPreferences prefs;
	/**
	 * Set through setSystemDefaultEmoji and passed to DownloadHelper.startDownload by the download
	 * button.
	 */
	private boolean systemDefaultEmoji;
	private ChatMessageAdapter messageAdapter;
	private ChatLogAdapter chatLogAdapter;
	private VitamioMediaController mediaController;
	private TextView numberText;
	/**
	 * Assigned only when the join succeeds, when the join fails with code 10013, or when group
	 * creation succeeds.
	 */
	private String chatRoomId;
	private String categoryId;
	/**
	 * Filled by startPlayback from the course object; the heartbeat task skips while it is empty,
	 * and addChatLog sends it with each saved message.
	 */
	private String channelNumber;
	/**
	 * Written from the network callback and only displayed through handler message 2.
	 */
	private long watchNum;

	/**
	 * Dispatches on msg.what: 0 starts playback, 1 joins the group after login, 2 shows the
	 * watcher count, 10 requests the course list once the balance is known, and 12 buys once the
	 * standard class is parsed; routing through the handler moves work from network and SDK
	 * callbacks onto the thread that created it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				startPlayback();
				break;
			case 1:
				joinChatGroup();
				break;
			case 2:
				if (numberText != null) {
					// For example, a watchNum of 35 displays as "35人在学".
					numberText.setText(watchNum + "人在学");
				}
				break;
			case 12:
				buyCourse();
				break;
			case 10:
				requestCourseList();
				break;
			}
		}
	};

	/**
	 * Read from the intent in onCreate before anything else runs, because loadCourseData and every
	 * chat room id lookup branch on it.
	 */
	private boolean isReplay;
	/**
	 * Taken from the "LearnType" extra; only the value "26" makes onResume start courseTracker and
	 * makes getShareContent build the category share link.
	 */
	private String learnType;
	private String startTime;
	private String endTime;
	private String date;
	private ReplayCourse replayCourse;
	private LiveCourse liveCourse;
	/**
	 * When true, no CourseTracker2 is created, so courseTracker stays null and the lifecycle calls
	 * skip it.
	 */
	private boolean fromPublicCourse;
	private CourseTracker liveTracker;
	private CourseTracker2 courseTracker;
	private TIMConversation conversation;
	private LinearLayout buyLayout;
	private TextView buyText;
	private Course course; // 外部传来的course
	/**
	 * Together with a live course, this shows the buy bar in initViews.
	 */
	private boolean needCheckFree;
	/**
	 * Appended to by the chat log response (code 13) and never cleared in this class.
	 */
	private ArrayList<ChatLog> chatLogs = new ArrayList<>();

	/**
	 * Raw balance strings from the balance response; handleBuyResponse compares them with "0.00"
	 * as text.
	 */
	private String bkgold;
	private String balance;
	private Classes standardClass;
	private Order order;
	private String orderId;
	private String orderGuid;
	/**
	 * Price of the standard class found in the course list; it is used as the item price, the
	 * total and the order amount.
	 */
	private double price;
	/**
	 * Request code given to sendRequest so that handleResponse can recognise the course list
	 * response.
	 */
	private final int courseListCode = 11;
	/**
	 * Request code for the nickname editor; onActivityResult matches it to decide between saving
	 * the nickname and closing the activity.
	 */
	private final int editNicknameRequest = 1;
	private BuyCourseListener buyListener;
	/**
	 * Never reassigned here, so the payment screen always receives false.
	 */
	private boolean isSingleBuy = false;

	/**
	 * Picks the replay video code or the live address. Each path also stores the channel number
	 * and schedules the shared heartbeatTask on a new HeartbeatSender. When the course object for
	 * the current mode is null, nothing plays and no heartbeat starts.
	 */
	private void startPlayback() {
		if (videoView != null) {
			if (isReplay) {
				if (replayCourse != null) {
					Logger.debug(TAG, replayCourse.getVideocode());
					videoView.play(replayCourse.getVideocode(), replayCourse.getTitle());
					channelNumber = replayCourse.getChannelnumber();
					heartbeatSender = new HeartbeatSender(this);
					heartbeatSender.schedule(heartbeatTask);
				}
			} else if (liveCourse != null) {
				videoView.play(liveCourse.getLiveAddress(), liveCourse.getTitle());
				channelNumber = liveCourse.getChannelnumber();
				heartbeatSender = new HeartbeatSender(this);
				heartbeatSender.schedule(heartbeatTask);
			}
		}
	}

	/**
	 * The order matters: isReplay must be read before loadCourseData branches on it, and
	 * heartbeatTask must exist before the message 0 posted by initVideoView schedules it. Offline,
	 * only the dialog appears and every field stays unset, which is why the lifecycle methods
	 * null-check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chat_room);
		if (checkNetwork()) {
			isReplay = getIntent().getBooleanExtra("isReplay", false);
			// Each tick reports the channel and learn type; it returns early until both are
			// non-empty.
			heartbeatTask = new TimerTask() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(channelNumber) || TextUtils.isEmpty(learnType))
						return;
					heartbeatSender.sendHeartbeat(channelNumber, learnType);
				}
			};
			loadCourseData(getIntent());
			initChatRoom();
			initVideoView();
		}
	}

	/**
	 * Returns false when no network is available and shows a dialog: confirm opens the system
	 * settings and leaves this activity uninitialised, while cancel finishes it.
	 */
	private boolean checkNetwork() {
		if (!NetworkUtil.isAvailable(this)) {
			showConfirmDialog(getString(R.string.app_alert), getString(R.string.app_no_network), getString(R.string.app_confirm),
					new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int viewId, View view) {
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					}, getString(R.string.app_cancel), new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int viewId, View view) {
							finish();
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * Binds the player, hands it the controller and this activity as its listener, and marks live
	 * mode. Posting message 0 instead of calling startPlayback directly defers playback until the
	 * current onCreate pass has finished.
	 */
	private void initVideoView() {
		videoLayout = findViewById(R.id.act_chat_room_video_layout);
		bottomLayout = findViewById(R.id.act_chat_room_bottom_layout);
		videoView = (VitamioVideoView) findViewById(R.id.act_chat_room_alivc_video_view);
		mediaController = (VitamioMediaController) findViewById(R.id.act_chat_room_alivc_controller);
		videoView.setMediaController(mediaController);
		videoView.setNetWorkChangeListener(this);
		videoView.setOnScaleChangeListener(this);
		videoView.setShareListener(this);
		videoView.setDownLoadListener(this);
		videoView.setParentLayout(videoLayout);
		if (!isReplay) {
			videoView.setLiving(true);
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * The "data" extra must be a ReplayCourse when isReplay is set and a LiveCourse otherwise, or
	 * the cast fails. needCheckFree is read from getIntent() rather than the argument, which is
	 * the same intent since onCreate passes getIntent().
	 */
	private void loadCourseData(Intent intent) {
		categoryId = intent.getStringExtra("categoryid");
		course = (Course) intent.getSerializableExtra("course");
		needCheckFree = getIntent().getBooleanExtra("needCheckFree", false);

		// A missing course gets a placeholder named 聊天室, so later getCourseName calls for
		// download, share and purchase have a value.
		if (course == null) {
			course = new Course();
			course.setCourseName("聊天室");
		}

		if (isReplay) {
			replayCourse = (ReplayCourse) intent.getSerializableExtra("data");
			startTime = replayCourse.getStarttime();
			endTime = replayCourse.getEndtime();
			date = replayCourse.getDate();
			if (TextUtils.isEmpty(replayCourse.getVideocode())) {
				// With an empty address, the return skips learnType, the trackers and initViews,
				// leaving those views unbound; onCreate still goes on into initChatRoom and
				// initVideoView.
				showConfirmDialog("播放地址为空", new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onButtonClick(int viewId, View view) {
						finish();
					}
				});
				return;
			}
		} else {
			liveCourse = (LiveCourse) intent.getSerializableExtra("data");
			if (TextUtils.isEmpty(liveCourse.getLiveAddress())) {
				showConfirmDialog("播放地址为空", new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onButtonClick(int viewId, View view) {
						finish();
					}
				});
				return;
			}
		}
		learnType = intent.getStringExtra("LearnType");
		fromPublicCourse = intent.getBooleanExtra("fromPublicCourseLive", false);
		// 课程跟踪
		if (!fromPublicCourse) {
			// Only non-public-course entries get a CourseTracker2 bound to the course, while
			// liveTracker below is created in every case.
			courseTracker = new CourseTracker2(this, learnType);
			courseTracker.setCourse(course);
		}
		liveTracker = new CourseTracker(this, learnType);
		initViews();
	}

	public ChatRoomAct() {
	}

	/**
	 * Runs through handler message 1 after the IM login. It builds the message adapter with the
	 * saved emoji setting and asks to join the course's chat room. Error code 10013 is handled
	 * like success; any other error tries to create a group with that id, and that path only
	 * records chatRoomId, without loading history or starting the watcher poll. The listener and
	 * adapter are attached at once, without waiting for the join result.
	 */
	private void joinChatGroup() {
		prefs = context.getSharedPreferences("RECENT_EMOJI", 0);
		messageAdapter = new ChatMessageAdapter(context);
		messageAdapter.setUseSystemDefault(prefs.getBoolean("useSystemDefault", false));
		TIMGroupManager.getInstance().applyJoinGroup(isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(),
				"", new TIMCallBack() {
					@Override
					public void onError(int code, String desc) {
						Logger.info(TAG, "applyJoinGroup onError code: " + code + " msg: " + desc);
						// 10013 按加入成功处理
						if (code == 10013) {
							chatRoomId = isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid();
							loadHistoryMessages(null);
							refreshWatchNum();
						} else {
							// Arguments are the group type "ChatRoom", an empty member list, the
							// course title as the group name and the chat room id as the requested
							// group id.
							TIMGroupManager.getInstance().createGroup("ChatRoom", new ArrayList<String>(),
									isReplay ? replayCourse.getTitle() : liveCourse.getTitle(),
									isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(),
									new TIMValueCallBack<String>() {
										@Override
										public void onSuccess(String groupId) {
											chatRoomId = groupId;
											Logger.info(TAG, "createGroup onSuccess");
										}

										@Override
										public void onError(int code, String desc) {
											Logger.info(TAG, "createGroup onError code: " + code + " msg: " + desc);
										}
									});
						}
					}

					@Override
					public void onSuccess() {
						Logger.info(TAG, "applyJoinGroup onSuccess");
						chatRoomId = isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid();
						loadHistoryMessages(null);
						refreshWatchNum();
					}
				});
		// From here on, pushed messages arrive in onNewMessages; onDestroy removes the listener.
		TIMManager.getInstance().addMessageListener(this);
		listView.setAdapter(messageAdapter);
		if (messageAdapter != null) {
			// Every notifyDataSetChanged scrolls to the last row; for example, 25 messages select
			// row 24.
			messageAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					Logger.info(TAG, "registerDataSetObserver onChanged");
					listView.setSelection(messageAdapter.getCount() - 1);
				}
			});

		}
	}

	/**
	 * Asks the conversation for up to 20 messages anchored at timMessage; joinChatGroup passes
	 * null. Each result goes to the adapter as a received message.
	 */
	public void loadHistoryMessages(TIMMessage timMessage) {
		TIMConversation conversation = getConversation();
		// 获取此会话的消息
		conversation.getMessage(
				20,
				timMessage,
				new TIMValueCallBack<List<TIMMessage>>() {
					@Override
					public void onError(int code, String desc) {// 获取消息失败
						Logger.info(TAG, "get message failed. code: " + code + " errmsg: " + desc);
					}

					@Override
					public void onSuccess(List<TIMMessage> msgs) {// 获取消息成功
						if (messageAdapter != null) {
							for (TIMMessage message : msgs) {
								messageAdapter.addMessage(message, false);
							}
							// notifyDataSetChanged runs the observer, which first jumps to the
							// last row; the setSelection that follows then overrides it. With 20
							// loaded messages, row 20 ends up selected.
							if (messageAdapter.getCount() != 0) {
								messageAdapter.notifyDataSetChanged();
								listView.setSelection(msgs.size());
							}
						}
					}
				});
	}

	/**
	 * Binds the chat, emoji, download and buy views. The buy bar is hidden for replays or when
	 * needCheckFree is false; course is never null here because loadCourseData substitutes a
	 * placeholder. A click on the buy text starts the purchase chain at queryBalance.
	 */
	private void initViews() {

		buyLayout = (LinearLayout) findViewById(R.id.chatroom_linear_buy);
		buyText = (TextView) findViewById(R.id.chatroom_textview_buy);

		numberText = (TextView) findViewById(R.id.act_chat_room_number);

		if (isReplay || !needCheckFree || course == null) {
			buyLayout.setVisibility(View.GONE);
		} else {
			buyLayout.setVisibility(View.VISIBLE);
			buyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					queryBalance();
					NBSEventTraceEngine.onClickEventExit();
				}
			});
		}

		listView = (ListView) findViewById(R.id.listView_act_chat_room);
		emptyText = (EmojiconTextView) findViewById(R.id.listView_act_chat_room_emtpy);
		// Uses the emoji at index 5 of EmojiData.items, so that array needs at least six entries.
		emptyText.setText("聊天室暂无消息" + EmojiData.items[5].getEmoji());
		listView.setEmptyView(emptyText);
		inputEdit = (EmojiconEditText) findViewById(R.id.etContent_act_chat_room);
		// Same preference file and key as joinChatGroup, so the input box and the message list
		// render emoji the same way.
		prefs = getSharedPreferences("RECENT_EMOJI", 0);
		if (prefs != null) {
			inputEdit.setUseSystemDefault(prefs.getBoolean("useSystemDefault", false));
		}
		sendButton = (ImageView) findViewById(R.id.btnSend_act_chat_room);
		emojiButton = (ImageView) findViewById(R.id.btnEmoji_act_chat_room);
		replyLayout = findViewById(R.id.act_chat_room_reply_layout);
		emojiPopup = EmojiPopup.with(this).footerView(findViewById(R.id.act_chat_room_footer_for_emojiicons))
				.rootView(findViewById(R.id.act_chat_room_container)).editText(inputEdit).toggleView(emojiButton);
		// Swap the emoji button icon with the keyboard state
		emojiPopup.setOnToggleListener(new EmojiPopup.OnToggleListener() {
			@Override
			public void onClick(View view, boolean isKeyboardShow) {
				if (isKeyboardShow) {
					emojiButton.setImageResource(R.drawable.act_chat_room_keyboard);
				} else {
					emojiButton.setImageResource(R.drawable.act_chat_room_emoji);
				}
			}
		});
		// In a replay room the text is rejected and cleared, and the trace exit call is repeated
		// before the early return so each enter stays paired. In a live room the text is trimmed,
		// so "  hi " sends "hi", while whitespace-only input is ignored and stays in the field.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				if (isReplay) {
					CustomToast.createToast(ChatRoomAct.this, "回放课程不支持留言", Toast.LENGTH_SHORT).show();
					inputEdit.getText().clear();
					NBSEventTraceEngine.onClickEventExit();
					return;
				}
				String text = inputEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					sendTextMessage(text);
					inputEdit.getText().clear();
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		Logger.debug(TAG, "initView");

		// init emoji fragment
		emojiFragment = (EmojiconsFragment) getSupportFragmentManager().findFragmentById(R.id.act_chat_room_emoji_layout);
		// Switching emoji style updates the message list (live rooms only) and the input. Setting
		// the text to itself re-renders emoji already typed in the new style, and the caret then
		// moves to the end.
		emojiFragment.setOnEmojiconToggleListener(new EmojiconsFragment.OnEmojiconToggleListener() {
			@Override
			public void onToggle(View view, boolean useSystemDefault) {
				if (!isReplay && messageAdapter != null) {
					messageAdapter.setUseSystemDefault(useSystemDefault);
				}

				if (inputEdit != null) {
					inputEdit.setUseSystemDefault(useSystemDefault);
					inputEdit.setText(inputEdit.getText() + "");
					inputEdit.setSelection(inputEdit.getText().length());
				}
			}
		});
		Logger.debug(TAG, "initPopup");
		// 根据课程类型设置下载逻辑
		downloadButton = (ImageView) findViewById(R.id.act_chat_room_download);
		// 设置离线缓存监听
		OfflineManager.getInstance().addListener(this);
		// Already-downloaded replays and all live courses show the cannot-download icon; other
		// replays show the download icon.
		if (isReplay) {
			if (replayCourse != null && DownloadHelper.isDownloaded(context, replayCourse.getVideocode())) {
				downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
			} else {
				downloadButton.setImageResource(R.drawable.act_chat_room_download);
			}
		} else {
			downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
		}

		// Checks the downloaded state again at click time. The URL comes from the player's tag
		// download URL when present, else from the replay video code, else stays empty. Any
		// exception during the download only shows the 下载出错 toast.
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTraceEngine.onClickEventEnter(view, this);
				if (isReplay) {
					if (replayCourse != null && DownloadHelper.isDownloaded(context, replayCourse.getVideocode())) {
						downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
					} else {
						try {
							String url = "";
							if (videoView.getTag() != null) {
								url = videoView.getTag().getDownloadUrl();
							} else if (replayCourse != null && !TextUtils.isEmpty(replayCourse.getVideocode())) {
								url = replayCourse.getVideocode();
							}
							DownloadHelper.startDownload(ChatRoomAct.this, systemDefaultEmoji, url, replayCourse.getTitle(),
									course.getCourseName(), learnType, true);
						} catch (Exception e) {
							e.printStackTrace();
							CustomToast.createToast(ChatRoomAct.this, "下载出错", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
					CustomToast.createToast(ChatRoomAct.this, "直播课无法缓存", Toast.LENGTH_SHORT).show();
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		try {
			if (learnType.equals("26")) {
				if (getIntent().getStringExtra("categoryname") == null) {
					CourseListFragment.currentExam.getTitle();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.debug(TAG, "imgShare");
	}

	/**
	 * Creates the group conversation for the current chat room id once and caches it, so history
	 * loading, sending and the identity check in onNewMessages all use the same object.
	 */
	private TIMConversation getConversation() {
		if (conversation == null) {
			// 构造一个聊天对象
			conversation = TIMManager.getInstance().getConversation(
					// 会话类型：群聊
					TIMConversationType.Group,
					// 会话对方用户帐号 / 群 id
					isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid());
		}
		return conversation;
	}

	/**
	 * The message is added to the list through addSentMessage right after sendMessage is called,
	 * so it shows before the server answers; the callbacks only refresh the list. On success the
	 * text is also saved on the server by addChatLog.
	 */
	private void sendTextMessage(final String text) {
		// 获取到当前会话
		TIMConversation conversation = getConversation();
		// 2. 创建消息
		TIMMessage msg = new TIMMessage();

		// 3. 创建消息内容,消息可以由多个Elem组成，每个Elem可以表示一种消息内容: 文字、图片、语音、自定义消息等各有一种Elem。
		TIMTextElem textElem = new TIMTextElem();
		textElem.setText(text);
		// 4. 将消息内容添加到消息中
		if (msg.addElement(textElem) != 0) {
			Logger.info(TAG, "addElement failure");
		} else {
			// 5.将消息发送给对方
			conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {// 发送消息回调
						@Override
						public void onError(int code, String desc) {// 发送消息失败
							Logger.info(TAG, "sendMessage onError code: " + code + " msg: " + desc);
							if (messageAdapter != null) {
								messageAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onSuccess(TIMMessage msg) {// 发送消息成功
							Logger.info(TAG, "sendMessage onSuccess : " + msg);
							if (messageAdapter != null) {
								messageAdapter.notifyDataSetChanged();
							}
							addChatLog(text);
						}
					});
			if (messageAdapter != null)
				messageAdapter.addSentMessage(msg);
			// Removing the pending scroll before posting means several sends within 150 ms lead to
			// a single scroll.
			listView.removeCallbacks(scrollToBottom);
			listView.postDelayed(scrollToBottom, 150);

		}
	}

	/* 监听群组信息 */
	@Override
	public boolean onNewMessages(List<TIMMessage> msgs) {
		// Always returns false. Replay rooms ignore pushes. messageAdapter exists here because
		// joinChatGroup creates it before registering this listener.
		if (isReplay)
			return false;
		// 遍历所有新消息
		for (TIMMessage msg : msgs) {
			// Only group messages whose conversation id matches this room are shown; any other
			// message is only logged by type.
			if (TextUtils.equals(getConversation().getIdentifer(), msg.getConversation().getIdentifer())
					&& msg.getConversation().getType() == TIMConversationType.Group) {
				messageAdapter.addMessage(msg, false);
			} else {
				Logger.info(TAG, "addMessageListener onNewMessages : " + msg.getConversation().getType().name());
			}
		}
		messageAdapter.notifyDataSetChanged();
		listView.removeCallbacks(scrollToBottom);
		listView.postDelayed(scrollToBottom, 150);
		return false;
	}

	/**
	 * Selects the last row; it is posted 150 ms late by send and receive.
	 */
	private Runnable scrollToBottom = new Runnable() {
		@Override
		public void run() {
			listView.setSelection(listView.getCount() - 1);
		}

	};

	/**
	 * Resumes the heartbeat, starts courseTracker only for learn type "26", always starts
	 * liveTracker, and passes lifecycle state 1 to the player. onPause mirrors this with state 0,
	 * but stops courseTracker whatever the learn type.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (heartbeatSender != null && !heartbeatSender.isRunning())
			heartbeatSender.setRunning(true);
		if (TextUtils.equals(learnType, "26") && courseTracker != null)
			courseTracker.start();
		if (liveTracker != null) {
			liveTracker.start();
		}
		if (videoView != null) {
			videoView.setLifecycleState(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (heartbeatSender != null && heartbeatSender.isRunning()) {
			heartbeatSender.setRunning(false);
		}
		if (courseTracker != null) {
			courseTracker.stop();
		}
		if (liveTracker != null) {
			liveTracker.stop();
		}
		if (videoView != null) {
			videoView.setLifecycleState(0);
		}

	}

	/**
	 * Leaves the group when the course object for the current mode exists, stops both trackers and
	 * releases the heartbeat. Removing the pending refreshWatchNum callback ends the watcher poll,
	 * which otherwise reschedules itself every minute; the IM listener is removed last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ((isReplay) ? (replayCourse != null) : (liveCourse != null))
			TIMGroupManager.getInstance().quitGroup(isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), new TIMCallBack() {
				@Override
				public void onError(int code, String s) {
					Logger.info(TAG, "quitGroup onError code: " + code + " s: " + s);
				}

				@Override
				public void onSuccess() {
					Logger.info(TAG, "quitGroup onSuccess");
				}
			});

		if (liveTracker != null) {
			liveTracker.stop();
		}
		if (courseTracker != null) {
			courseTracker.stop();
		}
		if (heartbeatSender != null) {
			heartbeatSender.release();
		}
		if (refreshWatchNum != null) {
			handler.removeCallbacks(refreshWatchNum);
		}
		TIMManager.getInstance().removeMessageListener(this);
	}

	/**
	 * Fullscreen hides the input rows and the emoji popup; leaving fullscreen shows the rows again
	 * but does not reopen the popup.
	 */
	@Override
	public void onScaleChange(boolean isFullscreen) {
		if (isFullscreen) {
			if (bottomLayout != null)
				bottomLayout.setVisibility(View.GONE);
			if (replyLayout != null)
				replyLayout.setVisibility(View.GONE);
			if (emojiPopup != null)
				emojiPopup.hide();
		} else {
			if (bottomLayout != null)
				bottomLayout.setVisibility(View.VISIBLE);
			if (replyLayout != null)
				replyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Results first go to BaseActivity.currentFragment. For the nickname request, OK saves the new
	 * nickname and any other result closes the activity, because the chat needs a nickname.
	 * Request 3 comes back from the payment screen: the current exam, if set, is returned as the
	 * "exam" extra and kept in SelectExamAct.resultIntent, and the activity always finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (BaseActivity.currentFragment != null) {
			BaseActivity.currentFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == editNicknameRequest) {
			if (resultCode == RESULT_OK) {
				updateNickname(data.getStringExtra("content"));
			} else {
				dismissLoadingDialog();
				finish();
			}
		}

		if (requestCode == 3) {
			if (CourseListFragment.currentExam != null) {
				Intent intent = new Intent();
				intent.putExtra("exam", CourseListFragment.currentExam);
				SelectExamAct.resultIntent = intent;
				setResult(RESULT_OK, intent);
			}
			finish();

		}
	}

	/**
	 * An empty nickname opens the editor instead of logging in; updateNickname later finishes this
	 * activity, so that path never reaches the chat. Otherwise the session id and uid are posted
	 * for a chat token, and the IM login uses it. Exceptions in the outer block are only printed.
	 */
	private void initChatRoom() {

		try {
			// 获取当前的用户名
			String nickname = App.getAccount(this).getNickname();
			// 当用户名为空时，创建聊天室时显示编辑昵称页面，
			if (TextUtils.isEmpty(nickname)) {
				// 创建聊天室,要求聊天室必须填昵称
				startActivityForResult(new Intent(this, TextEditAct.class).putExtra("title", "编辑昵称").putExtra("hint", nickname), editNicknameRequest);
			} else {
				// 加载弹出框出现
				showLoading("正在初始化聊天室", true);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sessionid", App.getAccount(this).getSessionid());
				params.put("uid", (App.getAccount(this).getUid()));
				ApiRequester.post("http://api2.study-app.example/Api/getchatroomtoken.ashx",
						params, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								handleTokenResponse(response);
							}

							public void handleTokenResponse(String response) {
								try {
									JSONObject json = NBSJSONObjectInstrumentation.init(response);
									// json响应码成功与否判断
									if (json.optInt("errcode") == 0) {
										String token = json.optString("token");
										if (!TextUtils.isEmpty(token)) {
											String sdkAppId = "0000000000";
											String accountType = "0000";
											TIMUser user = new TIMUser();
											user.setAccountType(accountType);
											user.setAppIdAt3rd(sdkAppId);
											user.setIdentifier(App.getAccount(context).getUid());

											// Group info storage is enabled before login.
											TIMManager.getInstance().enableGroupInfoStorage(true);
											// 登录
											TIMManager.getInstance().login(Integer.valueOf("0000000000"), user, token, new TIMCallBack() {
												@Override
												public void onSuccess() {// 登录成功
													dismissLoadingDialog();
													setNickName(App.getAccount(context).getNickname());
													setFaceUrl(App.getAccount(context).getIcon());
													handler.sendEmptyMessage(1);
												}

												@Override
												public void onError(int code, String desc) {// 登录失败
													dismissLoadingDialog();
													showToast("聊天室初始化失败");
												}
											});
										} else {
											dismissLoadingDialog();
											showToast("聊天室初始化失败");
										}
									} else {
										String errmsg = json.optString("errmsg");
										dismissLoadingDialog();
										showToast(errmsg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								dismissLoadingDialog();
								showToast("聊天室初始化失败");
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setNickName(String nick) {
		TIMFriendshipManager.getInstance().setNickName(nick, new NickNameCallback());
	}

	/**
	 * An empty or null avatar URL is skipped, so the IM profile keeps its current face URL.
	 */
	private void setFaceUrl(String faceUrl) {
		if (faceUrl == null || faceUrl.isEmpty())
			return;
		TIMFriendshipManager.getInstance().setFaceUrl(faceUrl, new FaceCallback());
	}

	// 是昵称的确认接口
	private class NickNameCallback implements TIMCallBack {
		@Override
		public void onError(int code, String desc) {
			Logger.debug(TAG, "setNickName login failed. code: " + code + " errmsg: " + desc);
		}

		@Override
		public void onSuccess() {
			Logger.debug(TAG, "setNickName onSuccess. code: ");
		}
	}

	// 头像的确认接口
	private class FaceCallback implements TIMCallBack {
		@Override
		public void onError(int code, String desc) {
			Logger.debug(TAG, "setFaceUrl login failed. code: " + code + " errmsg: " + desc);
		}

		@Override
		public void onSuccess() {
			Logger.debug(TAG, "setFaceUrl onSuccess. code: ");
		}
	}

	/**
	 * 刷新观看人数
	 * 
	 */
	private void refreshWatchNum() {
		// 参数一个channelnumber
		try {
			// Posts the channel number for the current mode; on errcode 0 the count is stored and
			// message 2 shows it.
			HashMap<String, String> params = new HashMap<String, String>();
			Logger.debug(TAG, isReplay ? replayCourse.getChannelnumber() : liveCourse.getChannelnumber());
			params.put("channelnumber", isReplay ? replayCourse.getChannelnumber() : liveCourse.getChannelnumber());

			// 发起数据请求
			ApiRequester.post("http://api3.study-live.example:8080/live/getwatchlivenum", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleWatchNumResponse(response);
				}

				public void handleWatchNumResponse(String response) {
					Logger.debug(TAG, response);
					try {
						JSONObject json = NBSJSONObjectInstrumentation.init(response);
						// json响应码成功与否判断
						if (json.optInt("errcode") == 0) {
							// optLong gives 0 when watchnum is missing, so the label then reads
							// "0人在学".
							watchNum = json.optLong("watchnum");
							handler.sendEmptyMessage(2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reschedules itself whatever the outcome, even after an exception while building the
		// request; only onDestroy stops the loop.
		handler.postDelayed(refreshWatchNum, POLL_INTERVAL);
	}

	// 定时刷新观看人数
	private Runnable refreshWatchNum = new Runnable() {
		@Override
		public void run() {
			refreshWatchNum();
		}
	};

	/**
	 * Posts the new nickname with the session id and uid. Success updates the stored account and
	 * shows a dialog that finishes the activity. A server error or unreadable JSON shows a dialog
	 * whose button reopens the editor with the attempted nickname as the hint; a network error
	 * shows a toast.
	 */
	private void updateNickname(final String nickname) {
		showLoadingDialog(false);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(this).getSessionid());
		params.put("uid", (App.getAccount(this).getUid()));
		params.put("nickname", nickname);

		ApiRequester.post("http://api2.study-app.example/Api/editnickname.ashx", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleNicknameResponse(response);
			}

			public void handleNicknameResponse(String response) {
				String errmsg = null;
				try {
					JSONObject json = NBSJSONObjectInstrumentation.init(response);
					// The -1 default makes a missing errcode count as a failure, unlike the other
					// handlers here, which default to 0.
					if (json.optInt("errcode", -1) == 0) {
						// 更新昵称到本地进行存储
						App.getAccount(context).setNickname(nickname);
						showConfirmDialog("更改昵称成功", new ConfirmDialog.DialogButtonListener() {
							@Override
							public void onButtonClick(int viewId, View view) {
								ChatRoomAct.this.finish();
							}
						});
						return;
					} else {
						errmsg = json.optString("errmsg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errmsg = getString(R.string.unknown_json);
				}
				dismissLoadingDialog();
				if (errmsg != null) {
					showConfirmDialog(errmsg, new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int viewId, View view) {
							startActivityForResult(new Intent(ChatRoomAct.this, TextEditAct.class).putExtra("title", "编辑昵称").putExtra(
									"hint", nickname), editNicknameRequest);
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dismissLoadingDialog();
				showToast(R.string.network_error);
			}
		});

	}

	/**
	 * Back first leaves fullscreen, then closes the emoji popup if it is showing; only when
	 * neither applies does it stop playback and leave. When emojiPopup is null, the activity is
	 * left without calling stopPlayback.
	 */
	@Override
	public void onBackPressed() {
		if (videoView != null && videoView.isFullscreen()) {
			videoView.setFullscreen(false);
		} else if (emojiPopup != null) {
			if (!emojiPopup.dismissIfShowing()) {
				videoView.stopPlayback(true);
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Input is ignored until initViews has bound the edit box and the emoji fragment.
	 */
	@Override
	public void onEmojiconClicked(EmojiItem emojicon) {
		if (inputEdit != null && emojiFragment != null) {
			emojiFragment.input(inputEdit, emojicon);
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		if (inputEdit != null && emojiFragment != null) {
			emojiFragment.backspace(inputEdit);
		}
	}

	@Override
	public void setSystemDefaultEmoji(boolean isSystemDefault) {
		systemDefaultEmoji = isSystemDefault;
	}

	/**
	 * Called by the player; the icon change is skipped before initViews binds the button.
	 */
	@Override
	public void setDownloadIcon(boolean isCantDownload) {
		if (downloadButton != null) {
			downloadButton.setImageResource(isCantDownload ? R.drawable.act_chat_room_cant_download : R.drawable.act_chat_room_download);
		}
	}

	/**
	 * Downloads the player's current tag URL and title with the literal learn type "25" instead of
	 * learnType; any exception, such as a missing tag, is only printed.
	 */
	@Override
	public void startOfflineDownload(boolean useSystemDefault) {
		try {
			DownloadHelper
					.startDownload((BaseActivity) context, useSystemDefault, videoView.getTag().getDownloadUrl(), videoView.getTitle(), course.getCourseName(),
							"25", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns link, summary and title strings for the share sheet. For learn type "26" it adds the
	 * cover drawable id as a fourth string, and the category comes from the "categoryname" extra
	 * or the current exam. Other learn types link the chat room with the encoded video URL. Any
	 * exception returns null. For example, the replay title "Lesson 1" gives the summary
	 * "直播回放-Lesson 1".
	 */
	@Override
	public String[] getShareContent() {
		try {
			if (learnType.equals("26")) {
				String categoryname = getIntent().getStringExtra("categoryname");
				if (categoryname == null) {
					categoryname = CourseListFragment.currentExam.getTitle();
				}
				return new String[] {
						"http://www.study-live.example/live/h5liveDetailsView?cid=" + course.getCourseId() + "&coursename=" + URLEncoder.encode(course.getCourseName(), "utf-8")
								+ "&livetitle=" + URLEncoder.encode(String.valueOf(videoView.getTitle()), "utf-8") + "&categoryname=" + URLEncoder.encode(categoryname, "utf-8"),
						(isReplay ? "直播回放|" : "正在直播|") + categoryname + "《" + course.getCourseName() + "》极速通关", videoView.getTitle(),
						R.drawable.live_cover + "" };
			} else {
				String url = "http://www.study-live.example/weixin/chatroom?roomid=" + (isReplay ? replayCourse.getChatroomid() : liveCourse.getChatroomid())
						+ "&url=" + URLEncoder.encode(String.valueOf(videoView.getUrl()), "utf-8") + "&title=" + URLEncoder.encode(String.valueOf(videoView.getTitle()), "utf-8");
				return new String[] { url, ((isReplay ? "直播回放-" : "正在直播-") + videoView.getTitle()), "针对零基础学员的直播课程，互动式教学，真人在线直播。" };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public VitamioVideoView getVideoView() {
		return videoView;
	}

	/**
	 * Saves a sent message on the server with the sender's account, nickname and channel; it is
	 * called only from a successful send.
	 */
	private void addChatLog(String content) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("channelnumber", channelNumber);
		params.put("nickname", App.getAccount(context).getNickname());
		params.put("chatcontent", content);

		sendRequest("http://api3.study-live.example:8080/live/addchatlog", params);
	}

	/**
	 * Dispatches on the request code. Code 11 looks for the standard class of this course in the
	 * course list and then posts message 12. Code 10 stores the balance and posts message 10. Code
	 * 13 appends the chat logs and refreshes their adapter. Any exception is only printed.
	 */
	@Override
	protected void handleResponse(JSONObject json, int code) {
		super.handleResponse(json, code);
		try {
			if (code == courseListCode) {
				Gson gson = new Gson();
				if (json.has("courselist")) {
					JSONArray courseArr = json.optJSONArray("courselist");
					int len = courseArr.length();
					for (int i = 0; i < len; i++) {
						// json is rebound to the current entry, so from here on it no longer
						// refers to the full response.
						json = courseArr.optJSONObject(i);
						Course data = new Course();
						data.setCourseId(json.getInt("id"));
						data.setCourseName(json.getString("title"));
						String typeString = json.optString("coursetype");
						Type type = new TypeToken<ArrayList<Classes>>() {
						}.getType();
						// The entry's coursetype string is decoded through Gson as a list of
						// Classes and set as the packages of the new Course.
						data.setPackages((List) (!(gson instanceof Gson) ? gson.fromJson(typeString, type)
								: NBSGsonInstrumentation.fromJson(gson, typeString, type)));
						data.setCategoryid(categoryId);
						// 获取某个课程（课程id,已经拿到）的标准班价格
						String ids = String.valueOf(course.getCourseId());
						// 比对获取标准班数据
						if (TextUtils.equals(json.optString("id"), ids)) {
							JSONArray typeArr = json.getJSONArray("coursetype");
							for (int j = 0; j < typeArr.length(); j++) {
								JSONObject jsondata = typeArr.optJSONObject(j);
								// 标准班
								if (TextUtils.equals(jsondata.optString("title"), "标准班")) {
									price = jsondata.optDouble("price");
									standardClass = new Classes();
									standardClass.setTitle(jsondata.optString("title"));
									standardClass.setAttribution(jsondata.optString("attribution"));
									standardClass.setPrice(jsondata.optDouble("price"));
									standardClass.setYouxiaoqi(jsondata.optString("youxiaoqi"));
									standardClass.setModule(jsondata.optString("module"));
									standardClass.setXueshi(jsondata.optString("xueshi"));
									standardClass.setCoursetype(jsondata.optInt("coursetype"));
									standardClass.setRestudytimes(jsondata.optString("restudytimes"));
									standardClass.setRefunds(jsondata.optString("refunds"));
								}
							}
						}
					}
				}
				// Posted even when no standard class matched; buyCourse then shows the toast and
				// stops.
				handler.sendEmptyMessage(12);
			} else if (code == 10) {
				balance = json.optString("balance");
				bkgold = json.optString("bkgold");
				App.getAccount(context).setBalance(json.optDouble("balance"));
				// bkgold keeps only its integer part: "12.50" splits into "12" and becomes 12.
				App.getAccount(context).setBkgold(Integer.parseInt(json.optString("bkgold").split("\\.")[0]));
				handler.sendEmptyMessage(10);
			} else if (code == 13) {
				// 添加的聊天记录
				if (json.has("chatloglist")) {
					JSONArray courseArr = json.getJSONArray("chatloglist");
					for (int i = 0; i < courseArr.length(); i++) {

						JSONObject json1 = courseArr.optJSONObject(i);
						chatLog = new ChatLog();
						chatLog.setId(json1.optInt("id"));
						chatLog.setNickname(json1.optString("nickname"));
						chatLog.setAddtime(json1.optString("addtime"));
						chatLog.setChatcontent(json1.optString("chatcontent"));
						chatLog.setIcon(json1.optString("icourl"));
						chatLogs.add(chatLog);
					}

				}
				chatLogAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The balance response comes back in handleResponse with code 10, which continues the chain to
	 * the course list.
	 */
	private void queryBalance() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		{
			params.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
			params.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		}
		sendListRequest("http://api2.study-app.example/Api/mybalance.ashx", params, 10);
	}

	/**
	 * Asks for the category's products; the reply is handled under courseListCode, which leads to
	 * buyCourse.
	 */
	private void requestCourseList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", categoryId);
		sendRequest("http://api.study-app.example/App/shoppingcart/productlist_v2.ashx", params, courseListCode);
	}

	/**
	 * Builds an order with one line item at the standard-class price and sets the total to that
	 * same price, with an empty package list. The reply goes to BuyCourseListener, and a network
	 * error only dismisses the loading dialog.
	 */
	private void buyCourse() {
		if (standardClass == null) {
			showToast("该课程暂无标准班");
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			JSONArray clist = new JSONArray();
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("coursename", course.getCourseName());
				jsonObj.put("courseid", course.getCourseId());
				jsonObj.put("categoryid", categoryId);
				jsonObj.put("coursetype", standardClass.getCoursetype());
				jsonObj.put("price", price);
				jsonObj.put("studytime", standardClass.getXueshi());
				clist.put(jsonObj);
			}
			params.put("totalprice", price);
			params.put("list", clist);
			params.put("package", "[]");
			buyListener = new BuyCourseListener();
			ApiRequester.postJson("http://api2.study-app.example/Api/buycourse_v2.ashx", params, buyListener, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoadingDialog();
					error.printStackTrace();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the order field locally as unpaid (state 0), with no coupon or gold and one course
	 * marked "open". On errcode 0 it opens the payment screen under request 3, whose result makes
	 * onActivityResult finish this activity; otherwise it shows the server's errmsg.
	 */
	private class BuyCourseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			handleBuyResponse(response);
		}

		public void handleBuyResponse(JSONObject response) {
			dismissLoadingDialog();
			order = new Order();
			order.setState(0);
			order.setHint("");
			order.setTotalprice(price);
			order.setAmountdue(price);
			order.setCouponprice(0.0);
			order.setBkgold(0);
			order.getCourselist().clear();
			{
				Course cData = new Course();
				cData.setCourseName(course.getCourseName());
				cData.setCourseType(standardClass.getCoursetype() + "");
				cData.setCtname(standardClass.getTitle());
				cData.setCourseId(course.getCourseId());
				cData.setPrice(price + "");
				cData.setBuyType("open");
				cData.setStudyTime(standardClass.getXueshi());
				order.getCourselist().add(cData);
			}
			int code = response.optInt("errcode");
			String errmsg = response.optString("errmsg");
			if (code == 0) {
				orderGuid = response.optString("orderguid");
				orderId = response.optString("orderid");
				// The server's order price is formatted by PriceFormatter before it is passed to
				// the payment screen.
				double orderprice = response.optDouble("orderprice");
				if (TextUtils.equals(balance, "0.00") && TextUtils.equals(bkgold, "0.00")) {
					Intent intent;
					intent = new Intent(context, PalyAct.class);
					intent.putExtra("orderid", orderId);
					intent.putExtra("orderguid", orderGuid);
					intent.putExtra("orderprice", PriceFormatter.format(orderprice));
					intent.putExtra("isSingleBuy", isSingleBuy);
					startActivityForResult(intent, 3);
				}

				else {
					Intent intent = new Intent(context, PalyAct.class);
					intent.putExtra("orderid", orderId);
					intent.putExtra("orderguid", orderGuid);
					intent.putExtra("orderprice", PriceFormatter.format(orderprice));
					intent.putExtra("isSingleBuy", isSingleBuy);
					startActivityForResult(intent, 3);
				}
			} else {
				showToast(errmsg);
			}
		}
	}

}
