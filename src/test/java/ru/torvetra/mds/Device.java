package ru.torvetra.mds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * The phone under Robolectric: the API stand-in on this machine, an ANDROID_ID, and the system's
 * part in services (a started service is created and its onStartCommand run, a stopped or
 * self-stopped one destroyed, a bound one hands its binder to the connection).
 */
public final class Device {
    public static final String ANDROID_ID = "5a1e0c0ffee15ad0";
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    static final Map<String, ServiceController<? extends Service>> next = new HashMap<>();
    private static boolean serverStarted;

    private Device() {
    }

    /** What a phone gives the app before it starts. */
    public static void boot() throws Exception {
        if (!serverStarted) {
            new ApiServer(new File("stubs/data/catalogue.json")).start(80);
            serverStarted = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        running.clear();
        next.clear();
        prepare(StreamingMediaPlayer.class);
    }

    /** Boots the phone and starts the app as its launcher would. */
    public static MainActivity launch() throws Exception {
        boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A bound service's binder must exist when bindService is called, as the system's would. */
    private static void prepare(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type);
        next.put(type.getName(), controller);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), controller.get().onBind(null));
    }

    /** Carries out the service starts and stops the app asked for. */
    static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) destroy(intent.getComponent().getClassName());
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = next.remove(name);
                if (controller == null) controller = Robolectric.buildService(classOf(name));
                else prepare(classOf(name));
                controller.withIntent(intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) destroy(name);
        }
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** Runs the main thread's due work, with the system's service work in between. */
    public static void settle() {
        Looper main = Looper.getMainLooper();
        pump();
        while (!shadowOf(main).isIdle()) {
            shadowOf(main).runOneTask();
            pump();
        }
    }

    /** Taps a drawer entry: a group, or with child >= 0 an entry of that group. */
    public static void menu(MainActivity activity, int group, int child) {
        android.widget.ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        if (child >= 0) drawer.expandGroup(group);
        int flat = drawer.getFlatListPosition(child < 0 ? android.widget.ExpandableListView.getPackedPositionForGroup(group)
                : android.widget.ExpandableListView.getPackedPositionForChild(group, child));
        drawer.performItemClick(null, flat, 0);
        settle();
    }

    /** Presses a row long and chooses the entry with that text in the menu that opens. */
    public static void longPress(android.widget.ListView list, int position, String entry) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (entry.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Settles until the condition holds, letting background threads (network, files) run. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
