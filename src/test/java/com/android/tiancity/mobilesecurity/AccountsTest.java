/*
 * Drives the account tab through its dialogs against the local back end and checks three places:
 * what the screen shows, the numbered UserID/UserNo/UserToken slots in the "mobile_info"
 * preferences, and the back end's bound list for this phone. Each test first registers the phone,
 * then either clicks through the login and SMS dialogs or preloads accounts with bindAccount to
 * skip them. After each click that sends a request, settle or waitUntil runs the looper until the
 * screen or adapter reports no pending reply. Static prompt flags are reset first so tests do not
 * leak prompt state into one another.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.tiancity.mobilesecurity.activity.BaseActivity;
import com.android.tiancity.mobilesecurity.activity.BindUserActivity;
import com.android.tiancity.mobilesecurity.activity.BindUserInfoActivity;
import com.android.tiancity.mobilesecurity.activity.ConsumeLockActivity;
import com.android.tiancity.mobilesecurity.activity.EditPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.GameLockActivity;
import com.android.tiancity.mobilesecurity.activity.UserLockActivity;
import com.android.tiancity.mobilesecurity.activity.VerProtectionActivity;
import com.android.tiancity.mobilesecurity.activity.WebConsumeActivity;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AccountsTest extends AppTestCase {
	/**
	 * The app's "mobile_info" preferences, holding phone keys and the bound-account slots.
	 */
	private SharedPreferences prefs;

	@Before
	public void freshProcess() {
		// the prompt flags are static: each test is a new process
		ReflectionHelpers.setStaticField(BindUserActivity.class, "onlyone_dialog_staticcode", false);
		// reopenStep also goes back to 0. JUnit runs the superclass @Before first, so the back end
		// is already up when registerPhone runs.
		ReflectionHelpers.setStaticField(BindUserActivity.class, "reopenStep", 0);
		// Stores AppKey and Token, which every later request and bindAccount call needs.
		registerPhone();
		// Mode 0 is MODE_PRIVATE.
		prefs = app.getSharedPreferences("mobile_info", 0);
	}

	@Test
	public void firstBindPrompt() {
		// With nothing bound, opening the tab shows a prompt; OK replaces it with the login form,
		// recognised by its user-name field.
		tab();
		Dialog prompt = dialog();
		click(prompt, R.id.tc_ok);
		assertFalse(prompt.isShowing());
		assertNotNull(dialog().findViewById(R.id.tc_dialog_user_name));
		bindAccount("player01", 0);
		Dialog last = dialog();
		tab();
		// After a bind, reopening the tab shows no new dialog: the latest dialog is still the same
		// object.
		assertSame(last, dialog());
	}

	@Test
	public void bindAccountWithSafePhone() {
		BindUserActivity tab = tab();
		// The add button opens the same login form that the prompt leads to.
		dialog().cancel(); // Back on the first-bind prompt
		tab.findViewById(R.id.tc_add_bind_user).performClick();
		// Spaces and capitals are entered, yet slot 0 and the back end hold "player01".
		Dialog sms = login(tab, " Player01 ", "pass1234");
		// The resend label carries a countdown in brackets, 60 or 50 to 59 depending on how much
		// clock has passed, and the button cannot be clicked meanwhile.
		assertTrue(text(sms, R.id.tc_again).matches(string(R.string.tc_again) + "\\((60|5\\d)\\)"));
		View again = sms.findViewById(R.id.tc_again);
		assertFalse(again.isClickable());
		String first = backend.lastSms("player01");
		// Advancing the app clock 60 s ends the countdown, so the plain label returns.
		pass(60000);
		assertEquals(string(R.string.tc_again), text(sms, R.id.tc_again));
		again.performClick();
		settle(tab);
		// A different code proves the resend reached the back end.
		assertNotEquals(first, backend.lastSms("player01"));
		sms(tab, backend.lastSms("player01"));
		assertEquals(1, list(tab).getCount());
		// Rows mask the name, keeping the first two and last two characters: "player01" shows as
		// "pl****01".
		assertEquals("pl****01", text(row(tab, 0), R.id.tc_user_item_name));
		// The edit button appears once a row exists; with no rows it is INVISIBLE, as a later test
		// checks.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tc_edit).getVisibility());
		assertEquals("player01", prefs.getString("UserID0", null));
		assertEquals("[player01]", bound().toString());
	}

	@Test
	public void bindAccountWithoutSafePhone() {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		// For player02, login leads to a registration form whose phone field is pre-filled with
		// the line-1 number set in setUpPhone.
		Dialog reg = login(tab, "player02", "pass1234");
		assertEquals("13800138000", text(reg, R.id.tc_dialog_register_phone));
		type(reg, R.id.tc_dialog_register_name, "Li Lei");
		type(reg, R.id.tc_dialog_register_id, "11010119900101123X");
		click(reg, R.id.tc_confirm);
		settle(tab);
		sms(tab, backend.lastSms("player02"));
		// The number sent with the form becomes the account's safe phone on the back end.
		assertEquals("13800138000", backend.safePhone("player02"));
		assertEquals("[player02]", bound().toString());
		assertEquals("pl****02", text(row(tab, 0), R.id.tc_user_item_name));
	}

	@Test
	public void lockedAccountThenStaticCodePrompt() throws Exception {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		// For locked01, confirming the SMS opens UserLockActivity with the account id and the
		// token stored in slot 0.
		login(tab, "locked01", "pass1234");
		sms(tab, backend.lastSms("locked01"));
		Intent lock = shadowOf(tab).getNextStartedActivity();
		assertEquals(UserLockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals("locked01", lock.getStringExtra("UserID"));
		assertEquals(prefs.getString("UserToken0", null), lock.getStringExtra("UserToken"));
		Dialog before = dialog();
		// Returning RESULT_OK from the lock screen makes the tab raise a new one-button prompt,
		// with the negative button GONE, offering static-code shielding.
		shadowOf(tab).receiveResult(lock, Activity.RESULT_OK, null);
		waitUntil("static-code prompt", () -> dialog() != before);
		Dialog prompt = dialog();
		assertEquals(string(R.string.tc_dialog_prompt_nice), text(prompt, R.id.common_dialog_title));
		assertEquals(View.GONE, prompt.findViewById(R.id.common_dialog_negativemsg).getVisibility());
		assertEquals(string(R.string.tc_shielding_static_code), text(prompt, R.id.common_dialog_positivemsg));
		// Its button starts VerProtectionActivity with the same id and token.
		click(prompt, R.id.common_dialog_positivemsg);
		Intent ver = shadowOf(tab).getNextStartedActivity();
		assertEquals(VerProtectionActivity.class.getName(), ver.getComponent().getClassName());
		assertEquals("locked01", ver.getStringExtra("UserID"));
		assertEquals(prefs.getString("UserToken0", null), ver.getStringExtra("UserToken"));
		// waitUntil with a condition that is always true runs one looper round. Coming back from
		// that screen raises no further prompt.
		shadowOf(tab).callOnActivityResult(0, Activity.RESULT_OK, null);
		waitUntil("idle", () -> true);
		assertSame(prompt, dialog()); // offered once
	}

	@Test
	public void staticCodePromptOutlivesRecreation() {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		login(tab, "player01", "pass1234");
		sms(tab, backend.lastSms("player01"));
		// For player01 the static-code prompt follows the bind directly; it is recognised by its
		// title view.
		waitUntil("static-code prompt", () -> dialog().findViewById(R.id.common_dialog_title) != null);
		Dialog prompt = dialog();
		// The rebuilt activity shows a fresh dialog with the static-code text, and its positive
		// button dismisses it.
		tab.recreate(); // e.g. the phone is turned
		waitUntil("the prompt again", () -> dialog() != prompt);
		Dialog restored = dialog();
		assertEquals(string(R.string.tc_dialog_prompt_staticcode), text(restored, R.id.common_dialog_contentmsg));
		click(restored, R.id.common_dialog_positivemsg);
		assertFalse(restored.isShowing());
	}

	@Test
	public void listFollowsServer() throws Exception {
		String[] ids = {"player01", "player02", "locked01", "player03", "player04"};
		String[] tokens = new String[5];
		// Fills slots 0 to 4 straight through the back end, without the UI.
		for (int i = 0; i < 5; i++) tokens[i] = bindAccount(ids[i], i);
		BindUserActivity tab = tab();
		settle(tab);
		assertEquals(5, list(tab).getCount());
		// The add button is hidden with five rows and visible again with four.
		assertEquals(View.GONE, tab.findViewById(R.id.tc_add_bind_user).getVisibility());
		// These two requests use player03's token and its latest SMS code, sent outside the app.
		// After them the tab, once resumed, lists four rows.
		request("300013", new JSONObject().put("UserToken", tokens[3]));
		request("300014", new JSONObject().put("UserToken", tokens[3]).put("Text", backend.lastSms("player03")));
		// The activity's private Instrumentation drives a pause and a resume, the path on which
		// the list changes here.
		Instrumentation phone = ReflectionHelpers.getField(tab, "mInstrumentation");
		phone.callActivityOnPause(tab);
		phone.callActivityOnResume(tab);
		settle(tab);
		assertEquals(4, list(tab).getCount());
		// Slots close up: player04 moves from slot 4 to slot 3, and slot 4 is emptied.
		assertNull(prefs.getString("UserID4", null));
		assertEquals("player04", prefs.getString("UserID3", null));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tc_add_bind_user).getVisibility());
	}

	@Test
	public void unbindFromList() {
		bindAccount("player01", 0);
		bindAccount("player03", 1);
		BindUserActivity tab = tab();
		settle(tab);
		// Edit toggles edit mode, and the button reads tc_done while it lasts.
		tab.findViewById(R.id.tc_edit).performClick();
		assertEquals(string(R.string.tc_done), text(tab, R.id.tc_edit));
		// In edit mode a row tap opens no screen.
		list(tab).performItemClick(row(tab, 0), 0, 0);
		assertNull(shadowOf(tab).getNextStartedActivity());
		// The delete control's view id equals the row position: 1 here, 0 for row 0 further down.
		View delete = row(tab, 1).findViewById(1);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertTrue(text(dialog(), R.id.tc_prompt_text).contains("player03"));
		// Two confirmations follow, the first naming the account. The unbind request then runs on
		// the list adapter, which is why settle watches the adapter and not the tab.
		click(dialog(), R.id.tc_confirm);
		click(dialog(), R.id.tc_confirm);
		Object adapter = list(tab).getAdapter();
		settle(adapter);
		Dialog sms = dialog();
		// The SMS dialog is recognised by its resend button.
		assertNotNull(sms.findViewById(R.id.tc_again));
		type(sms, R.id.tc_dialog_sms_code, backend.lastSms("player03"));
		click(sms, R.id.tc_confirm);
		settle(adapter);
		// The correct code removes the row, empties slot 1 and leaves only player01 on the back
		// end.
		assertEquals(1, list(tab).getCount());
		assertNull(prefs.getString("UserID1", null));
		assertEquals("[player01]", bound().toString());
		tab.findViewById(R.id.tc_edit).performClick();
		assertEquals(string(R.string.tc_edit), text(tab, R.id.tc_edit));
		// Leaving edit mode restores the label and hides row 0's delete control.
		assertEquals(View.GONE, row(tab, 0).findViewById(0).getVisibility());
	}

	@Test
	public void openAccount() {
		String token = bindAccount("player01", 0);
		BindUserActivity tab = tab();
		settle(tab);
		list(tab).performItemClick(row(tab, 0), 0, 0);
		// follow launches the intent the tab started, as the system would.
		Activity info = follow(tab);
		assertTrue(info instanceof BindUserInfoActivity);
		settle(info);
		assertEquals("player01", text(info, R.id.tc_user_name));
		// The last-login line is the title string followed by the city from the back end's data.
		assertEquals(string(R.string.tc_last_login_title) + "Shanghai", text(info, R.id.tc_last_login_address));
		// Each row holds a button id, the screen it must start, and the expected UserID extra;
		// null means that screen gets only the token.
		Object[][] buttons = {
				{R.id.tc_user_locking, UserLockActivity.class, "player01"},
				{R.id.tc_edit_password_layout, EditPasswordActivity.class, null},
				{R.id.tc_game_locking, GameLockActivity.class, null},
				{R.id.tc_ver_protection, WebConsumeActivity.class, "player01"},
				{R.id.tc_consumption_locking_layout, ConsumeLockActivity.class, "player01"},
				{R.id.tc_shielding_static_code, VerProtectionActivity.class, "player01"}};
		for (Object[] b : buttons) {
			info.findViewById((Integer) b[0]).performClick();
			Intent started = shadowOf(info).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
			// Every one of these screens receives the account's token.
			assertEquals(token, started.getStringExtra("UserToken"));
			assertEquals(b[2], started.getStringExtra("UserID"));
		}
		info.findViewById(R.id.tc_user_login_news).performClick();
		// The login-news button finishes the info screen and writes TabLastActivity 2, LoginNews 1
		// and SecurityNews 2.
		assertTrue(info.isFinishing());
		assertEquals(2, prefs.getInt("TabLastActivity", 0));
		assertEquals(1, prefs.getInt("LoginNews", 0));
		assertEquals(2, prefs.getInt("SecurityNews", 0));
	}

	@Test
	public void unbindFromAccountScreen() {
		bindAccount("player01", 0);
		bindAccount("player03", 1);
		BindUserActivity tab = tab();
		settle(tab);
		// Position 1 opens player03, the account in slot 1.
		list(tab).performItemClick(row(tab, 1), 1, 1);
		Activity info = follow(tab);
		settle(info);
		info.findViewById(R.id.tc_unbind).performClick();
		// Each prompt wraps the account id in two strings; the two confirmations use different
		// pairs.
		assertEquals(string(R.string.tc_dialog_unbind_user_prompt) + "player03" + string(R.string.tc_dialog_unbind_user_prompt_0),
				text(dialog(), R.id.tc_prompt_text));
		click(dialog(), R.id.tc_confirm);
		assertEquals(string(R.string.tc_dialog_unbind_user_prompt_1) + "player03" + string(R.string.tc_dialog_unbind_user_prompt_2),
				text(dialog(), R.id.tc_prompt_text));
		click(dialog(), R.id.tc_confirm);
		// After both confirmations the unbind request runs, then the SMS dialog appears.
		settle(info);
		type(dialog(), R.id.tc_dialog_sms_code, backend.lastSms("player03"));
		click(dialog(), R.id.tc_confirm);
		settle(info);
		// Success finishes the info screen and empties slot 1 while player01 stays in slot 0.
		assertTrue(info.isFinishing());
		assertNull(prefs.getString("UserID1", null));
		assertNull(prefs.getString("UserToken1", null));
		assertEquals("[player01]", bound().toString());
		// The tab's list shrinks only after its own reload, hence the wait instead of a direct
		// check.
		waitUntil("the tab's list", () -> list(tab).getCount() == 1);
		assertEquals("player01", prefs.getString("UserID0", null));
	}

	@Test
	public void loginFormRules() {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		// Rows are name, password and expected error. A 3-character name and a 51-character name
		// fail on the name, "Abcd" with "abc" fails on the password, and "abcd" with "abcd" passes
		// the local checks but gets the back end's message.
		String[][] cases = {
				{"abc", "pass1234", string(R.string.tc_dialog_error_user_name)},
				{"a123456789b123456789c123456789d123456789e123456789f", "pass1234", string(R.string.tc_dialog_error_user_name)},
				{"Abcd", "abc", string(R.string.tc_dialog_error_user_password)},
				{"abcd", "abcd", "Wrong account or password"}};
		for (String[] c : cases) {
			Dialog error = login(tab, c[0], c[1]);
			assertEquals(c[2], text(error, R.id.tc_dialog_prompt));
			click(error, R.id.tc_ok);
			// Dismissing the error brings back the form with the name lowercased and the password
			// kept.
			assertEquals(c[0].toLowerCase(), text(dialog(), R.id.tc_dialog_user_name));
			assertEquals(c[1], text(dialog(), R.id.tc_dialog_user_password));
		}
		click(dialog(), R.id.tc_cancel);
		tab.findViewById(R.id.tc_add_bind_user).performClick();
		// After cancel, reopening the form starts with an empty name.
		assertEquals("", text(dialog(), R.id.tc_dialog_user_name));
	}

	@Test
	public void registrationRules() {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		login(tab, "player02", "pass1234");
		// Rows are name, id, phone and expected error. Cases: an empty name; a 16-character id,
		// while the 15-character id in the other rows passes; and 10- and 12-digit phones.
		String[][] cases = {
				{"", "110101199001011", "13800138000", string(R.string.tc_dialog_error_register_name)},
				{"Li Lei", "1101011990010112", "13800138000", string(R.string.tc_dialog_error_register_id)},
				{"Li Lei", "110101199001011", "1380013800", string(R.string.tc_dialog_error_register_phone)},
				{"Li Lei", "110101199001011", "138001380001", string(R.string.tc_dialog_error_register_phone)}};
		for (String[] c : cases) {
			Dialog reg = dialog();
			type(reg, R.id.tc_dialog_register_name, c[0]);
			type(reg, R.id.tc_dialog_register_id, c[1]);
			type(reg, R.id.tc_dialog_register_phone, c[2]);
			click(reg, R.id.tc_confirm);
			assertEquals(c[3], text(dialog(), R.id.tc_dialog_prompt));
			click(dialog(), R.id.tc_ok);
			// After each error the form comes back keeping the id and phone.
			assertEquals(c[1], text(dialog(), R.id.tc_dialog_register_id));
			assertEquals(c[2], text(dialog(), R.id.tc_dialog_register_phone));
		}
		// Name and id from the last row are still in place; an 11-digit phone lets the form
		// through to the SMS dialog.
		type(dialog(), R.id.tc_dialog_register_phone, "13900139000");
		click(dialog(), R.id.tc_confirm);
		settle(tab);
		assertNotNull(dialog().findViewById(R.id.tc_again));
		// The back end records the corrected phone.
		assertEquals("13900139000", backend.safePhone("player02"));
	}

	@Test
	public void syncDropsAccountsTheServerDoesNotList() {
		// Slot 0 holds an account the back end never bound for this phone.
		prefs.edit().putString("UserID0", "player01").putString("UserToken0", "not-confirmed").commit();
		BindUserActivity tab = tab();
		settle(tab);
		assertEquals(0, list(tab).getCount());
		assertNull(prefs.getString("UserID0", null));
		// Loading checks the slots against the back end: the row and the slot are gone, and the
		// edit button is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.tc_edit).getVisibility());
	}

	@Test
	public void wrongSmsCodes() {
		BindUserActivity tab = tab();
		click(dialog(), R.id.tc_ok);
		login(tab, "player01", "pass1234");
		// An empty code is caught in the app with the SMS-code error. "000000x" reaches the back
		// end, whose message is shown.
		sms(tab, "");
		assertEquals(string(R.string.tc_dialog_error_sms_code), text(dialog(), R.id.tc_dialog_prompt));
		click(dialog(), R.id.tc_ok);
		sms(tab, "000000x");
		assertEquals("Wrong verification code", text(dialog(), R.id.tc_dialog_prompt));
		assertEquals(0, list(tab).getCount());
		assertTrue(bound().isEmpty());

		// The tab is still open; the wait shows it reloads its list and picks up the account bound
		// behind it.
		bindAccount("player03", 0);
		waitUntil("reload", () -> list(tab).getCount() == 1);
		tab.findViewById(R.id.tc_edit).performClick();
		// Same edit-mode unbind as unbindFromList, on row 0.
		row(tab, 0).findViewById(0).performClick();
		click(dialog(), R.id.tc_confirm);
		click(dialog(), R.id.tc_confirm);
		Object adapter = list(tab).getAdapter();
		settle(adapter);
		type(dialog(), R.id.tc_dialog_sms_code, "000000x");
		click(dialog(), R.id.tc_confirm);
		settle(adapter);
		assertEquals("Wrong verification code", text(dialog(), R.id.tc_dialog_prompt));
		// A wrong code during unbind keeps both the row and the back-end binding.
		assertEquals(1, list(tab).getCount());
		assertEquals("[player03]", bound().toString());
	}

	// ---- helpers ----

	@Test
	public void leavingTheTabEndsItsListPollAndLetsItGo() throws Exception {
		bindAccount("player01", 0);
		BindUserActivity tab = tab();
		// The tab's private mThread is a background thread that runs while the tab is open.
		Thread poll = ReflectionHelpers.getField(tab, "mThread");
		assertTrue(poll.isAlive());
		// Destroying the tab must end that thread within 3 s and take the tab off
		// BaseActivity.activityList.
		new Instrumentation().callActivityOnDestroy(tab);
		poll.join(3000);
		assertFalse("the poll ends", poll.isAlive());
		assertFalse(BaseActivity.activityList.contains(tab));
	}

	private BindUserActivity tab() {
		// launch also records the screen, so the task list shows the tab on top.
		return launch(BindUserActivity.class, new Intent(app, BindUserActivity.class));
	}

	/** Fills the login form that is showing, sends it and returns the dialog that follows. */
	private Dialog login(BindUserActivity tab, String name, String password) {
		// The form must be the latest dialog; whatever dialog follows is returned: an error, the
		// SMS dialog or the registration form.
		Dialog form = dialog();
		type(form, R.id.tc_dialog_user_name, name);
		type(form, R.id.tc_dialog_user_password, password);
		click(form, R.id.tc_confirm);
		settle(tab);
		return dialog();
	}

	private void sms(BindUserActivity tab, String code) {
		// Types the code into the latest dialog, confirms, and waits for the reply.
		type(dialog(), R.id.tc_dialog_sms_code, code);
		click(dialog(), R.id.tc_confirm);
		settle(tab);
	}

	private java.util.List<String> bound() {
		// The back end's list for this phone's device id, read through the app's own SIMCardInfo
		// so it matches what the app sends.
		return backend.boundAccounts(new SIMCardInfo(app).getNativeDeviceId());
	}

	private static ListView list(Activity tab) {
		return (ListView) tab.findViewById(R.id.tc_list_user);
	}

	private static View row(Activity tab, int i) {
		ListView list = list(tab);
		// A ListView builds its row views only on layout, so it is laid out at a fixed 480 x 800
		// first. getChildAt counts visible rows, so it equals the position only while all rows
		// fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	private static void click(Dialog d, int id) {
		// Failing here catches a click aimed at a dialog that has already been dismissed.
		assertTrue(d.isShowing());
		d.findViewById(id).performClick();
	}

	/**
	 * Sets the text directly; no key events or input filters run.
	 */
	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Lets the screen's (or adapter's) request finish: no reply awaited, no progress dialog. */
	private void settle(Object screen) {
		// Reads the private fields numberCommon and progressDialog by reflection, so it works for
		// any object that has both, whether the activity or the adapter.
		waitUntil("reply", () -> (Integer) ReflectionHelpers.getField(screen, "numberCommon") == 0
				&& ReflectionHelpers.getField(screen, "progressDialog") == null);
	}
}
