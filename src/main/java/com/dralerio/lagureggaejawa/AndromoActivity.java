package com.dralerio.lagureggaejawa;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

/** The base of the app's screens: lays out the subclass's content with its toolbar and colours it from the theme. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of a screen's parent screens is part of the app, so that the toolbar can lead up to it. */
	static class ParentChecker {
		private final Map<String, Boolean> results = new HashMap<String, Boolean>();

		boolean check(Activity activity, String themeName) {
			String key = activity.getClass().getName() + "/" + themeName;
			Boolean reachable = results.get(key);
			if (reachable == null) {
				reachable = false;
				if (activity instanceof AndromoActivity) {
					for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
						try {
							reachable |= Activity.class.isAssignableFrom(Class.forName(name));
						} catch (ClassNotFoundException e) {
							// not a screen of this app
						}
					}
				}
				results.put(key, reachable);
			}
			return reachable;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called once the toolbar's background and title colours are known. */
	protected void onToolbarSwatchReady(int color, int titleColor) {
	}

	/** Called when an ad that was held back may be loaded now. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int titleColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			titleColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(color);
		}
		onToolbarSwatchReady(color, titleColor);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/** Finishes the options menu that the screen has inflated; the screens add no items of the base's. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
