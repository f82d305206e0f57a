package kz.mobikino.app.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import kz.mobikino.app.R;
import kz.mobikino.server.ApiServer;

import net.obretro.application.MainActivity;
import net.obretro.application.activities.SettingsActivity;
import net.obretro.application.view.holder.List2GridRow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Android system does for the app on a device and Robolectric leaves out: it runs the
 * services the app starts and the activities it opens, next to the replacement API server.
 */
public final class AppHost {

    /**
     * Fixed because the app's settings point at this port. Only one server at a time can hold it
     * in the JVM, which is why server() stops the previous one.
     */
    public static final int PORT = 8765;
    /**
     * This is a system property key, because system properties are JVM-wide while this class's
     * statics exist once per sandbox.
     */
    private static final String CURRENT_SERVER = "kz.mobikino.server.stop";
    private static ApiServer server;
    private static Runnable stopServer;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;
    private static final Set<Activity> resumed = new LinkedHashSet<>();
    private static Bitmap screen;
    private static Application watched;

    private AppHost() {
    }

    /**
     * The replacement server the app's settings point at, started once per test sandbox. Test
     * classes with other configurations run in other sandboxes of the same JVM, so the server a
     * sandbox started last (recorded JVM-wide by its stop action) is stopped to free the port.
     */
    public static synchronized ApiServer server() {
        // Holds the stop action of whichever sandbox started a server last.
        Object current = System.getProperties().get(CURRENT_SERVER);
        // No server yet in this sandbox, or another sandbox has taken the port since: start a new
        // one.
        if (server == null || current != stopServer) {
            // A Runnable from another sandbox still matches, because Runnable is a JDK type shared
            // by all class loaders.
            if (current instanceof Runnable) {
                ((Runnable) current).run();
            }
            server = new ApiServer(PORT);
            server.start();
            // Kept so the next call can compare the property against it by identity.
            stopServer = server::stop;
            System.getProperties().put(CURRENT_SERVER, stopServer);
            // Also runs at JVM exit for a server that a later sandbox already stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(stopServer));
        }
        return server;
    }

    /**
     * Keeps track of the activities on screen, which the display draws each frame. Each test of a
     * class gets a new application (and so new activities) in the same sandbox.
     */
    private static void watchActivities() {
        // idle() calls this every round; the work below runs once per application.
        if (watched == RuntimeEnvironment.getApplication()) {
            return;
        }
        watched = RuntimeEnvironment.getApplication();
        // The last test's activities and services must not be drawn or started again.
        resumed.clear();
        services.clear();
        newEventBus();
        dropPooledCanvases();
        // 1080 x 1920 x 4 bytes = 8,294,400 bytes. Resumed activities draw into it each frame, but
        // it is never read.
        screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        watched.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            // Only activities between resume and pause or destroy are on screen.
            @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
            @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); }
        });
    }

    /**
     * Each test is a new process on a device, with a new default event bus; in one Robolectric
     * sandbox the bus would keep the last test's subscribers and sticky events.
     */
    private static void newEventBus() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            // Null target because the field is static; the next EventBus.getDefault() builds a
            // fresh bus.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The platform keeps recording canvases in a static pool; in one sandbox a new test would get
     * one whose native object went with the last test.
     */
    private static void dropPooledCanvases() {
        try {
            // RecordingCanvas is hidden API, so it is reached by name. A missing field fails the
            // test.
            Field pool = Class.forName("android.graphics.RecordingCanvas").getDeclaredField("sPool");
            pool.setAccessible(true);
            Object canvases = pool.get(null);
            Method acquire = canvases.getClass().getMethod("acquire");
            // Each acquire() takes one canvas out of the pool, until the pool gives null.
            while (acquire.invoke(canvases) != null) {
                // dropped
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the started services, then one frame (16 ms) of the main looper, drawn as a display would. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        watchActivities();
        Intent intent;
        // The loop also drains starts that a service asks for inside onStartCommand.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue; // another app's service (analytics asks for Play services'), and no other app is installed
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // One instance per service class, as on a device: onCreate runs once and
                // onStartCommand runs per intent.
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(type, service);
                }
                // Flags 0 marks a plain start, not a redelivery. The start id is shared by all
                // services and never reset.
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs the main looper's tasks due within the next 16 ms and advances its clock by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Copied so the set may change while drawing.
        for (Activity activity : new ArrayList<>(resumed)) {
            // Drawing runs the views' onDraw code, so errors that happen at draw time surface in
            // tests.
            activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    /** Idles until the condition holds, for at most 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The sleeps give the server and loader threads real time between idle rounds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Removes the intent, so each call consumes one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + type.getName());
        }
        // setup() runs the activity up to resumed and visible, so it joins the drawn activities.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the settings through the main screen's drawer. */
    public static SettingsActivity openSettings(MainActivity main) {
        // Drawer entries are tagged with their fragment's title string.
        main.menuClicked(main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(R.string.fragment_settings)));
        SettingsActivity settings = next(main, SettingsActivity.class);
        // Lets the new activity run its first frame.
        idle();
        return settings;
    }

    /**
     * Tells the activity's window that it is shown, as the window manager does on a device (under
     * Robolectric its views report a GONE window, so a search view's suggestions query nothing).
     */
    public static void showWindow(Activity activity) {
        // Needs an attached window; before setup() the view root is null.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
    }

    /** The first view of the type under the root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts as a match.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view holding the text. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        // A tap on a label reaches the nearest ancestor that has a click listener.
        while (!view.hasOnClickListeners()) {
            // Fails at the top of the hierarchy, whose parent is not a View.
            assertTrue("nothing to tap for " + text, view.getParent() instanceof View);
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first shown text view with exactly this text under the root, depth first, or null. */
    public static View findText(View view, String text) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares styled text by its characters only.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The items of a list whose rows are List2GridRows (grids of videos, collections or episodes), in order. */
    public static List<Object> gridItems(ListView list) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows of any other type add nothing.
            if (list.getItemAtPosition(i) instanceof List2GridRow) {
                List2GridRow<?> row = (List2GridRow<?>) list.getItemAtPosition(i);
                for (int j = 0; j < row.getCount(); j++) {
                    result.add(row.get(j));
                }
            }
        }
        return result;
    }

    /** The texts of the shown text views under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), result);
            }
        }
    }
}
