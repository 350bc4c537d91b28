/*
 * Tab change handler that repaints every tab of MainActivity's TabHost on each change. It picks
 * the highlighted tab by the current index, not by the tabId argument.
 */
package com.caldevan;

import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Recolours the tabs when another is chosen: the chosen one in the stored selected colour, the
 * others in the stored normal colour (the defaults when none is stored), as MainActivity colours
 * them at the start.
 */
public class TabChangeListener implements TabHost.OnTabChangeListener {
	private final MainActivity activity;

	public TabChangeListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * A null or empty stored value falls back to the default. Color.parseColor throws
	 * IllegalArgumentException on text it cannot parse.
	 */
	private static int colour(String stored, String fallback) {
		return Color.parseColor(stored != null && !stored.isEmpty() ? stored : fallback);
	}

	@Override
	public void onTabChanged(String tabId) {
		TabWidget tabs = activity.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (i == activity.tabHost.getCurrentTab()) {
				tabs.getChildAt(i).setBackgroundColor(colour(activity.app.getTabSelectedColor(), "#005952"));
			} else {
				tabs.getChildAt(i).setBackgroundColor(colour(activity.app.getTabNormalColor(), "#00A99D"));
			}
		}
	}
}
