/*
 * Drives the account screens end to end under Robolectric against the stub server inherited from
 * StubServerTest. Each test builds every activity from the intent the previous screen started,
 * types into fields and clicks, then checks the latest toast or the account fields the server
 * stored. Robolectric never passes a finished activity's result to its caller, so the tests hand
 * each result back with receiveResult, in the order the app would. Server replies arrive later, so
 * every step that depends on one polls with waitFor before asserting. The private helpers at the
 * end fill forms, open editors and agreements, and capture started intents.
 */
package cn.sydatro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.course.SignAgreementAct;
import cn.sydatro.domain.Comment;
import cn.sydatro.domain.Reply;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.LogInActivity;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.TextEditAct;
import cn.sydatro.pc.PersonalSettings;
import cn.sydatro.question.AskAnswerAct;
import cn.sydatro.question.CommentReplyAct;
import cn.sydatro.question.SelectUnitAct;
import cn.sydatro.questionnew.QuestionActNew;

/** Register, link a QQ/WeChat login, verify the e-mail, sign the agreement, edit profile fields, comments, log out. */
public class AccountJobsTest extends StubServerTest {

	/**
	 * This is the ID-card number every form accepts. Cases that expect a refusal use it cut to 17
	 * characters or with its last character changed.
	 */
	private static final String ID_CARD = "11010519491231002X";

	// ---- 1. register by mobile number

	@Test
	public void quickRegisterPostsTheFormAndLogsTheNewAccountIn() {
		// setupActivity runs the whole create, start and resume cycle, so the register link can be
		// clicked at once.
		LoginAct login = Robolectric.setupActivity(LoginAct.class);
		login.findViewById(R.id.tvRegister_activity_login).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterEmailAct.class.getName(), open.getComponent().getClassName());

		RegisterEmailAct register = Robolectric.buildActivity(RegisterEmailAct.class, open).setup().get();
		fillRegister(register, "13900000101", "secret1", "secret1");
		register.findViewById(R.id.btn_register).performClick();
		// Registering posts to the server, so the next start is queued only after the reply;
		// waitForStart polls until one is there.
		Intent relogin = waitForStart(register);
		assertEquals(LoginAct.class.getName(), relogin.getComponent().getClassName());
		String uid = server.uidOf("13900000101");
		assertNotNull(uid);
		// uidOf gives null for a number the server lacks, as the taken-mobile test relies on, so a
		// non-null uid proves the account was created with the typed password.
		assertTrue(server.passwordMatches(uid, "secret1"));

		// LoginAct built from the intent the register screen started logs in without any typing,
		// goes on to MainAct, and its session must belong to the new uid.
		LoginAct auto = Robolectric.buildActivity(LoginAct.class, relogin).setup().get();
		assertEquals(MainAct.class.getName(), waitForStart(auto).getComponent().getClassName());
		assertEquals(uid, server.sessionUid(App.getAccount(auto).getSessionid()));
		// login_state in the default preferences is the flag the log-out tests later expect to be
		// cleared.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(auto).getBoolean("login_state", false));
	}

	@Test
	public void registerFormChecksAndATakenMobileKeepTheUserOnTheForm() {
		RegisterEmailAct register = Robolectric.setupActivity(RegisterEmailAct.class);
		// Each row is mobile, password, repeat and expected toast, and breaks exactly one rule, so
		// the toast shows which check fired. For example, the seven-digit mobile fails the format
		// check while both passwords match.
		String[][] cases = {
				{ "", "secret2", "secret2", "请输入手机号" },
				{ "1390000", "secret2", "secret2", "输入的手机号不正确" },
				{ "13900000102", "", "secret2", "请输入密码" },
				{ "13900000102", "secret2", "", "请重复输入密码" },
				{ "13900000102", "abc", "abc", "密码长度低于6位" },
				{ "13900000102", "secret2", "secret3", "两次输入的密码不一致" } };
		// The same activity is reused; fillRegister rewrites all three fields every round, so no
		// value carries over from the case before.
		for (String[] c : cases) {
			fillRegister(register, c[0], c[1], c[2]);
			register.findViewById(R.id.btn_register).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// All fields are valid here, so the only failing check is the unticked agreement box.
		fillRegister(register, "13900000102", "secret2", "secret2");
		((CheckBox) register.findViewById(R.id.lbl_user_agreement_lyt_checkbox)).setChecked(false);
		register.findViewById(R.id.btn_register).performClick();
		// This message is read from the my_toast_text view inside the toast rather than from the
		// toast's own text.
		assertEquals("请同意用户注册协议",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.my_toast_text)).getText().toString());

		((CheckBox) register.findViewById(R.id.lbl_user_agreement_lyt_checkbox)).setChecked(true);
		// This mobile already has an account on the stub server (LoginStartTest logs it in with
		// pass456). The form therefore passes the local checks and only the server refuses it.
		fillRegister(register, "13800000002", "secret2", "secret2");
		register.findViewById(R.id.btn_register).performClick();
		// The refusal comes with the server reply, hence the wait for that toast.
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(register).getNextStartedActivity());
		// A refused registration must leave the existing account's password unchanged and create
		// no account for the number tried earlier.
		assertTrue(server.passwordMatches(server.uidOf("13800000002"), "pass456"));
		assertNull(server.uidOf("13900000102"));
	}

	// ---- 2. link a QQ/WeChat login to an account

	@Test
	public void thirdPartyLoginCreatesOrBindsAnAccountAndHandsTheCredentialsBack() {
		// Each login button starts CheckBindAct, whose prompt names the login that was chosen.
		LogInActivity entry = Robolectric.setupActivity(LogInActivity.class);
		entry.findViewById(R.id.btn_log_in_qq).performClick();
		CheckBindAct check = Robolectric.buildActivity(CheckBindAct.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		assertEquals("只差一步完成设置，以后即可使用QQ登录", text(check, R.id.login_method));

		check.findViewById(R.id.create_now).performClick();
		// create_now opens BindAct for a result. The IntentForResult keeps the intent needed to
		// route the answer back.
		IntentForResult create = shadowOf(check).getNextStartedActivityForResult();
		BindAct bind = Robolectric.buildActivity(BindAct.class, create.intent).setup().get();
		assertEquals("创建并绑定", text(bind, R.id.button_txt));
		// In create mode the user-agreement row is shown and the button carries the
		// create-and-bind label.
		assertEquals(View.VISIBLE, bind.findViewById(R.id.lbl_user_agreement_lyt).getVisibility());
		submitBind(bind, "13900000103", "secret3");
		assertTrue(bind.isFinishing());
		// The bind result is delivered to CheckBindAct by hand, because Robolectric does not do
		// it.
		shadowOf(check).receiveResult(create.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		// isExistUser must be 0 after a new account was created and 1 after an existing one was
		// bound; the result code is 2 in both cases.
		assertCredentials(check, "13900000103", "secret3", "0");

		entry.findViewById(R.id.btn_log_in_wechat).performClick();
		check = Robolectric.buildActivity(CheckBindAct.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		assertEquals("只差一步完成设置，以后即可使用微信登录", text(check, R.id.login_method));
		check.findViewById(R.id.bind_now).performClick();
		IntentForResult existing = shadowOf(check).getNextStartedActivityForResult();
		bind = Robolectric.buildActivity(BindAct.class, existing.intent).setup().get();
		// The test expects this account to exist on the server (isExistUser 1), so this is the
		// bind path.
		submitBind(bind, "student1@example.com", "abc123");
		shadowOf(check).receiveResult(existing.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		assertCredentials(check, "student1@example.com", "abc123", "1");
	}

	@Test
	public void createAndBindRegistersTheTypedAccountAndLogsItIn() {
		LogInActivity entry = Robolectric.setupActivity(LogInActivity.class);
		entry.findViewById(R.id.btn_log_in_wechat).performClick();
		IntentForResult toCheck = shadowOf(entry).getNextStartedActivityForResult();
		CheckBindAct check = Robolectric.buildActivity(CheckBindAct.class, toCheck.intent).setup().get();
		check.findViewById(R.id.create_now).performClick();
		IntentForResult create = shadowOf(check).getNextStartedActivityForResult();
		BindAct bind = Robolectric.buildActivity(BindAct.class, create.intent).setup().get();
		submitBind(bind, "13600001111", "Bind#123");
		shadowOf(check).receiveResult(create.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		// Results travel back one hop at a time, BindAct to CheckBindAct to LogInActivity.
		// Swapping these two calls would hand LogInActivity CheckBindAct's result before
		// CheckBindAct had one.
		shadowOf(entry).receiveResult(toCheck.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());

		// LogInActivity then registers the typed account through RegisterEmailAct, which starts
		// LoginAct and then MainAct. nextStarted is given the expected class at each hop.
		RegisterEmailAct register = Robolectric.buildActivity(RegisterEmailAct.class, nextStarted(entry, RegisterEmailAct.class)).setup().get();
		LoginAct login = Robolectric.buildActivity(LoginAct.class, nextStarted(register, LoginAct.class)).setup().get();
		nextStarted(login, MainAct.class);
		String uid = server.uidOf("13600001111");
		assertTrue(server.passwordMatches(uid, "Bind#123"));
		assertEquals(uid, server.sessionUid(App.getAccount(login).getSessionid()));
	}

	@Test
	public void bindRefusesBadAccountsAndPasswordsInBothModes() {
		// A state extra of create_now puts BindAct in create mode; without the extra it runs in
		// bind mode, and the two modes word their account checks differently.
		BindAct create = Robolectric.buildActivity(BindAct.class, new Intent().putExtra("state", "create_now")).setup().get();
		BindAct bind = Robolectric.setupActivity(BindAct.class);
		// Each case is the activity, account, password and expected toast. In bind mode the bare
		// name student1 is refused even with its right password.
		Object[][] cases = {
				{ create, "", "secret4", "手机号不能为空" },
				{ create, "1390000", "secret4", "您输入的手机号码错误" },
				{ bind, "", "secret4", "账号号不能为空" },
				{ bind, "student1", "abc123", "您输入的优学网账号错误" },
				{ bind, "13800000001", "", "密码不能为空" },
				{ bind, "13800000001", "abc", "密码长度低于6位" } };
		for (Object[] c : cases) {
			BindAct act = (BindAct) c[0];
			submitBind(act, (String) c[1], (String) c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A refused case must leave the screen open.
			assertFalse(act.isFinishing());
		}
	}

	// ---- 3. verify the e-mail with a code

	@Test
	public void emailIsVerifiedWithTheCodeTheServerSent() {
		String uid = registerAndLogin("13900000105", "secret5");
		// AccountInfoAct opens CheckEmail for a result; the account registered above is the one
		// whose fields are checked.
		AccountInfoAct info = Robolectric.setupActivity(AccountInfoAct.class);
		info.findViewById(R.id.lbl_account_info_check_email).performClick();
		IntentForResult open = shadowOf(info).getNextStartedActivityForResult();
		CheckEmail check = Robolectric.buildActivity(CheckEmail.class, open.intent).setup().get();

		setText(check, R.id.email_edt, "mail105@example.com");
		Button get = (Button) check.findViewById(R.id.emaili_yzm_get);
		get.performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// Once the server confirms the send, the button becomes a 60-second countdown and stays
		// disabled.
		assertEquals("请稍候(60s)", get.getText().toString());
		assertFalse(get.isEnabled());
		// idleFor advances the main looper's clock by 30 seconds and runs what falls due. After 30
		// s the label shows 30 left; after 30 more it returns to its own label and is enabled
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("请稍候(30s)", get.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("获取验证码", get.getText().toString());
		assertTrue(get.isEnabled());

		// lastEmailCode is the code the stub server mailed to that address, so the right code is
		// typed without the test knowing it.
		setText(check, R.id.email_edt_yzm, server.lastEmailCode("mail105@example.com"));
		check.findViewById(R.id.email_edt_next).performClick();
		waitFor(check::isFinishing);
		// On success CheckEmail finishes with result code 10; handing that code to AccountInfoAct
		// makes it show the stored address.
		assertEquals(10, shadowOf(check).getResultCode());
		assertEquals("mail105@example.com", server.accountField(uid, "email"));
		assertEquals("1", server.accountField(uid, "emailvalid"));
		shadowOf(info).receiveResult(open.intent, 10, null);
		assertEquals("邮箱：mail105@example.com", text(info, R.id.txt_account_info_email));
	}

	@Test
	public void emailChecksAndAWrongCodeGetTheirMessages() {
		String uid = registerAndLogin("13900000106", "secret6");
		// Built directly with the fromAccountInfoAct extra, as if it had been opened from the
		// account screen.
		CheckEmail check = Robolectric.buildActivity(CheckEmail.class, new Intent().putExtra("fromAccountInfoAct", true)).setup().get();
		setText(check, R.id.email_edt, "");
		check.findViewById(R.id.emaili_yzm_get).performClick();
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		setText(check, R.id.email_edt, "mail106@example");
		check.findViewById(R.id.emaili_yzm_get).performClick();
		assertEquals("邮箱不符合规则", ShadowToast.getTextOfLatestToast());

		setText(check, R.id.email_edt, "mail106@example.com");
		check.findViewById(R.id.emaili_yzm_get).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// After a code was sent, pressing next with the code field empty is refused locally.
		check.findViewById(R.id.email_edt_next).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		String code = server.lastEmailCode("mail106@example.com");
		// Picks a code that cannot match: if the server sent 000000, 111111 is typed; otherwise
		// 000000 is typed.
		setText(check, R.id.email_edt_yzm, code.equals("000000") ? "111111" : "000000");
		check.findViewById(R.id.email_edt_next).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(check.isFinishing());
		// A wrong code leaves the server's email field at the empty string the new account started
		// with.
		assertEquals("", server.accountField(uid, "email"));
	}

	// ---- 4. fill in and sign a course agreement

	@Test
	public void agreementIsFilledSavedAndShownForAVerifiedEmail() {
		// loginIntent logs the stub student in so that App holds its account; the returned intent
		// is not needed here.
		loginIntent(STUDENT, STUDENT_PWD);
		// The order carries the student's mobile and e-mail but no address, so the address has to
		// be entered through TextEditAct before next can pass.
		SignAgreementAct sign = openAgreement("13800000001", "", "student1@example.com", "101");
		Button next = (Button) sign.findViewById(R.id.btn_sign_agreement_next);
		// The test waits until the next button shows its read-agreement label before typing
		// anything.
		waitFor(() -> "下一步，阅读协议".equals(next.getText().toString()));
		setText(sign, R.id.txt_name, "李四");
		setText(sign, R.id.txt_zip, "100080");
		setText(sign, R.id.txt_idcard, ID_CARD);

		sign.findViewById(R.id.lyt_address).performClick();
		// The address row opens TextEditAct for a result; the saved text is handed back and lands
		// in lbl_address.
		IntentForResult edit = shadowOf(sign).getNextStartedActivityForResult();
		assertEquals("编辑地址", edit.intent.getStringExtra("title"));
		TextEditAct editor = Robolectric.buildActivity(TextEditAct.class, edit.intent).setup().get();
		setText(editor, R.id.txt_text_edit_content, "上海市示例路2号");
		editor.findViewById(R.id.btn_text_edit_save).performClick();
		shadowOf(sign).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("上海市示例路2号", text(sign, R.id.lbl_address));

		next.performClick();
		// With this e-mail, next goes straight to ViewAgreementAct and passes the filled agreement
		// text in the agreement extra.
		IntentForResult view = waitForStartForResult(sign);
		assertEquals(ViewAgreementAct.class.getName(), view.intent.getComponent().getClassName());
		String agreement = view.intent.getStringExtra("agreement");
		// No brace may remain in the text. Passing the text as the failure message shows what was
		// left.
		assertFalse(agreement, agreement.contains("{"));
		assertTrue(agreement, agreement.contains("乙方：李四，身份证号：" + ID_CARD + "，电话：13800000001，邮箱：student1@example.com"));
		// The course part comes from the order's single course entry: its name, class type, study
		// time 80 and price 598.00.
		assertTrue(agreement, agreement.contains("《金融市场基础》课程（班型：无忧班，学时：80），课程费用598.00元"));
		// The typed profile fields are saved to the server in the background. The test awaits the
		// address first, then checks the name and ID card.
		waitFor(() -> "上海市示例路2号".equals(server.accountField(STUDENT_UID, "address")));
		assertEquals("李四", server.accountField(STUDENT_UID, "linkman"));
		assertEquals(ID_CARD, server.accountField(STUDENT_UID, "idcard"));

		ViewAgreementAct shown = Robolectric.buildActivity(ViewAgreementAct.class, view.intent).setup().get();
		assertTrue(text(shown, R.id.txt_view_agreement).contains("通讯地址：上海市示例路2号，邮编：100080"));
		// RESULT_OK from the agreement view ends the signing screen.
		shadowOf(sign).receiveResult(view.intent, Activity.RESULT_OK, null);
		assertTrue(sign.isFinishing());
	}

	@Test
	public void agreementForAnUnverifiedEmailGoesThroughTheEmailCheck() {
		String uid = registerAndLogin("13900000107", "secret7");
		// This order has an address but an empty e-mail, so the e-mail typed on the form must be
		// verified first, and next opens CheckEmail instead of the agreement.
		SignAgreementAct sign = openAgreement("13900000107", "杭州市示例路7号", "", "201");
		setText(sign, R.id.txt_name, "王五");
		setText(sign, R.id.txt_zip, "310000");
		setText(sign, R.id.txt_emails, "mail107@example.com");
		setText(sign, R.id.txt_idcard, ID_CARD);
		sign.findViewById(R.id.btn_sign_agreement_next).performClick();
		IntentForResult verify = waitForStartForResult(sign);
		assertEquals(CheckEmail.class.getName(), verify.intent.getComponent().getClassName());
		// The typed e-mail reaches the local account, while the server still marks it unverified.
		waitFor(() -> "mail107@example.com".equals(App.getAccount(sign).getEmail()));
		assertEquals("0", server.accountField(uid, "emailvalid"));

		CheckEmail check = Robolectric.buildActivity(CheckEmail.class, verify.intent).setup().get();
		// CheckEmail opens already holding the e-mail from the form.
		assertEquals("mail107@example.com", text(check, R.id.email_edt));
		check.findViewById(R.id.emaili_yzm_get).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		setText(check, R.id.email_edt_yzm, server.lastEmailCode("mail107@example.com"));
		check.findViewById(R.id.email_edt_next).performClick();
		// In this flow a correct code does not simply finish. CheckEmail itself opens
		// ViewAgreementAct and passes the order JSON through unchanged.
		IntentForResult view = waitForStartForResult(check);
		assertEquals(ViewAgreementAct.class.getName(), view.intent.getComponent().getClassName());
		assertTrue(view.intent.getStringExtra("agreement").contains("乙方：王五"));
		assertEquals(verify.intent.getStringExtra("jsonObject"), view.intent.getStringExtra("jsonObject"));
		assertEquals("1", server.accountField(uid, "emailvalid"));

		shadowOf(check).receiveResult(view.intent, Activity.RESULT_OK, null);
		// Accepting the agreement makes CheckEmail finish with 11, and 11 in turn finishes
		// SignAgreementAct.
		assertEquals(11, shadowOf(check).getResultCode());
		shadowOf(sign).receiveResult(verify.intent, 11, null);
		assertTrue(sign.isFinishing());
	}

	@Test
	public void agreementFormChecksAndAnUnknownCourseGetTheirMessages() {
		loginIntent(STUDENT, STUDENT_PWD);
		// The mobile comes from the order, so a short one needs its own screen; its error appears
		// with only the name filled in.
		SignAgreementAct badMobile = openAgreement("1380000", "北京市示例路1号", "student1@example.com", "101");
		setText(badMobile, R.id.txt_name, "赵六");
		badMobile.findViewById(R.id.btn_sign_agreement_next).performClick();
		assertEquals("手机号不符合规则", ShadowToast.getTextOfLatestToast());

		// Course 999 is not one the server knows, and the order has no address or e-mail, so every
		// field comes from the case rows.
		SignAgreementAct sign = openAgreement("13800000001", "", "", "999");
		// The columns are name, zip, address, e-mail, ID card and expected toast, and each row
		// spoils one field. In the last row the ID card differs from ID_CARD only in its final
		// character and is refused.
		String[][] cases = {
				{ "", "100080", "北京市示例路1号", "student1@example.com", ID_CARD, "请输入姓名" },
				{ "赵六", "", "北京市示例路1号", "student1@example.com", ID_CARD, "请输入邮编" },
				{ "赵六", "100080", "", "student1@example.com", ID_CARD, "请输入地址" },
				{ "赵六", "100080", "北京市示例路1号", "", ID_CARD, "请输入邮箱" },
				{ "赵六", "100080", "北京市示例路1号", "student1@example", ID_CARD, "邮箱格式不正确" },
				{ "赵六", "100080", "北京市示例路1号", "student1@example.com", "110105194912310021", "请输入正确的身份证号" } };
		for (String[] c : cases) {
			setText(sign, R.id.txt_name, c[0]);
			setText(sign, R.id.txt_zip, c[1]);
			// The address label is written directly instead of through its editor.
			setText(sign, R.id.lbl_address, c[2]);
			setText(sign, R.id.txt_emails, c[3]);
			setText(sign, R.id.txt_idcard, c[4]);
			sign.findViewById(R.id.btn_sign_agreement_next).performClick();
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
		}
		setText(sign, R.id.txt_idcard, ID_CARD);
		// With every field valid, the request reaches the server; the test awaits its refusal of
		// the unknown course, and no agreement screen may open.
		sign.findViewById(R.id.btn_sign_agreement_next).performClick();
		waitFor(() -> "课程不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(sign).getNextStartedActivityForResult());
	}

	// ---- 5. edit the e-mail, ID-card number, mobile and QQ

	@Test
	public void profileEditorsHandAValidValueBackAsContent() {
		// Each editor gets a valid value padded with a space on both sides, and the content it
		// hands back must be the trimmed value.
		Object[][] cases = {
				{ EmailEditAct.class, "new@example.com" },
				{ IdNumEditAct.class, ID_CARD },
				{ MobileEditAct.class, "13912345678" },
				{ QQEditAct.class, "12345678" } };
		for (Object[] c : cases) {
			// openEditor passes old as the starting content, and the edit field must show it.
			Activity editor = openEditor(c[0], "old");
			assertEquals("old", text(editor, R.id.txt_text_edit_content));
			setText(editor, R.id.txt_text_edit_content, " " + c[1] + " ");
			editor.findViewById(R.id.btn_text_edit_save).performClick();
			assertTrue(editor.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
			assertEquals(c[1], shadowOf(editor).getResultIntent().getStringExtra("content"));
		}
	}

	@Test
	public void profileEditorsRefuseAnInvalidValueWithTheirMessage() {
		// The cases are: an empty value, an e-mail with no dot in its domain, ID_CARD with its
		// last character changed, an 11-digit mobile starting with 2, and a QQ number starting
		// with 0.
		Object[][] cases = {
				{ EmailEditAct.class, "", "内容不能为空" },
				{ EmailEditAct.class, "new@example", "邮箱不符合规则" },
				{ IdNumEditAct.class, "110105194912310021", "身份证号不符合规则" },
				{ MobileEditAct.class, "23912345678", "手机号不符合规则" },
				{ QQEditAct.class, "0123456", "QQ号不符合规则" } };
		for (Object[] c : cases) {
			// A null content extra still opens the editor.
			Activity editor = openEditor(c[0], null);
			setText(editor, R.id.txt_text_edit_content, (String) c[1]);
			editor.findViewById(R.id.btn_text_edit_save).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(editor.isFinishing());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accountInfoRowsSaveWhatTheirEditorsHandBack() {
		MainAct main = loginToMain(NEWCOMER, NEWCOMER_PWD).get();
		main.findViewById(R.id.lbl_person_center).performClick();
		// The test polls until lyt_account can be found, since the person-center view may not hold
		// it right after the click.
		waitFor(() -> main.findViewById(R.id.lyt_account) != null);
		main.findViewById(R.id.lyt_account).performClick();
		AccountInfoAct info = Robolectric.buildActivity(AccountInfoAct.class, nextStarted(main, AccountInfoAct.class)).setup().get();
		// The columns are row view, expected editor class, a value refused with the given toast,
		// the value then saved, and the server field that must hold it. For example, 1391111222
		// has ten digits and is refused, while 13911112222 is stored as tel.
		Object[][] rows = {
				{ R.id.txt_account_info_mobile, MobileEditAct.class, "1391111222", "手机号不符合规则", "13911112222", "tel" },
				{ R.id.txt_account_info_idcard, IdNumEditAct.class, ID_CARD.substring(0, 17), "身份证号不符合规则", ID_CARD, "idcard" },
				{ R.id.txt_account_info_qq, QQEditAct.class, "0272727", "QQ号不符合规则", "272727", "qq" },
				{ R.id.txt_account_info_email, EmailEditAct.class, "linqiao@mail", "邮箱不符合规则", "linqiao@mail.example", "email" } };
		for (Object[] row : rows) {
			info.findViewById((Integer) row[0]).performClick();
			IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
			assertEquals(((Class<?>) row[1]).getName(), edit.intent.getComponent().getClassName());
			Activity editor = Robolectric.buildActivity((Class<? extends Activity>) row[1], edit.intent).setup().get();
			setText(editor, R.id.txt_text_edit_content, (String) row[2]);
			editor.findViewById(R.id.btn_text_edit_save).performClick();
			// The refusal keeps the editor open, so the same editor is retyped and saved.
			assertEquals(row[3], ShadowToast.getTextOfLatestToast());
			setText(editor, R.id.txt_text_edit_content, (String) row[4]);
			editor.findViewById(R.id.btn_text_edit_save).performClick();
			// AccountInfoAct receives the editor's result. Its row text ends with a full-width
			// colon and the new value once the update shows, and the server field must match.
			shadowOf(info).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			waitFor(() -> text(info, (Integer) row[0]).endsWith("：" + row[4]));
			assertEquals(row[4], server.accountField(NEWCOMER_UID, (String) row[5]));
		}
		info.findViewById(R.id.txt_account_info_mobile).performClick();
		// Reopening the mobile editor must prefill the value just saved.
		assertEquals("13911112222", shadowOf(info).getNextStartedActivityForResult().intent.getStringExtra("content"));
	}

	// ---- 6. a question's comment with its replies, and a reply to one

	@Test
	public void askAnswerListsTheQuestionsCommentsAndKeepsAReply() {
		startAfresh();
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// The menu-grid row with this label leads through the SelectUnitAct chapter list to the
		// question screen.
		clickRow(main.homePage.menuGrid, "模拟测试");
		SelectUnitAct units = Robolectric.buildActivity(SelectUnitAct.class, nextStarted(main, SelectUnitAct.class)).setup().get();
		ListView chapters = (ListView) units.findViewById(R.id.select_unit_list);
		waitFor(() -> chapters.getAdapter().getCount() > 0);
		clickRow(chapters, 0);
		QuestionActNew questions = Robolectric.buildActivity(QuestionActNew.class, nextStarted(units, QuestionActNew.class)).setup().get();
		// The first question's detail must be loaded before the popup menu of the right title
		// button is used.
		waitFor(() -> questions.paper.getQuestionList().get(0).isHasLoadDetail());
		questions.findViewById(R.id.title_back_right).performClick();
		// The popup is found as the application's latest popup window; its list row with the given
		// label opens AskAnswerAct.
		clickRow((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_list_view), "有问必答");
		// The controller is kept so the list can later be paused and resumed, which reloads it.
		ActivityController<AskAnswerAct> ask = Robolectric.buildActivity(AskAnswerAct.class, nextStarted(questions, AskAnswerAct.class)).setup();
		ListView comments = (ListView) ask.get().findViewById(R.id.ask_answer_list);
		waitFor(() -> comments.getAdapter().getCount() == 2);
		// rows lists the comments by poster in adapter order, and the reply counts follow the same
		// order.
		assertEquals(Arrays.asList("学员丙", "学员甲"), rows(comments));
		assertEquals(Arrays.asList("1条回复", "0条回复"), column(comments, R.id.ask_answer_replies));

		clickRow(comments, 0);
		CommentDeatilAct detail = Robolectric.buildActivity(CommentDeatilAct.class, nextStarted(ask.get(), CommentDeatilAct.class)).setup().get();
		assertEquals("一年以内的为什么不算资本市场？", text(detail, R.id.content));
		assertTrue(text(detail, R.id.title).endsWith("期限在一年以内的金融市场是（ ）。"));
		ListView replies = (ListView) detail.findViewById(R.id.reply);
		// getView builds a fresh row for reply 0; clicking its reply area opens CommentReplyAct
		// addressed to that reply's author.
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.reply_replyLL).performClick();
		reply(detail, "回复 王明：", "明白了，谢谢老师");
		// Once the reply is handed back, the list holds two replies numbered from 2. The new one
		// shows the just-posted time label and its author's photo URL.
		assertEquals(Arrays.asList("2楼", "3楼"), column(replies, R.id.reply_postion));
		assertEquals("刚刚发布", textIn(replies.getAdapter().getView(1, null, replies), R.id.reply_addtime));
		assertEquals(Arrays.asList("王明", "学员甲"), column(replies, R.id.reply_petname));
		assertEquals("http://img.example/avatar/10001.png", ((Reply) replies.getAdapter().getItem(1)).reply_userphoto);

		// A comment without replies is answered through the reply icon beside it.
		clickRow(comments, 1);
		CommentDeatilAct first = Robolectric.buildActivity(CommentDeatilAct.class, nextStarted(ask.get(), CommentDeatilAct.class)).setup().get();
		// This comment has no replies, so the reply list is hidden and the icon beside the
		// question is how it gets answered; after one reply the list shows.
		assertEquals(View.GONE, first.findViewById(R.id.lyt_reply).getVisibility());
		first.findViewById(R.id.question_reply).performClick();
		reply(first, "回复 学员甲：", "先看题干");
		assertEquals(View.VISIBLE, first.findViewById(R.id.lyt_reply).getVisibility());
		assertEquals(Arrays.asList("学员甲"), column((ListView) first.findViewById(R.id.reply), R.id.reply_petname));

		// Back on the list, reloaded from the server: opened again, both comments show the kept replies.
		Object shown = comments.getAdapter().getItem(0);
		// Pausing and resuming makes AskAnswerAct fetch the comments again.
		ask.pause().resume();
		waitFor(() -> comments.getAdapter().getItem(0) != shown);
		// The counts are now 2 and 1, since the server kept both new replies.
		assertEquals(Arrays.asList("2条回复", "1条回复"), column(comments, R.id.ask_answer_replies));
		assertEquals("学员甲", ((Comment) comments.getAdapter().getItem(1)).reply.get(0).reply_petname);
		clickRow(comments, 0);
		detail = Robolectric.buildActivity(CommentDeatilAct.class, nextStarted(ask.get(), CommentDeatilAct.class)).setup().get();
		ListView again = (ListView) detail.findViewById(R.id.reply);
		assertEquals(Arrays.asList("王明", "学员甲"), column(again, R.id.reply_petname));
		assertEquals("明白了，谢谢老师", column(again, R.id.reply_content).get(1));
	}

	// ---- 7. log out

	@Test
	public void sideMenuLogOutEndsTheSessionAndOpensLogin() {
		Intent mainIntent = loginIntent(STUDENT, STUDENT_PWD);
		// The session id is captured before log-out so the server check afterwards can look it up.
		String sessionid = App.getAccount(RuntimeEnvironment.getApplication()).getSessionid();
		MainAct main = Robolectric.buildActivity(MainAct.class, mainIntent).setup().get();
		// Runs pending main-looper work so the menu fragment is attached and its view is built.
		shadowOf(Looper.getMainLooper()).idle();
		CourseListFragment menu = (CourseListFragment) main.getSupportFragmentManager().findFragmentByTag("menu");

		menu.getView().findViewById(R.id.lbl_safe_exit).performClick();
		// Declining the confirm dialog must leave login_state set.
		clickInDialog(R.id.confirm_dialog_negative);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("login_state", false));

		menu.getView().findViewById(R.id.lbl_safe_exit).performClick();
		clickInDialog(R.id.confirm_dialog_positive);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("login_state", true));
		// Log-out may start other screens first; waitForStartOf skips them until LoginAct appears.
		waitForStartOf(main, LoginAct.class);
		// The server must no longer map the old session id to an account.
		assertNull(server.sessionUid(sessionid));
	}

	@Test
	public void personalSettingsLogOutEndsTheSessionAndOpensLogin() {
		loginIntent(NEWCOMER, NEWCOMER_PWD);
		String sessionid = App.getAccount(RuntimeEnvironment.getApplication()).getSessionid();
		PersonalSettings settings = Robolectric.setupActivity(PersonalSettings.class);
		settings.findViewById(R.id.btn_login_out).performClick();
		clickInDialog(R.id.confirm_dialog_positive);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("login_state", true));
		waitForStartOf(settings, LoginAct.class);
		assertNull(server.sessionUid(sessionid));
	}

	// ---- helpers

	/** Writes a reply on the CommentReplyAct the screen just opened (an empty one first), and hands it back. */
	private static void reply(CommentDeatilAct detail, String hint, String content) {
		// Replies are opened with request code 1, and the result is returned under the same
		// intent.
		IntentForResult open = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(1, open.requestCode);
		CommentReplyAct reply = Robolectric.buildActivity(CommentReplyAct.class, open.intent).setup().get();
		assertEquals(hint, ((TextView) reply.findViewById(R.id.comment_reply_content)).getHint().toString());
		// Sending while empty checks the empty-content refusal; then the real content is sent.
		reply.findViewById(R.id.comment_reply_send).performClick();
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		setText(reply, R.id.comment_reply_content, content);
		reply.findViewById(R.id.comment_reply_send).performClick();
		// Sending waits on the server, so the test polls for the screen to finish before passing
		// its result to the detail screen.
		waitFor(reply::isFinishing);
		shadowOf(detail).receiveResult(open.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
	}

	/** Registers through RegisterEmailAct and lets LoginAct log the new account in; returns its uid. */
	private String registerAndLogin(String mobile, String password) {
		RegisterEmailAct register = Robolectric.setupActivity(RegisterEmailAct.class);
		fillRegister(register, mobile, password, password);
		register.findViewById(R.id.btn_register).performClick();
		// The intent RegisterEmailAct starts builds the LoginAct that logs in on its own; its
		// MainAct start is awaited before the uid is read.
		LoginAct auto = Robolectric.buildActivity(LoginAct.class, waitForStart(register)).setup().get();
		waitForStart(auto);
		forgetStarts(auto);
		return App.getAccount(auto).getUid();
	}

	private static void fillRegister(Activity register, String mobile, String password, String repeat) {
		setText(register, R.id.txt_mobile, mobile);
		setText(register, R.id.txt_password, password);
		setText(register, R.id.txt_repeat_pwd, repeat);
	}

	private static void submitBind(BindAct bind, String account, String password) {
		setText(bind, R.id.txt_account, account);
		setText(bind, R.id.txt_password, password);
		bind.findViewById(R.id.btn_login).performClick();
	}

	private static void assertCredentials(CheckBindAct check, String account, String password, String existing) {
		assertTrue(check.isFinishing());
		// Result code 2 with the userNb, userPwd and isExistUser extras is what CheckBindAct hands
		// its caller.
		assertEquals(2, shadowOf(check).getResultCode());
		Intent result = shadowOf(check).getResultIntent();
		assertEquals(account, result.getStringExtra("userNb"));
		assertEquals(password, result.getStringExtra("userPwd"));
		assertEquals(existing, result.getStringExtra("isExistUser"));
	}

	/** SignAgreementAct with an order of one package of the course (its fields as the order carries them). */
	private static SignAgreementAct openAgreement(String mobile, String address, String email, String courseid) {
		try {
			// There is a single course entry in courselist, so the agreement names exactly this
			// course; courseid is the only course field the tests vary.
			JSONObject course = new JSONObject().put("courseid", courseid).put("banxing", "无忧班").put("coursename", "金融市场基础")
					.put("price", "598.00").put("studytime", "80").put("project", "青年金融家训练营");
			JSONObject order = new JSONObject().put("linkman", "").put("mobile", mobile).put("address", address).put("zip", "")
					.put("email", email).put("idcard", "").put("courselist", new JSONArray().put(course));
			// The order travels as a JSON string in the jsonObject extra, and isSingleBuy is
			// always true here.
			Intent intent = new Intent().putExtra("isSingleBuy", true).putExtra("jsonObject", order.toString());
			return Robolectric.buildActivity(SignAgreementAct.class, intent).setup().get();
		} catch (org.json.JSONException e) {
			// JSONObject.put throws a checked exception; wrapping it in AssertionError fails the
			// test without a throws clause.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity openEditor(Object type, String content) {
		// Every editor opens with the same title; content may be null.
		Intent intent = new Intent().putExtra("title", "编辑").putExtra("content", content);
		return Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
	}

	private static Intent waitForStart(Activity activity) {
		// A one-slot array lets the lambda store the intent it polled, because captured locals
		// must be effectively final.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each poll consumes one start
		// and the one that ended the wait is kept.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static IntentForResult waitForStartForResult(Activity activity) {
		IntentForResult[] next = new IntentForResult[1];
		// Works like waitForStart, but for starts made with startActivityForResult.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	/** Waits until the activity (or a fragment of it) has started the given screen; other starts are skipped. */
	private static void waitForStartOf(Activity activity, Class<?> target) {
		waitFor(() -> {
			// A start that does not match is consumed and dropped, so the next poll sees the one
			// after it.
			Intent next = shadowOf(activity).getNextStartedActivity();
			return next != null && target.getName().equals(next.getComponent().getClassName());
		});
	}

}
