/*
 * A Robolectric shadow that replaces LocalActivityManager's start path. Each id maps to one
 * ActivityController. On the first start with that id, the controller is built and driven through
 * create, start, postCreate and resume. Later starts with the same id only deliver the new intent.
 * The activity from the last start is what getCurrentActivity reports.
 */
package com.android.tiancity.mobilesecurity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for an ActivityGroup: under SDK 35 LocalActivityManager.startActivity fails inside
 * ActivityThread, so the embedded activity is built with Robolectric's controller and its window returned.
 * It is resumed but not made visible: as on a phone, its decor view goes into the group's window, not a window of its own.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject LocalActivityManager real;
	/**
	 * Holds one controller per id for the whole life of this shadow. This is why a repeat start
	 * reuses the running activity and never builds a second one.
	 */
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = started.get(id);
		if (c == null) {
			// Reads the real manager's private parent field, so the embedded activity's shadow can
			// report the group as its parent.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) ReflectionHelpers.loadClass(
					getClass().getClassLoader(), intent.getComponent().getClassName());
			c = Robolectric.buildActivity(cls, intent);
			Shadows.shadowOf(c.get()).setParent(parent);
			// Passes null to postCreate, so the activity sees no saved state, as on a fresh
			// launch.
			c.create().start().postCreate(null).resume();
			started.put(id, c);
		} else {
			c.newIntent(intent);
		}
		// Updated on both branches, so getCurrentActivity follows the latest start even when an
		// existing id is reused.
		current = c.get();
		return current.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}
}
