/*
 * Runs the app's screens in Robolectric against a local HTTP back end whose port comes from the
 * build's tc.url setting, with device id, line number and phone-state permission set before each
 * test. Screens opened with launch or follow are recorded, and syncTasks turns that record into a
 * single running task each time the looper runs. waitUntil and pass move the main looper's clock.
 * registerPhone, request and bindAccount talk straight to the back end in the app's own format,
 * reading and writing the keys the app keeps in "mobile_info", so tests can prepare state without
 * the UI. registerPhone must run before request or bindAccount, because both read the AppKey and
 * Token it stores.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the back-end stand-in, with the host's part a phone gives:
 * a device id, READ_PHONE_STATE, and a running-task list that follows the screens a test opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public abstract class AppTestCase {
	/**
	 * Given to TelephonyManager; SIMCardInfo reads it back, and bound-account queries are keyed by
	 * it.
	 */
	public static final String DEVICE_ID = "356938035643809";
	/** The stand-in's port, from the back-end setting the build gives the app (pom.xml). */
	public static final int PORT = java.net.URI.create(System.getProperty("tc.url")).getPort();
	protected Backend backend;
	protected Application app;
	/**
	 * Every activity launched, in launch order; syncTasks derives the task from it.
	 */
	private final List<Activity> screens = new ArrayList<>();

	@Before
	public void setUpPhone() {
		// Each test gets its own back end, stopped in tearDownBackend.
		backend = Backend.start(PORT);
		app = RuntimeEnvironment.getApplication();
		// Granted so the app's device-id read is allowed.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		// The registration form later shows this number pre-filled.
		shadowOf(tm).setLine1Number("13800138000");
		// Before any screen opens, the task holds only the launcher.
		syncTasks();
	}

	@After
	public void tearDownBackend() {
		backend.stop();
	}

	/** Builds the activity of the intent through its whole start, as the system would. */
	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// Recorded before setup, so the screen is already on top of the task when its own start-up
		// code queries running tasks.
		screens.add(c.get());
		syncTasks();
		c.setup();
		// Run again to reflect any screen that finished during start-up.
		syncTasks();
		return c.get();
	}

	@SuppressWarnings("unchecked")
	protected Activity launch(Intent intent) {
		try {
			// The intent must name an explicit component; the class is loaded from it.
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen the given one started last. */
	protected Activity follow(Activity from) {
		// getNextStartedActivity removes the intent it returns, so a second follow from the same
		// screen gets the next one or fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		return launch(intent);
	}

	/** One task: the first live screen at its base, the last one on top. */
	protected void syncTasks() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		List<Activity> live = new ArrayList<>();
		for (Activity a : screens) {
			// A child activity is reported as its parent; finished and destroyed screens are
			// dropped. Example: with the tab open and then the info screen, base is the tab and
			// top is the info screen; once the info screen finishes, both are the tab.
			if (!a.isFinishing() && !a.isDestroyed()) live.add(a.getParent() == null ? a : a.getParent());
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// With nothing live, base and top both name the launcher, as on a home screen.
		task.baseActivity = live.isEmpty() ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher")
				: live.get(0).getComponentName();
		task.topActivity = live.isEmpty() ? task.baseActivity : live.get(live.size() - 1).getComponentName();
		tasks.add(task);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The whole list is replaced on every call.
		shadowOf(am).setTasks(Collections.unmodifiableList(tasks));
	}

	/**
	 * Lets the main looper and the app's background work run until the condition holds; the app's
	 * clock moves on 10 ms a round, as time passes on a phone while it waits.
	 */
	protected void waitUntil(String what, BooleanSupplier condition) {
		// The 15 s limit is real time, separate from the looper clock. Each round adds 10 ms of
		// app time and sleeps 20 ms of real time so background threads can run; a condition true
		// after 3 rounds has seen 30 ms of app time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			pass(10);
			syncTasks();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Moves the app's clock on, running what was posted for that time. */
	protected void pass(long ms) {
		// idleFor runs tasks that fall due within the span, including delayed ones such as a 60 s
		// countdown.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	protected Dialog dialog() {
		// The latest dialog created, even if it has since been dismissed.
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull("no view " + id, v);
		// Fails on a missing view and throws ClassCastException on one that is not a TextView.
		return ((TextView) v).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/** Registers this phone as FirstLoadActivity does (100010) and stores its keys; the guide is seen. */
	protected void registerPhone() {
		try {
			// Read through the app's class, so it matches what the app sends.
			String deviceId = new SIMCardInfo(app).getNativeDeviceId();
			JSONObject json = new JSONObject().put("AppNo", deviceId).put("OsVersion", "Android_1.0");
			// The registration body is plain URL-encoded JSON, not encrypted; the reply supplies
			// AppKey and Token.
			JSONObject reply = new JSONObject(get("cd=100010&pm=" + URLEncoder.encode(json.toString(), "UTF-8")));
			app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE).edit()
					.putBoolean("Swtich", true).putBoolean("First", true)
					.putString("AppKey", reply.getString("AppKey"))
					.putString("Token", Utils.encryption(reply.getString("Token"), deviceId)).commit();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sends a coded request as the app does and returns the decrypted reply. */
	protected JSONObject request(String code, JSONObject json) {
		try {
			android.content.SharedPreferences prefs = app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
			// The decrypted token is the key both for encrypting the body and for decrypting the
			// reply. A null json sends an empty pm.
			String token = Utils.decryption(prefs.getString("Token", null), new SIMCardInfo(app).getNativeDeviceId());
			String pm = json == null ? "" : URLEncoder.encode(Utils.encryption(json.toString(), token), "UTF-8");
			// The reply body is decrypted as a whole before being parsed as JSON.
			return new JSONObject(Utils.decryption(get("ky=" + prefs.getString("AppKey", null) + "&cd=" + code + "&pm=" + pm), token));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Binds an account of the stand-in's data (password pass1234) into the given slot, as BindUserActivity keeps it. */
	protected String bindAccount(String userId, int slot) {
		try {
			// The password goes out as Utils.toMessageDigest of the plain text with 32. The reply
			// supplies UserToken, IsSafePhone and UserNo.
			JSONObject login = request("200010", new JSONObject().put("UserID", userId)
					.put("Password", Utils.toMessageDigest("pass1234", 32)));
			String userToken = login.getString("UserToken");
			// When IsSafePhone is -1, registration data is sent before the code is confirmed.
			if (login.getInt("IsSafePhone") == -1) {
				request("300010", new JSONObject().put("Name", "Li Lei").put("Card", "110101199001011234")
						.put("Phone", "13800138000").put("UserToken", userToken));
			}
			// Confirms with the latest SMS the back end issued to anyone, which is why bind calls
			// go one at a time.
			JSONObject done = request("300011", new JSONObject().put("Text", backend.lastSms()).put("UserToken", userToken));
			assertEquals(100, done.getInt("Success"));
			// Overwrites whatever the slot held; the slot number is the caller's choice.
			app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE).edit()
					.putString("UserID" + slot, userId).putString("UserNo" + slot, login.getString("UserNo"))
					.putString("UserToken" + slot, userToken).commit();
			return userToken;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private String get(String query) throws Exception {
		// Plain GET to the loopback address on PORT; the whole request is in the query.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/?" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The body is decoded as GBK.
			return new String(in.readAllBytes(), "GBK");
		}
	}

	protected String string(int id) {
		// Resolves the resource through the app, so tests compare against the same text the
		// screens show.
		return app.getString(id);
	}
}
