package com.plugin.jdblePlugin.datadeal;

import android.app.Activity;

/**
 * Closes the app.
 */
public class AppManager {

	private static final AppManager instance = new AppManager();

	public static AppManager getAppManager() {
		return instance;
	}

	/** Finishes the activity, then ends the process. */
	public void AppExit(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
