/*
 * Exercises the account-protection screens against the backend the tests run: account lock,
 * consumption lock, per-game locks, login protection with matrix-card and text-message challenges,
 * protection service lists, the game-password change and a game-site service form. A typical test
 * registers the phone, binds accounts, opens a screen through open with the extras it expects,
 * clicks, and waits until the backend's state changes. It then uses settle so the app handles the
 * reply before the UI is checked. Lock and service states read from the backend are 1 for on and 2
 * for off, as the waits show. Matrix-card answers are looked up in the backend's JSON data file.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.activity.ConsumeLockActivity;
import com.android.tiancity.mobilesecurity.activity.EditPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.GameLockActivity;
import com.android.tiancity.mobilesecurity.activity.ProtectionActivity;
import com.android.tiancity.mobilesecurity.activity.UserLockActivity;
import com.android.tiancity.mobilesecurity.activity.VerProtectionActivity;
import com.android.tiancity.mobilesecurity.activity.WebConsumeActivity;
import com.android.tiancity.mobilesecurity.activity.WebConsumeAilinActivity;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ProtectionsTest extends AppTestCase {

	@Test
	public void accountLockShowsAndSwitches() {
		registerPhone();
		String token = bindAccount("locked01", 0);
		// locked01 starts with its lock on, so the box is expected to show as checked.
		CheckBox box = open(UserLockActivity.class, "locked01", token).findViewById(R.id.tc_user_lock_check);
		waitUntil("the lock shown on", box::isChecked);
		box.performClick();
		waitUntil("the lock off", () -> backend.accountLock("locked01") == 2);
		// Lets the reply to the first switch be handled before switching back.
		settle();
		box.performClick();
		waitUntil("the lock on again", () -> backend.accountLock("locked01") == 1);
	}

	@Test
	public void consumptionLockShowsAndSwitches() {
		registerPhone();
		String token = bindAccount("player02", 0);
		CheckBox box = open(ConsumeLockActivity.class, "player02", token).findViewById(R.id.tc_consume_lock_check);
		waitUntil("the lock shown on", box::isChecked);
		box.performClick();
		waitUntil("the lock off", () -> backend.consumeLock("player02") == 2);
	}

	@Test
	public void aRefusedLockChangePutsTheBoxBack() throws Exception {
		registerPhone();
		String token = bindAccount("locked01", 0);
		CheckBox user = open(UserLockActivity.class, "locked01", token).findViewById(R.id.tc_user_lock_check);
		// Both screens stay open at once for the same account. Its consumption lock starts off.
		CheckBox consume = open(ConsumeLockActivity.class, "locked01", token).findViewById(R.id.tc_consume_lock_check);
		waitUntil("the locks shown", () -> user.isChecked());
		settle();
		assertFalse(consume.isChecked());
		// The account is unbound elsewhere: the stand-in refuses its token from now on.
		request("300013", new JSONObject().put("UserToken", token));
		request("300014", new JSONObject().put("Text", backend.lastSms()).put("UserToken", token));
		// After the refusal, each box returns to its earlier state and the backend keeps 1 and 2.
		user.performClick();
		waitUntil("the refusal", () -> "Unknown UserToken".equals(prompt()));
		assertTrue(user.isChecked());
		// Dismissed so that the next prompt() reads the new refusal, not the old one.
		dialog().dismiss();
		consume.performClick();
		waitUntil("the refusal", () -> "Unknown UserToken".equals(prompt()));
		assertFalse(consume.isChecked());
		assertEquals(1, backend.accountLock("locked01"));
		assertEquals(2, backend.consumeLock("locked01"));
	}

	@Test
	public void gameLocksListAndSwitchOne() {
		registerPhone();
		String token = bindAccount("player01", 0);
		ListView list = open(GameLockActivity.class, null, token).findViewById(R.id.tc_list_game);
		waitUntil("the games", () -> list.getAdapter() != null);
		// Three games. Row 0, Lineage, starts unlocked (unpress art) and row 1 starts locked
		// (press art).
		assertEquals(3, list.getAdapter().getCount());
		View lineage = row(list, 0);
		assertEquals("Lineage", text(lineage, R.id.tc_game_title));
		assertEquals(string(R.string.tc_game_lock_desc_1) + "Lineage" + string(R.string.tc_game_lock_desc_2),
				text(lineage, R.id.tc_game_desc));
		assertEquals(R.drawable.tc_checkbox_unpress, art(lineage, R.id.tc_game_check));
		assertEquals(R.drawable.tc_checkbox_press, art(row(list, 1), R.id.tc_game_check));
		lineage.findViewById(R.id.tc_game_check).performClick();
		// The waits tie game id "101" to Lineage and "102" to Mabinogi.
		waitUntil("Lineage locked", () -> backend.gameLock("player01", "101") == 1);
		// The row's art is read only after the reply has been handled, and row re-lays out the
		// list to pick up the change.
		settle();
		assertEquals(R.drawable.tc_checkbox_press, art(row(list, 0), R.id.tc_game_check));
		row(list, 1).findViewById(R.id.tc_game_check).performClick();
		waitUntil("Mabinogi unlocked", () -> backend.gameLock("player01", "102") == 2);
	}

	@Test
	public void changeTheGamePassword() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		EditPasswordActivity a = open(EditPasswordActivity.class, null, token);
		newPassword(a, "abc123", "abc123");
		waitUntil("the screen closed", a::isFinishing);
		// The backend keeps the 32-character digest of the new password, and a request carrying
		// that digest is answered with Success 100.
		String md5 = Utils.toMessageDigest("abc123", 32);
		assertEquals(md5, backend.passwordHash("player01"));
		assertEquals(100, request("200010", new JSONObject().put("UserID", "player01").put("Password", md5)).getInt("Success"));
	}

	@Test
	public void theNewPasswordMustBeTypedTwiceAndFollowTheRules() {
		registerPhone();
		String token = bindAccount("player01", 0);
		String before = backend.passwordHash("player01");
		EditPasswordActivity a = open(EditPasswordActivity.class, null, token);
		newPassword(a, "abc123", "abc124");
		assertEquals(string(R.string.tc_new_password_not_same), prompt());
		// A mismatch shows a prompt and empties the first field.
		assertEquals("", ((EditText) a.findViewById(R.id.tc_new_password)).getText().toString());
		// too short, too long, letters only, digits only, a space, a letter outside ASCII
		for (String bad : new String[] {"abc12", "abcdefghij1234567890x", "abcdefg", "1234567", "abc 123", "abc12\u00e9"}) {
			// Each bad password leaves a prompt open, so it is dismissed before the next try.
			dialog().dismiss();
			newPassword(a, bad, bad);
			assertEquals(bad, string(R.string.tc_dialog_error_user_password), prompt());
		}
		settle();
		// After settling, the hash is unchanged, so none of the rejected passwords reached the
		// backend.
		assertEquals(before, backend.passwordHash("player01"));
		// 20 characters with every sign allowed
		newPassword(a, "Abc!@#$%^&*()_+=-123", "Abc!@#$%^&*()_+=-123");
		waitUntil("the screen closed", a::isFinishing);
		assertEquals(Utils.toMessageDigest("Abc!@#$%^&*()_+=-123", 32), backend.passwordHash("player01"));
	}

	@Test
	public void aLockChangeWithNoReplyPutsTheBoxBack() {
		registerPhone();
		String token = bindAccount("locked01", 0);
		CheckBox user = open(UserLockActivity.class, "locked01", token).findViewById(R.id.tc_user_lock_check);
		CheckBox consume = open(ConsumeLockActivity.class, "locked01", token).findViewById(R.id.tc_consume_lock_check);
		waitUntil("the locks shown", user::isChecked);
		settle();
		// With the backend stopped, both switches get no reply and each box must go back to its
		// earlier state.
		backend.stop();
		user.performClick();
		consume.performClick();
		settle();
		assertTrue(user.isChecked());
		assertFalse(consume.isChecked());
		// Started again on the same port for the tests that follow.
		backend = backend.start(PORT);
	}

	@Test
	public void loginProtectionShowsSwitchesAndAsksTheMatrixCard() {
		registerPhone();
		String locked = bindAccount("locked01", 0);
		VerProtectionActivity v = open(VerProtectionActivity.class, "locked01", locked);
		CheckBox box = v.findViewById(R.id.tc_web_login_protection_check);
		waitUntil("the protection shown on", box::isChecked);
		box.performClick();
		waitUntil("the protection off", () -> backend.serviceState("locked01", "1001") == 2);
		settle();
		assertFalse(box.isChecked());
		// Switching off needs no challenge and leaves no prompt.
		assertNull(prompt());
		ListView list = v.findViewById(R.id.tc_list_protection);
		View games = row(list, 0);
		assertEquals(string(R.string.tc_game_login_protection), text(games, R.id.tc_protection_title));
		assertEquals(string(R.string.tc_game_login_protection_hint), text(games, R.id.tc_protection_hint));
		// The row opens ProtectionActivity with the same token.
		list.performItemClick(games, 0, 0);
		Intent next = shadowOf(v).getNextStartedActivity();
		assertEquals(ProtectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(locked, next.getStringExtra("UserToken"));

		String token = bindAccount("player01", 1);
		CheckBox matrix = open(VerProtectionActivity.class, "player01", token).findViewById(R.id.tc_web_login_protection_check);
		settle();
		matrix.performClick();
		// For player01, turning protection on asks for a matrix card first.
		Dialog card = challenge(R.id.tc_matrix_card_1);
		String cells = cells(card);
		card.findViewById(R.id.tc_dialog_switch).performClick();
		// The switch control shows other cells, so the answer must follow the cells now shown.
		waitUntil("other cells", () -> !cells(card).equals(cells));
		answer(card, "player01");
		waitUntil("the protection on", () -> backend.serviceState("player01", "1001") == 1);
		settle();
		assertTrue(matrix.isChecked());
		assertFalse(card.isShowing());
	}

	@Test
	public void theMatrixCardCancelledOrAnsweredWrong() {
		registerPhone();
		String token = bindAccount("player01", 0);
		CheckBox box = open(VerProtectionActivity.class, "player01", token).findViewById(R.id.tc_web_login_protection_check);
		settle();
		box.performClick();
		Dialog card = challenge(R.id.tc_matrix_card_1);
		card.findViewById(R.id.tc_cancel).performClick();
		settle();
		assertFalse(box.isChecked());
		// Cancel leaves the box unchecked and asks nothing again.
		assertFalse("cancel asked again", dialog().isShowing());

		box.performClick();
		card = challenge(R.id.tc_matrix_card_1);
		for (int id : new int[] {R.id.tc_matrix_card_4, R.id.tc_matrix_card_5, R.id.tc_matrix_card_6}) {
			((EditText) card.findViewById(id)).setText("00");
		}
		card.findViewById(R.id.tc_confirm).performClick();
		waitUntil("the refusal", () -> "Wrong matrix card values".equals(prompt()));
		assertFalse(box.isChecked());
		// Wrong values are refused by the backend, and the service state stays at 2.
		assertEquals(2, backend.serviceState("player01", "1001"));

		dialog().dismiss();
		box.performClick();
		challenge(R.id.tc_matrix_card_1).findViewById(R.id.tc_confirm).performClick();
		// With the inputs empty, confirm fails locally with the matrix-card error.
		assertEquals(string(R.string.tc_dialog_error_matrix_card), prompt());
	}

	@Test
	public void leavingDuringTheTextMessageCountdownEndsIt() {
		registerPhone();
		String token = bindAccount("player03", 0);
		VerProtectionActivity v = open(VerProtectionActivity.class, "player03", token);
		settle();
		v.findViewById(R.id.tc_web_login_protection_check).performClick();
		challenge(R.id.tc_dialog_sms_code);
		// Finishes and destroys the screen while the text-message countdown runs, then lets more
		// than 60 s pass, which must not throw.
		v.finish();
		new Instrumentation().callActivityOnDestroy(v);
		pass(61000);
	}

	@Test
	public void protectionServicesListAndSwitch() {
		registerPhone();
		String token = bindAccount("player01", 0);
		ListView web = services(open(WebConsumeActivity.class, "player01", token));
		assertEquals(2, web.getAdapter().getCount());
		View bank = row(web, 0), site = row(web, 1);
		assertEquals("Web bank protection", text(bank, R.id.tc_protect_title));
		assertEquals(R.drawable.tc_checkbox_unpress, art(bank, R.id.tc_protect_check));
		// The bank row has a checkbox and no arrow, and the site row is the reverse: it opens a
		// form instead of switching.
		assertEquals(View.GONE, bank.findViewById(R.id.tc_protect_next).getVisibility());
		assertEquals(string(R.string.tc_web_consume_locking_ailin_green), text(site, R.id.tc_protect_title));
		assertEquals(View.GONE, site.findViewById(R.id.tc_protect_check).getVisibility());
		assertEquals(View.VISIBLE, site.findViewById(R.id.tc_protect_next).getVisibility());

		ProtectionActivity p = open(ProtectionActivity.class, null, token);
		assertEquals(string(R.string.tc_game_protec_title), text(p, R.id.tc_title));
		ListView games = services(p);
		assertEquals(3, games.getAdapter().getCount());
		assertEquals(R.drawable.tc_checkbox_press, art(row(games, 0), R.id.tc_protect_check));
		// Row 1 switches directly, while row 2 first asks for a matrix card.
		row(games, 1).findViewById(R.id.tc_protect_check).performClick();
		waitUntil("Mabinogi protected", () -> backend.serviceState("player01", "3002") == 1);
		settle();
		assertEquals(R.drawable.tc_checkbox_press, art(row(games, 1), R.id.tc_protect_check));
		row(games, 2).findViewById(R.id.tc_protect_check).performClick();
		answer(challenge(R.id.tc_matrix_card_1), "player01");
		waitUntil("trades protected", () -> backend.serviceState("player01", "3003") == 1);
	}

	@Test
	public void theTextMessageChallengeWithResend() {
		registerPhone();
		String token = bindAccount("player01", 0);
		ListView web = services(open(WebConsumeActivity.class, "player01", token));
		row(web, 0).findViewById(R.id.tc_protect_check).performClick();
		challenge(R.id.tc_dialog_sms_code).findViewById(R.id.tc_confirm).performClick();
		// Confirming with no code typed fails locally.
		assertEquals(string(R.string.tc_dialog_error_sms_code), prompt());

		row(web, 0).findViewById(R.id.tc_protect_check).performClick();
		Dialog sms = challenge(R.id.tc_dialog_sms_code);
		String first = backend.lastSms("player01");
		pass(1000);
		// The resend button counts down, reads the plain label after 61 s, and sends a new code
		// when clicked.
		assertTrue(text(sms, R.id.tc_again).startsWith(string(R.string.tc_again) + "("));
		pass(60000);
		assertEquals(string(R.string.tc_again), text(sms, R.id.tc_again));
		sms.findViewById(R.id.tc_again).performClick();
		waitUntil("a new code", () -> !first.equals(backend.lastSms("player01")));
		// The challenge dialog is fetched again, because after the resend the latest dialog is
		// read afresh.
		sms = challenge(R.id.tc_dialog_sms_code);
		((EditText) sms.findViewById(R.id.tc_dialog_sms_code)).setText(backend.lastSms("player01"));
		sms.findViewById(R.id.tc_confirm).performClick();
		waitUntil("web bank protection on", () -> backend.serviceState("player01", "2001") == 1);
		settle();
		assertEquals(R.drawable.tc_checkbox_press, art(row(web, 0), R.id.tc_protect_check));
	}

	@Test
	public void gameSiteServiceForm() throws Exception {
		registerPhone();
		String token = bindAccount("player01", 0);
		WebConsumeActivity w = open(WebConsumeActivity.class, "player01", token);
		ListView web = services(w);
		// Clicking row 1 opens WebConsumeAilinActivity.
		web.performItemClick(row(web, 1), 1, 1);
		Activity form = follow(w);
		assertTrue(form instanceof WebConsumeAilinActivity);
		form.findViewById(R.id.sp_sn).performClick();
		assertEquals(pick(1), text(form, R.id.sp_sn));
		form.findViewById(R.id.sp_server).performClick();
		assertEquals(pick(2), text(form, R.id.sp_server));
		form.findViewById(R.id.btn_submit_ailin_green).performClick();
		waitUntil("the success", () -> string(R.string.tc_submit_success).equals(prompt()));
		// Reads the first request the backend recorded, to check the fields the form sent.
		JSONObject sent = backend.resetRequests().get(0);
		assertEquals("player01", sent.getString("UserID"));
		assertEquals(token, sent.getString("UserToken"));
		assertEquals("2", sent.getString("service"));
		assertEquals("Ferghus", sent.getString("server"));
	}

	// ---- helpers ----

	/** Opens a screen with the extras its launcher in BindUserInfoActivity gives (UserID only where it puts one). */
	private <T extends Activity> T open(Class<T> cls, String userId, String token) {
		// UserID is added only when given, since some screens are opened with the token alone.
		Intent intent = new Intent(app, cls).putExtra("UserToken", token);
		if (userId != null) intent.putExtra("UserID", userId);
		return launch(cls, intent);
	}

	/** Lets every request the app has started so far come back and be handled. */
	private void settle() {
		boolean[] done = {false};
		// execute() queues the empty task on AsyncTask's default serial executor, behind every
		// task queued before it. Its onPostExecute is posted to the main looper after theirs, so
		// done turning true means that earlier AsyncTask work has run and been handled.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitUntil("the app's requests", () -> done[0]);
	}

	/** The text of the prompt dialog on screen, or null. */
	private String prompt() {
		Dialog d = dialog();
		// Looks for the prompt view in the dialog itself; a dialog that is not showing counts as
		// no prompt.
		View v = d == null || !d.isShowing() ? null : d.findViewById(R.id.tc_dialog_prompt);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Waits for the challenge dialog holding the given view. */
	private Dialog challenge(int id) {
		// The latest dialog is returned only when it is showing and holds the view, so an older
		// dialog still open is not taken.
		waitUntil("the challenge", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null);
		return dialog();
	}

	private static String cells(Dialog card) {
		// Joins the three cell labels with commas, so one string compares all three; answer splits
		// it back.
		return text(card, R.id.tc_matrix_card_1) + "," + text(card, R.id.tc_matrix_card_2) + "," + text(card, R.id.tc_matrix_card_3);
	}

	/** Types the account's matrix card values (from the stand-in's data file) of the cells shown, and confirms. */
	private static void answer(Dialog card, String userId) {
		try {
			// The path is relative to the working directory the tests run in.
			JSONArray accounts = new JSONObject(Files.readString(Path.of("stubs/backend/backend.json"))).getJSONArray("Accounts");
			JSONObject matrix = null;
			for (int i = 0; i < accounts.length(); i++) {
				// The last account with a matching UserID wins. If none matches, matrix stays null
				// and the lookup below throws.
				if (accounts.getJSONObject(i).getString("UserID").equals(userId)) matrix = accounts.getJSONObject(i).getJSONObject("Matrix");
			}
			String[] cells = cells(card).split(",");
			int[] inputs = {R.id.tc_matrix_card_4, R.id.tc_matrix_card_5, R.id.tc_matrix_card_6};
			for (int i = 0; i < 3; i++) {
				// The label's first character is the key into Matrix, and the rest is a 1-based
				// index into its space-separated values. For example, a label "B3" takes
				// matrix.getString("B").split(" ")[2].
				String value = matrix.getString(cells[i].substring(0, 1)).split(" ")[Integer.parseInt(cells[i].substring(1)) - 1];
				((EditText) card.findViewById(inputs[i])).setText(value);
			}
		} catch (Exception e) {
			// Checked I/O and JSON exceptions become a test failure, so callers need declare
			// nothing.
			throw new AssertionError(e);
		}
		card.findViewById(R.id.tc_confirm).performClick();
	}

	private void newPassword(Activity a, String password, String again) {
		((EditText) a.findViewById(R.id.tc_new_password)).setText(password);
		((EditText) a.findViewById(R.id.tc_new_password_again)).setText(again);
		a.findViewById(R.id.tc_confirm).performClick();
	}

	private ListView services(Activity a) {
		ListView list = a.findViewById(R.id.tc_list_protec);
		// The adapter is set only once the reply has been handled.
		waitUntil("the services", () -> list.getAdapter() != null);
		return list;
	}

	/** The list's row at i, as laid out on the screen now. */
	private static View row(ListView list, int i) {
		// A ListView makes no child rows until it is measured and laid out. Laying it out again
		// here also picks up adapter changes, such as new checkbox art after settle.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(i);
	}

	/** The drawable resource a view's background was made from. */
	private static int art(View row, int id) {
		// Uses Robolectric's record of the resource the drawable was loaded from.
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Taps row i of the open popup list; returns its text. */
	private String pick(int i) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.tv_popu_list);
		// Builds a fresh row for position i from the adapter, with no view to reuse.
		View item = list.getAdapter().getView(i, null, list);
		list.performItemClick(item, i, i);
		// Picking a row must close the popup.
		assertFalse(popup.isShowing());
		return text(item, R.id.tv_popu_item);
	}
}
