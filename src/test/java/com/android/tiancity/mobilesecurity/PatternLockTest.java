/*
 * Exercises the pattern-lock screens under Robolectric: setting a pattern, checking it at the
 * start gate and on the settings screen, counting wrong tries into a five-minute lockout, locking
 * again after the app is left, and clearing a forgotten pattern with a text-message code or the
 * account password. Helpers save a pattern straight through PatternPasswordView, drag a simulated
 * finger over the 3x3 pad, and read texts, colours, dialogs and started intents. The screens share
 * their state through the "mobile_info" preferences: NeedVerify, PasswordCount (tries left, 5 when
 * full), PasswordMinute and PasswordSecond (lockout time left), TopActivity and TcScreen. setUp
 * clears the static exit flags before each test.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.activity.FirstLoadActivity;
import com.android.tiancity.mobilesecurity.activity.ForgotPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.LoadPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.MainTabActivity;
import com.android.tiancity.mobilesecurity.activity.PatternPasswordActivity;
import com.android.tiancity.mobilesecurity.core.CaptureActivity;
import com.android.tiancity.mobilesecurity.uitl.UserHelper;
import com.android.tiancity.mobilesecurity.wedget.PatternPasswordView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PatternLockTest extends AppTestCase {
	/**
	 * Points are numbered row by row on the 3x3 pad, 0 to 8, as draw maps them. PATTERN matches
	 * the "0,1,2,5" string that savePattern stores, and WRONG shares only its first point with it.
	 */
	static final int[] PATTERN = { 0, 1, 2, 5 }, WRONG = { 0, 3, 6, 7 };
	SharedPreferences info;

	@Before
	public void setUp() {
		// Kept in a field so that tests can seed the try count and lockout time before a screen
		// opens and read them back afterwards.
		info = app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
		// Both flags are statics and outlive a single test, so they are reset here before every
		// test.
		UserHelper.setIsExit(false);
		MainTabActivity.isExit = false;
	}

	/** A pattern saved, as setting one leaves it. */
	void savePattern() {
		// Stores the pattern through the view's own reset method, in the same form a drawn pattern
		// is saved. NeedVerify true is the state the set-pattern flow also leaves behind (see
		// setsAPatternDrawnTwice).
		new PatternPasswordView(app).resetPassWord("0,1,2,5");
		info.edit().putBoolean("NeedVerify", true).commit();
	}

	boolean saved(String pattern) {
		// Asks a fresh view, so the answer reflects what is persisted and not any open screen's
		// memory.
		return new PatternPasswordView(app).verifyPassword(pattern);
	}

	/** Drags a finger over the pad's points, as a user draws. */
	void draw(Activity a, int padId, int... points) {
		View pad = a.findViewById(padId);
		// Until layout the width is 0, and every point would then map to the pad's corner.
		waitUntil("the pad laid out", () -> pad.getWidth() > 0);
		// The pad is treated as a square of its shorter side, centred and split into 3x3 cells.
		// For example, a 480x600 pad gives side 480, cell 160, left 0 and top 60, so point 5
		// (column 2, row 1) lands at x = 160*2.5 = 400 and y = 60 + 160*1.5 = 300.
		float side = Math.min(pad.getWidth(), pad.getHeight()), cell = side / 3;
		float left = (pad.getWidth() - side) / 2, top = (pad.getHeight() - side) / 2;
		// All events share one timestamp as both their down time and their event time.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The first point presses the finger down and the later ones move it across. After the
			// last point, an UP ends the gesture.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = left + cell * (points[i] % 3 + 0.5f), y = top + cell * (points[i] / 3 + 0.5f);
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
			if (i == points.length - 1) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Runs the work the gesture posted to the main looper, so that the screen's reply is in
		// place for the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String tries(int n) {
		// The "tries left" message. For example, tries(4) is error_1 + "4" + error_2.
		return string(R.string.tc_pattern_password_drawing_error_1) + n + string(R.string.tc_pattern_password_drawing_error_2);
	}

	/** The countdown text once a tick shows it; ticks may come in bursts, so the caller checks its start. */
	String countdown(Activity a, int id) {
		// Waits for the first tick, because the countdown text only replaces the tries message
		// once the timer runs.
		waitUntil("the countdown", () -> text(a, id).startsWith(string(R.string.tc_pattern_password_drawing_error_3)));
		return text(a, id);
	}

	String wait(String minuteAndTens) {
		// Turns "04:5" into error_3 + "04" + error_4 + "5". Used with startsWith, it accepts any
		// second count that begins with 5, which covers 4 min 50–59 s, the first ten seconds of a
		// five-minute lockout.
		return string(R.string.tc_pattern_password_drawing_error_3) + minuteAndTens.replace(":", string(R.string.tc_pattern_password_drawing_error_4));
	}

	int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	LoadPasswordActivity gate(boolean back) {
		// LoadPwd false is the start-up gate, which goes on to MainTabActivity after the right
		// pattern. The home-key relock sends true (see leavingTheAppWithHomeLocksItAgain), and
		// then the right pattern just closes the gate.
		return launch(LoadPasswordActivity.class, new Intent(app, LoadPasswordActivity.class).putExtra("LoadPwd", back));
	}

	/** The screen the given one started last, checked to be of the class. */
	Intent started(Activity from, Class<?> cls) {
		// The shadow hands out each started intent once, so a second call returns the next one, or
		// null.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Comparing the names, with null when nothing started, makes the failure show which screen
		// was expected instead of throwing NullPointerException.
		assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	void back(Activity a) {
		// Only a key-down is sent, and the asserts show that the screens act on it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcast receivers run on the main looper, so it is idled before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest prompt dialog once it shows, else null. */
	String prompt() {
		Dialog d = dialog();
		// The prompt is looked up in the decor view of the latest dialog. A dialog that was
		// dismissed counts as no prompt.
		View v = d == null || !d.isShowing() ? null : d.getWindow().getDecorView().findViewById(R.id.tc_dialog_prompt);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	void awaitPrompt(String expected) {
		waitUntil(expected, () -> expected.equals(prompt()));
	}

	@Test
	public void setsAPatternDrawnTwice() {
		PatternPasswordActivity a = launch(PatternPasswordActivity.class, new Intent(app, PatternPasswordActivity.class));
		int pad = R.id.tc_pattern_password_view, help = R.id.tc_pattern_password_help;
		assertEquals(string(R.string.tc_pattern_password_pattern_password), text(a, help));
		// Three points are refused, and the help line turns red.
		draw(a, pad, 0, 1, 2);
		assertEquals(string(R.string.tc_pattern_password_password_error), text(a, help));
		assertEquals(app.getColor(R.color.tc_red), color(a, help));
		// The first full pattern only asks for a confirming draw.
		draw(a, pad, PATTERN);
		assertEquals(string(R.string.tc_pattern_password_please_ok), text(a, help));
		pass(200);
		// A second draw that differs is reported as not matching, and NeedVerify is still false
		// afterwards.
		draw(a, pad, 0, 1, 2, 4);
		assertEquals(string(R.string.tc_pattern_password_password_not_match), text(a, help));
		pass(800);
		assertFalse(info.getBoolean("NeedVerify", false));
		// Repeating the first pattern is what saves it and sets NeedVerify.
		draw(a, pad, PATTERN);
		assertEquals(string(R.string.tc_pattern_password_please_save), text(a, help));
		assertTrue(saved("0,1,2,5"));
		assertTrue(info.getBoolean("NeedVerify", false));
		// The screen stays open at first and closes on a delay.
		assertFalse(a.isFinishing());
		waitUntil("the screen closes after 2 s", a::isFinishing);
	}

	@Test
	public void asksForThePatternThenChangesAndDeletesIt() {
		savePattern();
		Intent open = new Intent(app, PatternPasswordActivity.class);
		PatternPasswordActivity a = launch(PatternPasswordActivity.class, open);
		int login = R.id.tc_pattern_password_login;
		assertEquals(string(R.string.tc_pattern_password_four_point), text(a, login));
		// Each wrong draw costs one try, taking 5 down to 4.
		draw(a, R.id.tc_pattern_password_view_login, WRONG);
		assertEquals(tries(4), text(a, login));
		draw(a, R.id.tc_pattern_password_view_login, PATTERN);
		// The edit control can be reached only after the right pattern; while locked it is absent
		// (see the lockout tests).
		a.findViewById(R.id.tc_edit_pattern_password).performClick();
		// A new pattern is drawn twice on the set pad and replaces the old one.
		draw(a, R.id.tc_pattern_password_view, 2, 4, 6, 8);
		pass(200);
		draw(a, R.id.tc_pattern_password_view, 2, 4, 6, 8);
		assertTrue(saved("2,4,6,8"));
		assertFalse(saved("0,1,2,5"));

		a = launch(PatternPasswordActivity.class, open);
		draw(a, R.id.tc_pattern_password_view_login, 2, 4, 6, 8);
		// Deleting removes the pattern, clears NeedVerify and closes the screen.
		a.findViewById(R.id.tc_delete_pattern_password).performClick();
		assertFalse(saved("2,4,6,8"));
		assertFalse(info.getBoolean("NeedVerify", true));
		assertTrue(a.isFinishing());
		a = launch(PatternPasswordActivity.class, open);
		// With no pattern saved, the screen opens directly on the set pad, whose help view is
		// present.
		assertNotNull("no pattern: a new one is drawn", a.findViewById(R.id.tc_pattern_password_help));
	}

	@Test
	public void theGateAtStartLetsTheRightPatternIn() {
		savePattern();
		LoadPasswordActivity a = gate(false);
		int login = R.id.tc_pattern_password_login;
		assertEquals(string(R.string.tc_pattern_password_pattern_password), text(a, login));
		draw(a, R.id.tc_pattern_password_view_login, WRONG);
		assertEquals(tries(4), text(a, login));
		assertEquals(app.getColor(R.color.tc_red), color(a, login));
		// The try count is persisted at once, not only when the screen closes.
		assertEquals(4, info.getInt("PasswordCount", 5));
		draw(a, R.id.tc_pattern_password_view_login, PATTERN);
		started(a, MainTabActivity.class);
		assertTrue(a.isFinishing());
		// A right pattern at start opens the tabs and refills PasswordCount to 5.
		assertEquals("the right pattern gives the tries back", 5, info.getInt("PasswordCount", -1));
	}

	@Test
	public void backTwiceLeavesThroughTheTabs() {
		registerPhone();
		savePattern();
		MainTabActivity tabs = launch(MainTabActivity.class, new Intent(app, MainTabActivity.class));
		// The gate is opened on top of the running tabs, as the in-app relock does.
		LoadPasswordActivity a = gate(true);
		back(a);
		// The first back press only shows the "again to finish" toast.
		assertEquals(string(R.string.tc_again_finish), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
		// A second press inside the window closes the gate and sends CLEAR_TOP to the tabs.
		// Delivering that intent makes the tabs finish too, so the whole app exits.
		Intent toTabs = started(a, MainTabActivity.class);
		assertTrue((toTabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		new Instrumentation().callActivityOnNewIntent(tabs, toTabs);
		assertTrue("the tabs close too", tabs.isFinishing());
	}

	@Test
	public void leavingTheAppWithHomeLocksItAgain() {
		savePattern();
		Instrumentation in = new Instrumentation();
		Activity screen = launch(CaptureActivity.class, new Intent(app, CaptureActivity.class));
		// A close-system-dialogs broadcast with reason "homekey" marks that the app was left with
		// Home.
		broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
		// The next pause and resume of any app screen after that starts the gate, with LoadPwd
		// true.
		Intent next = started(screen, LoadPasswordActivity.class);
		assertTrue(next.getBooleanExtra("LoadPwd", false));
		Activity g = launch(next);
		draw(g, R.id.tc_pattern_password_view_login, PATTERN);
		assertTrue(g.isFinishing());
		// A relock gate only finishes on the right pattern, which uncovers the screen below.
		assertNull("the gate opens no other screen", shadowOf(g).getNextStartedActivity());
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
		// A second resume starts nothing, so one Home press brings one prompt.
		assertNull("one prompt per leave", shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void forgotPatternResetByTextMessageForTheChosenAccount() {
		registerPhone();
		bindAccount("player01", 0);
		bindAccount("player03", 1);
		savePattern();
		LoadPasswordActivity g = gate(false);
		// The forgot link closes the gate and opens ForgotPasswordActivity.
		g.findViewById(R.id.tc_forgot_password).performClick();
		assertTrue(g.isFinishing());
		ForgotPasswordActivity a = (ForgotPasswordActivity) follow(g);
		ListView list = a.findViewById(R.id.tc_list_user);
		waitUntil("the bound accounts", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("player03", text(list.getChildAt(1), R.id.tc_user_item_name));
		// Rows follow the bound slots, and the first row is marked by default.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tc_user_item_check).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitUntil("the mark moves", () -> list.getChildAt(1).findViewById(R.id.tc_user_item_check).getVisibility() == View.VISIBLE);
		// Remembers the last code sent, to prove later that a new one went to the chosen account.
		String before = backend.lastSms("player03");
		a.findViewById(R.id.tc_forgot_user_password).performClick();
		waitUntil("the code dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tc_dialog_sms_code) != null);
		Dialog sms = dialog();
		assertNotEquals(before, backend.lastSms("player03"));
		// While the resend countdown runs, the button reads tc_again followed by "(". After 61 s
		// it is the plain label again.
		assertTrue(text(sms, R.id.tc_again).startsWith(string(R.string.tc_again) + "("));
		pass(61000);
		assertEquals(string(R.string.tc_again), text(sms, R.id.tc_again));
		((EditText) sms.findViewById(R.id.tc_dialog_sms_code)).setText(backend.lastSms("player03"));
		sms.findViewById(R.id.tc_confirm).performClick();
		// The right code clears the pattern: NeedVerify turns false and the "PatternPassword" key
		// is gone from the default preferences.
		awaitPrompt(string(R.string.tc_forgot_delete_password));
		assertFalse(info.getBoolean("NeedVerify", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PatternPassword"));
		dialog().findViewById(R.id.tc_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void underFourPointsAndFiveWrongPatternsOnTheSettingsScreen() {
		savePattern();
		PatternPasswordActivity a = launch(PatternPasswordActivity.class, new Intent(app, PatternPasswordActivity.class));
		int pad = R.id.tc_pattern_password_view_login, login = R.id.tc_pattern_password_login;
		// Fewer than four points counts as a wrong try.
		draw(a, pad, 0, 1);
		assertEquals("a short draw is a wrong one", tries(4), text(a, login));
		// Three more wrong draws count the tries down to 3, 2 and 1.
		for (int n = 3; n > 0; n--) {
			draw(a, pad, WRONG);
			assertEquals(tries(n), text(a, login));
		}
		// The fifth wrong draw starts the five-minute countdown.
		draw(a, pad, WRONG);
		assertTrue(countdown(a, login).startsWith(wait("04:5")));
		assertTrue(text(a, login).endsWith(string(R.string.tc_pattern_password_drawing_error_5)));
		draw(a, pad, PATTERN);
		// While locked, even the right pattern does not open the edit controls.
		assertNull("ignored while locked", a.findViewById(R.id.tc_edit_pattern_password));
	}

	@Test
	public void theSettingsScreenKeepsItsTriesAndLockoutWhenLeft() {
		savePattern();
		Intent open = new Intent(app, PatternPasswordActivity.class);
		Instrumentation in = new Instrumentation();
		PatternPasswordActivity a = launch(PatternPasswordActivity.class, open);
		int pad = R.id.tc_pattern_password_view_login, login = R.id.tc_pattern_password_login;
		draw(a, pad, WRONG);
		// Destroying and relaunching the screen keeps the count, because it is persisted, so the
		// second wrong draw leaves 3.
		in.callActivityOnDestroy(a);
		a = launch(PatternPasswordActivity.class, open);
		draw(a, pad, WRONG);
		assertEquals("a reopen gives no new tries", tries(3), text(a, login));
		// Three more wrong draws reach 0 and lock the screen.
		for (int n = 0; n < 3; n++) draw(a, pad, WRONG);
		assertTrue(countdown(a, login).startsWith(wait("04:5")));
		in.callActivityOnDestroy(a);
		a = launch(PatternPasswordActivity.class, open);
		// The relaunched screen goes on with the running countdown.
		assertTrue("still locked", countdown(a, login).startsWith(wait("04:5")));
		draw(a, pad, PATTERN);
		assertNull("ignored while locked", a.findViewById(R.id.tc_edit_pattern_password));
	}

	@Test
	public void theGateLocksForFiveMinutesAndKeepsItInMobileInfo() {
		savePattern();
		LoadPasswordActivity a = gate(false);
		int pad = R.id.tc_pattern_password_view_login, login = R.id.tc_pattern_password_login;
		for (int n = 0; n < 5; n++) draw(a, pad, WRONG);
		// After five wrong draws the count is 0 and the lockout starts at minute 5. After the
		// first tick the minute reads 4, matching the 4:5x text.
		assertEquals(0, info.getInt("PasswordCount", -1));
		assertEquals(5, info.getInt("PasswordMinute", -1));
		assertTrue(countdown(a, login).startsWith(wait("04:5")));
		assertEquals(4, info.getInt("PasswordMinute", -1));
		draw(a, pad, PATTERN);
		// A locked gate ignores the right pattern, starts no screen and keeps the count at 0.
		assertNull("ignored while locked", shadowOf(a).getNextStartedActivity());
		assertEquals(0, info.getInt("PasswordCount", -1));
	}

	@Test
	public void aRestartResumesTheLockoutWhichEndsAtZero() throws Exception {
		savePattern();
		// Seeds a lockout with only 2 s left, as a restart would find it.
		info.edit().putInt("PasswordCount", 0).putInt("PasswordMinute", 0).putInt("PasswordSecond", 2).commit();
		LoadPasswordActivity a = gate(false);
		int login = R.id.tc_pattern_password_login;
		assertEquals("the saved time goes on, not a new 5:00", 0, info.getInt("PasswordMinute", -1));
		// When the seeded time runs out, the tries are refilled to 5.
		waitUntil("five tries again", () -> info.getInt("PasswordCount", -1) == 5);
		assertEquals(string(R.string.tc_pattern_password_pattern_password), text(a, login));
		draw(a, R.id.tc_pattern_password_view_login, WRONG);
		// Real time passes, then pass(0) runs whatever became due, so any tick left from the
		// lockout would now show up.
		Thread.sleep(1500);
		pass(0);
		assertEquals("no tick after the end refills the tries", tries(4), text(a, login));
		// The count stays at 4, so no late tick refilled it.
		assertEquals(4, info.getInt("PasswordCount", -1));
	}

	@Test
	public void backOnceOnlyWarnsAndTheWindowLastsTwoSeconds() throws Exception {
		savePattern();
		LoadPasswordActivity a = gate(false);
		back(a);
		assertFalse(a.isFinishing());
		// After 2.3 s the window has closed, so the next press counts as a first press again: two
		// toasts in all, and the screen stays open.
		Thread.sleep(2300);
		back(a);
		assertEquals("a first press again", 2, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
	}

	@Test
	public void screenOffLocksAndNoPatternNoLock() {
		Instrumentation in = new Instrumentation();
		Activity screen = launch(CaptureActivity.class, new Intent(app, CaptureActivity.class));
		broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
		// With no pattern saved, the Home relock starts nothing.
		assertNull("no pattern saved", shadowOf(screen).getNextStartedActivity());
		savePattern();
		info.edit().putBoolean("TopActivity", false).commit();
		// With TopActivity false, a screen-off broadcast sets TcScreen, and the next resume starts
		// the gate.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue("screen-off with the app on top", info.getBoolean("TcScreen", false));
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
		Intent next = started(screen, LoadPasswordActivity.class);
		assertTrue(next.getBooleanExtra("LoadPwd", false));
	}

	@Test
	public void forgotPatternSelectsAKeptAccountAndLeavingEndsTheCountdown() {
		registerPhone();
		bindAccount("player03", 1);
		// Seeds slot 0 with an account the backend does not know. The list then shows only the
		// bound one, already marked.
		info.edit().putString("UserID0", "gone01").putString("UserToken0", "unbound").commit();
		savePattern();
		ForgotPasswordActivity a = launch(ForgotPasswordActivity.class, new Intent(app, ForgotPasswordActivity.class));
		ListView list = a.findViewById(R.id.tc_list_user);
		waitUntil("the bound account", () -> list.getChildCount() == 1);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tc_user_item_check).getVisibility());
		String before = backend.lastSms("player03");
		a.findViewById(R.id.tc_forgot_user_password).performClick();
		waitUntil("the code dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tc_dialog_sms_code) != null);
		assertNotEquals(before, backend.lastSms("player03"));
		// Leaves and destroys the screen while the resend countdown runs, then lets more than its
		// 60 s pass, which must not throw.
		back(a);
		new Instrumentation().callActivityOnDestroy(a);
		pass(61000);
	}

	@Test
	public void forgotPasswordRulesAndReplies() {
		registerPhone();
		bindAccount("player01", 0);
		savePattern();
		ForgotPasswordActivity a = launch(ForgotPasswordActivity.class, new Intent(app, ForgotPasswordActivity.class));
		ListView list = a.findViewById(R.id.tc_list_user);
		waitUntil("the bound account", () -> list.getChildCount() == 1);
		EditText password = a.findViewById(R.id.tc_forgot_password);
		// " abc " fails the local password rule, so the prompt shows at once with no wait for a
		// reply.
		password.setText(" abc ");
		a.findViewById(R.id.tc_ok).performClick();
		assertEquals(string(R.string.tc_dialog_error_user_password), prompt());
		password.setText("wrong99");
		a.findViewById(R.id.tc_ok).performClick();
		// A password that passes the local rule goes to the backend, which replies with this text.
		awaitPrompt("Wrong password");
		a.findViewById(R.id.tc_forgot_user_password).performClick();
		waitUntil("the code dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tc_dialog_sms_code) != null);
		((EditText) dialog().findViewById(R.id.tc_dialog_sms_code)).setText("000000".equals(backend.lastSms()) ? "111111" : "000000");
		dialog().findViewById(R.id.tc_confirm).performClick();
		awaitPrompt("Wrong verification code");
		// A wrong code leaves the pattern saved.
		assertTrue(saved("0,1,2,5"));
		password.setText("pass1234");
		// The account's right password clears the pattern, just as a right code does.
		a.findViewById(R.id.tc_ok).performClick();
		awaitPrompt(string(R.string.tc_forgot_delete_password));
		assertFalse(saved("0,1,2,5"));
		assertFalse(info.getBoolean("NeedVerify", true));

		back(a);
		// Back from this screen leads to FirstLoadActivity and closes it.
		started(a, FirstLoadActivity.class);
		assertTrue(a.isFinishing());
	}
}
