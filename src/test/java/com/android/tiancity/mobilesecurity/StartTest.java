/*
 * Robolectric tests that walk the app's start chain screen by screen against the backend held by
 * AppTestCase. The chain runs from the launcher intent through the guide pager, the first-load
 * screen with its update and registration steps, the agreement dialog, the password gate and the
 * main tabs. Each step hands over through an activity started by the one before, and follow picks
 * that activity up. Background work is awaited with waitUntil on a visible condition, never by
 * sleeping. The show helpers print each screen's visible texts so a run can be read like the
 * user's view.
 */
package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.activity.FirstLoadActivity;
import com.android.tiancity.mobilesecurity.activity.LoadPasswordActivity;
import com.android.tiancity.mobilesecurity.activity.MainTabActivity;
import com.android.tiancity.mobilesecurity.activity.SettingActivity;
import com.android.tiancity.mobilesecurity.activity.SwitchActivity;
import com.android.tiancity.mobilesecurity.wedget.SwitchLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The start chain: guide, update check, registration, agreement, the gate, the main tabs. */
public class StartTest extends AppTestCase {

	/**
	 * The first start as a new user walks it, printing what each screen shows; the README's start
	 * command runs this test.
	 */
	@Test
	public void firstStartWalk() {
		// Launches through the package's launcher intent, so the manifest decides the first
		// screen; the next line pins it to SwitchActivity.
		Activity guide = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(guide instanceof SwitchActivity);
		show(guide);
		SwitchLayout pager = (SwitchLayout) guide.findViewById(R.id.tc_switch_layout);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.tc_linear_layout);
		// There is one dot per pager page. The dot of the page being shown is disabled, which is
		// what the following asserts use to tell the current page.
		assertEquals(pager.getChildCount(), dots.getChildCount());
		assertFalse(dots.getChildAt(0).isEnabled());
		// Clicking the third dot jumps straight to page 2, so its dot turns disabled and the first
		// dot turns enabled again.
		dots.getChildAt(2).performClick();
		assertFalse(dots.getChildAt(2).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		// Returns to page 0, so the swipes below start from the first page and each one can be
		// checked to move exactly one page.
		dots.getChildAt(0).performClick();
		swipe(pager);
		assertFalse("a swipe moves one page", dots.getChildAt(1).isEnabled());
		swipe(pager);
		assertFalse(dots.getChildAt(2).isEnabled());
		// After two swipes the pager sits on its last page, yet nothing has been started; only the
		// next swipe past the end finishes the guide.
		assertNull(shadowOf(guide).getNextStartedActivity());
		swipe(pager);
		assertTrue(guide.isFinishing());

		Activity first = follow(guide);
		assertTrue(first instanceof FirstLoadActivity);
		Button start = (Button) first.findViewById(R.id.tc_start);
		// Registration runs in the background against the backend, and the start button stays
		// disabled until it is done, so the test waits on the button.
		waitUntil("registration", () -> start.isEnabled());
		show(first);
		// A successful registration leaves the AppKey and Token from the backend in the
		// mobile_info preferences.
		assertNotNull(prefs().getString("AppKey", null));
		assertNotNull(prefs().getString("Token", null));

		first.findViewById(R.id.tc_agreement).performClick();
		Dialog agreement = dialog();
		assertTrue(agreement.isShowing());
		show(agreement.getWindow().getDecorView());
		agreement.findViewById(R.id.tc_dialog_btn_ok).performClick();
		assertFalse(agreement.isShowing());

		// With the agreement box unticked, start only shows a dialog whose prompt is
		// tc_load_check_error; the activity goes nowhere.
		start.performClick();
		assertEquals(string(R.string.tc_load_check_error), text(dialog(), R.id.tc_dialog_prompt));
		((CheckBox) first.findViewById(R.id.tc_check)).setChecked(true);
		start.performClick();
		Activity gate = follow(first);
		assertTrue(gate instanceof LoadPasswordActivity);
		// The gate goes on to the tabs without any input from the test.
		Activity tabs = follow(gate);
		assertTrue(tabs instanceof MainTabActivity);
		show(tabs);
	}

	@Test
	public void updateIsOfferedAndDownloaded() throws Exception {
		// The download is saved under the external storage directory, so storage must read as
		// mounted for the update to be fetched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes the backend's version.xml report versionCode 2, which the first-load screen here
		// treats as an update to offer before registering.
		backend.setVersionCode(2);
		Activity first = launch(FirstLoadActivity.class, new Intent());
		waitUntil("the update prompt", () -> dialog() != null && dialog().findViewById(R.id.tc_update_name) != null);
		Dialog prompt = dialog();
		assertEquals("Security 1.1", text(prompt, R.id.tc_update_name));
		prompt.findViewById(R.id.tc_update).performClick();
		Dialog download = dialog();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.tc_update_progress);
		// The getMax() > 0 check matters because before the download starts, max and progress can
		// both be 0 and would compare equal.
		waitUntil("the download", () -> bar.getMax() > 0 && bar.getProgress() == bar.getMax());
		assertEquals("100%", text(download, R.id.tc_result));
		File apk = new File(Environment.getExternalStorageDirectory(), "MobileSecurity.apk");
		// The saved file's length equals the bar's maximum, which ties that maximum to the number
		// of bytes downloaded.
		assertEquals(bar.getMax(), apk.length());
		// The stand-in's file is no package signed as this app, so nothing is installed.
		assertTrue(download.isShowing());
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	@Test
	public void laterUpdateGoesOnToRegistration() {
		// Storage is not mounted here because choosing later never downloads anything.
		backend.setVersionCode(2);
		Activity first = launch(FirstLoadActivity.class, new Intent());
		waitUntil("the update prompt", () -> dialog() != null && dialog().findViewById(R.id.tc_later_update) != null);
		dialog().findViewById(R.id.tc_later_update).performClick();
		waitUntil("registration", () -> first.findViewById(R.id.tc_start).isEnabled());
	}

	@Test
	public void cancelRightAfterUpdateGoesOnToRegistration() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend.setVersionCode(2);
		Activity first = launch(FirstLoadActivity.class, new Intent());
		waitUntil("the update prompt", () -> dialog() != null && dialog().findViewById(R.id.tc_update) != null);
		dialog().findViewById(R.id.tc_update).performClick();
		Dialog download = dialog();
		download.findViewById(R.id.tc_update_cancel).performClick();
		assertFalse(download.isShowing());
		waitUntil("registration", () -> first.findViewById(R.id.tc_start).isEnabled());
		// Cancelled right after the update tap, the bar never advanced before registration went
		// on.
		assertEquals(0, ((ProgressBar) download.findViewById(R.id.tc_update_progress)).getProgress());
	}

	@Test
	public void registrationWithTheServerDownOffersNetworkSettings() {
		// Stops the server, so registration fails and the network dialog appears instead of an
		// enabled start button.
		backend.stop();
		Activity first = launch(FirstLoadActivity.class, new Intent());
		waitUntil("the network dialog", () -> dialog() != null && dialog().findViewById(R.id.tc_cancel) != null);
		assertFalse(first.findViewById(R.id.tc_start).isEnabled());
		// The First flag stays false, so a failed registration does not count as a completed first
		// start.
		assertFalse(prefs().getBoolean("First", false));
		dialog().findViewById(R.id.tc_cancel).performClick();
		assertTrue(first.isFinishing());
		// Starts a fresh server on PORT and stores it back in the shared field, since stop leaves
		// the old instance unusable.
		backend = backend.start(PORT);
	}

	@Test
	public void secondStartGoesStraightToTheTabs() {
		// With the phone already registered, the launcher screen finishes at once and the guide is
		// skipped.
		registerPhone();
		Activity sw = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(sw.isFinishing());
		Activity first = follow(sw);
		// The start button is hidden for a returning user, who is forwarded to the gate without
		// any click, so the test waits for the started activity to appear.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.tc_start).getVisibility());
		waitUntil("the gate", () -> shadowOf(first).peekNextStartedActivity() != null);
		Activity gate = follow(first);
		assertTrue(gate instanceof LoadPasswordActivity);
		assertTrue(follow(gate) instanceof MainTabActivity);
	}

	@Test
	public void tabsSwitchAndTheLastOneIsRemembered() {
		registerPhone();
		// A stored TabLastActivity of 3 makes the tabs open on the settings tab, as the checked
		// tc_radio_setting shows.
		prefs().edit().putInt("TabLastActivity", 3).commit();
		MainTabActivity tabs = launch(MainTabActivity.class, new Intent());
		TabHost host = tabs.getTabHost();
		assertTrue(((RadioButton) tabs.findViewById(R.id.tc_radio_setting)).isChecked());
		// Reads the component behind the current tab's content intent; a missing tab spec yields
		// null, so the assert fails with a message rather than a NullPointerException.
		assertEquals(SettingActivity.class.getName(), shadowOf(host).getCurrentTabSpec() == null ? null
				: org.robolectric.Shadows.shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		((RadioButton) tabs.findViewById(R.id.tc_radio_news)).performClick();
		assertEquals("TabNews", host.getCurrentTabTag());
		((RadioButton) tabs.findViewById(R.id.tc_radio_bind)).performClick();
		assertEquals("TabBind", host.getCurrentTabTag());
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
	}

	/** A slow drag from right to left across most of the pager. */
	private void swipe(View pager) {
		// Every event shares the down time t. For a 100 px wide pager the finger goes down at
		// x=90, moves to 70, 50, 30 and 10 at 500 ms steps, and lifts at 10 after 2500 ms.
		// pass(600) runs before the caller checks the dots.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, to, y, 0));
		pass(600);
	}

	private void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		show(a.getWindow().getDecorView());
	}

	/** Prints the visible texts of a screen, as a user reads them. */
	private void show(View v) {
		// Skips invisible and gone views together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		// Prints only non-empty texts and marks the disabled ones, so greyed-out controls are
		// visible in the output.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + v.getClass().getSimpleName() + (v.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
		}
	}
}
