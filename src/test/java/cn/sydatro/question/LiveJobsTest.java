/*
 * Robolectric tests that drive the live tab in MainAct, a course's live home and the chat room,
 * checking views, toasts, dialogs and started intents against the StubServerTest server and a chat
 * group. The framework does not launch activities here. next waits for the intent a click started
 * and checks its target class, and open builds that activity from the intent. Every screen built
 * through open or login records its ActivityController in the static screens list. closeScreens
 * tears them all down after each test, and close removes one early. member and say act as another
 * user in the same chat group.
 */
package cn.sydatro.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMGroupManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.BillingService;
import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.domain.Exam;
import cn.sydatro.domain.ReplayCourse;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.TextEditAct;
import cn.sydatro.pc.PackageListActNew;
import cn.sydatro.pc.PalyAct;
import cn.sydatro.vitamio.VitamioVideoView;
import emoji.EmojiData;

/** The live tab, a course's live home, and the chat room of a live class or a replay. */
public class LiveJobsTest extends StubServerTest {

	/**
	 * The stream URL the live player must hold while course 101's live class is on air.
	 */
	private static final String LIVE_URL = "http://live.example/live/ch1203.m3u8";
	/**
	 * Regex for the countdown text. The day count is a single digit, 1 or 2, and the hour, minute
	 * and second fields take any digits, so the match does not depend on the moment the assertion
	 * runs.
	 */
	private static final String NEXT_CLASS = "倒计时：[12]天 \\d+时 \\d+分 \\d+秒";
	/**
	 * Static so that the static helpers can record into it. It is emptied after every test, so it
	 * only ever holds the current test's screens, in the order they were opened.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void freshAppAndServer() {
		// The chat service keeps its groups: each test takes the rooms as it finds them.
		startAfresh();
		BillingService.reset();
	}

	/** Closes the screens, so that their heartbeats stop and they leave the chat groups. */
	@After
	public void closeScreens() {
		// Walks backwards, so later screens (a chat room, then the live home, then MainAct) are
		// paused, stopped and destroyed before the screens that opened them.
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
		// The list is static and outlives the test instance, so it must be emptied for the next
		// test.
		screens.clear();
	}

	// 1. the live tab

	@Test
	public void liveTabShowsTheCourseLiveAndPlaysIt() {
		MainAct main = student();
		View tab = openLiveTab(main);
		VitamioVideoView player = (VitamioVideoView) tab.findViewById(R.id.act_live_home_alivc_video_view);
		TabLayout tabs = (TabLayout) tab.findViewById(R.id.act_live_home_tablayout);
		// Course data loads asynchronously. This waits for all three tabs and for the first past
		// term's two lessons before any assertion reads the views.
		waitFor(() -> tabs.getTabCount() == 3 && titles(tab, R.id.act_live_home_past_lesson_listview, 0).size() == 2);

		ViewGroup banner = (ViewGroup) tab.findViewById(R.id.banner);
		// Each banner child carries its image URL as its content description, so these checks also
		// fix the order of the two ads.
		assertEquals("http://img.example/ad/spring.png", banner.getChildAt(0).getContentDescription());
		assertEquals("http://img.example/ad/live.png", banner.getChildAt(1).getContentDescription());
		View live = tab.findViewById(R.id.act_live_home_live_item);
		assertEquals("[正在直播]全天直播答疑", text(live, R.id.live_or_next_notice_title));
		// Group -1 makes titles return the group titles rather than one group's lessons.
		assertEquals(Arrays.asList("基础精讲", "直播答疑", "强化提升"), titles(tab, R.id.act_live_home_live_lesson_listview, -1));
		assertEquals(Arrays.asList("直播课堂", "讲师介绍", "往期课程"), tabTitles(tabs));
		assertEquals("王明", text(tab, R.id.act_live_home_teacher_name));
		// The picker text names the past term currently shown below it.
		assertEquals("第一期", text(tab, R.id.act_live_home_past_lesson_pop_text));
		assertEquals(Arrays.asList("金融市场概述", "货币市场"), titles(tab, R.id.act_live_home_past_lesson_listview, 0));
		assertEquals(LIVE_URL, player.getUrl());
		assertFalse(shown(tab, R.id.advertising));
		// The player's heartbeat reaches the server asynchronously, so the server's watcher count
		// for ch1203 is polled until it reaches one.
		waitFor(() -> server.watcherCount("ch1203") == 1);

		// Another course from the side menu, with nothing on air: the next class counts down and its replay plays.
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		View next = tab.findViewById(R.id.act_live_home_next_notice);
		// Switching course reloads the tab. The wait ends only once the next-class notice is
		// visible and the player has been given the replay's title.
		waitFor(() -> next.getVisibility() == View.VISIBLE && "证券投资入门".equals(player.getTitle()));
		assertEquals("[直播预告]基本面分析", text(next, R.id.live_or_next_notice_title));
		// With nothing on air, the notice shows a running countdown instead of the live item.
		assertTrue(text(next, R.id.live_or_next_notice_time).matches(NEXT_CLASS));
		assertEquals(View.GONE, live.getVisibility());
		assertEquals("http://video.example/replay/ch2101.mp4", player.getUrl());
	}

	@Test
	public void theLiveTabFollowsEachCourseSwitch() {
		// Puts the next lesson of ch2102 thirty days ahead. The countdown check further down
		// therefore accepts either 29 or 30 whole days.
		server.setLessonDay("ch2102", 30);
		MainAct main = student();
		View tab = openLiveTab(main);
		TabLayout tabs = (TabLayout) tab.findViewById(R.id.act_live_home_tablayout);
		VitamioVideoView player = (VitamioVideoView) tab.findViewById(R.id.act_live_home_alivc_video_view);
		waitFor(() -> tabs.getTabCount() == 3 && server.watcherCount("ch1203") == 1);
		// Off to the live room: back from it, the tab bar and the tab's lists are still there.
		click(tab, R.id.act_live_home_live_item);
		next(main, ChatRoomAct.class);
		// Leaving for the room must not hide the tab bar or the tab's bottom layout.
		assertTrue(shown(main, R.id.main_tab_bar) && shown(tab, R.id.act_live_home_bottom_layout));

		// No past terms, nothing on air, the next class a month ahead: it counts down; the replay's heartbeat starts.
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		clickRow(courses, "证券投资分析");
		// Two tabs here means the past-terms tab is left out. The replay's heartbeat must register
		// its own watcher on ch2101.
		waitFor(() -> tabs.getTabCount() == 2 && "证券投资入门".equals(player.getTitle()) && server.watcherCount("ch2101") == 1);
		assertEquals(Arrays.asList("直播课堂", "讲师介绍"), tabTitles(tabs));
		assertTrue(text(tab.findViewById(R.id.act_live_home_next_notice), R.id.live_or_next_notice_time).matches("倒计时：(29|30)天.*"));

		// A course without live classes or teacher keeps nothing of the last one, and no tabs show.
		tabs.getTabAt(1).select();
		// Removes course 101's live classes on the server before switching to that course.
		server.dropLiveClasses(101);
		clickRow(courses, "金融市场基础");
		// The player's URL is cleared and the whole tab bar is hidden, not just emptied.
		waitFor(() -> player.getUrl() == null && !shown(tab, R.id.act_live_home_tablayout));
		assertFalse(shown(tab, R.id.act_live_home_next_notice) || shown(tab, R.id.act_live_home_live_item) || shown(tab, R.id.act_live_home_teacher_display));
		assertTrue(titles(tab, R.id.act_live_home_live_lesson_listview, -1).isEmpty());
		// The next course's tabs show again.
		clickRow(courses, "证券投资分析");
		// The previous course's hidden tab bar must come back with that course's two tabs.
		waitFor(() -> shown(tab, R.id.act_live_home_tablayout) && tabs.getTabCount() == 2);
		assertEquals(Arrays.asList("直播课堂", "讲师介绍"), tabTitles(tabs));
	}

	@Test
	public void theLiveTabLeavesFullScreenAtItsOwnHeight() {
		MainAct main = student();
		View tab = openLiveTab(main);
		View video = tab.findViewById(R.id.act_live_home_videolayout);
		waitFor(() -> LIVE_URL.equals(((VitamioVideoView) tab.findViewById(R.id.act_live_home_alivc_video_view)).getUrl()));
		click(tab, R.id.vitamio_controller_fullscreen);
		assertFalse(shown(main, R.id.main_tab_bar) || shown(tab, R.id.act_live_home_bottom_layout));
		// Lets the main looper run the pending layout pass, so the video layout has a measured
		// width in full screen.
		shadowOf(Looper.getMainLooper()).idle();
		int width = video.getWidth();
		assertTrue(width > 0);
		click(tab, R.id.vitamio_controller_fullscreen);
		assertTrue(shown(main, R.id.main_tab_bar) && shown(tab, R.id.act_live_home_bottom_layout));
		// Back from full screen, the height is set from the measured width at a 720:420 ratio with
		// integer division. For example, a width of 1080 gives 1080 * 420 / 720 = 630.
		assertEquals(width * 420 / 720, video.getLayoutParams().height);
	}

	// 2. a course's live home

	@Test
	public void liveHomeShowsTheLiveClassTermsAndTeacher() {
		LiveHomeAct home = openLiveHome(student(), false);
		View live = home.findViewById(R.id.act_live_home_live_item);
		assertEquals("[正在直播]全天直播答疑", text(live, R.id.live_or_next_notice_title));
		assertEquals("进入直播", text(live, R.id.live_or_next_notice_btnentry));
		assertEquals(LIVE_URL, home.getVideoView().getUrl());
		// Lessons of the first lesson group.
		assertEquals(Arrays.asList("开班导学", "资本市场专题"), titles(home, R.id.act_live_home_live_lesson_listview, 0));
		// The second lesson of that group has no replay yet, so tapping it only shows a toast.
		clickLesson(home, 0, 1);
		assertEquals("重播视频正在剪辑中，请你稍后再来。", ShadowToast.getTextOfLatestToast());

		TabLayout tabs = (TabLayout) home.findViewById(R.id.act_live_home_tablayout);
		assertEquals(Arrays.asList("直播课堂", "讲师介绍", "往期课程"), tabTitles(tabs));
		// Tab 1 swaps the lesson panel for the teacher panel.
		tabs.getTabAt(1).select();
		assertTrue(shown(home, R.id.act_live_home_teacher_display));
		assertFalse(shown(home, R.id.act_live_home_live_lesson_display));
		// The introduction is shown line by line, each line ending in a newline.
		assertEquals("从事金融市场教学十年。\n主讲金融市场基础与证券投资课程。\n", text(home, R.id.act_live_home_teacher_introduce));
		tabs.getTabAt(2).select();
		assertTrue(shown(home, R.id.act_live_home_past_lesson_display));

		click(home, R.id.act_live_home_past_lesson_pop_text);
		// The term picker is a PopupWindow, read as the latest one the application shadow
		// recorded.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView terms = (ListView) picker.getContentView().findViewById(R.id.live_home_act_past_lesson_pop_listview);
		clickRow(terms, "第一期");
		// Choosing a term closes the picker. The lessons of the chosen term load asynchronously,
		// hence the wait that follows.
		assertFalse(picker.isShowing());
		waitFor(() -> titles(home, R.id.act_live_home_past_lesson_listview, 0).contains("货币市场"));
	}

	@Test
	public void liveHomeCountsDownToTheNextClassWhenNothingIsOnAir() throws Exception {
		MainAct main = student();
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		// openLiveHome opens the current course, so the test waits until App's current course has
		// become 102 before opening it.
		waitFor(() -> App.getInstance().currentCourse.getCourseId() == 102);
		LiveHomeAct home = openLiveHome(main, false);
		View next = home.findViewById(R.id.act_live_home_next_notice);
		assertEquals("[直播预告]基本面分析", text(next, R.id.live_or_next_notice_title));
		assertTrue(text(next, R.id.live_or_next_notice_time).matches(NEXT_CLASS));
		assertFalse(shown(home, R.id.act_live_home_live_item));
		assertEquals("http://video.example/replay/ch2101.mp4", home.getVideoView().getUrl());
		// No past terms: no tab for them.
		assertEquals(Arrays.asList("直播课堂", "讲师介绍"), tabTitles((TabLayout) home.findViewById(R.id.act_live_home_tablayout)));
		// With nothing on air, tapping the next-class notice only shows a toast.
		next.performClick();
		assertEquals("直播尚未开始", toast());
		clickLesson(home, 0, 1);
		assertEquals("直播未开始", toast());
		// Neither tap may have started an activity.
		assertNull(shadowOf(home).getNextStartedActivity());
		// Left, the live home counts down no more.
		TextView time = (TextView) next.findViewById(R.id.live_or_next_notice_time);
		// Keeps the countdown text as it was before the home closes.
		String left = time.getText().toString();
		close(home);
		// Lets real time pass as well as looper time. A countdown still running after close would
		// then show a different text.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left, time.getText().toString());
	}

	// 3. the free-learning check

	@Test
	public void freeLearningCheckGatesTheLiveClassesOfATrialCourse() {
		// A newcomer on a trial course, so the free-learning check is asked for.
		LiveHomeAct home = openLiveHome(newcomer(), true);
		// A replay of a course not bought only offers the purchase.
		clickLesson(home, 0, 0);
		assertEquals("你尚未购买此课程，是否立即购买", dialogMessage());
		confirm();
		// Confirming opens the package list with isFilterExercise set.
		assertTrue(next(home, PackageListActNew.class).getBooleanExtra("isFilterExercise", false));
		// The live class asks the server: this course's live classes are free.
		click(home, R.id.act_live_home_live_item);
		Intent room = next(home, ChatRoomAct.class);
		// isReplay defaults to true in this read, so the assertion fails unless the intent marks
		// the room as live.
		assertTrue(room.getBooleanExtra("needCheckFree", false));
		assertFalse(room.getBooleanExtra("isReplay", true));

		// Course 101's live classes are no longer free, so the same tap now offers the purchase.
		// That message ends in a question mark, unlike the replay's.
		server.setFreeLive(101, false);
		click(home, R.id.act_live_home_live_item);
		assertEquals("你尚未购买此课程，是否立即购买？", dialogMessage());
		confirm();
		assertTrue(next(home, PackageListActNew.class).getBooleanExtra("isFilterExercise", false));

		// Without an answer the live home closes.
		System.setProperty("api.server", "http://127.0.0.1:9");
		// api.server now points where no answer comes. The free check fails, its dialog carries
		// the -free-error text, and confirming it finishes the live home without starting
		// anything.
		click(home, R.id.act_live_home_live_item);
		assertEquals("获取数据出错-free-error", dialogMessage());
		confirm();
		assertTrue(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	// 4. entering the chat room

	@Test
	public void enteringTheChatRoomListsTheLast20Messages() {
		// The other member creates the group and speaks 25 times before the student enters.
		TIMConversation teacher = member("t1", "room1203");
		for (int i = 1; i <= 25; i++) say(teacher, "第" + i + "条");
		ChatRoomAct room = enterLiveRoom(student());
		ListView list = (ListView) room.findViewById(R.id.listView_act_chat_room);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> texts = messages(list);
		// Only the last 20 messages are listed: of 25 sent, the first shown is number 25 − 20 + 1
		// = 6 and the last is number 25.
		assertEquals(20, texts.size());
		assertEquals("第6条", texts.get(0));
		assertEquals("第25条", texts.get(19));
		// Entering the room makes the server hand the student a chat token.
		assertNotNull(server.chatTokenOf(STUDENT_UID));
		// A bought course has no purchase bar.
		assertFalse(shown(room, R.id.chatroom_linear_buy));
	}

	@Test
	public void aMissingNicknameIsAskedForBeforeTheChat() {
		// The newcomer has no nickname, so the room asks for one before the chat starts.
		LiveHomeAct home = openLiveHome(newcomer(), true);
		click(home, R.id.act_live_home_live_item);
		ChatRoomAct room = open(ChatRoomAct.class, next(home, ChatRoomAct.class));
		Intent edit = next(room, TextEditAct.class);
		assertEquals("编辑昵称", edit.getStringExtra("title"));
		// Someone else's nickname is refused, and the editor opens again.
		shadowOf(room).receiveResult(edit, Activity.RESULT_OK, nickname(edit, "学员甲"));
		assertEquals("该昵称已被使用", dialogMessage());
		confirm();
		// After the refusal is confirmed, the room opens the editor again.
		edit = next(room, TextEditAct.class);
		shadowOf(room).receiveResult(edit, Activity.RESULT_OK, nickname(edit, "学员乙"));
		assertEquals("更改昵称成功", dialogMessage());
		// An accepted nickname is stored on the server and in the app's own account.
		assertEquals("学员乙", server.accountField(NEWCOMER_UID, "nickname"));
		assertEquals("学员乙", App.getAccount(room).getNickname());
		confirm();
		// Confirming the success dialog finishes the room.
		assertTrue(room.isFinishing());
	}

	// 5. sending and receiving

	@Test
	public void chatMessagesGoToTheGroupAndComeFromIt() {
		TIMConversation teacher = member("t1", "room1203");
		ChatRoomAct room = enterLiveRoom(student());
		ListView list = (ListView) room.findViewById(R.id.listView_act_chat_room);
		waitFor(() -> list.getAdapter() != null);
		int before = list.getAdapter().getCount();
		// The typed text is padded with spaces, which the server's log line does not contain.
		setText(room, R.id.etContent_act_chat_room, " 老师好 ");
		click(room, R.id.btnSend_act_chat_room);
		// Sending clears the input at once, before the server has the message.
		assertEquals("", text(room, R.id.etContent_act_chat_room));
		waitFor(() -> server.chatLog("ch1203").contains("学员甲: 老师好"));
		say(teacher, "同学好");
		// The list grows by two: the student's own message first, then the other member's reply.
		waitFor(() -> list.getAdapter().getCount() == before + 2);
		assertEquals(Arrays.asList("老师好", "同学好"), messages(list).subList(before, before + 2));
		// The student's own rows show the nickname followed by a marker for oneself.
		assertEquals("学员甲（我）", text(list.getAdapter().getView(before, null, list), R.id.chat_message_name));
	}

	@Test
	public void aChatRoomLeftHearsNoMoreMessages() {
		TIMConversation teacher = member("t1", "room1203");
		MainAct main = student();
		ChatRoomAct first = enterLiveRoom(main);
		ListView left = (ListView) first.findViewById(R.id.listView_act_chat_room);
		waitFor(() -> left.getAdapter() != null);
		// The first room is destroyed while its list view is kept for the check below.
		close(first);
		ListView list = (ListView) enterLiveRoom(main).findViewById(R.id.listView_act_chat_room);
		waitFor(() -> list.getAdapter() != null);
		int before = list.getAdapter().getCount(), leftBefore = left.getAdapter().getCount();
		say(teacher, "同学好");
		waitFor(() -> list.getAdapter().getCount() == before + 1);
		// Only the open room hears the new message. The closed room's list keeps its count.
		assertEquals(leftBefore, left.getAdapter().getCount());
	}

	@Test
	public void aReplayRoomTakesNoMessages() {
		ChatRoomAct room = enterReplayRoom(student());
		EditText input = (EditText) room.findViewById(R.id.etContent_act_chat_room);
		input.setText("有人吗");
		click(room, R.id.btnSend_act_chat_room);
		// A replay room refuses to send: it shows a toast, clears the input and sends nothing to
		// the replay's channel.
		assertEquals("回放课程不支持留言", toast());
		assertEquals("", input.getText().toString());
		assertTrue(server.chatLog("ch1201").isEmpty());
	}

	// 6. the watcher count

	@Test
	public void theWatcherCountComesFromTheHeartbeats() {
		// Another member joins first, and the watcher count later stays at one, so chat membership
		// alone does not count as watching.
		member("t1", "room1203");
		ChatRoomAct room = enterLiveRoom(student());
		TextView number = (TextView) room.findViewById(R.id.act_chat_room_number);
		// The count text ends with the watcher suffix once it has been fetched.
		waitFor(() -> number.getText().toString().endsWith("人在学") && server.watcherCount("ch1203") == 1);
		// asked again every minute
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> "1人在学".equals(number.getText().toString()));
	}

	// 7. emoji

	@Test
	public void emojiAreTypedFromThePanelInEitherStyle() {
		ChatRoomAct room = enterLiveRoom(student());
		EditText input = (EditText) room.findViewById(R.id.etContent_act_chat_room);
		View panel = room.findViewById(R.id.act_chat_room_footer_for_emojiicons);
		ImageView toggle = (ImageView) room.findViewById(R.id.btnEmoji_act_chat_room);
		// The toggle shows the emoji panel and switches its own icon to the keyboard.
		toggle.performClick();
		assertTrue(panel.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.act_chat_room_keyboard, icon(toggle));
		AdapterView<?> grid = (AdapterView<?>) panel.findViewById(R.id.emojicons_grid);
		// Picks the first two grid items by position and id.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		assertEquals(EmojiData.items[0].getEmoji() + EmojiData.items[1].getEmoji(), input.getText().toString());
		// Each of the two emoji is drawn from bundled art, so there is one drawable span per
		// emoji.
		assertEquals(2, art(input));
		// Backspace removes the last emoji as a whole, however many characters it spans.
		click(panel, R.id.emojicons_backspace);
		assertEquals(EmojiData.items[0].getEmoji(), input.getText().toString());

		// The system's emoji take the bundled art away, and the choice is kept.
		TextView style = (TextView) panel.findViewById(R.id.emojicons_toggle);
		assertEquals("系统表情", style.getText().toString());
		// Switching to the system's emoji flips the label, removes the bundled-art spans from the
		// text and stores the choice in RECENT_EMOJI.
		style.performClick();
		assertEquals("默认表情", style.getText().toString());
		assertEquals(0, art(input));
		assertTrue(room.getSharedPreferences("RECENT_EMOJI", 0).getBoolean("useSystemDefault", false));
		// A second tap hides the panel and restores the emoji icon.
		toggle.performClick();
		assertFalse(panel.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.act_chat_room_emoji, icon(toggle));
	}

	// 8. download, share, full screen

	@Test
	public void aReplayIsDownloadedForOfflineViewing() throws Exception {
		ChatRoomAct room = enterReplayRoom(student());
		ImageView download = (ImageView) room.findViewById(R.id.act_chat_room_download);
		// Before any download the button shows its normal icon.
		assertEquals(R.drawable.act_chat_room_download, icon(download));
		// A download that fails is dropped and can be started again.
		System.setProperty("api.server", "http://127.0.0.1:9");
		// api.server points where no answer comes. After the mobile-network prompt is confirmed,
		// the download is queued and the button greys out until the failure toast, which restores
		// it.
		download.performClick();
		assertEquals("当前使用移动网络，缓存视频会消耗流量，是否继续？", dialogMessage());
		confirm();
		assertEquals("已加入缓存列表", toast());
		assertEquals(R.drawable.act_chat_room_cant_download, icon(download));
		waitFor(() -> "《开班导学》缓存失败".equals(toast()));
		assertEquals(R.drawable.act_chat_room_download, icon(download));

		// Restores the server address so that the second attempt can complete.
		System.setProperty("api.server", server.url());
		download.performClick();
		confirm();
		SharedPreferences prefs = room.getSharedPreferences("offline_videos", 0);
		// The download is finished once the stored offline list holds an entry with state 1.
		waitFor(() -> prefs.getString("videos", "").contains("\"state\":1"));
		// The first entry of the offline JSON array gives the path of the downloaded file.
		String file = JsonParser.parseString(prefs.getString("videos", "")).getAsJsonArray().get(0).getAsJsonObject().get("file").getAsString();
		// The downloaded file holds the lesson's title and channel.
		assertTrue(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).contains("开班导学|ch1201"));
		download.performClick();
		// A video already downloaded keeps the disabled icon when tapped again.
		assertEquals(R.drawable.act_chat_room_cant_download, icon(download));
	}

	@Test
	public void aLiveClassIsSharedAndWatchedFullScreenButNotDownloaded() {
		ChatRoomAct room = enterLiveRoom(student());
		click(room, R.id.act_chat_room_download);
		// A live class cannot be downloaded, and the player controller's download button is
		// hidden.
		assertEquals("直播课无法缓存", toast());
		assertFalse(shown(room, R.id.vitamio_controller_download));

		click(room, R.id.vitamio_controller_share);
		// Sharing starts a chooser whose wrapped intent carries the share text and the course's
		// web link.
		Intent share = shadowOf(room).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"正在直播|青年金融家训练营《金融市场基础》极速通关\nhttp://www.study-live.example/live/h5liveDetailsView?cid=101"));

		click(room, R.id.vitamio_controller_fullscreen);
		// Full screen hides both the bottom layout and the reply layout.
		assertFalse(shown(room, R.id.act_chat_room_bottom_layout));
		assertFalse(shown(room, R.id.act_chat_room_reply_layout));
		// The first back press only leaves full screen, restoring the bottom layout without
		// finishing.
		room.onBackPressed();
		assertFalse(room.isFinishing());
		assertTrue(shown(room, R.id.act_chat_room_bottom_layout));
		room.onBackPressed();
		assertTrue(room.isFinishing());
		// Finishing the room clears the player's URL.
		assertNull(room.getVideoView().getUrl());
	}

	// 9. buying from the chat room

	@Test
	public void theStandardClassIsBoughtFromTheChatRoom() {
		ChatRoomAct room = tapBuyInTheChatRoom();
		// Tapping buy creates an order on the server and starts PalyAct with its id.
		Intent pay = next(room, PalyAct.class);
		String order = pay.getStringExtra("orderid");
		assertEquals(298.0, server.orderPrice(order), 0.001);
		PalyAct paly = open(PalyAct.class, pay);
		click(paly, R.id.btnPay_act_paly);
		// Paying without any payment made shows that the order is unpaid, and the server agrees.
		assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
		assertFalse(server.isOrderPaid(order));
		// Back from paying, the room closes and hands the exam on.
		shadowOf(room).receiveResult(pay, Activity.RESULT_CANCELED, null);
		assertTrue(room.isFinishing());
		assertEquals("1232", ((Exam) shadowOf(room).getResultIntent().getSerializableExtra("exam")).getId());
	}

	@Test
	public void aCourseWithoutStandardClassIsNotBoughtFromTheChatRoom() {
		// Removes course 101's standard-class package, so buying from the room finds nothing to
		// buy.
		server.dropPackage(101, 1);
		ChatRoomAct room = tapBuyInTheChatRoom();
		waitFor(() -> "该课程暂无标准班".equals(toast()));
		assertNull(shadowOf(room).getNextStartedActivity());
		assertFalse(room.isFinishing());
	}

	// helpers

	/** A newcomer opens the live class's chat room from the live tab and taps 购买. */
	private static ChatRoomAct tapBuyInTheChatRoom() {
		MainAct main = newcomer();
		View tab = openLiveTab(main);
		// Waits until the live lessons have loaded before tapping the live item.
		waitFor(() -> !titles(tab, R.id.act_live_home_live_lesson_listview, -1).isEmpty());
		click(tab, R.id.act_live_home_live_item);
		ChatRoomAct room = open(ChatRoomAct.class, next(main, ChatRoomAct.class));
		// Consumes the nickname editor the newcomer is sent to, so the buy tap is checked without
		// it in the way.
		next(room, TextEditAct.class);
		click(room, R.id.chatroom_textview_buy);
		return room;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through creation and resumption. The controller is kept so
		// the screen can be torn down later.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Leaves the screen: it pauses, stops and is destroyed. */
	private static void close(Activity activity) {
		// Stops at the first match. Removing from the list and then returning at once keeps the
		// loop from touching the list after the change. An activity not opened through open or
		// login is left alone.
		for (ActivityController<?> screen : screens) {
			if (screen.get() == activity) {
				screens.remove(screen);
				screen.pause().stop().destroy();
				return;
			}
		}
	}

	private static MainAct student() {
		return login(STUDENT, STUDENT_PWD);
	}

	private static MainAct newcomer() {
		return login(NEWCOMER, NEWCOMER_PWD);
	}

	private static MainAct login(String user, String password) {
		// loginToMain's controller is recorded so that MainAct is torn down with the rest.
		screens.add(loginToMain(user, password));
		return (MainAct) screens.get(screens.size() - 1).get();
	}

	private static View openLiveTab(MainAct main) {
		click(main, R.id.main_tab_live);
		// The live fragment's views exist only once the tab has been shown, so the wait is for one
		// of them.
		waitFor(() -> main.findViewById(R.id.act_live_home_live_item) != null);
		// Returns the fragment's root view so that lookups stay inside the live tab.
		return main.getSupportFragmentManager().findFragmentByTag("live").getView();
	}

	/** The current course's live home as HomeFragment's 直播课程 opens it (the home grid leaves the item out). */
	private static LiveHomeAct openLiveHome(MainAct main, boolean needCheckFree) {
		Intent intent = new Intent(main, LiveHomeAct.class);
		// needCheckFree is only put into the intent when true, so in the false case the extra is
		// absent.
		LiveHomeAct home = open(LiveHomeAct.class, needCheckFree ? intent.putExtra("needCheckFree", true) : intent);
		TabLayout tabs = (TabLayout) home.findViewById(R.id.act_live_home_tablayout);
		// Any tab at all means the course data has arrived.
		waitFor(() -> tabs.getTabCount() > 0);
		return home;
	}

	private static ChatRoomAct enterLiveRoom(MainAct main) {
		LiveHomeAct home = openLiveHome(main, false);
		click(home, R.id.act_live_home_live_item);
		return open(ChatRoomAct.class, next(home, ChatRoomAct.class));
	}

	private static ChatRoomAct enterReplayRoom(MainAct main) {
		LiveHomeAct home = openLiveHome(main, false);
		// Lesson (0, 0) has a replay, so its room is opened as a replay.
		clickLesson(home, 0, 0);
		Intent intent = next(home, ChatRoomAct.class);
		assertTrue(intent.getBooleanExtra("isReplay", false));
		return open(ChatRoomAct.class, intent);
	}

	private static void clickLesson(LiveHomeAct home, int group, int child) {
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.act_live_home_live_lesson_listview);
		// An ExpandableListView click needs a flat position. The group and child are packed and
		// then mapped onto the list's current expansion.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Another member of the chat group (who makes the group if need be). */
	private static TIMConversation member(String id, String group) {
		TIMUser user = new TIMUser();
		user.setIdentifier(id);
		// Logs in as the given id with a signature built from it. The null callbacks here and
		// below mean no result is awaited.
		TIMManager.getInstanceById(id).login(0, user, "sig-" + id, null);
		// Creates a ChatRoom group whose name and id are both the given group.
		TIMGroupManager.getInstanceById(id).createGroup("ChatRoom", new ArrayList<String>(), group, group, null);
		TIMGroupManager.getInstanceById(id).applyJoinGroup(group, "", null);
		return TIMManager.getInstanceById(id).getConversation(TIMConversationType.Group, group);
	}

	private static void say(TIMConversation conversation, String text) {
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		TIMMessage message = new TIMMessage();
		message.addElement(elem);
		conversation.sendMessage(message, null);
	}

	private static Intent nickname(Intent edit, String text) {
		TextEditAct editor = open(TextEditAct.class, edit);
		setText(editor, R.id.txt_text_edit_content, text);
		click(editor, R.id.btn_text_edit_save);
		return shadowOf(editor).getResultIntent();
	}

	private static Intent next(Activity activity, Class<? extends Activity> expected) {
		// Peeks first so the wait does not consume the intent. The get that follows then takes it,
		// so successive calls return started intents in order.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean shown(Object root, int id) {
		// Only this view's own visibility counts, not its parents'.
		return find(root, id).getVisibility() == View.VISIBLE;
	}

	/** How many emoji show as the bundled art. */
	private static int art(EditText input) {
		// Counts the drawable spans over the whole text, one per emoji drawn from bundled art.
		return input.getText().getSpans(0, input.length(), DynamicDrawableSpan.class).length;
	}

	private static int icon(ImageView view) {
		// The resource id the drawable was created from, for comparing icons.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void click(Object root, int id) {
		find(root, id).performClick();
	}

	private static View find(Object root, int id) {
		// root must be an Activity or a View. Anything else fails the cast.
		return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
	}

	private static String text(Object root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	/** Also the app's own toasts (CustomToast). */
	private static String toast() {
		View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
		// A toast with its own view is read from my_toast_text. Otherwise the text recorded for
		// the latest toast is returned.
		return view != null ? text(view, R.id.my_toast_text) : ShadowToast.getTextOfLatestToast();
	}

	/** The message of the confirm dialog, once one shows. */
	private static String dialogMessage() {
		waitFor(() -> confirmMessage() != null);
		// Read again after the wait, since the lambda cannot hand its value out.
		return confirmMessage();
	}

	private static void confirm() {
		clickInDialog(R.id.confirm_dialog_positive);
	}

	private static List<String> tabTitles(TabLayout tabs) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
		return titles;
	}

	/** A group's lesson titles, or (group -1) the group titles. */
	private static List<String> titles(Object root, int id, int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) find(root, id)).getExpandableListAdapter();
		List<String> titles = new ArrayList<>();
		// With no adapter or a group past the end, nothing is read. Group -1 reads every group
		// title; otherwise the group's children are read. For example, group 5 of 2 gives an empty
		// list, and -1 with 3 groups gives 3 titles.
		int n = adapter == null || group >= adapter.getGroupCount() ? 0 : group < 0 ? adapter.getGroupCount() : adapter.getChildrenCount(group);
		// Children are ReplayCourse items whose titles are collected.
		for (int i = 0; i < n; i++) titles.add(group < 0 ? (String) adapter.getGroup(i) : ((ReplayCourse) adapter.getChild(group, i)).getTitle());
		return titles;
	}

	private static List<String> messages(ListView list) {
		List<String> texts = new ArrayList<>();
		// Builds each row view fresh from the adapter and reads its message text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(text(list.getAdapter().getView(i, null, list), R.id.chat_message_content));
		return texts;
	}

}
