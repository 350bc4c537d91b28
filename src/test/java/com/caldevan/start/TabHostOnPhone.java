package com.caldevan.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's TabHost: the real one (tab indicators in the TabWidget, the chosen tab's content in
 * the tab content), in place of Robolectric's stand-in, which keeps the indicators aside and
 * starts no content. Both named in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostOnPhone extends ShadowViewGroup {

    /** The real TabSpec, whose indicator and content the real TabHost uses. */
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecOnPhone {
    }
}
