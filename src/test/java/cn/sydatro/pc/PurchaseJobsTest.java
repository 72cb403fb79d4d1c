/*
 * Drives the course-buying screens under Robolectric against the test server that StubServerTest
 * provides. Each test either logs in or presets the chosen exam and course, then opens a screen
 * from an intent and clicks its views. It follows each next started activity with nextStarted and
 * open, and checks both the texts on screen and the server's records of orders, balances and
 * ownership. Server state and BillingService are reset before every test, so each test sets up the
 * balances, days left and paid orders it relies on. The helpers at the end wrap the paths the
 * tests share.
 */
package cn.sydatro.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import billing.BillingService;
import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.account.ViewAgreementAct;
import cn.sydatro.course.SignAgreementAct;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.Exam;
import cn.sydatro.domain.UpdateCourse;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.offline.OffLineManageActivity;
import cn.sydatro.view.LoadingDialog;

/** Buying a course package, choosing the course, buying an upgrade, adding study time. */
public class PurchaseJobsTest extends StubServerTest {

	@Before
	public void freshAppAndServer() {
		// A fresh store per test, so orders and payments stay inside their test.
		startAfresh();
		// Resets the billing side as well, because the pay-button tests depend on which orders
		// were marked paid with markPaid, and no mark may carry over from another test.
		BillingService.reset();
	}

	// ------------------------------------------------------------------ 1. buy a course package

	@Test
	public void buyACoursePackageFromThePersonalCentre() {
		// openPackages waits until the list has rows, so the assertions below read loaded data and
		// not an empty adapter.
		PackageListActNew packages = openPackages(login(NEWCOMER, NEWCOMER_PWD));
		ListView list = (ListView) packages.findViewById(R.id.listview_package_course);

		assertEquals("金融市场基础", text(packages, R.id.tv_Course_Title));
		// column reads that view's text from every row in adapter order, so this checks both the
		// three prices and their order.
		assertEquals(Arrays.asList("价    格：298元", "价    格：598元", "价    格：98元"), column(list, R.id.list_item_price));
		// The last package is chosen at first; only the chosen one shows its details.
		assertEquals("订单金额：¥98元", text(packages, R.id.tvTotal_package_price));
		// Choosing row 1 moves the selection off the default last row, and the order total follows
		// it from 98 to 598.
		clickRow(list, 1);
		assertEquals("订单金额：¥598元", text(packages, R.id.tvTotal_package_price));
		// getView with a null convertView builds a fresh row, so the visibility of its detail
		// layout reflects the adapter's current choice and not a recycled view.
		View chosen = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, chosen.findViewById(R.id.list_item_detial_layout).getVisibility());
		assertEquals("押题数量：200", textIn(chosen, R.id.list_item_yati));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_detial_layout).getVisibility());

		// Submitting creates the order at the server before the pay screen opens, so the intent's
		// orderid must match the newcomer's last order and carry the chosen 598 price, not the
		// default 98.
		packages.findViewById(R.id.btn_submit_package).performClick();
		Intent payIntent = nextStarted(packages, PalyAct.class);
		String orderid = payIntent.getStringExtra("orderid");
		assertEquals(server.lastOrderId(NEWCOMER_UID), orderid);
		assertEquals(598.0, server.orderPrice(orderid), 0.001);

		PalyAct pay = open(payIntent, PalyAct.class);
		assertEquals("订单编号：" + orderid, text(pay, R.id.tvOrderId_act_paly));
		assertEquals("¥598.00元", text(pay, R.id.tvPrice_act_paly));
		assertEquals("未支付", text(pay, R.id.tvState_act_paly));
		// BillingService reports this order as unpaid, so paying only shows a toast: the screen
		// stays open, the order stays unpaid and course 101 is not granted.
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertFalse(server.isOrderPaid(orderid));
		assertFalse(server.ownsValidCourse(NEWCOMER_UID, 101));
	}

	@Test
	public void theLiveScreensPackageListLeavesOutTheExercisePackage() {
		// No login here: the exam and course are set directly, as the side menu would set them.
		chooseExamAndCourse("1232", "青年金融家训练营", 101);
		// isFilterExercise drops the 98 package, which leaves two rows; the last of them (598) is
		// chosen by default, which gives the 598 total.
		PackageListActNew packages = open(new Intent().putExtra("isFilterExercise", true), PackageListActNew.class);
		ListView list = (ListView) packages.findViewById(R.id.listview_package_course);
		// The packages arrive asynchronously, so the test waits for the adapter before reading
		// rows.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("价    格：298元", "价    格：598元"), column(list, R.id.list_item_price));
		assertEquals("订单金额：¥598元", text(packages, R.id.tvTotal_package_price));
	}

	@Test
	public void thePackageListNeedsAnExamACourseAndForThePreExamQuestionsAPackage() {
		// Opened from the buying screen with no exam chosen.
		BuyRelatedAct related = open(new Intent(), BuyRelatedAct.class);
		// The buying screen's course button opens the package list with no extras, and with no
		// exam chosen the list asks for one.
		related.findViewById(R.id.tvButton_act_buy_course).performClick();
		PackageListActNew packages = open(nextStarted(related, PackageListActNew.class), PackageListActNew.class);
		assertEquals("您没有选择考试，请选择考试！", confirmMessage());
		// Confirming the dialog closes the package list instead of leaving an empty screen.
		clickInDialog(R.id.confirm_dialog_positive);
		assertTrue(packages.isFinishing());

		// From one's own courses without a course.
		open(new Intent().putExtra("isPersonalCenter", true), PackageListActNew.class);
		assertEquals("您没有选择考试，请选择考试！", confirmMessage());

		chooseExamAndCourse("1232", "青年金融家训练营", 101);
		// With the exam set but the course cleared, the check moves on to the course and shows the
		// course message.
		App.getInstance().currentCourse = null;
		packages = open(new Intent(), PackageListActNew.class);
		assertEquals("您没有选择课程，请选择课程！", confirmMessage());
		clickInDialog(R.id.confirm_dialog_positive);
		assertTrue(packages.isFinishing());

		// From the pre-exam questions: a course that has packages lists them, one without says so and closes.
		chooseExamAndCourse("1232", "青年金融家训练营", 101);
		// With YaTiType 1, course 101 lists its three packages and no dialog appears.
		PackageListActNew withPackages = open(new Intent().putExtra("YaTiType", 1), PackageListActNew.class);
		ListView list = (ListView) withPackages.findViewById(R.id.listview_package_course);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertFalse(dialogShowing());

		// Course 302 has no packages for this mode, so a dialog appears after loading and
		// confirming it closes the screen.
		chooseExamAndCourse("1302", "中级会计职称", 302);
		packages = open(new Intent().putExtra("YaTiType", 1), PackageListActNew.class);
		waitFor(() -> dialogShowing());
		assertEquals("此课程暂无考前押题", confirmMessage());
		clickInDialog(R.id.confirm_dialog_positive);
		assertTrue(packages.isFinishing());
		// None of these refusals reached the point of placing an order.
		assertNull(server.lastOrderId(STUDENT_UID));
	}

	@Test
	public void theServerRefusesAnOrderWithoutASession() {
		// Nobody logs in in this test, so the order request has no session and the server answers
		// with the expired-login toast.
		chooseExamAndCourse("1232", "青年金融家训练营", 101);
		PackageListActNew packages = open(new Intent(), PackageListActNew.class);
		ListView list = (ListView) packages.findViewById(R.id.listview_package_course);
		waitFor(() -> list.getAdapter().getCount() > 0);
		packages.findViewById(R.id.btn_submit_package).performClick();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// A refused order starts no pay screen, and the package list stays open.
		assertNull(shadowOf(packages).getNextStartedActivity());
		assertFalse(packages.isFinishing());
	}

	// ------------------------------------------------------------------ 2. choose which of one's courses

	@Test
	public void chooseWhichOfOnesCoursesToBuyFor() {
		// The my-courses screen's right title button leads to the course choice, which lists the
		// student's two courses.
		OffLineManageActivity myCourses = openFromPersonalCentre(login(STUDENT, STUDENT_PWD), R.id.lyt_my_course, OffLineManageActivity.class);
		assertEquals("购买课程", text(myCourses, R.id.title_back_right));
		myCourses.findViewById(R.id.title_back_right).performClick();
		PackageListChoiceAct choice = open(nextStarted(myCourses, PackageListChoiceAct.class), PackageListChoiceAct.class);
		ListView courses = (ListView) choice.findViewById(R.id.act_package_list_choice_listview);
		assertEquals(Arrays.asList("金融市场基础", "证券投资分析"), column(courses, R.id.itemTitle));
		// Choosing the second course opens its package list marked isPersonalCenter, and the list
		// shows that course's 268 and 568 packages, with the last one chosen by default.
		clickRow(courses, 1);

		Intent intent = nextStarted(choice, PackageListActNew.class);
		assertTrue(intent.getBooleanExtra("isPersonalCenter", false));
		PackageListActNew packages = open(intent, PackageListActNew.class);
		ListView list = (ListView) packages.findViewById(R.id.listview_package_course);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("证券投资分析", text(packages, R.id.tv_Course_Title));
		assertEquals(Arrays.asList("价    格：268元", "价    格：568元"), column(list, R.id.list_item_price));
		assertEquals("订单金额：¥568元", text(packages, R.id.tvTotal_package_price));
	}

	// ------------------------------------------------------------------ 3. buy an upgrade

	@Test
	public void buyAnUpgrade() {
		// The student's 证券投资分析 (标准班) runs again; its 考前押题 offers the upgrade to 无忧班.
		server.setCourseDaysLeft(STUDENT_UID, 102, 30);
		MainAct main = login(STUDENT, STUDENT_PWD);
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		// Waits until the home page has loaded course 102's config and grid, so the module tapped
		// next belongs to this course.
		waitFor(() -> HomeFragment.courseConfig != null && HomeFragment.courseConfig.optInt("courseid") == 102
				&& rows(main.homePage.menuGrid).contains("考前押题"));
		// The balance and coins are set before the upgrade screen opens; the wait below confirms
		// that the account it loads shows 35 coins (getBkgold) and a balance of 80.
		server.setBalance(STUDENT_UID, 80, 35);
		ChoiceCourseTypeAct upgrade = openUpgrade(main, "考前押题", "您所在的班型没有考前押题，建议升级班型");
		ListView list = (ListView) upgrade.findViewById(R.id.listView_act_course_type);
		waitFor(() -> list.getAdapter().getCount() > 0 && App.getAccount(upgrade).getBkgold() == 35);

		assertEquals("班型升级", ((TextView) upgrade.findViewById(R.id.title_back_text)).getText().toString());
		assertEquals("证券投资分析", text(upgrade, R.id.tv_Course_Title));
		assertEquals(Arrays.asList("标准班升级无忧班"), column(list, R.id.tvTitle_item_course_type));
		assertEquals(Arrays.asList("¥300.00元"), column(list, R.id.tvPrice_item_course_type));
		assertEquals("订单金额：¥300元", text(upgrade, R.id.tvTotal_package_price));
		assertEquals(80.0, App.getAccount(upgrade).getBalance(), 0.001);

		// The course ran out after the offer was shown: the server refuses the order.
		server.setCourseDaysLeft(STUDENT_UID, 102, -1);
		upgrade.findViewById(R.id.btn_submit_package).performClick();
		waitFor(() -> "您尚未购买此课程，无法升级".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.lastOrderId(STUDENT_UID));

		// With the course restored, the upgrade order goes on to BuyCourseAct rather than PalyAct,
		// at the 300 price.
		server.setCourseDaysLeft(STUDENT_UID, 102, 30);
		upgrade.findViewById(R.id.btn_submit_package).performClick();
		Intent payIntent = nextStarted(upgrade, BuyCourseAct.class);
		String orderid = payIntent.getStringExtra("orderid");
		assertEquals(300.0, server.orderPrice(orderid), 0.001);

		BuyCourseAct pay = open(payIntent, BuyCourseAct.class);
		assertEquals("证券投资分析：标准班升级无忧班", text(pay, R.id.tvCourses_act_paly));
		assertEquals("¥300.00元", text(pay, R.id.tvPrice_act_paly));
		assertEquals("未支付", text(pay, R.id.tvState_act_paly));
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
		assertFalse(server.isOrderPaid(orderid));
		// The order is unpaid, so the student still owns package 1 of course 102.
		assertEquals(1, server.ownedPackage(STUDENT_UID, 102));
	}

	@Test
	public void aCourseNotBoughtHasNoUpgradeToOffer() {
		// A module the trial keeps closed offers an upgrade (type -1): the newcomer owns nothing to upgrade.
		MainAct main = loginToHome(NEWCOMER, NEWCOMER_PWD);
		// The newcomer owns no class of this course, so the upgrade screen has nothing to list.
		ChoiceCourseTypeAct upgrade = openUpgrade(main, "历年真题", "您未购买该班型，详情请咨询您的私人学习顾问");
		// The loading dialog closes once the server has answered.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && !dialogShowing());
		assertEquals("金融市场基础", text(upgrade, R.id.tv_Course_Title));
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.listView_act_course_type_empty).getVisibility());
		// With no row to choose, submitting only asks for a choice and places no order.
		upgrade.findViewById(R.id.btn_submit_package).performClick();
		assertEquals("请先选择您要购买的课程", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastOrderId(NEWCOMER_UID));
	}

	// ------------------------------------------------------------------ 4. add study time

	@Test
	public void addStudyTimeGoesOnToThePayScreen() {
		OffLineManageActivity myCourses = openFromPersonalCentre(login(STUDENT, STUDENT_PWD), R.id.lyt_my_course, OffLineManageActivity.class);
		ListView list = (ListView) myCourses.findViewById(R.id.list_my_course);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("我的课程", text(myCourses, R.id.title_back_text));
		// The course rows (CourseListAdapter): each course and its class.
		assertEquals(Arrays.asList("金融市场基础", "证券投资分析"), column(list, R.id.itemTitle));
		assertEquals(Arrays.asList("无忧班", "标准班"), column(list, R.id.itemType));
		// Tapping a course row places the add-time order at once; the screen opened afterwards
		// carries that order's id and its 268 price.
		clickRow(list, 1);
		AddTimePayAct addTime = open(nextStarted(myCourses, AddTimePayAct.class), AddTimePayAct.class);
		String orderid = addTime.getIntent().getStringExtra("orderid");
		assertEquals(server.lastOrderId(STUDENT_UID), orderid);
		assertEquals(268.0, server.orderPrice(orderid), 0.001);

		assertEquals("订单编号：" + orderid, text(addTime, R.id.tvOrderId_act_buy_course));
		assertEquals("证券投资分析", text(addTime, R.id.tvCourseName_act_buy_course));
		assertEquals("增加学时365天(标准班)", text(addTime, R.id.tvAddTime_act_buy_course));
		assertEquals("¥268.00元", text(addTime, R.id.tvPrice_act_buy_course));
		// The balance (50) is offered first, then the coins (20) when ticked.
		assertEquals("-50.00元", text(addTime, R.id.tvUseBalance_act_buy_course));
		assertEquals("可用余额0元", text(addTime, R.id.tvBalance_act_buy_course));
		assertEquals("实付金额：218.00元", text(addTime, R.id.tvPayment_act_buy_course));
		addTime.findViewById(R.id.toggleCoin_act_buy_course).performClick();
		assertEquals("-20元", text(addTime, R.id.tvUseCoin_act_buy_course));
		assertEquals("可用学币0个", text(addTime, R.id.tvCoin_act_buy_course));
		assertEquals("实付金额：198.00元", text(addTime, R.id.tvPayment_act_buy_course));

		// Paying hands the remaining 198.00 to the pay screen as a string extra, and stores a
		// nonzero "mycourse" value in the student's preferences.
		addTime.findViewById(R.id.btnPay_act_buy_course).performClick();
		Intent payIntent = nextStarted(addTime, PalyAct.class);
		assertEquals("198.00", payIntent.getStringExtra("orderprice"));
		assertTrue(userPrefs(addTime, STUDENT_UID).getLong("mycourse", 0) > 0);

		PalyAct pay = open(payIntent, PalyAct.class);
		assertEquals("¥198.00元", text(pay, R.id.tvPrice_act_paly));
		assertEquals("未支付", text(pay, R.id.tvState_act_paly));
		// Nothing is taken from the account while the order is unpaid.
		assertFalse(server.isOrderPaid(orderid));
		// The balance and coins are only offered on screen; the server keeps 50 and 20 until the
		// order is paid.
		assertEquals(50.0, server.balanceOf(STUDENT_UID), 0.001);
		assertEquals(20, server.coinsOf(STUDENT_UID));
	}

	@Test
	public void addStudyTimeWithTheBalanceAloneAndTheServersRefusals() {
		// A balance of 300 exceeds the 268 price, so the screen uses 268 of it, shows 32.00 left
		// and 0.00 to pay.
		server.setBalance(STUDENT_UID, 300, 20);
		loginIntent(STUDENT, STUDENT_PWD);
		Intent order = placeOrder(102, "1232");
		AddTimePayAct addTime = open(addTimeIntent(order, courseRows().get(0)), AddTimePayAct.class);
		assertEquals("-268.00元", text(addTime, R.id.tvUseBalance_act_buy_course));
		assertEquals("可用余额32.00元", text(addTime, R.id.tvBalance_act_buy_course));
		assertEquals("实付金额：0.00元", text(addTime, R.id.tvPayment_act_buy_course));
		// Without the balance the whole price is due.
		addTime.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		assertEquals("", text(addTime, R.id.tvUseBalance_act_buy_course));
		assertEquals("实付金额：268.00元", text(addTime, R.id.tvPayment_act_buy_course));
		addTime.findViewById(R.id.toggleBalance_act_buy_course).performClick();

		// The balance was spent meanwhile: the server refuses, the screen stays.
		server.setBalance(STUDENT_UID, 0, 20);
		addTime.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(addTime).getNextStartedActivity());
		assertEquals(0, userPrefs(addTime, STUDENT_UID).getLong("mycourse", 0));

		// The api address is moved to one the request cannot reach, and the test expects the
		// network-error toast with the screen still open.
		System.setProperty("api.server", "http://127.0.0.1:9");
		addTime.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitFor(() -> "网络出错啦".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(addTime.isFinishing());
	}

	@Test
	public void aPaidOrderAddsTheTimeAndTheCourseShowsAsBought() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		// 证券投资分析 has run out.
		clickRow(courses, 2);
		assertTrue(main.isCourseLocked);
		waitFor(() -> "课程已过期，".equals(text(main, R.id.not_have_class_text)));

		Intent order = placeOrder(102, "1232");
		String orderid = order.getStringExtra("orderid");
		PalyAct pay = open(order, PalyAct.class);
		// The test pays the order: at the payment service and at the server.
		BillingService.markPaid(orderid);
		assertTrue(server.markOrderPaid(orderid));
		// A successful payment shows the success toast, starts the agreement screen, and closes
		// the pay screen with RESULT_OK.
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		nextStarted(pay, SignAgreementAct.class);
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());

		// With the order paid, the add-time screen completes at once: it shows a confirm dialog
		// instead of starting a pay screen.
		AddTimePayAct addTime = open(addTimeIntent(order, courseRows().get(0)), AddTimePayAct.class);
		addTime.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitFor(() -> "课程加时成功，请点击课程刷新".equals(confirmMessage()));
		assertNull(shadowOf(addTime).getNextStartedActivity());
		// Confirming closes the screen with RESULT_OK, and this leads the side menu to reload the
		// student's courses.
		clickInDialog(R.id.confirm_dialog_positive);
		assertTrue(addTime.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(addTime).getResultCode());

		// The side menu loads the courses again and 证券投资分析 is bought.
		waitFor(() -> App.getAccount(main).getAvailableCourses().size() == 2);
		// After the reload the same row is no longer locked and the not-have-class view hides,
		// which matches the server now owning course 102.
		clickRow(courses, 2);
		assertFalse(main.isCourseLocked);
		waitFor(() -> main.findViewById(R.id.not_have_class).getVisibility() == View.GONE);
		assertTrue(server.ownsValidCourse(STUDENT_UID, 102));
	}

	// ------------------------------------------------------------------ 5. sign the agreement of a paid order

	@Test
	public void aPaidOrderOpensItsAgreement() {
		PackageListActNew packages = openPackages(login(STUDENT, STUDENT_PWD));
		clickRow((ListView) packages.findViewById(R.id.listview_package_course), 1);
		packages.findViewById(R.id.btn_submit_package).performClick();
		Intent order = nextStarted(packages, PalyAct.class);
		PalyAct pay = open(order, PalyAct.class);
		// The test pays the order: the billing stand-in answers unpaid for any other.
		BillingService.markPaid(order.getStringExtra("orderid"));
		// Paying this marked order opens the agreement screen and closes the pay screen.
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		SignAgreementAct sign = open(nextStarted(pay, SignAgreementAct.class), SignAgreementAct.class);
		assertTrue(pay.isFinishing());
		// The extra defaults to true here, so reading false proves the pay screen set isSingleBuy
		// to false.
		assertFalse(sign.getIntent().getBooleanExtra("isSingleBuy", true));

		// The account's details come with the order; the agreement is the ordered course and class.
		assertEquals("张三", text(sign, R.id.txt_name));
		assertEquals("13800000001", text(sign, R.id.txt_mobile));
		assertEquals("北京市海淀区示例路1号", text(sign, R.id.lbl_address));
		Button next = (Button) sign.findViewById(R.id.btn_sign_agreement_next);
		// The button text changes once the order's account details have loaded, which is why the
		// fields are filled only after this wait.
		waitFor(() -> "下一步，阅读协议".equals(next.getText().toString()));
		// The zip code and ID number are typed in before moving on, and the ID number reappears in
		// the generated agreement text.
		setText(sign, R.id.txt_zip, "100080");
		setText(sign, R.id.txt_idcard, "11010519491231002X");
		next.performClick();
		// The agreement HTML must name the ordered course, its 无忧班 class, 80 hours and the 598.00
		// fee from package row 1.
		String agreement = nextStarted(sign, ViewAgreementAct.class).getStringExtra("agreement");
		assertTrue(agreement, agreement.contains("甲方：青年金融家训练营</p><p>乙方：张三，身份证号：11010519491231002X"));
		assertTrue(agreement, agreement.contains("《金融市场基础》课程（班型：无忧班，学时：80），课程费用598.00元"));
	}

	// ------------------------------------------------------------------ 6. the buying screen

	@Test
	public void theBuyingScreenOpensThePackagesOrTheOrders() {
		BuyRelatedAct related = open(new Intent(), BuyRelatedAct.class);
		assertEquals("购买课程", ((TextView) related.findViewById(R.id.title_back_text)).getText().toString());
		// The course button goes to the package list, and the order button goes to MyOrderAct.
		related.findViewById(R.id.tvButton_act_buy_course).performClick();
		nextStarted(related, PackageListActNew.class);
		related.findViewById(R.id.tvButton_act_my_order).performClick();
		MyOrderAct orders = open(nextStarted(related, MyOrderAct.class), MyOrderAct.class);
		assertEquals("我的订单", ((TextView) orders.findViewById(R.id.title_back_text)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through the login screen and opens the main screen it starts, once the side menu has the courses. */
	private static MainAct login(String user, String password) {
		// The side menu fills asynchronously, and the waits in the tests expect its course rows to
		// be present.
		MainAct main = loginToMain(user, password).get();
		waitFor(() -> CourseListFragment.displayedCourses.size() > 1);
		return main;
	}

	/** Opens the package list from the personal centre's 购买课程, once it lists the packages. */
	private static PackageListActNew openPackages(MainAct main) {
		PackageListActNew packages = openFromPersonalCentre(main, R.id.lbl_buy_course, PackageListActNew.class);
		// Waits for at least one package row, so callers can click rows and submit at once.
		waitFor(() -> ((ListView) packages.findViewById(R.id.listview_package_course)).getAdapter().getCount() > 0);
		return packages;
	}

	/** Taps this entry of the personal centre and opens the screen it starts. */
	private static <T extends Activity> T openFromPersonalCentre(MainAct main, int entry, Class<T> type) {
		// The entry's view is looked up only after the personal tab has been selected, and it is
		// waited for before the click.
		main.findViewById(R.id.main_tab_personal).performClick();
		waitFor(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		return open(nextStarted(main, type), type);
	}

	/** Taps a home-grid module that the class lacks, takes the upgrade offered and opens the screen it starts. */
	private static ChoiceCourseTypeAct openUpgrade(MainAct main, String module, String offer) {
		// The module must be one the current class lacks; the confirm dialog must show exactly the
		// expected offer before it is accepted.
		clickRow(main.homePage.menuGrid, module);
		assertEquals(offer, confirmMessage());
		clickInDialog(R.id.confirm_dialog_positive);
		return open(nextStarted(main, ChoiceCourseTypeAct.class), ChoiceCourseTypeAct.class);
	}

	/** The exam and course chosen in the side menu, as the package list reads them. */
	private static void chooseExamAndCourse(String examId, String examTitle, int courseId) {
		// These are the static and app-wide fields the package list reads, and they keep their
		// values until a test changes them, as the test above does when it clears currentCourse.
		Exam exam = new Exam();
		exam.setId(examId);
		exam.setTitle(examTitle);
		CourseListFragment.currentExam = exam;
		Course course = new Course();
		course.setCourseId(courseId);
		course.setCategoryid(examId);
		App.getInstance().currentCourse = course;
	}

	/**
	 * Orders the first package (标准班) of one's course through the package list (as PackageListChoiceAct
	 * opens it) and returns the pay screen's intent.
	 */
	private Intent placeOrder(int courseId, String categoryId) {
		Course course = new Course();
		course.setCourseId(courseId);
		course.setCategoryid(categoryId);
		// centercourse together with isPersonalCenter opens the list the same way
		// PackageListChoiceAct does, for any course id and category.
		PackageListActNew packages = open(new Intent().putExtra("centercourse", course).putExtra("isPersonalCenter", true),
				PackageListActNew.class);
		ListView list = (ListView) packages.findViewById(R.id.listview_package_course);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Row 0 is the 标准班 package; the returned pay intent carries orderid, orderguid and
		// orderprice for addTimeIntent.
		clickRow(list, 0);
		packages.findViewById(R.id.btn_submit_package).performClick();
		return nextStarted(packages, PalyAct.class);
	}

	/** The student's course that time can be added to: 证券投资分析, its 标准班 for 365 days. */
	private static List<UpdateCourse> courseRows() {
		// Gson builds the row from JSON, and it is wrapped in an ArrayList so callers get a
		// mutable list.
		return new ArrayList<UpdateCourse>(Collections.singletonList(new Gson().fromJson("{\"courseid\":102,"
				+ "\"coursename\":\"证券投资分析\",\"updatetitle\":\"365天\",\"coursetype\":\"标准班\",\"price\":\"268.00\"}",
				UpdateCourse.class)));
	}

	/** The add-time screen for the order and the course row. */
	private static Intent addTimeIntent(Intent order, UpdateCourse course) {
		// The pay intent holds the price as a string, while the add-time screen is given a double,
		// so it is parsed here; a missing price makes parseDouble throw.
		return new Intent().putExtra("orderid", order.getStringExtra("orderid"))
				.putExtra("orderguid", order.getStringExtra("orderguid"))
				.putExtra("orderprice", Double.parseDouble(order.getStringExtra("orderprice")))
				.putExtra("course", course);
	}

	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		// setup() takes the activity through create, start and resume to visible, so its views
		// exist and its first loads have started.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

}
