/*
 * Robolectric tests that drive the home page, profile, about page, folder picker, info panel and
 * Mp3player through real activities, then check views, stored settings and outgoing intents.
 * Because the main looper is paused, posted work runs only when a test calls Device.settle,
 * Device.until or idleFor, so each check follows one of these. State is shared through the
 * "mysettings" preferences, which tests preset before Device.launch, and through static fields of
 * MainActivity, PageMain, TrackList and PageInfo that the tests read directly. A test first
 * launches or boots, then moves between pages with Device.menu, then asserts.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Home page, profile, about, the folder picker, the info page's panel and Mp3player. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PagesTest {
    /**
     * The same preferences file the app reads and writes, so a test can seed values before launch
     * and check what a page stored.
     */
    private SharedPreferences settings;

    @Before
    public void start() {
        // Taken from the application, not an activity, so it can be edited before any activity
        // exists.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Reads a TextView's text as a String; the id must belong to a TextView or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen is drawn frame by frame while the clock runs, as a view animation needs. */
    private static void frames(Activity activity, long ms) {
        // The bitmap takes the decor view's current size, so the window must already be laid out
        // with a non-zero width and height.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Steps of 16 ms: frames(activity, 100) runs 7 frames (t = 0, 16, ..., 96) and
        // frames(activity, 400) runs 25 frames.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(bitmap));
        }
        Device.settle();
    }

    @Test
    public void newsRowsOpenTheirLinkOrTheMailChooser() throws Exception {
        // Row 0 of the news list opens a web link and row 1 opens a mail chooser; Device.outside
        // holds the resulting intents in click order.
        Device.launch();
        Device.until(() -> PageMain.lv1.getAdapter() != null);
        PageMain.lv1.performItemClick(null, 0, 0);
        PageMain.lv1.performItemClick(null, 1, 1);
        Device.settle();
        Intent link = Device.outside.get(0), mail = Device.outside.get(1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://mds.example/news/1", link.getDataString());
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the real SENDTO intent in EXTRA_INTENT, so the address is read from
        // that inner intent.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The scheme-specific part of the SENDTO data URI is the bare address.
        assertEquals("support@mds.example", send.getData().getSchemeSpecificPart());
    }

    @Test
    public void crossesHideTipsForGoodAndTheFolderTipOpensTheProfile() throws Exception {
        // The folder tip shows only while the save folder cannot be written.
        settings.edit().putString("SavePath", "/proc/no-such-folder/").commit();
        // The unwritable SavePath is seeded before launch, so PageMain shows the folder tip (a1)
        // along with a3, while a4 stays hidden.
        MainActivity activity = Device.launch();
        assertEquals(View.VISIBLE, PageMain.a1layout.getVisibility());
        assertEquals(View.VISIBLE, PageMain.a3layout.getVisibility());
        assertEquals(View.GONE, PageMain.a4layout.getVisibility());
        // The cross hides both the a3 tip and its separator.
        PageMain.a3cros.performClick();
        assertEquals(View.GONE, PageMain.a3layout.getVisibility());
        assertEquals(View.GONE, PageMain.a3sep.getVisibility());
        // The folder tip's button switches to the profile (PosFrag 4), which shows the unwritable
        // path unchanged.
        PageMain.a1but.performClick();
        Device.settle();
        assertEquals(4, MainActivity.PosFrag);
        assertEquals("/proc/no-such-folder/", text(activity, R.id.textPath));

        // A second launch still hides a3, so the dismissal is stored and not just set on the view.
        Device.launch();
        assertEquals(View.GONE, PageMain.a3layout.getVisibility());
        assertEquals(View.VISIBLE, PageMain.a2layout.getVisibility());
    }

    @Test
    public void profileKeepsItsSettingsShowsStatisticsAndChoosesTheFolder() throws Exception {
        // StatTime is in seconds: 7200 / 3600 gives the "2 часов" on textTime.
        settings.edit().putInt("StatTime", 7200).putInt("StatKol", 3).putInt("StatComment", 2).commit();
        MainActivity activity = Device.launch();
        Device.menu(activity, 3, -1);
        assertEquals("Вы прослушали 2 часов.", text(activity, R.id.textTime));
        assertEquals("Вы прослушали 3 записей.", text(activity, R.id.textKol));
        assertEquals("Вы оставили 2 комментариев(-ая).", text(activity, R.id.textComment));

        int[] boxes = {R.id.checkBox1, R.id.checkBoxPlay, R.id.checkBoxPhone, R.id.checkBoxSave};
        // Each toggle flips the box from its default, so the expected list below gives the inverse
        // of each default (save true, playall false, checkBoxPhone true, checkBoxSave true).
        for (int box : boxes) ((CheckBox) activity.findViewById(box)).toggle();
        assertEquals(Arrays.asList(false, true, false, false), Arrays.asList(settings.getBoolean("save", true),
                settings.getBoolean("playall", false), settings.getBoolean("checkBoxPhone", true), settings.getBoolean("checkBoxSave", true)));
        Device.menu(activity, 0, -1);
        Device.menu(activity, 3, -1);
        for (int i = 0; i < boxes.length; i++)
            assertEquals(i == 1, ((CheckBox) activity.findViewById(boxes[i])).isChecked());
        Device.menu(activity, 1, 2);
        Device.until(() -> TrackList.lable != null);
        // TrackList.save follows the "save" box (checkBox1), which was switched off above.
        assertFalse(TrackList.save);

        Device.menu(activity, 3, -1);
        activity.findViewById(R.id.buttonPath).performClick();
        AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
        // Whatever folder the dialog lists first is taken; it is stored and shown with a trailing
        // "/".
        String place = String.valueOf(places.getListView().getItemAtPosition(0));
        places.getListView().performItemClick(null, 0, 0);
        assertEquals(place + "/", settings.getString("SavePath", null));
        assertEquals(place + "/", text(activity, R.id.textPath));
    }

    @Test
    public void deleteAllOnlyWithTheConfirmBoxTicked() throws Exception {
        MainActivity activity = Device.launch();
        Device.menu(activity, 3, -1);
        // The folder chosen on this screen is the one emptied.
        activity.findViewById(R.id.buttonPath).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        File folder = new File(settings.getString("SavePath", null));
        folder.mkdirs();
        File record = new File(folder, "Автор - Запись.mp3");
        assertTrue(record.createNewFile());
        // With the box unticked the file must survive; only the second pass, with the box ticked,
        // deletes it.
        for (boolean tick : new boolean[]{false, true}) {
            activity.findViewById(R.id.buttondelete).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) shadowOf(confirm).getView()).setChecked(tick);
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.settle();
            assertEquals(!tick, record.exists());
        }
        // The toast and the 0 MB folder size come from the ticked pass.
        assertEquals("Записи удалены", Device.toast());
        assertEquals("Папка сохран. записей занимает 0 МБ", text(activity, R.id.textSize));
    }

    @Test
    public void aboutPageShows() throws Exception {
        MainActivity activity = Device.launch();
        Device.menu(activity, 4, -1);
        // Menu entry 4 shows the about page, whose PosFrag value is 3; include1 is hidden there.
        assertEquals(3, MainActivity.PosFrag);
        assertTrue(text(activity, R.id.textView1).startsWith("Аудиокаталог: радиоспектакли"));
        assertEquals(View.GONE, MainActivity.include1.getVisibility());
    }

    @Test
    public void folderPickerReturnsTheChosenFolderAndTheProfileKeepsIt() throws Exception {
        // The picker is built directly rather than through Device.launch, so Device.boot is called
        // first.
        Device.boot();
        File root = Environment.getExternalStorageDirectory();
        // mkdirs returns true only when it creates the folders, so the test needs them absent
        // beforehand.
        assertTrue(new File(root, "Audio/Saved").mkdirs());
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picker's layout holds its folder list at child 2 and its confirm button at child 1.
        ListView list = (ListView) layout.getChildAt(2);
        for (String folder : new String[]{"Audio", "Saved"}) {
            int at = 0;
            while (!folder.equals(list.getItemAtPosition(at))) at++;
            list.performItemClick(null, at, at);
        }
        layout.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "Audio/Saved").getAbsolutePath(), result.getStringExtra("foldersave"));

        MainActivity activity = Device.launch();
        Device.menu(activity, 3, -1);
        // The picker's result is handed straight to the fragment in content_frame, which stores
        // the path with a trailing "/".
        MainActivity.FM.findFragmentById(R.id.content_frame).onActivityResult(12345, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("foldersave") + "/", settings.getString("SavePath", null));
        assertEquals(result.getStringExtra("foldersave") + "/", text(activity, R.id.textPath));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void infoDescriptionPanelOpensAndClosesByItsHandle() throws Exception {
        MainActivity activity = Device.launch();
        Device.menu(activity, 1, 2);
        Device.until(() -> TrackList.lable != null);
        // Row index of this record in the track list, used for the long-press menu.
        int row = Arrays.asList(TrackList.lable).indexOf("Забытый эксперимент");
        Device.longPress(TrackList.lv1, row, "Информация");
        Device.until(() -> PageInfo.descrip != null && PageInfo.descrip.contains("Экспедиция"));
        // 100 ms of frames let the page lay out, so the handle and content heights are real before
        // the collapsed height is read.
        frames(activity, 100);
        View handle = activity.findViewById(R.id.expand);
        // The description text is the first child of the handle's parent.
        View content = ((ViewGroup) handle.getParent()).getChildAt(0);
        int collapsed = content.getLayoutParams().height;
        assertEquals(View.VISIBLE, handle.getVisibility());
        handle.performClick();
        frames(activity, 400);
        // Once expanded, the view's height equals the full height of its text layout, more than
        // twice the collapsed height.
        assertEquals(((TextView) content).getLayout().getHeight(), content.getLayoutParams().height);
        assertTrue(content.getLayoutParams().height > 2 * collapsed);
        handle.performClick();
        frames(activity, 400);
        // A second tap animates back to exactly the height read before expanding.
        assertEquals(collapsed, content.getLayoutParams().height);
    }

    @Test
    public void mp3playerPlaysItsStreamWithPauseAndSeek() throws Exception {
        Device.boot();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageButton button = new ImageButton(host);
        SeekBar seekBar = new SeekBar(host);
        // DownPlay gets a label, a play/pause button and a seek bar, all backed by a plain host
        // activity.
        Mp3player.DownPlay(host, new TextView(host), button, seekBar);
        Device.settle();
        // mediaPlayer is a private static field, so reflection reads it and get(null) needs no
        // instance.
        java.lang.reflect.Field field = Mp3player.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(null);
        assertTrue(player.isPlaying());
        // The expected maximum is 260 * 1024 * 8 / 128 = 16640.
        assertEquals(260 * 1024 * 8 / 128, seekBar.getMax());
        button.performClick();
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying());
        // Progress 8000 lies inside the 16640 maximum; the touch on the bar makes the player seek
        // there.
        seekBar.setProgress(8000);
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Device.settle();
        assertTrue(player.getCurrentPosition() >= 8000);

        // Without a network the stream is not set up, and nothing else is done with it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Mp3player.AUDIO_PATH), new IOException("offline"));
        Mp3player.DownPlay(host, new TextView(host), button, seekBar);
        Device.settle();
    }
}
