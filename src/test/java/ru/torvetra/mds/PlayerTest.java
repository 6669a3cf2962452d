/*
 * Robolectric tests of playback, downloads, the saved list, bookmarks, listened marks, restart and
 * the headset button, each starting with the track list open. The tests find a record by its title
 * in TrackList.lable and use that row index into TrackList's parallel static arrays (desc,
 * Bitmapico, listen, downloads). Bitmapico[row] is 1 once the file is saved and 0 after it is
 * deleted. Playback is checked through StreamingMediaPlayer.mediaPlayer and MainActivity's static
 * views, and time passes only through advance or Device.settle, because the main looper is paused.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Playing, downloading, the saved list, bookmarks, listened marks, restoring and the headset. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerTest {
    /**
     * Replaced in leavingSavesThePlaceAndTheNextStartResumesThere when the app is started again.
     */
    private MainActivity activity;
    private SharedPreferences settings;

    @Before
    public void start() throws Exception {
        // Each test begins on the track list, which is opened by menu group 1, entry 2.
        activity = Device.launch();
        settings = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        openList();
    }

    private void openList() {
        Device.menu(activity, 1, 2);
        // TrackList.lable is null until the list has loaded.
        Device.until(() -> TrackList.lable != null);
    }

    private int row(String title) {
        // Returns -1 if the title is not listed, which would make the later array reads fail.
        return Arrays.asList(TrackList.lable).indexOf(title);
    }

    private void play(String title) {
        // A tap plays the record; the wait ends only once the player runs and the title bar starts
        // with this title.
        TrackList.lv1.performItemClick(null, row(title), row(title));
        Device.until(() -> playing() && MainActivity.textview.getText().toString().startsWith(title));
    }

    private static File saved(String author, String title) {
        // SavePath is used as a prefix, so it must end with a separator; saved files are named
        // "Author - Title.mp3".
        return new File(TrackList.SavePath + author + " - " + title + ".mp3");
    }

    private static void advance(long ms) {
        // Steps of 100 ms, settling after each so timers and player callbacks run in order:
        // advance(2000) takes 20 steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Device.settle();
        }
    }

    private static boolean playing() {
        // False while no player exists yet, so it can be polled before the first tap.
        return StreamingMediaPlayer.mediaPlayer != null && StreamingMediaPlayer.mediaPlayer.isPlaying();
    }

    private static int position() {
        return StreamingMediaPlayer.mediaPlayer.getCurrentPosition();
    }

    /**
     * The box is set on the profile and the list is reopened so the next tap uses the new value.
     */
    private void setting(int checkBox, boolean on) {
        Device.menu(activity, 3, -1);
        ((CheckBox) activity.findViewById(checkBox)).setChecked(on);
        openList();
    }

    private void download(String title) {
        int row = row(title);
        Device.longPress(TrackList.lv1, row, "Скачать");
        // Waits until the row is marked saved and no download is running.
        Device.until(() -> TrackList.Bitmapico[row] == 1 && !DownLoad.inProgresDown);
    }

    @Test
    public void streamWhileSavingPlaysNotifiesSavesAndCountsTheDownload() {
        // The server-side download counter before playing; saving the stream must raise it by one.
        int downloads = TrackList.downloads[row("Терминус")];
        play("Терминус");
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(StreamingMediaPlayer.NOTIFICATION_ID);
        assertEquals("Терминус", shown.extras.getString(Notification.EXTRA_TITLE));
        File file = saved("Лем Станислав", "Терминус");
        Device.until(() -> TrackList.Bitmapico[row("Терминус")] == 1);
        // The stream is saved while it plays: 1200 * 1024 = 1228800 bytes.
        assertEquals(1200 * 1024, file.length());
        // The record_id is stored under the key "Author - Title".
        assertEquals("107", settings.getString("Лем Станислав - Терминус", null));
        openList();
        assertEquals(downloads + 1, TrackList.downloads[row("Терминус")]);
    }

    @Test
    public void fastForwardStaysInTheDownloadedPartUntilAllIsIn() {
        play("Поющий колокольчик");
        MainActivity.FFButton.performClick();
        Device.settle();
        // While the file is still coming in, fast-forward may not jump past the downloaded part,
        // so the position stays below 20000 ms.
        assertTrue(position() < 20000);
        Device.until(() -> StreamingMediaPlayer.DownLoaded && saved("Азимов Айзек", "Поющий колокольчик").exists());
        Device.until(() -> StreamingMediaPlayer.mediaPlayer.getDuration() > 80000);
        int before = position();
        MainActivity.FFButton.performClick();
        Device.settle();
        // After the whole file is in, fast-forward moves exactly 20000 ms and rewind moves exactly
        // 20000 ms back.
        assertEquals(before + 20000, position());
        MainActivity.REWButton.performClick();
        Device.settle();
        assertEquals(before, position());
        MainActivity.seekbar.setProgress(50, false);
        // seekChange is called by hand because setProgress with false does not count as a user
        // change; progress 50 seeks to half the length in milliseconds.
        MainActivity.mService.seekChange(MainActivity.seekbar);
        Device.settle();
        assertEquals(StreamingMediaPlayer.mediaLengthInSeconds * 1000 / 2, position());
    }

    @Test
    public void streamWithoutSavingPlaysTheLinkAndSearchResultsPlayToo() {
        // With the save box off, the player takes the link itself and no file is written.
        setting(R.id.checkBox1, false);
        play("Терминус");
        assertEquals(DataSource.toDataSource("http://media.example/files/1007.mp3"),
                shadowOf(StreamingMediaPlayer.mediaPlayer).getDataSource());
        advance(2000);
        assertFalse(saved("Лем Станислав", "Терминус").exists());

        Device.menu(activity, 1, 0);
        AutoCompleteTextView field = activity.findViewById(R.id.search);
        field.setText("колокольчик");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search results fill Page2search.lable; tapping the first one plays it under "Title -
        // Author".
        Device.until(() -> Page2search.lable != null);
        Page2search.lv1.performItemClick(null, 0, 0);
        Device.until(() -> MainActivity.textview.getText().toString().equals("Поющий колокольчик - Азимов Айзек") && playing());
    }

    @Test
    public void pauseResumesAndPreviousRestartsAfterFiveSeconds() {
        play("Терминус");
        MainActivity.playButton.performClick();
        assertFalse(StreamingMediaPlayer.mediaPlayer.isPlaying());
        MainActivity.playButton.performClick();
        Device.settle();
        assertTrue(StreamingMediaPlayer.mediaPlayer.isPlaying());
        // More than five seconds into the record, so the first Prev restarts it at 0 rather than
        // moving back.
        advance(6000);
        MainActivity.PrevButton.performClick();
        Device.settle();
        assertEquals(0, position());
        // The second Prev, right after the restart, plays the row above; Next then returns to
        // Терминус.
        MainActivity.PrevButton.performClick();
        String before = TrackList.lable[row("Терминус") - 1];
        Device.until(() -> MainActivity.textview.getText().toString().startsWith(before) && playing());
        MainActivity.NextButton.performClick();
        Device.until(() -> MainActivity.textview.getText().toString().startsWith("Терминус") && playing());
    }

    @Test
    public void playAllGoesOnToTheNextRecordAndMarksTheFirstListened() {
        setting(R.id.checkBoxPlay, true);
        int row = row("Поющий колокольчик");
        play("Поющий колокольчик");
        Device.until(() -> StreamingMediaPlayer.DownLoaded && StreamingMediaPlayer.mediaPlayer.getDuration() > 80000);
        // Runs 500 ms past the end, so completion fires and play-all moves to the next row.
        advance(StreamingMediaPlayer.mediaPlayer.getDuration() - position() + 500);
        Device.until(() -> MainActivity.textview.getText().toString().startsWith(TrackList.lable[row + 1]));
        assertTrue(TrackList.listen[row]);
        // The listened flag is stored under "Author - Title" followed by "liisten".
        assertTrue(settings.getBoolean("Азимов Айзек - Поющий колокольчикliisten", false));
    }

    @Test
    public void downloadsQueueShowProgressSaveAndDelete() {
        int first = row("Гусляр и пришельцы"), second = row("Запах мысли");
        Device.longPress(TrackList.lv1, first, "Скачать");
        // While it downloads, the row's desc shows a percentage; it goes back to the author
        // afterwards.
        Device.until(() -> TrackList.desc[first].endsWith("%"));
        Device.longPress(TrackList.lv1, second, "Скачать");
        // The second request waits in MainActivity.DownList while the first runs.
        Device.until(() -> MainActivity.DownList.size() == 1);
        Device.until(() -> TrackList.Bitmapico[first] == 1 && TrackList.Bitmapico[second] == 1 && !DownLoad.inProgresDown);
        assertEquals("Булычёв Кир", TrackList.desc[first]);
        File file = saved("Шекли Роберт", "Запах мысли");
        // 920 * 1024 = 942080 bytes.
        assertEquals(920 * 1024, file.length());

        // Deleting removes the file and clears the row's saved mark straight away.
        Device.longPress(TrackList.lv1, second, "Удалить");
        assertFalse(file.exists());
        assertEquals(0, TrackList.Bitmapico[second]);

        // A download whose service is stopped lets the phone sleep again.
        Device.longPress(TrackList.lv1, second, "Скачать");
        Device.until(() -> TrackList.desc[second].endsWith("%"));
        // The DownLoad service is taken out of Device.running and destroyed mid-download; its wake
        // lock must then be released and no file kept.
        Device.running.remove(DownLoad.class.getName()).destroy();
        Device.until(() -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(file.exists());
    }

    @Test
    public void savedRecordPlaysFromItsFileAndResumesAtItsBookmark() {
        download("Терминус");
        play("Терминус");
        // A saved record plays from its local file, not the link.
        assertEquals(DataSource.toDataSource(saved("Лем Станислав", "Терминус").getAbsolutePath()),
                shadowOf(StreamingMediaPlayer.mediaPlayer).getDataSource());
        advance(30000);
        Device.longPress(TrackList.lv1, row("Терминус"), "Добавить закладку");
        // The bookmark is stored under "Title - Author markbook", the reverse order of the file
        // name.
        long mark = settings.getLong("Терминус - Лем Станислав markbook", -1);
        assertTrue(mark >= 30000);
        Device.longPress(TrackList.lv1, row("Терминус"), "Отметить как прослушанное");
        assertTrue(TrackList.listen[row("Терминус")]);

        // Playing another record and then returning to Терминус must start at the bookmark.
        play("Запах мысли");
        Device.until(() -> saved("Шекли Роберт", "Запах мысли").exists() && StreamingMediaPlayer.DownLoaded);
        play("Терминус");
        assertEquals(mark, position());
    }

    @Test
    public void savedListPlaysMarksBookmarksAndDeletes() {
        download("Терминус");
        Device.menu(activity, 2, -1);
        // Page3 lists saved files once Page3.lable includes the record; its row indexes differ
        // from TrackList's.
        Device.until(() -> Page3.lable != null && Arrays.asList(Page3.lable).contains("Терминус"));
        int row = Arrays.asList(Page3.lable).indexOf("Терминус");
        Page3.lv1.performItemClick(null, row, row);
        Device.until(PlayerTest::playing);
        assertEquals("Терминус - Лем Станислав", MainActivity.textview.getText().toString());
        advance(10000);
        Device.longPress(Page3.lv1, row, "Добавить закладку");
        // Page3.MarkBook holds each row's bookmark in milliseconds, with -1 for none.
        assertTrue(Page3.MarkBook[row] >= 10000);
        Device.longPress(Page3.lv1, row, "Удалить закладку");
        assertEquals(-1, Page3.MarkBook[row]);
        Device.longPress(Page3.lv1, row, "Отметить как прослушанное");
        assertTrue(settings.getBoolean("Лем Станислав - Терминусliisten", false));

        // Saved by "Скачать", the record keeps its record_id: its info comes from the server.
        Device.longPress(Page3.lv1, row, "Информация");
        // The description shown here is the server's text for record_id 107, stored by the
        // download.
        Device.until(() -> "Краткое описание:\nСтарый робот на корабле.".equals(PageInfo.descrip));
        activity.onBackPressed();
        // Back returns to the saved list; the wait ends when it has been rebuilt with this row.
        Device.until(() -> Page3.lv1 != null && Page3.lv1.getAdapter() != null && Page3.lv1.getCount() > row);

        // A file with no record_id kept: the server refuses it as an unknown record.
        settings.edit().remove("Лем Станислав - Терминус").commit();
        Device.longPress(Page3.lv1, row, "Информация");
        Device.until(() -> "Комментарии отсутствуют, либо проверьте соединение с интернет".equals(Device.toast()));
        activity.onBackPressed();
        Device.until(() -> Page3.lv1 != null && Page3.lv1.getAdapter() != null && Page3.lv1.getCount() > row);

        Device.longPress(Page3.lv1, row, "Удалить");
        assertFalse(saved("Лем Станислав", "Терминус").exists());
        // Page3.Bitmapico[row] falls to 0 once the file is gone.
        assertEquals(0, Page3.Bitmapico[row]);
        // A long press on the deleted row opens no menu, and the next tap is still taken.
        Page3.lv1.getOnItemLongClickListener().onItemLongClick(Page3.lv1, null, row, row);
        Page3.lv1.performItemClick(null, row, row);
        assertEquals("Файл удален с устройства", MainActivity.textview.getText().toString());

        // The info page of a record not saved does not show it as saved.
        openList();
        Device.longPress(TrackList.lv1, row("Запах мысли"), "Информация");
        // For a record that is not saved, PageInfo.Bitmapico[0] stays 0.
        assertEquals(0, PageInfo.Bitmapico[0]);
    }

    @Test
    public void leavingSavesThePlaceAndTheNextStartResumesThere() throws Exception {
        // StatTime is in seconds; 120 are already stored, so Stop must add the session's seconds
        // to them.
        settings.edit().putInt("StatTime", 120).commit();
        download("Терминус");
        play("Терминус");
        advance(30000);
        int listened = MainActivity.StatTime;
        assertTrue(listened >= 30);

        // Stop writes StatTime into the settings and resets the in-memory count to 0, so the
        // second Stop adds nothing.
        Music.Stop(activity);
        assertEquals(120 + listened, settings.getInt("StatTime", 0));
        assertEquals(0, MainActivity.StatTime);
        Music.Stop(activity);
        assertEquals(120 + listened, settings.getInt("StatTime", 0));
        // Stop also stores the url and the position in milliseconds that the next start resumes
        // from.
        assertEquals("vasia", settings.getString("url", null));
        int place = settings.getInt("position", 0);
        assertTrue(place >= 30000);

        // The process ends; a new one starts the app again.
        activity.finish();
        Device.settle();
        // Static fields outlive the activity in one test run, so the player and flags are reset by
        // hand to act like a fresh process.
        StreamingMediaPlayer.mediaPlayer.release();
        StreamingMediaPlayer.mediaPlayer = null;
        MainActivity.firstTime = true;
        MainActivity.mBound = false;
        activity = Device.launch();
        // The next launch must bind again and create a new player before the position can be
        // checked.
        Device.until(() -> MainActivity.mBound && StreamingMediaPlayer.mediaPlayer != null);
        Device.settle();
        assertEquals(place, position());
        // The start-time label shows the restored position in seconds, converted by
        // Music.LongToTime.
        assertEquals(Music.LongToTime(place / 1000), MainActivity.txtstart.getText().toString());
        assertEquals("Терминус - Лем Станислав", MainActivity.textview.getText().toString());
    }

    @Test
    public void headsetButtonTogglesPlayAndPause() {
        play("Терминус");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Each ordered headset-hook broadcast to the app's package toggles between play and pause.
        activity.sendOrderedBroadcast(button, null);
        Device.settle();
        assertFalse(StreamingMediaPlayer.mediaPlayer.isPlaying());
        activity.sendOrderedBroadcast(button, null);
        Device.settle();
        assertTrue(StreamingMediaPlayer.mediaPlayer.isPlaying());
        // Handling the button also leaves a url stored in the settings.
        assertNotNull(settings.getString("url", null));
    }
}
