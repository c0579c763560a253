package com.dralerio.lagureggaejawa;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Looks up the app's own resources. */
final class ResourceUtils {
	private ResourceUtils() {
	}

	/** The theme of the activity, or the app's theme when the activity names none. */
	static int getThemeId(Activity activity) {
		try {
			int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
			return theme != 0 ? theme : activity.getApplicationInfo().theme;
		} catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	/** The app's name, as the theme styles it. */
	static String getAppName(Context context, int themeId) {
		return ThemeUtils.createThemedContext(context, themeId).getString(R.string.app_name);
	}
}
