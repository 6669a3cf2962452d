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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
    /** The app's activities the phone opened for it, newest last, and what it sent elsewhere. */
    static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();
    public static final java.util.List<Intent> outside = new java.util.ArrayList<>();
    static MainActivity main;
    private static final java.util.Set<Object> sent = new java.util.HashSet<>();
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
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(Device::decode);
        endProcess();
        prepare(StreamingMediaPlayer.class);
        // The store's billing service, found and bound by its intent as the store app serves it.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new android.content.IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new com.android.vending.billing.StoreBilling(app));
    }

    /**
     * The app's previous process (an earlier test in this JVM) ends: its services stop, its
     * player is released and the statics a new process starts with are back.
     */
    private static void endProcess() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
        next.clear();
        opened.clear();
        outside.clear();
        if (StreamingMediaPlayer.mediaPlayer != null) StreamingMediaPlayer.mediaPlayer.release();
        StreamingMediaPlayer.mediaPlayer = null;
        DownLoad.inProgresDown = false;
        MainActivity.DownList.clear();
        MainActivity.mBound = false;
        MainActivity.firstTime = true;
        MainActivity.CanDownload = true;
        MainActivity.PosInList = 0;
        MainActivity.back = false;
        MainActivity.btest = true;
        MainActivity.brek = false;
        MainActivity.ad = true;
        MainActivity.StatTime = MainActivity.StatKol = MainActivity.StatComment = 0;
        TrackList.lable = null;
        Page2search.lable = null;
        Page3.lable = null;
    }

    /** Boots the phone and starts the app as its launcher would. */
    public static MainActivity launch() throws Exception {
        boot();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create();
        // The services the app started while it was created run before anything it posted.
        pump();
        MainActivity activity = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        main = activity;
        settle();
        return activity;
    }

    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /**
     * The phone's decoder: an MPEG-1 Layer III source (a file, or a stream it probes) lasts its
     * length at the first frame's bitrate; anything else is not playable.
     */
    static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        try {
            java.lang.reflect.Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            String src = (String) name.get(source);
            byte[] head = new byte[4];
            long length;
            java.io.InputStream in;
            if (src.startsWith("http")) {
                java.net.URLConnection connection = new java.net.URL(src).openConnection();
                length = connection.getContentLengthLong();
                in = connection.getInputStream();
            } else {
                length = new File(src).length();
                in = new java.io.FileInputStream(src);
            }
            try {
                if (in.readNBytes(head, 0, 4) < 4) return null;
            } finally {
                in.close();
            }
            int kbps = KBPS[(head[2] >> 4) & 0xF];
            if ((head[0] & 0xFF) != 0xFF || (head[1] & 0xE0) != 0xE0 || kbps == 0) return null;
            return new ShadowMediaPlayer.MediaInfo((int) (length * 8 / kbps), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** A descriptor's file, as the phone's media server would open it. */
    private static String pathOf(java.io.FileDescriptor fd) {
        try {
            java.lang.reflect.Field number = java.io.FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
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
        // Robolectric lists a bindService as a start too; a bind only creates the service, so one
        // batch of the same service's starts (startService then bindService) is one start.
        java.util.Set<String> batch = new java.util.HashSet<>();
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() == null || !batch.add(intent.getComponent().getClassName())) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = next.remove(name);
                if (controller == null) controller = Robolectric.buildService(classOf(name));
                else prepare(classOf(name));
                // Called directly: the controller's create() would also run the main thread's
                // queue, and a bound connection must not hear of the service before it has started.
                controller.get().onCreate();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, 1);
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) destroy(name);
        }
        activities(app);
    }

    /**
     * Opens the app's own activities it started, answers the store's buy screen with what it was
     * given, keeps other intents in outside, and closes finished activities with their result.
     */
    private static void activities(ShadowApplication app) {
        for (org.robolectric.android.controller.ActivityController<?> c : opened) {
            org.robolectric.shadows.ShadowActivity.IntentSenderRequest request = shadowOf(c.get()).getLastIntentSenderRequest();
            if (request != null && sent.add(request)) request.send();
        }
        // Robolectric hands out the newest start first; the phone acts on them in order.
        java.util.LinkedList<Intent> starts = new java.util.LinkedList<>();
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) starts.addFirst(next);
        for (Intent started : starts) {
            ComponentName target = started.getComponent();
            if (target != null && target.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(target.getClassName());
                    opened.add(Robolectric.buildActivity(type, started).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (target != null && target.getPackageName().equals("com.android.vending")) {
                for (org.robolectric.android.controller.ActivityController<?> c : opened) {
                    org.robolectric.shadows.ShadowActivity.IntentSenderRequest request = shadowOf(c.get()).getLastIntentSenderRequest();
                    if (request != null && !c.get().isFinishing())
                        shadowOf(c.get()).callOnActivityResult(request.requestCode, android.app.Activity.RESULT_OK, new Intent().putExtras(started));
                }
            } else {
                outside.add(started);
            }
        }
        for (org.robolectric.android.controller.ActivityController<?> c : opened.toArray(new org.robolectric.android.controller.ActivityController<?>[0])) {
            if (!c.get().isFinishing()) continue;
            opened.remove(c);
            org.robolectric.shadows.ShadowActivity finished = shadowOf(c.get());
            c.pause().stop().destroy();
            if (main != null && !main.isFinishing())
                shadowOf(main).receiveResult(c.getIntent(), finished.getResultCode(), finished.getResultIntent());
        }
    }

    /** The activity on top: the newest one the phone opened, else MainActivity. */
    public static android.app.Activity top() {
        return opened.isEmpty() ? main : opened.get(opened.size() - 1).get();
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
