/*
 * Application class that defers to MultiDexApplication and adds no setup of its own.
 */
package org.cocos2dx.cpp;

import android.support.multidex.MultiDexApplication;

public class PSApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
