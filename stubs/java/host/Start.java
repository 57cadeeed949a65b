/*
 * Stand-in for the Android host (not part of the app): the start. It runs the app under
 * Robolectric as a device would: Robolectric builds MiroidApplication from the manifest, and this
 * class starts the services and activities the app asks for (Robolectric only records them), runs
 * the main looper while the engine stand-in (miroidnative) answers, and shows the front screen: its
 * visible texts on standard output and a PNG under target/.
 *
 *   mvn -q test -Dtest=Start [-Dlogin=username:password]
 *
 * The tests drive the app through the same methods.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import miroidnative.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Thrown in place of System.exit, which would end the JVM. */
    public static class Exit extends SecurityException {
    }

    private static final List<ActivityController<? extends Activity>> stack_ = new ArrayList<>();
    /** 1 once the app's process has ended through System.exit (counted once per start). */
    public static int exits;
    private static MiroidApplication booted_;
    /** The threads of the processes that ended before this start. */
    private static Set<Thread> dead_ = new HashSet<>();
    /** The intents the app started for other apps (browser, e-mail), oldest first. */
    public static final List<Intent> outside = new ArrayList<>();

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.mellera.")) {
                        if (!dead_.contains(Thread.currentThread()))
                            exits = 1;
                        throw new Exit();
                    }
                }
            }
        });
        realSleeps();
    }

    private static volatile boolean realTime_;
    private static long nextSleepEnd;

    /**
     * Until the next boot, SystemClock.sleep on the app's own threads waits as on a device, and the
     * sleeps of all those threads together move the main looper's clock no faster than real time.
     * Otherwise, as Robolectric does, they return at once and move it by what they asked for, so
     * a thread that sleeps in a loop spins and runs the clock away: timers of the screen (the
     * in-call screen's) then fire as soon as anything settles.
     */
    public static void realTime() {
        realTime_ = true;
    }

    private static void realSleeps() {
        try {
            Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
            Class<?> listener = Class.forName(clock.getName() + "$Listener");
            java.lang.reflect.Method add = clock.getDeclaredMethod("addStaticListener", listener);
            add.setAccessible(true);
            add.invoke(null, java.lang.reflect.Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (p, m, a) -> {
                if (!m.getName().equals("onClockAdvanced") || !realTime_ || Looper.getMainLooper().getThread() == Thread.currentThread()
                        || !sleeping(clock.getName()))
                    return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null;
                long now = System.currentTimeMillis(), end;
                synchronized (Start.class) {
                    end = nextSleepEnd = Math.max(nextSleepEnd, now) + ((java.time.Duration) a[0]).toMillis();
                }
                try {
                    Thread.sleep(end - now);
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean sleeping(String clock) {
        for (StackTraceElement e : new Throwable().getStackTrace())
            if (e.getClassName().equals(clock) && e.getMethodName().equals("sleep"))
                return true;
        return false;
    }

    @Test
    public void start() throws Exception {
        boot();
        String login = System.getProperty("login", "");
        if (login.contains(":"))
            login(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        show(new File("target/screen.png"));
    }

    /**
     * Starts the app as the launcher does (its MAIN/LAUNCHER activity from the manifest) and runs
     * it until the engine waits for the user.
     */
    public static MiroidApplication boot() {
        MiroidApplication app = process();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return app;
    }

    /** After the app has exited: the alarm it set fires and starts it again, in a new process. */
    public static MiroidApplication alarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        if (alarm == null)
            throw new AssertionError("the app set no alarm");
        MiroidApplication app = process();
        launch(shadowOf(alarm.operation).getSavedIntent());
        settle();
        return app;
    }

    private static MiroidApplication process() {
        newProcess();
        stack_.clear();
        exits = 0;
        dead_ = new HashSet<>(Thread.getAllStackTraces().keySet());
        dead_.remove(Thread.currentThread());
        outside.clear();
        realTime_ = false;
        if (booted_ != null)
            endThreads(booted_);
        MiroidApplication app = (MiroidApplication) RuntimeEnvironment.getApplication();
        if (app == booted_)
            app = newApplication(app);
        booted_ = app;
        // the device's system context, which Android's own activity launch (tab activities) reads
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", app.getBaseContext());
        // the device's network, connected Wi-Fi (Robolectric's has no type name), and its sticky
        // broadcast, which a receiver of connectivity changes gets when it registers
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        return app;
    }

    /** The process before ends: the threads of its contact and history handlers stop. */
    private static void endThreads(MiroidApplication old) {
        for (Object handler : new Object[] {old.getContactsHandler(), old.getHistoryHandler()}) {
            ReflectionHelpers.setField(handler, "threadMustStop_", true);
            ((Thread) ReflectionHelpers.getField(handler, "thread_")).interrupt();
        }
    }

    /**
     * A second start in the same test: a new MiroidApplication on the same device (its files and
     * preferences stay), as Android creates one for each process.
     */
    private static MiroidApplication newApplication(MiroidApplication old) {
        shadowOf(old).clearRegisteredReceivers();
        Context base = old.getBaseContext();
        MiroidApplication app = new MiroidApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, app));
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mInitialApplication", app);
        RuntimeEnvironment.setApplicationSupplier(() -> app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        return app;
    }

    /**
     * Each boot is a new process: the statics an earlier boot in this JVM left in the app's
     * classes (its core, the SDK's singletons) are let go, as a process start would find them.
     */
    private static void newProcess() {
        String[][] statics = {
            {"com.mellera.miroid.MiroidApplication", "core_"},
            {"com.mellera.softphone.sdk.MelleraSDK", "coreSDK_"},
            {"com.mellera.softphone.core.MelleraCoreJNI", "singleton_"},
            {"com.mellera.softphone.core.ApplicationHandler", "instance_"},
            {"com.mellera.softphone.core.VideoActivity", "listener_"},
            {"com.mellera.softphone.core.VideoLayout", "lastInstance_"},
            {"com.mellera.softphone.core.VideoLayout", "lastCameraHolder_"},
            {"com.mellera.dylogicmmandroid.VideoComposerBridge", "singleton_"},
            {"com.mellera.dylogicmmandroid.CapturerVideo_Camera", "instance_"},
            {"com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord", "instance_"}};
        for (String[] s : statics)
            try {
                ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
    }

    /** Types the credentials on the login screen and presses its button. */
    public static void login(String username, String password) {
        Activity login = front();
        ((TextView) login.findViewById(R.id.edittext_login_username)).setText(username);
        ((TextView) login.findViewById(R.id.edittext_login_password)).setText(password);
        click(login.findViewById(R.id.button_login_login));
        settle();
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * Runs what is due: the engine's answers, the main looper, and the services and activities
     * the app started, until nothing more happens.
     */
    public static void settle() {
        // The app's and the engine's own threads run in real time: nothing must happen for a
        // few rounds in a row.
        for (int round = 0, quiet = 0, calm = 0; round < 500 && quiet < 5; round++) {
            Engine.awaitIdle();
            boolean busy = false, started = false;
            try {
                busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                busy |= started = startComponents();
            } catch (Exit e) {
                busy = true;
            }
            // the far end acts a moment later: once the main looper has run what the engine's
            // last events brought, and the activities those started have had their turn
            calm = started || !Engine.isIdle() ? 0 : calm + 1;
            quiet = busy || !Engine.isIdle() ? 0 : quiet + 1;
            if (calm == 2 && Engine.momentPassed())
                quiet = calm = 0;
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main looper's clock (delayed posts), then settles. */
    public static void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            } catch (Exit e) {
                // exitApplication ended the app
            }
            settle();
        }
    }

    /** Settles until the condition holds (the app's own threads run in real time). */
    public static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
        }
    }

    private static boolean startComponents() {
        boolean started = false;
        MiroidApplication app = (MiroidApplication) RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
            started = true;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            launch(intent);
            started = true;
        }
        for (int i = stack_.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack_.get(i);
            if (c.get().isFinishing()) {
                stack_.remove(i);
                if (i == stack_.size() && !stack_.isEmpty())
                    stack_.get(stack_.size() - 1).restart().resume().visible();
                c.pause().stop().destroy();
                started = true;
            }
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An activity already on the stack takes the intent (singleTop, reorder or clear top). */
    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> top = stack_.isEmpty() ? null : stack_.get(stack_.size() - 1);
        for (ActivityController<? extends Activity> c : stack_) {
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                if (c != top) {
                    top.pause().stop();
                    stack_.remove(c);
                    stack_.add(c);
                    c.restart().resume().visible();
                }
                c.newIntent(intent);
                return;
            }
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            if (top != null)
                top.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack_.add(c);
            c.setup();
            if (top != null)
                top.stop();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** That item of the front activity's options menu as the action bar shows it, or null. */
    public static MenuItem menuItem(int id) {
        Menu menu = new RoboMenu(front());
        front().onCreateOptionsMenu(menu);
        front().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Picks that item of the front activity's options menu. */
    public static void menu(int id) {
        MenuItem item = menuItem(id);
        if (item == null || !item.isVisible() || !item.isEnabled())
            throw new AssertionError("menu item " + front().getResources().getResourceEntryName(id) + " is not offered");
        front().onOptionsItemSelected(item);
        settle();
    }

    /** Long-presses the row at that position of a list, as its OnItemLongClickListener sees it. */
    public static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        settle();
    }

    /** Picks the enabled item with that label in the list dialog in front (a long-press menu). */
    public static void choose(String label) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (String.valueOf(items.getItem(i)).equals(label) && items.isEnabled(i)) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        throw new AssertionError("no enabled item " + label + " in the dialog");
    }

    /** The activity in front, or null before the first one starts. */
    public static Activity front() {
        return stack_.isEmpty() ? null : stack_.get(stack_.size() - 1).get();
    }

    /** The user leaves the activity in front a moment (the home key) and comes back to it. */
    public static void awayAndBack() {
        stack_.get(stack_.size() - 1).pause().stop().restart().resume().visible();
        settle();
    }

    /** The visible texts of the front activity and of a dialog it shows. */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        if (front() != null)
            collect(front().getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Prints the front screen's texts and saves its picture. */
    public static void show(File png) throws Exception {
        Activity activity = front();
        System.out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()));
        System.out.print(screenText());
        if (activity == null)
            return;
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + png);
    }
}
