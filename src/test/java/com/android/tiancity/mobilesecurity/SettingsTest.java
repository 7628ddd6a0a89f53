package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;

import com.android.tiancity.mobilesecurity.activity.AboutSoftWareActivity;
import com.android.tiancity.mobilesecurity.activity.BaseActivity;
import com.android.tiancity.mobilesecurity.activity.FeedBackActivity;
import com.android.tiancity.mobilesecurity.activity.HelpActivity;
import com.android.tiancity.mobilesecurity.activity.HelpHtmlActivity;
import com.android.tiancity.mobilesecurity.activity.NewsSettingActivity;
import com.android.tiancity.mobilesecurity.activity.NewsShieldedActivity;
import com.android.tiancity.mobilesecurity.activity.PatternPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.SettingActivity;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.TCCommplatform;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings tab and the screens it opens. */
public class SettingsTest extends AppTestCase {
	/**
	 * Device id that the backend keys shield values by, as read back through backend.shield.
	 */
	private String appNo;
	/**
	 * Preferences the settings screens save accepted shield types into.
	 */
	private SharedPreferences info;

	@Before
	public void phone() {
		registerPhone();
		appNo = new SIMCardInfo(app).getNativeDeviceId();
		info = app.getSharedPreferences("mobile_info", 0);
	}

	private static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	/** Ticks or unticks a box and waits for the stand-in's answer. */
	private void change(BaseActivity screen, int id) {
		box(screen, id).performClick();
		// The test treats progressDialog returning to null as the reply having been handled, so
		// the box then shows its final state.
		waitUntil("the answer", () -> screen.progressDialog == null);
	}

	private NewsSettingActivity loadedSettings() {
		NewsSettingActivity settings = launch(NewsSettingActivity.class, null);
		// Opening the screen loads the current settings from the server, and the wait makes the
		// boxes reflect them.
		waitUntil("the settings", () -> settings.progressDialog == null);
		return settings;
	}

	private void serverShield(String type, int set) throws Exception {
		// Sets a shield value on the server directly, without a screen, and expects Success 100.
		assertEquals(100, request("500013", new JSONObject().put("Type", type).put("Set", set)).getInt("Success"));
	}

	private static void finishQueuedTasks() throws Exception {
		// SERIAL_EXECUTOR runs one task at a time in order, so this latch counts down only after
		// every earlier queued task has finished. Idling then runs their main-thread results.
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		assertTrue(queued.await(15, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateCheckOffersANewerVersionOrSaysThereIsNone() throws Exception {
		SettingActivity tab = launch(SettingActivity.class, null);
		pass(1000);
		finishQueuedTasks();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.tc_version_update_icon).getVisibility());
		tab.findViewById(R.id.tc_version_update).performClick();
		ArrayList<View> said = new ArrayList<>();
		// Collects the views in the dialog that show the no-update prompt, and exactly one must
		// match.
		dialog().getWindow().getDecorView().findViewsWithText(said, string(R.string.tc_not_version_update_prompt), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(dialog().isShowing() && said.size() == 1);
		dialog().findViewById(R.id.tc_ok).performClick();
		assertFalse(dialog().isShowing());

		backend.setVersionCode(2);
		boolean[] login = {false};
		// The callback records whether the update flow goes on to log in. It is reset to null at
		// the end so later tests do not call it.
		TCCommplatform.getInstance().tcLogin(app, () -> login[0] = true);
		SettingActivity newer = launch(SettingActivity.class, null);
		pass(1000);
		waitUntil("the update mark", () -> newer.findViewById(R.id.tc_version_update_icon).getVisibility() == View.VISIBLE);
		newer.findViewById(R.id.tc_version_update).performClick();
		waitUntil("the update dialog", () -> dialog() != null && dialog().findViewById(R.id.tc_update_name) != null);
		assertEquals("Security 1.1", text(dialog(), R.id.tc_update_name));
		// Later closes the offer, and clicking the row again shows it anew.
		dialog().findViewById(R.id.tc_later_update).performClick();
		newer.findViewById(R.id.tc_version_update).performClick();
		waitUntil("the update dialog again", () -> dialog().isShowing() && dialog().findViewById(R.id.tc_update) != null);
		dialog().findViewById(R.id.tc_update).performClick();
		// Update turns the dialog into a progress view and keeps it open.
		assertNotNull(dialog().findViewById(R.id.tc_update_progress));
		assertTrue(dialog().isShowing());
		assertFalse("went on to login", login[0]);
		TCCommplatform.getInstance().tcLogin(app, null);
	}

	@Test
	public void okAfterAFailedDownloadOnlyClosesTheDialog() {
		// Mounted external storage lets the download start. Stopping the backend just before
		// Update makes the download fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend.setVersionCode(2);
		boolean[] login = {false};
		TCCommplatform.getInstance().tcLogin(app, () -> login[0] = true);
		SettingActivity tab = launch(SettingActivity.class, null);
		waitUntil("the update mark", () -> tab.findViewById(R.id.tc_version_update_icon).getVisibility() == View.VISIBLE);
		tab.findViewById(R.id.tc_version_update).performClick();
		waitUntil("the update dialog", () -> dialog() != null && dialog().findViewById(R.id.tc_update) != null);
		backend.stop();
		dialog().findViewById(R.id.tc_update).performClick();
		waitUntil("the failure", () -> dialog().findViewById(R.id.tc_dialog_prompt) != null);
		assertEquals(string(R.string.tc_dialog_update_load_error), text(dialog(), R.id.tc_dialog_prompt));
		// OK on the failure only closes the dialog: three seconds later nothing has been started
		// and login was not called.
		dialog().findViewById(R.id.tc_ok).performClick();
		pass(3000);
		assertFalse("went on to login", login[0]);
		assertNull(shadowOf(tab).getNextStartedActivity());
		TCCommplatform.getInstance().tcLogin(app, null);
		// Restarts the backend for the tests that follow.
		backend = backend.start(PORT);
	}

	@Test
	public void theTabOpensItsScreens() {
		SettingActivity tab = launch(SettingActivity.class, null);
		// rows[i] opens screens[i], so the two arrays must keep the same length and order.
		int[] rows = {R.id.tc_news_setting, R.id.tc_start_password, R.id.tc_help, R.id.tc_feedback, R.id.tc_about_software};
		Class<?>[] screens = {NewsSettingActivity.class, PatternPasswordActivity.class, HelpActivity.class,
				FeedBackActivity.class, AboutSoftWareActivity.class};
		for (int i = 0; i < rows.length; i++) {
			tab.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void messageSettingsLoadAndChange() throws Exception {
		bindAccount("player01", 0);
		// The server holds 1 for type 6 when the screen loads. With that, the nighttime box loads
		// unticked and the other two load ticked.
		serverShield("6", 1);
		NewsSettingActivity settings = loadedSettings();
		assertTrue(box(settings, R.id.tc_receive_message).isChecked());
		assertTrue(box(settings, R.id.tc_shielding_login_key).isChecked());
		assertFalse(box(settings, R.id.tc_nighttime_setting).isChecked());

		// Unticking the login-key box sends 1 for type 5, and the nighttime click sends 2 for type
		// 6.
		change(settings, R.id.tc_shielding_login_key);
		assertEquals(Integer.valueOf(1), backend.shield(appNo, 5));
		assertFalse(box(settings, R.id.tc_shielding_login_key).isChecked());
		change(settings, R.id.tc_nighttime_setting);
		assertEquals(Integer.valueOf(2), backend.shield(appNo, 6));
		// The receive box covers both message types: unticking it sends 2 for type 1 and for type
		// 2.
		change(settings, R.id.tc_receive_message);
		assertEquals("[2, 2]", "[" + backend.shield(appNo, 1) + ", " + backend.shield(appNo, 2) + "]");
		assertFalse(box(settings, R.id.tc_receive_message).isChecked());
		// Accepted changes are saved, 1 under ShieldLoginKeyType and 2 under ShieldLoginType.
		assertEquals(1, info.getInt("ShieldLoginKeyType", 0));
		assertEquals(2, info.getInt("ShieldLoginType", 0));
	}

	@Test
	public void shieldingBothLoginAndSecurityUnticksTheReceiveBox() {
		bindAccount("player01", 0);
		// A controller is kept so the settings screen can be paused and resumed after the shielded
		// screen closes.
		ActivityController<NewsSettingActivity> c = Robolectric.buildActivity(NewsSettingActivity.class).setup();
		NewsSettingActivity settings = c.get();
		waitUntil("the settings", () -> settings.progressDialog == null);
		settings.findViewById(R.id.tc_news_message_setting).performClick();
		NewsShieldedActivity shielded = (NewsShieldedActivity) follow(settings);
		// With nothing shielded, both boxes load unticked.
		assertFalse(box(shielded, R.id.tc_news_login).isChecked());
		assertFalse(box(shielded, R.id.tc_news_security).isChecked());

		change(shielded, R.id.tc_news_login);
		change(shielded, R.id.tc_news_security);
		// Ticking each box sends 2 for its type.
		assertEquals(Integer.valueOf(2), backend.shield(appNo, 1));
		assertEquals(Integer.valueOf(2), backend.shield(appNo, 2));
		assertTrue(box(shielded, R.id.tc_news_security).isChecked());
		shielded.findViewById(R.id.tc_back).performClick();
		assertTrue(shielded.isFinishing());
		c.pause().resume();
		// After a pause and resume, with both types at 2, the receive box shows unticked.
		assertFalse(box(settings, R.id.tc_receive_message).isChecked());
	}

	@Test
	public void helpOpensEachTopicsPage() {
		HelpActivity help = launch(HelpActivity.class, null);
		// pages[i], buttons[i] and titles[i] belong together: button i opens a HelpHtmlActivity
		// titled titles[i] that loads /ppmobileapp/ followed by pages[i] and .html.
		String[] pages = {"m_yjyz", "m_xxtz", "m_ewmyz", "m_zhsd", "m_dtmyz", "m_xfsd", "m_jbbd", "m_yxsd", "m_xgmm", "m_yzbh", "m_pbjtm"};
		int[] buttons = {R.id.tc_help_1, R.id.tc_help_2, R.id.tc_help_3, R.id.tc_help_4, R.id.tc_help_5, R.id.tc_help_6,
				R.id.tc_help_7, R.id.tc_help_8, R.id.tc_help_9, R.id.tc_help_10, R.id.tc_help_11};
		int[] titles = {R.string.tc_help_1, R.string.tc_help_2, R.string.tc_help_3, R.string.tc_help_4, R.string.tc_help_5,
				R.string.tc_help_6, R.string.tc_help_7, R.string.tc_help_8, R.string.tc_help_9, R.string.tc_help_10, R.string.tc_help_11};
		for (int i = 0; i < buttons.length; i++) {
			help.findViewById(buttons[i]).performClick();
			Activity page = follow(help);
			assertTrue(page instanceof HelpHtmlActivity);
			assertEquals(string(titles[i]), text(page, R.id.tc_title));
			String url = shadowOf((WebView) page.findViewById(R.id.tc_webview)).getLastLoadedUrl();
			assertTrue(url, url.endsWith("/ppmobileapp/" + pages[i] + ".html"));
			// Back finishes each page before the next button is clicked.
			page.findViewById(R.id.tc_back).performClick();
			assertTrue(page.isFinishing());
		}
		help.findViewById(R.id.tc_back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void feedbackIsSentWithItsCategory() throws Exception {
		FeedBackActivity feedback = launch(FeedBackActivity.class, null);
		assertEquals(string(R.string.tc_feedback_class_1), text(feedback, R.id.tc_class));
		feedback.findViewById(R.id.tc_class).performClick();
		ListView classes = (ListView) dialog().findViewById(R.id.tc_dialog_list_class);
		// The category dialog lists five choices. Item 2 is the third, tc_feedback_class_3, and
		// picking it closes the dialog.
		assertEquals(5, classes.getAdapter().getCount());
		shadowOf(classes).performItemClick(2);
		assertFalse(dialog().isShowing());
		assertEquals(string(R.string.tc_feedback_class_3), text(feedback, R.id.tc_class));

		((EditText) feedback.findViewById(R.id.tc_content)).setText("  The QR login is great.  ");
		// Leading and trailing spaces are trimmed before sending, so Context arrives without them.
		feedback.findViewById(R.id.tc_submit).performClick();
		waitUntil("the answer", () -> feedback.progressDialog == null);
		assertEquals(string(R.string.tc_submit_success), text(dialog(), R.id.tc_dialog_prompt));
		JSONObject sent = backend.feedback().get(0);
		assertEquals("The QR login is great.", sent.getString("Context"));
		// Type is sent as the category's label text.
		assertEquals(string(R.string.tc_feedback_class_3), sent.getString("Type"));
	}

	@Test
	public void aboutShowsTheAgreementAndOpensHelp() {
		AboutSoftWareActivity about = launch(AboutSoftWareActivity.class, null);
		about.findViewById(R.id.tc_about_software_agreement).performClick();
		Dialog agreement = dialog();
		assertTrue(agreement.isShowing());
		// OK closes the agreement. The help link then starts HelpActivity and finishes the about
		// screen.
		agreement.findViewById(R.id.tc_dialog_btn_ok).performClick();
		assertFalse(agreement.isShowing());
		about.findViewById(R.id.tc_about_software_help).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertTrue(about.isFinishing());

		// A new instance is needed because the first one is finishing.
		AboutSoftWareActivity again = launch(AboutSoftWareActivity.class, null);
		again.findViewById(R.id.tc_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void feedbackMustBeOneTo450Characters() throws Exception {
		FeedBackActivity feedback = launch(FeedBackActivity.class, null);
		EditText content = (EditText) feedback.findViewById(R.id.tc_content);
		// Spaces alone count as empty, and 451 characters is over the limit. Each shows its own
		// error, and OK closes it before the next try.
		String[] texts = {"   ", "x".repeat(451)};
		int[] errors = {R.string.tc_feedback_content_null, R.string.tc_feedback_content_length};
		for (int i = 0; i < texts.length; i++) {
			content.setText(texts[i]);
			feedback.findViewById(R.id.tc_submit).performClick();
			assertEquals(string(errors[i]), text(dialog(), R.id.tc_dialog_prompt));
			dialog().findViewById(R.id.tc_ok).performClick();
		}
		content.setText("x".repeat(450));
		feedback.findViewById(R.id.tc_submit).performClick();
		waitUntil("the answer", () -> feedback.progressDialog == null);
		assertEquals(1, backend.feedback().size());
		assertEquals(450, backend.feedback().get(0).getString("Context").length());
	}

	@Test
	public void aRefusedSettingGoesBackWithTheReason() {
		// No account is bound: the stand-in refuses shield changes.
		NewsSettingActivity settings = loadedSettings();
		change(settings, R.id.tc_shielding_login_key);
		assertTrue(box(settings, R.id.tc_shielding_login_key).isChecked());
		assertEquals("Bind an account to this phone first", text(dialog(), R.id.tc_dialog_prompt));
		assertFalse(info.contains("ShieldLoginKeyType"));

		// The shielded screen takes its starting values from these extras, 1 for both types.
		Intent extras = new Intent().putExtra("ShieldLoginType", 1).putExtra("ShieldSecurityType", 1);
		NewsShieldedActivity shielded = launch(NewsShieldedActivity.class, extras);
		change(shielded, R.id.tc_news_security);
		// The security box goes back to unticked, and the server's value for type 2 stays at 1.
		assertFalse(box(shielded, R.id.tc_news_security).isChecked());
		assertEquals("Bind an account to this phone first", text(dialog(), R.id.tc_dialog_prompt));
		assertEquals(Integer.valueOf(1), backend.shield(appNo, 2));
	}

	@Test
	public void aRefusedSettingIsNotSavedWithTheNextChange() {
		// No account is bound yet: the stand-in refuses the first changes.
		NewsSettingActivity settings = loadedSettings();
		// This change and the login change below are refused because no account is bound yet.
		change(settings, R.id.tc_shielding_login_key);
		NewsShieldedActivity shielded = launch(NewsShieldedActivity.class,
				new Intent().putExtra("ShieldLoginType", 1).putExtra("ShieldSecurityType", 1));
		change(shielded, R.id.tc_news_login);
		bindAccount("player01", 0);
		change(settings, R.id.tc_nighttime_setting);
		// After binding, the nighttime change is accepted and saves ShieldLoginKeyType as 2, not
		// the 1 an accepted login-key untick saves. The refused untick was therefore not carried
		// along.
		assertEquals(2, info.getInt("ShieldLoginKeyType", 0));
		change(shielded, R.id.tc_news_security);
		// In the same way, the refused login change leaves ShieldLoginType at 1, while the
		// accepted security change saves 2.
		assertEquals(1, info.getInt("ShieldLoginType", 0));
		assertEquals(2, info.getInt("ShieldSecurityType", 0));

		String key = settings.mAppKey;
		settings.mAppKey = "unknown"; // the stand-in answers an unknown device with an empty reply
		change(settings, R.id.tc_shielding_login_key);
		// An empty reply also counts as a refusal, so the box reverts.
		assertTrue(box(settings, R.id.tc_shielding_login_key).isChecked());
		// Restoring the key lets the next change go through for the registered device.
		settings.mAppKey = key;
		change(settings, R.id.tc_nighttime_setting);
		// The value saved with it is still 2, ignoring the change that got the empty reply.
		assertEquals(2, info.getInt("ShieldLoginKeyType", 0));
	}

	@Test
	public void anUpdateFileWithANonNumericVersionOffersNoUpdate() throws Exception {
		// The backend is stopped so that a plain HTTP server can take its port.
		backend.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", ex -> {
			// Every path, the update file included, gets XML whose versionCode "1.1" is not an
			// integer.
			byte[] xml = "<update><versionCode>1.1</versionCode></update>".getBytes("UTF-8");
			// The content length has to be sent before the body is written.
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		server.start();
		try {
			SettingActivity tab = launch(SettingActivity.class, null);
			pass(1000);
			finishQueuedTasks();
			// With a version that is not a number, the mark stays hidden.
			assertEquals(View.INVISIBLE, tab.findViewById(R.id.tc_version_update_icon).getVisibility());
		} finally {
			// stop(0) frees the port at once, so the backend can start again for later tests.
			server.stop(0);
			backend = Backend.start(PORT);
		}
	}

	@Test
	public void theReceiveBoxIsUntickedOnlyWhenBothKindsAreShielded() throws Exception {
		bindAccount("player01", 0);
		// Shielding type 1 alone keeps the receive box ticked, and shielding type 2 as well
		// unticks it. Each loadedSettings call opens a fresh screen that loads the server values.
		serverShield("1", 2);
		assertTrue(box(loadedSettings(), R.id.tc_receive_message).isChecked());
		serverShield("2", 2);
		assertFalse(box(loadedSettings(), R.id.tc_receive_message).isChecked());
	}
}
