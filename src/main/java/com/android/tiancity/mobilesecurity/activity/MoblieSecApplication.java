/*
 * Application class that runs the base Frontia setup and then initialises Umeng when the process
 * starts.
 */
package com.android.tiancity.mobilesecurity.activity;

import com.android.tiancity.mobilesecurity.uitl.UmengUtils;
import com.baidu.frontia.FrontiaApplication;

public class MoblieSecApplication extends FrontiaApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		/** 友盟初始化集成信息 */
		UmengUtils.initUmeng(this);
	}
}
