package com.QUASANIA.icam.app.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps the open activities so that the app can close them all at once. */
public class ExitApp {
	private static final ExitApp instance = new ExitApp();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ExitApp getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
