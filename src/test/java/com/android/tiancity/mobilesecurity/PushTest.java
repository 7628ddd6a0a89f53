package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.tiancity.mobilesecurity.activity.MainTabActivity;
import com.android.tiancity.mobilesecurity.activity.NewsActivity;
import com.android.tiancity.mobilesecurity.activity.NewsContentActivity;
import com.android.tiancity.mobilesecurity.activity.NewsWebContentActivity;
import com.android.tiancity.mobilesecurity.activity.PushMessageActivity;
import com.android.tiancity.mobilesecurity.service.PushMessageReceiver;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.baidu.android.pushservice.PushConstants;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The test plays the push service, sending the app's receiver the intents the service sends. */
public class PushTest extends AppTestCase {
	/**
	 * Device id of the phone, the key that backend.pushRegistration looks up.
	 */
	private String appNo;

	@Before
	public void phone() {
		// Every test needs a registered phone, and the id read next is the one the backend files
		// this phone under.
		registerPhone();
		appNo = new SIMCardInfo(app).getNativeDeviceId();
	}

	private void push(Intent intent) {
		// setPackage limits the broadcast to this app's receivers. Idling the main looper then
		// runs the queued work, so the intent has been handled by the time push returns.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shorthand for a push with one string extra, the form of message and notification-click
	 * texts.
	 */
	private void push(String action, String extra, String text) {
		push(new Intent(action).putExtra(extra, text));
	}

	/** Opens the login request the push text asks for, as the receiver starts it. */
	private Activity loginRequest(String text) {
		// Asserting the started component before launching makes the test fail on the wrong screen
		// rather than launch it.
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE, text);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PushMessageActivity.class.getName(), started.getComponent().getClassName());
		return launch(started);
	}

	/**
	 * The pipe is escaped because split takes a regex, and a bare | would split at every position.
	 * For "700010|player01|NoSuchCode|Login from Harbin", index 2 is "NoSuchCode".
	 */
	private static String code(String pushText) {
		return pushText.split("\\|")[2];
	}

	@Test
	public void mainTabsRegisterThePhoneForPushesOncePerProcess() throws Exception {
		// The receiver keeps isSetSession in a static field for the whole process, so an earlier
		// test in the same JVM could already have set it. Clearing it makes the main tabs register
		// here.
		ReflectionHelpers.setStaticField(PushMessageReceiver.class, "isSetSession", false);
		launch(MainTabActivity.class, null);
		SharedPreferences info = app.getSharedPreferences("mobile_info", 0);
		// Registration finishes off the main thread, so the test polls until the ids are saved
		// rather than asserting at once.
		waitUntil("the push registration", () -> info.contains("BaiDuUserID"));
		String registered = backend.pushRegistration(appNo);
		// The backend keeps the registration as the user id and the channel id joined by an
		// underscore, both as saved in mobile_info.
		assertEquals(info.getString("BaiDuUserID", null) + "_" + info.getString("BaiDuChannelID", null), registered);
		assertEquals("push-api-key", info.getString("BaiDuAppId", null));

		// The service binds again with new ids: in this process the phone stays registered as it was.
		push(new Intent(PushConstants.ACTION_RECEIVE).putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND)
				.putExtra(PushConstants.EXTRA_ERROR_CODE, 0).putExtra(PushConstants.EXTRA_APP_ID, "push-api-key")
				.putExtra(PushConstants.EXTRA_USER_ID, "42").putExtra(PushConstants.EXTRA_CHANNEL_ID, "43"));
		for (int round = 0; round < 2; round++) { // the tabs' message sync sends its second request from the first's answer
			// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only
			// after every task queued before it has finished. Idling the main looper then delivers
			// their results, which may queue the next request.
			CountDownLatch queued = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			assertTrue(queued.await(15, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(registered, backend.pushRegistration(appNo));
	}

	@Test
	public void aLoginRequestIsAllowed() {
		String text = backend.newPushLogin("player01", "Login from Shanghai");
		Activity screen = loginRequest(text);
		// The screen shows the account and the last field of the push text.
		assertEquals("player01", text(screen, R.id.tc_login_account));
		assertEquals("Login from Shanghai", text(screen, R.id.tc_confirm_password));
		// The countdown text is the number of seconds followed by the tc_second string, so
		// stripping that suffix leaves a number such as "29". The range allows for a few seconds
		// passing between launch and this read.
		int left = Integer.parseInt(text(screen, R.id.tc_count_down_text).replace(string(R.string.tc_second), ""));
		assertTrue(left + " s left", left > 25 && left <= 30);

		screen.findViewById(R.id.tc_confirm).performClick();
		// The answer is sent in the background, so the test waits for the screen to finish before
		// reading it.
		waitUntil("the screen to close", screen::isFinishing);
		// Confirm records 1 under the request's code, while the refusal tests below expect 2.
		assertEquals(Integer.valueOf(1), backend.pushAnswer(code(text)));
	}

	@Test
	public void aNotificationOpensItsMessage() {
		// A three-field text with this first field opens the web page for item 3. Its URL is built
		// as TC_NEWS_URL_CONTENT plus the second field.
		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_CUSTOM_CONTENT, "700011|3|Server maintenance");
		Intent news = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsWebContentActivity.class.getName(), news.getComponent().getClassName());
		assertTrue(news.getBooleanExtra("PushMessage", false));
		assertEquals("Server maintenance", news.getStringExtra("Title"));
		assertEquals(Const.TC_NEWS_URL_CONTENT + "3", news.getStringExtra("Url"));
		// The receiver starts the screen from outside an activity, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertNotEquals(0, news.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// A text with a fourth field and this first field opens NewsContentActivity instead, and
		// the fourth field is passed on as Type.
		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_CUSTOM_CONTENT, "700012|7|Account lock turned on|2");
		Intent message = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsContentActivity.class.getName(), message.getComponent().getClassName());
		assertTrue(message.getBooleanExtra("PushMessage", false));
		assertEquals(2, message.getIntExtra("Type", 0));
		assertEquals("Account lock turned on", message.getStringExtra("Title"));

		// A click with no custom content falls back to the news list.
		push(new Intent(PushConstants.ACTION_NOTIFICATION_CLICK));
		assertEquals(NewsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoginRequestIsRefusedByCancelOrWhenTheTimeRunsOut() {
		String cancelled = backend.newPushLogin("player01", "Login from Beijing");
		Activity screen = loginRequest(cancelled);
		screen.findViewById(R.id.tc_cancel).performClick();
		waitUntil("the screen to close", screen::isFinishing);
		// Cancel records 2, the same answer the timeout below gives.
		assertEquals(Integer.valueOf(2), backend.pushAnswer(code(cancelled)));

		String ignored = backend.newPushLogin("player02", "Login from Tianjin");
		Activity late = loginRequest(ignored);
		ReflectionHelpers.setField(late, "time", 1); // the countdown runs on its own thread in real time
		// Running out of time sends the same refusal as Cancel.
		waitUntil("the screen to close", late::isFinishing);
		assertEquals(Integer.valueOf(2), backend.pushAnswer(code(ignored)));
	}

	@Test
	public void anAnswerToAnUnknownRequestShowsTheReasonAndCloses() {
		Activity screen = loginRequest("700010|player01|NoSuchCode|Login from Harbin");
		screen.findViewById(R.id.tc_confirm).performClick();
		waitUntil("the reason", () -> dialog() != null && dialog().isShowing());
		Dialog reason = dialog();
		assertEquals("The login confirmation has expired", text(reason, R.id.tc_dialog_prompt));
		reason.findViewById(R.id.tc_ok).performClick();
		// Pressing OK on the reason also finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSecondLoginRequestReplacesTheOneShown() {
		String first = backend.newPushLogin("player01", "Login from Shanghai");
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE, first);
		// Keeping one controller lets newIntent below deliver the second request to the same
		// instance, as when a second push arrives while the screen is open.
		ActivityController<PushMessageActivity> c = Robolectric.buildActivity(PushMessageActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		String second = backend.newPushLogin("player02", "Login from Tianjin");
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE, second);
		c.newIntent(shadowOf(app).getNextStartedActivity());
		Activity screen = c.get();
		assertEquals("player02", text(screen, R.id.tc_login_account));
		assertEquals("Login from Tianjin", text(screen, R.id.tc_confirm_password));
		screen.findViewById(R.id.tc_confirm).performClick();
		waitUntil("the screen to close", screen::isFinishing);
		assertEquals(Integer.valueOf(1), backend.pushAnswer(code(second)));
		// The replaced first request gets no answer at all, neither a confirm nor a refusal.
		assertNull(backend.pushAnswer(code(first)));
	}

	@Test
	public void onlyALoginRequestMessageOpensAScreen() {
		// A message whose text is not a login request starts nothing.
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE, "700011|3|Server maintenance");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
