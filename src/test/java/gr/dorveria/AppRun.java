package gr.dorveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dalderia.ThreadPoolManager;
import com.dalderia.types.Data;
import com.dalderia.types.Preferences;

import gr.dorveria.bambasclient.activities.ACPopup;
import gr.dorveria.bambasclient.activities.ACProgress;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.instance.LoginInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Plays the host's part for a run of the app under Robolectric: it points the app at the stand-in
 * server, launches the screens the app starts (as Android would: the one below pauses, results go
 * back to the caller), and drives the main looper while replies arrive on the app's IO threads.
 */
public class AppRun {

    private static StandInServer server;

    /** The stand-in server of the current run. */
    public static StandInServer server() {
        return server;
    }

    /**
     * A fresh stand-in server on a free port, from its data file with the given lines added (a
     * later line of a kind replaces an earlier one), with the app pointed at it.
     */
    private static synchronized void startServer(String... extraData) {
        if (server != null) {
            server.stop();
        }
        try {
            Path data = Files.createTempFile("standin-data", ".txt");
            List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/server/standin-data.txt")));
            lines.addAll(Arrays.asList(extraData));
            Files.write(data, lines);
            server = StandInServer.start(0, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pointAt(server.port());
    }

    public static void pointAt(int port) {
        String base = "http://127.0.0.1:" + port;
        System.setProperty("dorveria.host.app", base + "/app");
        System.setProperty("dorveria.host.auth", base + "/auth");
        System.setProperty("dorveria.host.userinfo", base + "/userinfo");
        System.setProperty("dorveria.host.geo", base + "/geo");
        System.setProperty("dorveria.board.host", "127.0.0.1");
        System.setProperty("dorveria.board.port", String.valueOf(port));
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final Intent intent;
        final int requestCode;
        boolean stopped;
        boolean destroyed;

        Screen(ActivityController<? extends Activity> controller, Screen parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The runs of the current test, whose screens closeAll ends. */
    private static final List<AppRun> RUNS = new ArrayList<>();

    private final List<Screen> screens = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    public boolean print;

    /** A run against a fresh in-process stand-in server, its data file with these lines added. */
    public AppRun(String... extraData) {
        this(true, extraData);
    }

    /** With inProcess false the app is left pointed where the caller pointed it. */
    public AppRun(boolean inProcess, String... extraData) {
        // Reset first, so the old screens no longer listen when the old server stops.
        resetProcess();
        if (inProcess) {
            startServer(extraData);
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        RUNS.add(this);
    }

    /**
     * Ends the screens the test's runs left open, as the end of the app's process would: their
     * timers and watchdogs would otherwise keep asking the next test's server. Call it after each
     * test.
     */
    public static void closeAll() {
        for (AppRun run : RUNS) {
            // All at once, top first: a screen below that resumes could open another one.
            for (int i = run.screens.size() - 1; i >= 0; i--) {
                run.screens.get(i).controller.get().finish();
            }
            try {
                run.idle();
            } catch (RuntimeException e) {
                // A reply that arrived as the screens closed; the test is over.
            }
        }
        RUNS.clear();
    }

    /**
     * What a new process of the app would hold: no screen listening, none of the old process's
     * pending delayed work (retries, debounced look-ups), a login state read from the stored
     * preferences (as AuthManager's constructor reads it) and no devices.
     */
    @SuppressWarnings("unchecked")
    public static void resetProcess() {
        List<Object> listeners = (List<Object>) field(BroadcastTable.getInstance(), "vEventListeners");
        synchronized (listeners) {
            listeners.removeIf(l -> !(l instanceof AuthManager || l instanceof ProductManager
                    || l.getClass().getName().startsWith("com.dalderia.")));
        }
        for (String pool : new String[]{"_IOScheduledThreadPool", "_generalScheduledThreadPool"}) {
            ((ScheduledThreadPoolExecutor) field(ThreadPoolManager.getInstance(), pool)).getQueue()
                    .removeIf(task -> !((RunnableScheduledFuture<?>) task).isPeriodic());
        }
        LoginInstance login = LoginInstance.Create();
        Object token = StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class);
        if (token != null) {
            login.setToken((String) token);
        }
        setField(AuthManager.getInstance(), "_loginInstance", login);
        ((java.util.concurrent.atomic.AtomicBoolean) field(AuthManager.getInstance(), "_isLoggingIn")).set(false);
        ((java.util.concurrent.atomic.AtomicBoolean) field(AuthManager.getInstance(), "_isRegisteringHere")).set(false);
        ((Map<?, ?>) field(ProductManager.getInstance(), "_container")).clear();
    }

    /** Starts the app from its launcher intent, as the home screen does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts a screen directly, as another app or the system would. */
    public Activity start(Intent intent) {
        Screen screen = open(intent, null, -1);
        idle();
        return screen.controller.get();
    }

    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    @SuppressWarnings("unchecked")
    private Screen open(Intent intent, Screen parent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean overlay = cls == ACPopup.class || cls == ACProgress.class;
        if (parent != null && !parent.stopped) {
            parent.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (parent != null && !overlay && !parent.stopped) {
            parent.controller.stop();
            parent.stopped = true;
        }
        Screen screen = new Screen(controller, parent, intent, requestCode);
        screens.add(screen);
        if (print) {
            System.out.println("SCREEN " + cls.getSimpleName() + ": " + texts(controller.get()));
        }
        return screen;
    }

    private Screen top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.destroyed && !s.controller.get().isFinishing()) {
                return s;
            }
        }
        return null;
    }

    /** Runs what is due on the main looper, opens the screens the app started, returns results. */
    public void idle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric hands the started screens back newest first: open them in start order.
            List<ShadowActivity.IntentForResult> batch = new ArrayList<>();
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                batch.add(0, started);
            }
            for (ShadowActivity.IntentForResult next : batch) {
                started = next;
                changed = true;
                // Play services' own screens (Google sign-in) need the Play services app: the run
                // plays them, as it plays other apps.
                if (started.intent.getComponent() == null
                        || !started.intent.getComponent().getPackageName().equals(app.getPackageName())
                        || started.intent.getComponent().getClassName().startsWith("com.google.android.gms.")) {
                    external.add(started.intent);
                    continue;
                }
                open(started.intent, top(), started.requestCode);
            }
            for (Screen s : new ArrayList<>(screens)) {
                if (!s.destroyed && s.controller.get().isFinishing()) {
                    changed = true;
                    finish(s);
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void finish(Screen s) {
        s.destroyed = true;
        if (!s.stopped) {
            s.controller.pause().stop();
        }
        s.controller.destroy();
        Screen parent = s.parent;
        if (parent != null && !parent.destroyed && !parent.controller.get().isFinishing()) {
            if (s.requestCode >= 0) {
                ShadowActivity child = shadowOf(s.controller.get());
                shadowOf(parent.controller.get()).receiveResult(s.intent, child.getResultCode(), child.getResultIntent());
            }
            if (top() == parent) {
                if (parent.stopped) {
                    parent.controller.restart();
                    parent.stopped = false;
                }
                parent.controller.resume();
            }
        }
    }

    /** Drives the app until the condition holds, failing after the timeout. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + describe());
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until a screen of this class is the one on top, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T await(Class<T> cls) {
        until(cls.getSimpleName(), () -> current() != null && cls.isInstance(current()));
        return (T) current();
    }

    /** Re-creates the screen on top, as the system does when the phone is turned. */
    public Activity recreate() {
        top().controller.recreate();
        idle();
        return current();
    }

    public Activity current() {
        Screen s = top();
        return s == null ? null : s.controller.get();
    }

    /** Lets the app run for a while, e.g. to show that nothing more happens. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Taps a view as a user would. */
    public void tap(View view) {
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + view);
        }
        view.performClick();
        idle();
    }

    public void tap(int id) {
        tap(current().findViewById(id));
    }

    public void type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
        idle();
    }

    /** Answers the popup on top with one of its buttons (by id), and returns its message. */
    public String answerPopup(int buttonId) {
        ACPopup popup = await(ACPopup.class);
        String message = texts(popup);
        tap(popup.findViewById(buttonId));
        return message;
    }

    public List<Intent> external() {
        return external;
    }

    public String describe() {
        Activity a = current();
        return a == null ? "nothing" : a.getClass().getSimpleName() + " " + texts(a);
    }

    /** Every text the screen shows. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
