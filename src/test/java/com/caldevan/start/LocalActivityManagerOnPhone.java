/*
 * Shadows LocalActivityManager for tabs. startActivity builds each tab's activity once through
 * Robolectric, makes the manager's parent activity its parent, and keeps its controller by tab id.
 * The fields current and resumed track which tab is shown and whether it is resumed, so
 * dispatchPause and dispatchResume act only on that tab and never twice in a row. stopped records
 * the tabs that dispatchStop has stopped, so that dispatchResume restarts such a tab before
 * resuming it.
 */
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does for a TabActivity's tabs (LocalActivityManager, which Robolectric can't
 * run): each tab's activity is made once, as a child of the TabActivity, and its window handed to
 * the TabHost, which shows it as the tab's content. The chosen tab is resumed and the one left is
 * paused; the TabActivity's own pause and resume reach the chosen tab, its stop reaches every
 * tab, and a stopped tab is started again when it is next resumed. Named in
 * robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerOnPhone {

    @RealObject
    private LocalActivityManager realManager;
    /**
     * Controllers by tab id. An id is built only once; later starts with the same id reuse the
     * controller and its state, and the intent passed then is not used.
     */
    private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
    private String current;
    /**
     * True while the current tab is resumed; it guards pause and resume against running twice.
     */
    private boolean resumed;
    private final Set<String> stopped = new HashSet<>();

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> tab = tabs.get(id);
        // Switching to another tab pauses the shown one first. Starting the shown id again only
        // calls dispatchResume, which does nothing if that tab is already resumed.
        if (current != null && !current.equals(id)) {
            dispatchPause(false);
        }
        if (tab == null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            tab = Robolectric.buildActivity(cls, intent);
            // mParent is read by reflection from the real manager; it is the activity that owns
            // the tabs.
            shadowOf(tab.get()).setParent((Activity) ReflectionHelpers.getField(realManager, "mParent"));
            // A new tab goes only through create, start and postCreate. The resume comes from
            // dispatchResume below, so the resumed flag stays in step.
            tab.create().start().postCreate(null);
            tabs.put(id, tab);
        }
        current = id;
        dispatchResume();
        return tab.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        return tabs.containsKey(id) ? tabs.get(id).get() : null;
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current == null ? null : tabs.get(current).get();
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (current != null && resumed) {
            tabs.get(current).pause();
            resumed = false;
        }
    }

    @Implementation
    protected void dispatchStop() {
        for (Map.Entry<String, ActivityController<? extends Activity>> tab : tabs.entrySet()) {
            // Set.add returns false for a tab that is already stopped, so a repeated stop doesn't
            // stop it twice.
            if (stopped.add(tab.getKey())) {
                tab.getValue().stop();
            }
        }
    }

    @Implementation
    protected void dispatchResume() {
        if (current != null && !resumed) {
            // remove is true only for a tab stopped earlier; such a tab must restart before it can
            // resume.
            if (stopped.remove(current)) {
                tabs.get(current).restart();
            }
            tabs.get(current).resume();
            resumed = true;
        }
    }
}
