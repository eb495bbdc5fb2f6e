/*
 * Application singleton holding every screen opened so far, so exit can finish them together.
 * instance is set in onCreate, which runs before any activity, so screens can rely on getInstance.
 */
package com.keepc.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序对象，记录打开的界面，退出时一并关闭
 */
public class KcApplication extends Application {
	private static KcApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static KcApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public void addActivity(Activity activity) {
		// Adding the same activity twice keeps a single entry.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void exit() {
		// Activities already finishing are skipped, and the list is cleared afterward so the next
		// exit starts empty.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
