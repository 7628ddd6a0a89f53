/*
 * Reports whether any running task has the given class as its bottom or top activity.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppInfo {

	/**
	 * True when no task holds an instance of the activity, so a screen opened on its own
	 * (from a notification) knows that the tab host is not behind it.
	 */
	public static boolean isFinish(Context context, Class<?> cls) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Up to 100 tasks are checked. A task holding the class only in the middle of its stack is
		// not matched.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
		// With no task list the activity counts as finished.
		if (tasks != null) {
			for (ActivityManager.RunningTaskInfo task : tasks) {
				if ((task.baseActivity != null && cls.getName().equals(task.baseActivity.getClassName()))
						|| (task.topActivity != null && cls.getName().equals(task.topActivity.getClassName()))) {
					return false;
				}
			}
		}
		return true;
	}
}
