/*
 * Robolectric tests of the password tab group and QR login. The six-digit dynamic code and its
 * countdown are recomputed independently with the JVM's AES and MD5, using the stored device token
 * and the server-clock offset. Other tests cover switching among the group's three child screens
 * and reopening on the last one, key login's network button and Wi-Fi dialog, and the
 * scan-instructions screen. QR login is driven by handing the capture activity synthetic camera
 * preview frames. Setup comes from AppTestCase's helpers (registerPhone, bindAccount, launch,
 * waitUntil, dialog, follow, backend), and assertions on the group go through whichever child it
 * currently shows.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.tiancity.mobilesecurity.activity.DimCodeLoginActivity;
import com.android.tiancity.mobilesecurity.activity.DimCodePromptActivity;
import com.android.tiancity.mobilesecurity.activity.DimensionalCodeActivity;
import com.android.tiancity.mobilesecurity.activity.KeyLoginActivity;
import com.android.tiancity.mobilesecurity.activity.PasswordGroupTab;
import com.android.tiancity.mobilesecurity.activity.PasswordSecurityActivity;
import com.android.tiancity.mobilesecurity.core.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class CodesTest extends AppTestCase {

	/**
	 * The preferences file holding the device state these tests read or seed: Token, Date (the
	 * server-clock offset) and LastActivity.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
	}

	/**
	 * Every call launches a new group, so a second call in one test shows which child the group
	 * reopens on.
	 */
	private PasswordGroupTab group() {
		return launch(PasswordGroupTab.class, new Intent(app, PasswordGroupTab.class));
	}

	/**
	 * The group itself has no content views; finds and clicks go through the child activity it
	 * currently hosts.
	 */
	private static Activity shown(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	// ---- the dynamic code

	/** The rule of api.md §5, on the JVM's own AES and MD5. */
	private static String expectedCode(String token, long at) throws Exception {
		// Minute precision in the default time zone, so the expected code stays the same for a
		// whole minute.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(at);
		// The plaintext is the minute string followed by the token, and the token itself is the
		// AES key, so its UTF-8 form must be 16, 24 or 32 bytes or init throws.
		String b64 = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, token, (time + token).getBytes("UTF-8")));
		StringBuilder hex = new StringBuilder();
		// Uppercase hex of the MD5 of the Base64 text, always 32 characters, so every index read
		// below is in range.
		for (byte b : MessageDigest.getInstance("MD5").digest(b64.getBytes("UTF-8"))) hex.append(String.format("%02X", b));
		StringBuilder code = new StringBuilder();
		// Each chosen hex character becomes one digit as its value mod 10: 'C' (12) gives 2, 'F'
		// (15) gives 5, '7' gives 7.
		for (int i : new int[] {2, 9, 13, 19, 25, 27}) code.append(Integer.parseInt(hex.substring(i, i + 1), 16) % 10);
		return code.toString();
	}

	/**
	 * AES-CBC with PKCS5 padding and a fixed IV; one helper both encrypts the code's input and
	 * decrypts the stored token.
	 */
	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		byte[] iv = {(byte) 0xC8, (byte) 0xDD, (byte) 0xA2, 0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xBE,
				0x63, (byte) 0xB3, (byte) 0xBA, (byte) 0xA7, 0x28, (byte) 0xDC, 0x52, (byte) 0xFF};
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/**
	 * The stored Token is Base64 of AES ciphertext under a fixed key, and decrypting it yields the
	 * token the code is built from; before registerPhone the preference is null and decoding it
	 * throws.
	 */
	private String deviceToken() throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE, "3569380356438090",
				Base64.getDecoder().decode(prefs().getString("Token", null))), "UTF-8");
	}

	/**
	 * Joins the six digit views in order, so the result compares directly with expectedCode.
	 */
	private static String digits(View root) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.tc_password_1, R.id.tc_password_2, R.id.tc_password_3,
				R.id.tc_password_4, R.id.tc_password_5, R.id.tc_password_6}) s.append(text(root, id));
		return s.toString();
	}

	@Test
	public void dynamicCodeFollowsTokenClockAndOffset() throws Exception {
		registerPhone();
		String token = deviceToken();
		group(); // the first screen of a run is slow to build; the timed one comes next
		// A server clock three hours ahead, at second 54 of its minute.
		long now = System.currentTimeMillis();
		// Floors server time to its minute, then adds 54 s: if now + 3 h is 10:20:17.400, the
		// target is 10:20:54.000 and the offset is 3 h + 36.6 s. That leaves about six seconds
		// before the minute rolls over, inside the later wait.
		long offset = (now + 3 * 3600_000L) / 60_000 * 60_000 + 54_000 - now;
		// Written before the timed screen opens, so that screen reads the new offset.
		prefs().edit().putLong("Date", offset).commit();

		View tab = shown(group()).getWindow().getDecorView();
		// Server time read right after the screen is built; second 54 leaves room for both to fall
		// in the same minute.
		long at = System.currentTimeMillis() + offset;
		String first = digits(tab);
		assertEquals(expectedCode(token, at), first);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(at);
		String count = text(tab, R.id.tc_count_down_text);
		assertTrue(count, count.endsWith(string(R.string.tc_second)));
		// Strips the unit suffix to get the bare number of seconds left, e.g. 6.
		int left = Integer.parseInt(count.substring(0, count.length() - string(R.string.tc_second).length()));
		// The countdown is the seconds left in the server minute: at second 54 it should read 6,
		// allowing one second for a tick between readings.
		assertTrue(count, Math.abs(60 - cal.get(Calendar.SECOND) - left) <= 1);

		// The digits change once the server minute rolls over, a few seconds from now.
		waitUntil("the next minute's code", () -> !digits(tab).equals(first));
		// The new code is recomputed from the current server time, not the earlier one.
		assertEquals(expectedCode(token, System.currentTimeMillis() + offset), digits(tab));
	}

	// ---- switching inside the tab

	@Test
	public void switchesInsideTheTabAndReopensOnTheLast() {
		registerPhone();
		PasswordGroupTab group = group();
		// A fresh registration opens on the dynamic-code screen.
		assertTrue(shown(group) instanceof PasswordSecurityActivity);
		shown(group).findViewById(R.id.tc_key_login).performClick();
		assertTrue(shown(group) instanceof KeyLoginActivity);
		assertNotNull(shown(group).findViewById(R.id.tc_conn_network));
		shown(group).findViewById(R.id.tc_dimensional_code).performClick();
		assertTrue(shown(group) instanceof DimensionalCodeActivity);
		assertNotNull(shown(group).findViewById(R.id.tc_dimensional_code_btn));

		// Reopening lands on the last child shown, and switching back to the dynamic code stores
		// 0, the index tests use for that screen.
		PasswordGroupTab again = group();
		assertTrue(shown(again) instanceof DimensionalCodeActivity);
		shown(again).findViewById(R.id.tc_dynamic_code).performClick();
		assertTrue(shown(again) instanceof PasswordSecurityActivity);
		assertEquals(0, prefs().getInt("LastActivity", -1));
	}

	// ---- key login's network check

	/** Mobile data off, Wi-Fi connected or not. */
	private static void wifi(ConnectivityManager cm, boolean on) {
		// Both the mobile and the Wi-Fi entries are replaced, so only the requested Wi-Fi state
		// can make the app see a network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void keyLoginShowsTheNetworkAndOpensWifiSettingsWhenOffline() {
		registerPhone();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi(cm, false);
		// LastActivity 2 opens the group straight on key login.
		prefs().edit().putInt("LastActivity", 2).commit();
		PasswordGroupTab group = group();
		Button conn = (Button) shown(group).findViewById(R.id.tc_conn_network);
		assertEquals(string(R.string.tc_network_not_conn), conn.getText().toString());
		assertTrue(conn.isEnabled());
		// Offline: an enabled red button with the not-connected text.
		assertEquals(app.getColor(R.color.tc_red), conn.getCurrentTextColor());

		// While offline, a click shows a confirm dialog; confirming closes it and starts Wi-Fi
		// settings from the group.
		conn.performClick();
		Dialog d = dialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.tc_confirm).performClick();
		assertFalse(d.isShowing());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(group).getNextStartedActivity().getAction());

		// The screen's own refresh notices Wi-Fi coming up; waitUntil only polls, and the
		// connected state disables the button.
		wifi(cm, true);
		waitUntil("the refresh", () -> !conn.isEnabled());
		assertEquals(string(R.string.tc_network_conn), conn.getText().toString());
	}

	// ---- scan instructions

	@Test
	public void scanInstructionsOpenTheScannerAndCanBeSkippedLater() {
		// No registration is needed here; LastActivity 1 opens the group on the QR-code screen.
		prefs().edit().putInt("LastActivity", 1).commit();
		PasswordGroupTab group = group();
		shown(group).findViewById(R.id.tc_dimensional_code_btn).performClick();
		// The group starts the prompt, which is built on its own so the activities it starts can
		// be read from its shadow.
		Intent toPrompt = shadowOf(group).getNextStartedActivity();
		ActivityController<DimCodePromptActivity> c = Robolectric.buildActivity(DimCodePromptActivity.class, toPrompt).setup();
		// Ticking the check box before starting makes later opens skip the instructions.
		c.get().findViewById(R.id.tc_check).performClick();
		c.get().findViewById(R.id.tc_start_scanning).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(CaptureActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// Tears the first prompt down so the second launch builds a new one.
		c.pause().stop().destroy();

		// The same intent again: the prompt finishes at once without showing its layout and goes
		// straight to the scanner.
		Activity again = launch(toPrompt);
		assertTrue(again.isFinishing());
		assertNull(again.findViewById(R.id.tc_start_scanning));
		assertEquals(CaptureActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- QR-code login

	/** The system makes the preview surface; the scanner then opens the camera. */
	private Camera camera(Activity capture) {
		// Robolectric never creates surfaces itself, so the holder's registered callbacks are
		// called by hand; they are copied first in case one changes the list while it is walked.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.tc_preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
		// Reads the scanner's private mCamera; a running preview means frames given to show will
		// reach its callback.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** An NV21 preview frame of the camera's size: white, with the text's QR code in black if given. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 holds w*h luma bytes, then w*h/2 interleaved chroma bytes: 640x480 gives 307200 +
		// 153600 = 460800. Luma 255 is white and chroma 128 is neutral.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 255);
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (text != null) {
			// The 300x300 code is centred with offsets (w-300)/2 and (h-300)/2, so the preview
			// must be at least 300 pixels each way or the index runs out of the luma plane.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y)) nv21[(y + (h - 300) / 2) * w + x + (w - 300) / 2] = 0;
		}
		return nv21;
	}

	/** The camera hands a one-shot preview callback the frame, if one is set and it is previewing. */
	private static void show(Camera camera, byte[] frame) {
		// Frames go out only while previewing; clearing the callback afterwards makes it one-shot,
		// as the scanner expects, so each frame is decoded once.
		if (shadowOf(camera).isPreviewing()) {
			shadowOf(camera).invokePreviewCallback(frame);
			camera.setPreviewCallback(null);
		}
	}

	private Dialog scan(Activity capture, String text) throws Exception {
		Camera camera = camera(capture);
		show(camera, frame(camera, text));
		// Decoding runs off the main thread, so the result dialog is waited for.
		waitUntil("a dialog", () -> dialog() != null && dialog().isShowing());
		return dialog();
	}

	private Activity loginWith(Activity capture, String text) throws Exception {
		// The account list's first row must be the bound account; choosing it finishes the scanner
		// and starts the login screen that follow returns.
		ListView users = (ListView) scan(capture, text).findViewById(R.id.tc_dialog_list_user);
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("player01", text(row, R.id.tc_dialog_name_item));
		users.performItemClick(row, 0, 0);
		assertTrue(capture.isFinishing());
		return follow(capture);
	}

	@Test
	public void scanningTheLoginPagesCodeLogsInWithTheChosenAccount() throws Exception {
		registerPhone();
		bindAccount("player01", 0);
		// The text a login page would encode; qrLogin(session) later tells which account used it.
		String session = backend.newQrSession();
		Activity login = loginWith(launch(CaptureActivity.class, new Intent(app, CaptureActivity.class)), session);
		assertTrue(login instanceof DimCodeLoginActivity);
		// The loading animation runs while the login request is under way.
		assertTrue(((AnimationDrawable) login.findViewById(R.id.tc_image_load).getBackground()).isRunning());
		waitUntil("the login", login::isFinishing);
		assertEquals("player01", backend.qrLogin(session));
	}

	@Test
	public void anUnknownCodeShowsTheServersReason() throws Exception {
		registerPhone();
		bindAccount("player01", 0);
		// A text the server does not know: the login screen hides the loading image, shows the
		// server's reason and stays open.
		Activity login = loginWith(launch(CaptureActivity.class, new Intent(app, CaptureActivity.class)), "NOT-A-LOGIN-SESSION");
		waitUntil("the reply", () -> login.findViewById(R.id.tc_image_load).getVisibility() == View.GONE);
		assertEquals("The QR code has expired", text(login, R.id.tc_string_load));
		assertFalse(login.isFinishing());
	}

	@Test
	public void withoutACodeInViewOrAfterClosingTheListItKeepsScanning() throws Exception {
		registerPhone();
		bindAccount("player01", 0);
		String session = backend.newQrSession();
		Activity capture = launch(CaptureActivity.class, new Intent(app, CaptureActivity.class));
		Camera camera = camera(capture);
		// A blank frame decodes to nothing, so the scanner keeps previewing and sets a new
		// callback; the loop offers the code until a dialog appears.
		show(camera, frame(camera, null));
		byte[] code = frame(camera, session);
		waitUntil("the next frame decoded", () -> {
			show(camera, code);
			return dialog() != null && dialog().isShowing();
		});
		// Cancelling the account list resumes scanning and the same code decodes again, but with
		// no account chosen the session is never logged in.
		dialog().cancel();
		waitUntil("the code decoded again", () -> {
			show(camera, code);
			return dialog() != null && dialog().isShowing();
		});
		assertNull(backend.qrLogin(session));
	}

	@Test
	public void scanningWithNoBoundAccountAsksToBindOne() throws Exception {
		registerPhone();
		// With no bound account, the decoded code brings a dialog asking to bind one.
		Dialog d = scan(launch(CaptureActivity.class, new Intent(app, CaptureActivity.class)), backend.newQrSession());
		assertEquals(string(R.string.tc_scan_failed), text(d, R.id.tc_dialog_prompt));
	}

	@Test
	public void anUnreachableServerShowsTheNetworkDialog() {
		registerPhone();
		// With the server stopped the request fails; Param is passed in the query form a scanned
		// code carries.
		backend.stop();
		Intent intent = new Intent(app, DimCodeLoginActivity.class).putExtra("Param", "ky=k&cd=200015&pm=");
		Activity login = launch(intent);
		waitUntil("the dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(string(R.string.tc_network_anomaly), text(dialog(), R.id.tc_dialog_prompt));
		// The network dialog appears and the login screen stays open.
		assertFalse(login.isFinishing());
	}
}
