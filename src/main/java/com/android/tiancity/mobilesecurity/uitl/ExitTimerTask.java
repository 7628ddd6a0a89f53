/*
 * A TimerTask that, when it runs, sets UserHelper's exit flag to false.
 */
package com.android.tiancity.mobilesecurity.uitl;

import java.util.TimerTask;

public class ExitTimerTask extends TimerTask {
	@Override
	public void run() {
		UserHelper.setIsExit(false);
	}
}
