package com.android.tiancity.mobilesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.android.tiancity.mobilesecurity.activity.FirstLoadActivity;
import com.android.tiancity.mobilesecurity.activity.SwitchActivity;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void smoke() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity sw = launch(launcher);
		assertTrue(sw instanceof SwitchActivity);
		assertNotNull(sw.findViewById(R.id.tc_switch_layout));
	}
}
