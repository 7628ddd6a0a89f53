package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.android.tiancity.mobilesecurity.activity.SwitchActivity;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void smoke() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity sw = launch(launcher);
		assertTrue(sw instanceof SwitchActivity);
		registerPhone();
		bindAccount("player02", 0);
		assertEquals("[player02]", backend.boundAccounts(new com.android.tiancity.mobilesecurity.uitl.SIMCardInfo(app).getNativeDeviceId()).toString());
	}
}
