package com.caldevan.start;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does for a TabActivity's tabs (LocalActivityManager, which Robolectric can't
 * run): each tab's activity is made once as the TabActivity's child, brought to the resumed state,
 * and its window handed to the TabHost, which shows it as the tab's content. Named in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerOnPhone {

    @RealObject
    private LocalActivityManager manager;
    private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> tab = tabs.get(id);
        if (tab == null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            tab = Robolectric.buildActivity(cls, intent);
            shadowOf(tab.get()).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
            tab.create().start().postCreate(null).resume();
            tabs.put(id, tab);
        }
        return tab.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        return tabs.containsKey(id) ? tabs.get(id).get() : null;
    }
}
