/*
 * Drives the app under Robolectric as a device would. stack and startIntents are parallel lists
 * holding each activity's controller and the intent that started it. settle loops until no work is
 * left: it idles the main looper, draws the top window, waits for counted AsyncTasks, starts the
 * services and activities the app asked for, and pops finished activities. The user actions (tap,
 * type, back), the system events (network, gsm, swipe) and command all end in settle, so the app
 * is quiet when they return. find and dump walk the visible view tree of the open dialog or of the
 * top activity.
 */
package com.caldevan.start;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevan.stubserver.OperatorServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does for the app under Robolectric: it starts the activities and services the
 * app asks for, keeps the back stack, hands results back, runs the main looper while the app's
 * threads work, performs the user's taps, typing and back presses, holds the device's contacts
 * and sends the system's events (network, GSM calls, the task swiped away).
 */
public class Phone {

    /**
     * stack and startIntents stay index-aligned: push adds to both, and finish removes the same
     * index from both.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /**
     * One controller per service class; startService looks a service up here and reuses it for
     * later starts.
     */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Keeps the latest toast text across settles, so dump still shows it after the toast itself is
     * gone.
     */
    private String lastToast;
    /**
     * The network Robolectric first reports as active; network(true) puts it back after
     * network(false) cleared it.
     */
    private NetworkInfo online;
    /** The app's AsyncTasks not yet done, background and result posting both. */
    private static final AtomicInteger tasks = new AtomicInteger();
    /**
     * A single thread runs the tasks one at a time. It is static, so it and the counter are shared
     * by every Phone in the process.
     */
    private static final Executor taskThreads = Executors.newSingleThreadExecutor();

    /**
     * A new run of the app. The support library's LocalBroadcastManager is a process-wide singleton
     * holding the context it was first asked with: an earlier test's would be reused here.
     */
    public Phone() {
        // The provider is registered once per process; this check keeps a second Phone from
        // registering another one.
        if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) == null) {
            Robolectric.setupContentProvider(ContactsOnPhone.class, ContactsContract.AUTHORITY);
        }
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing mInstance makes the next getInstance build a manager on this run's context.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTasks run one after another, as execute() runs them on a phone, on a thread that
        // counts them, so settle() knows when none is left.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                // The count rises before the task is queued, so settle never sees zero between
                // execute and the task's start.
                tasks.incrementAndGet();
                taskThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // finally lowers the count even when the task throws, so settle
                            // doesn't wait forever on a failed task.
                            tasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        // the phone starts with its network up and says so, as when a network comes up
        network(true);
    }

    /**
     * The intent carries ACTION_MAIN, as a launcher's does. It is pushed and settled, so whatever
     * onCreate asks for happens first; the activity returned is the top one afterwards, which may
     * not be of activityClass.
     */
    public Activity launch(Class<?> activityClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        intent.setAction(Intent.ACTION_MAIN);
        push(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        // Covering the top activity pauses and stops it and hides its window, as a new activity in
        // front of it would.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
            showWindow(top(), false);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the new activity through create, start, postCreate, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            showWindow(controller.get(), true);
            stack.add(controller);
            startIntents.add(intent);
        } catch (ClassNotFoundException e) {
            // An unknown class is reported, and nothing is added to either list.
            System.out.println("no such activity: " + intent.getComponent().getClassName());
        }
    }

    /**
     * The window manager shows the activity's window (Robolectric leaves it GONE: a Chronometer
     * would not tick), and hides it while another activity covers it.
     */
    private static void showWindow(Activity activity, boolean shown) {
        try {
            // getViewRootImpl is called by reflection; a window without a root (never attached) is
            // skipped.
            Object root = View.class.getMethod("getViewRootImpl").invoke(activity.getWindow().getDecorView());
            if (root != null) {
                root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, shown);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, draws the screen (views that scroll while drawn, such as a pager, go
     * on), waits for the app's background tasks and answers what the app asked of the phone until
     * nothing is left.
     */
    public void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy) {
            busy = false;
            // idle runs only what is due now on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (top() != null) {
                // Drawing once per pass lets views that advance while drawn post their next step,
                // which the next pass's idle then runs.
                top().getWindow().getDecorView().draw(new Canvas());
            }
            // Tasks are polled every 5 ms. Waiting marks the pass busy, because a task's result is
            // posted to the main looper, which the next pass must run.
            while (tasks.get() > 0) {
                sleep(5);
                busy = true;
            }
            Intent service;
            // Each request is taken from the queue once, so a service asked for twice in one pass
            // gets two starts.
            while ((service = app.getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            Intent next;
            while ((next = app.getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                // Only the app's own components are pushed. An intent without a component (an
                // implicit one) or one for another package is printed instead.
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    push(next);
                } else {
                    System.out.println("(system activity asked for: " + next + ")");
                }
                busy = true;
            }
            // The scan starts at the top and handles one finishing activity per pass. It breaks
            // because finish shifts the indices; the outer loop repeats until no activity is
            // finishing.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    finish(i);
                    busy = true;
                    break;
                }
            }
        }
        // The activity manager then reports the top activity as the only running task, so app code
        // asking for its running task sees it.
        if (top() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().getComponentName();
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
        }
    }


    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps it visible to the caller; settle's wait loop goes
            // on polling anyway.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass().getName().equals(name)) {
                // A service already created only gets another onStartCommand, with flags 0 and
                // startId set to services.size().
                controller.withIntent(intent).startCommand(0, services.size());
                return;
            }
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            // A new service is created and gets its first start with startId 1 before it joins the
            // list.
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            System.out.println("no such service: " + name);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Intent startIntent = startIntents.remove(index);
        Activity activity = controller.get();
        // An activity the app has already destroyed isn't taken through its lifecycle again.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Only removing the top activity uncovers the one below it; removing a lower activity just
        // drops it.
        if (index == stack.size() && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // a TabActivity hands the result to its chosen tab, whose activity asked for it
            Activity target = below.get() instanceof ActivityGroup
                    ? ((ActivityGroup) below.get()).getLocalActivityManager().getCurrentActivity() : below.get();
            try {
                // startActivity (request code -1) gets no result
                Object asked = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()),
                        "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, startIntent));
                // A request code of 0 or more means the activity was started for a result, so the
                // finished activity's result code and data go to the target.
                if ((Integer) ReflectionHelpers.getField(asked, "requestCode") >= 0) {
                    shadowOf(target).receiveResult(startIntent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
            } catch (RuntimeException notForResult) {
                // started without a request code
            }
            // The uncovered activity goes from stopped through restart to resumed, and its window
            // is shown again.
            below.restart().resume();
            showWindow(below.get(), true);
        }
    }

    /** Lets real time pass in steps while the main looper runs (SIP and HTTP threads work meanwhile). */
    public void waitFor(long ms) throws InterruptedException {
        // Real time must pass, because the server and network threads run on the wall clock. Each
        // 20 ms step also moves the looper's clock 20 ms and settles, so wait 100 makes about five
        // steps.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    /** The phone's network goes down or comes back, and the phone tells the app of the change. */
    public void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call captures the network info Robolectric reports; later calls reuse it, even
        // after it has been cleared.
        if (online == null) {
            online = manager.getActiveNetworkInfo();
        }
        // Down leaves no active network; up restores the captured one.
        shadowOf(manager).setActiveNetworkInfo(up ? online : null);
        // The broadcast is sent even when the state hasn't changed, as with the constructor's
        // initial network(true).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** A GSM call changes state (TelephonyManager's RINGING, OFFHOOK or IDLE): every receiver of it hears. */
    public void gsm(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        settle();
    }

    /** The user swipes the app's task away: each running service hears it, with the task's first intent. */
    public void swipe() {
        for (ServiceController<? extends Service> service : services) {
            // Each service hears the intent of the bottom activity; with no activity ever started,
            // it gets a new empty Intent.
            service.get().onTaskRemoved(startIntents.isEmpty() ? new Intent() : startIntents.get(0));
        }
        settle();
    }

    public String command(String line) throws Exception {
        // At most three words, so that type keeps spaces in its text: "type name John Smith" gives
        // key name and text "John Smith". arg is the rest of the line, so "tap Save changes" looks
        // for the text "Save changes".
        String[] parts = line.split("\\s+", 3);
        String verb = parts[0];
        String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
        switch (verb) {
            case "tap":
                tap(arg, false);
                break;
            case "longtap":
                tap(arg, true);
                break;
            case "type":
                // type with no text empties the field; type with no key throws at parts[1].
                type(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "back":
                back();
                break;
            case "wait":
                // A non-numeric argument throws NumberFormatException, which the caller prints as
                // an error.
                waitFor(Long.parseLong(arg));
                break;
            case "dump":
                return dump();
            case "network":
                // Anything other than exactly "on" takes the network down.
                network(arg.equals("on"));
                break;
            case "gsm":
                // The argument is upper-cased, so "gsm ringing" sends RINGING.
                gsm(arg.toUpperCase());
                break;
            case "swipe":
                swipe();
                break;
            case "contact":
                String[] contact = line.split("\\s+");
                // The form is contact name number [type]. The name is a single word, the type
                // defaults to TYPE_MOBILE, and any further words are ignored.
                ContactsOnPhone.add(contact[1], contact[2], contact.length > 3 ? contact[3] : "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                break;
            default:
                return "unknown command: " + verb;
        }
        // Every command except dump and an unknown one settles once more here, after the settle of
        // its own method.
        settle();
        return "ok";
    }

    /** The last shown dialog, unless its activity is destroyed: a phone removes that one's windows. */
    private Dialog openDialog() {
        // Dialogs are checked from the last shown back to the first, so the newest open one wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context context = dialog.getContext();
            // Context wrappers are unwrapped until an Activity or a base context that isn't a
            // wrapper is reached.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A showing dialog whose context isn't an activity counts as open.
            if (dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
                return dialog;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        // With no dialog and an empty stack, top() is null and this throws.
        return top().getWindow().getDecorView();
    }

    /** A shown view whose id name or text is the given one, in the open dialog or the activity. */
    public View find(String key) {
        View found = find(root(), key);
        if (found == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return found;
    }

    private View find(View view, String key) {
        if (!visible(view)) {
            return null;
        }
        // A view matches by its id's entry name or by its whole text. The search is depth-first in
        // child order, so the first match wins, and invisible subtrees are skipped whole.
        if (key.equals(idName(view)) || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = find(group.getChildAt(i), key);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    public void tap(String key, boolean longPress) {
        View view = find(key);
        // From the found view up through its parents, the first list row or clickable view handles
        // the tap. For example, tapping a TextView inside a list row gives that row's item click.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    // a list without an item long-click listener long-presses the row itself
                    if (list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                    } else {
                        v.performLongClick();
                    }
                } else {
                    // performItemClick reaches the list's item listener with the row's position
                    // and id.
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                break;
            }
            // A short tap needs a click listener or the clickable flag, and a long tap needs
            // long-clickable. If nothing up the chain qualifies, the tap only settles.
            if (longPress ? v.isLongClickable() : v.hasOnClickListeners() || v.isClickable()) {
                if (longPress) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                break;
            }
        }
        settle();
    }

    public void type(String key, String text) {
        // The cast throws if the key names a view that isn't an EditText.
        EditText field = (EditText) find(key);
        field.requestFocus();
        field.setText(text);
        // The cursor goes to the end of the text, as after typing.
        field.setSelection(text.length());
        settle();
    }

    public void back() {
        // An open dialog takes the back press before the activity does.
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    public String dump() {
        StringBuilder out = new StringBuilder();
        // The listing gives the activity's views, then the open dialog's, then every
        // notification's title and text, then the last toast.
        out.append("activity: ").append(top() == null ? "(none)" : top().getClass().getName()).append('\n');
        if (top() != null) {
            dump(top().getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            dump(dialog.getWindow().getDecorView(), out, "  ");
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        if (lastToast != null) {
            out.append("toast: ").append(lastToast).append('\n');
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (!visible(view)) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Only views with an id or non-empty text are printed, but the children are walked either
        // way with the same indent, so the listing is flat.
        if (id != null || (text != null && text.length() > 0)) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text).append('"');
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, indent);
            }
        }
    }

    private static boolean visible(View view) {
        // Width 0 means the view isn't laid out yet, and it counts as visible; a laid-out view
        // must also have some area on screen.
        return view.getVisibility() == View.VISIBLE
                && (view.getWidth() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // getResourceEntryName throws for ids that aren't in the resources, such as generated
            // ones, and those count as having no id.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Shared by every Phone in the process; created by the first servers() call and never stopped
     * here.
     */
    private static OperatorServers servers;

    /**
     * The operator's servers replacement, one for the whole run, which the app finds through
     * caldevan.baseUrl; Retrofit as on a phone. Call before the app is created (@BeforeClass).
     */
    public static OperatorServers servers() {
        // The platform is set on every call, before the servers are looked up.
        retrofitAsOnPhone();
        if (servers == null) {
            servers = OperatorServers.start(0, 0);
        }
        // set again: a test class with servers of its own may have pointed it at those
        System.setProperty("caldevan.baseUrl", servers.baseUrl);
        return servers;
    }

    /**
     * On a phone Retrofit answers on the main thread (its Android platform, which it picks by the
     * VM's name). Call before the app is created, which builds its Retrofit: the platform is set
     * to Android's here whoever loaded Retrofit first; OkHttp keeps its own, by the real VM name.
     */
    public static void retrofitAsOnPhone() {
        try {
            ClassLoader loader = Phone.class.getClassLoader();
            // Both classes are loaded through this class's loader, so the field changed is the one
            // seen by classes loaded through that same loader.
            Field platform = Class.forName("retrofit2.Platform", true, loader).getDeclaredField("PLATFORM");
            Constructor<?> android = Class.forName("retrofit2.Platform$Android", true, loader).getDeclaredConstructor();
            android.setAccessible(true);
            // The field is static final: written through sun.misc.Unsafe (not visible at this Java level).
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            // staticFieldBase and staticFieldOffset locate the static field, and putObject then
            // writes it without the final check that Field.set makes.
            Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, platform);
            long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, platform);
            unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, android.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
