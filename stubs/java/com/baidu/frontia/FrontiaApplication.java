// Stand-in for the Baidu Frontia SDK's FrontiaApplication: the app's Application base; it does no SDK set-up.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
