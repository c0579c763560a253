package com.dralerio.lagureggaejawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of text on the theme's background. */
	static int getForegroundColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active colour dimmed as the theme dims disabled things. */
	static int getInactiveColor(Context themed, int activeColor) {
		TypedValue value = new TypedValue();
		float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		return Color.argb(Math.round(alpha * 255), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
