package com.motorola.ptt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the parts of a device's system that Robolectric leaves undone, used by the start and by
 * the tests: it launches the app's launcher activity as a tap on its icon does, creates and resumes each
 * activity the app starts (back returns to the one below, with its result), creates the app's services
 * when the app starts them, registers the contacts provider, plays the sounds the app gives the media
 * player, and lets time pass on the main thread.
 * Intents for other apps are only recorded, as no such app is installed.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> foreignIntents = new ArrayList<>();
    int shownIntents;
    /** What the app gave the media player to play (a raw resource is known by its offset in the package). */
    public final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    private static final int SOUND_MILLIS = 100;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();

    public Host() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(info);
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // the device's home screen, another app, answers the HOME intent
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "com.android.launcher.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // the SIM, ready as Robolectric reports it, carries its operator's MCC+MNC (a test network's)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("00101");
        // the media player plays what it is given, for SOUND_MILLIS each
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0);
        });
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public Host launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(main);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            // like the system, match with the type the data's provider gives
            Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
            ResolveInfo ri = app.getPackageManager().resolveActivity(typed, 0);
            if (ri != null) {
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            foreignIntents.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent.setComponent(cn));
        stack.add(c);
        startIntents.put(c.get(), intent);
        c.setup();
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).stop();
        }
    }

    /** Runs what is due on the main thread and does the system's part for what the app asked. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    finish(i);
                    changed = true;
                }
            }
            if (!changed) {
                showTasks();
                return;
            }
        }
    }

    /** The system's record of the app's task and process, as ActivityManager gives it. */
    private void showTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (top() != null) {
            task.topActivity = top().getComponentName();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.numActivities = stack.size();
            tasks.add(task);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(tasks);
        shadowOf(am).setProcesses(java.util.Collections.singletonList(process));
    }

    private void finish(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        Activity a = c.get();
        boolean wasTop = index == stack.size();
        if (!a.isDestroyed()) {
            c.pause().stop().destroy();
        }
        Intent started = startIntents.remove(a);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            ShadowActivity sa = shadowOf(a);
            try {
                shadowOf(below.get()).receiveResult(started, sa.getResultCode(), sa.getResultIntent());
            } catch (RuntimeException notForResult) {
                // the activity was not started for a result
            }
            below.restart().resume();
        }
    }

    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) {
                return;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        Service s = services.get(cn.getClassName());
        // A service is one instance however it is reached. Robolectric lists each bind among the
        // started services too; the bound instance (robolectric.bindRealServices) is the service.
        Map<?, ?> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        Object record = bound.get(cn);
        if (record != null) {
            Map<?, ?> binders = ReflectionHelpers.getField(record, "binders");
            if (binders.containsKey(new Intent.FilterComparison(intent))) {
                return;
            }
            s = ReflectionHelpers.getField(record, "service");
        }
        try {
            if (s == null) {
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent)
                        .create().get();
                services.put(cn.getClassName(), s);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        s.onStartCommand(intent, 0, services.size());
    }

    /** Lets time pass: the main thread's clock moves on while the app's other threads run. */
    public void passTime(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            fireDueAlarms();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        settle();
    }

    /** The alarms whose time has come go off, as the system's alarm manager sends them. */
    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.getTriggerAtMs() <= now) {
                alarms.fireAlarm(a);
            }
        }
    }

    /**
     * The windows that show, bottom first: the top activity's, then the dialogs and menus shown over
     * it (or over no activity), in the order they were shown.
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            View root = d.getWindow().getDecorView();
            if (d.isShowing() && (owner == top() || !(owner instanceof Activity)) && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The topmost window, which alone takes touches and keys, as on a device. */
    public View topWindow() {
        List<View> roots = windows();
        return roots.get(roots.size() - 1);
    }

    /** A view of the topmost window by its id name (in the app's or the platform's ids) or by its text. */
    public View find(String target) {
        View v = find(topWindow(), target);
        if (v == null) {
            throw new IllegalArgumentException("no view " + target);
        }
        return v;
    }

    private View find(View v, String target) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() != View.NO_ID && target.equals(idName(v))) {
            return v;
        }
        if (v instanceof TextView && target.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), target);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A tap: a list row is clicked as an item of its list, other views as the clickable view they lie in. */
    public void tap(String target) {
        View v = find(target);
        if (!v.isEnabled()) {
            return;
        }
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                settle();
                return;
            }
        }
        // A tap lands on the innermost clickable view under the finger (a tab's label: the tab).
        View hit = v;
        while (!hit.isClickable() && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        (hit.isClickable() ? hit : v).performClick();
        settle();
    }

    /** A long press: on a list row, the list's context menu for that row; elsewhere the view's long click. */
    public void hold(String target) {
        View v = find(target);
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                ((AdapterView<?>) child.getParent()).showContextMenuForChild(child);
                settle();
                return;
            }
        }
        v.performLongClick();
        settle();
    }

    /** Text into a field by its id or text; "-" is the focused field of the topmost window. */
    public void type(String target, String text) {
        View root = topWindow();
        if ("-".equals(target) && root.findFocus() == null) {
            root.requestFocus(); // as a device focuses a window's first field when it shows
        }
        ((TextView) ("-".equals(target) ? root.findFocus() : find(target))).setText(text);
        settle();
    }

    /** A key press (down, up or both) on the topmost window. */
    public void key(int keyCode, boolean down, boolean up) {
        if (down) {
            topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        if (up) {
            topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        settle();
    }

    public void menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        shadowOf(top()).clickMenuItem(id);
        settle();
    }

    /** What the screen shows: each visible view with its class, id and text, window by window. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (top() != null) {
            sb.append("activity ").append(top().getClass().getName()).append(" \"")
                    .append(top().getTitle()).append("\"\n");
        }
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                sb.append("dialog\n");
            }
            dump(roots.get(i), "  ", sb);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            sb.append("notification ").append(n.getId()).append(" \"")
                    .append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            sb.append("toast \"").append(toast).append("\"\n");
        }
        return sb.toString();
    }

    private void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? null : idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (v instanceof TextView && ((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod) {
            text = ((TextView) v).getTransformationMethod().getTransformation(text, v).toString();
        }
        if (id != null || (text != null && text.length() > 0)) {
            sb.append(indent).append(v.getClass().getSimpleName());
            if (id != null) {
                sb.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            } else if (text != null && ((TextView) v).getHint() != null) {
                sb.append(" hint \"").append(((TextView) v).getHint()).append('"');
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", sb);
            }
        }
    }
}
