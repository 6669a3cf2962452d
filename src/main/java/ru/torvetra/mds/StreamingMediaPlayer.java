package ru.torvetra.mds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Clients can bind through MediaPlayerBinder to call its methods directly, or start it so
 * onStartCommand begins streaming the track described by Music's static fields.
 */
public class StreamingMediaPlayer extends Service {
    /**
     * Replaced on every buffer swap; null means no player exists yet, which is the signal
     * testMediaBuffer uses to start the first one.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * 200 KB must be on disk before the first player starts; the same margin is added to the
     * played-size estimate in testMediaBuffer before a swap is allowed.
     */
    private static final int INITIAL_KB_BUFFER = 200;
    /**
     * mediaLengthInKb is the denominator of the secondary (download) progress;
     * mediaLengthInSeconds turns seek bar percentages into milliseconds and back.
     */
    public static long mediaLengthInKb, mediaLengthInSeconds;
    private TextView textview;
    private ImageButton playButton, FFButton, REWButton;
    public Context context;
    /**
     * totalBytesRead counts bytes written to downloadingMediaFile across reconnects and decides
     * append mode and how much of a new stream to skip; totalKbRead is its integer KB value, e.g.
     * 250000 bytes gives 244.
     */
    private int totalBytesRead = 0, totalKbRead = 0;
    /**
     * Built when the service is created, so posted runnables run on that thread and can touch the
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * File names are appended to this string directly, so it needs a trailing separator; the
     * default ends in "/MDS/".
     */
    private String SavePath;
    /**
     * Set only by interrupt and cleared at the start of each startStreaming; the download loop
     * polls it through validateNotInterrupted.
     */
    private boolean isInterrupted;
    /**
     * Alternates 0 and 1 to pick playingMedia0.dat or playingMedia1.dat, so consecutive copies go
     * to different files.
     */
    private int counter = 0;
    public String mediaUrl;

    public static SeekBar seekBar;
    private TextView txtstart, txtend;
    /**
     * The user's play/pause intent; prepared listeners, testMediaBuffer and
     * transferBufferToMediaPlayer check it before starting a player.
     */
    static Boolean Play = true;
    public static boolean style;
    public static File folder, file;

    /**
     * Expected track length kept per instance; completion listeners treat a copy within 3 seconds
     * of it as the complete track.
     */
    private long mediaLengthInSeconds1;
    public static String record_id;
    /**
     * Used as kilobits per second: KB / bitrate * 8 * 1000 gives the milliseconds of audio on
     * disk, e.g. 1280 KB at 128 gives 80000 ms.
     */
    public static int bitrate;
    /**
     * Selects which static list GoNext and GoNextNext read the next item from.
     */
    public static int who;
    private Boolean IsTracklist;
    /**
     * Shared 16 KB copy buffer that copyFile reallocates on each call.
     */
    public static byte[] buff;
    File file1;
    /**
     * Read from the "playall" preference (default false); when set, completion advances to Index +
     * 1.
     */
    private boolean playall;
    public static String desc, lable;
    /**
     * True only when startStreaming found the saved mp3 and is playing it from disk.
     */
    public static boolean IsExist;
    private NotificationManager manager;
    private PowerManager.WakeLock wakeLock;
    /**
     * From the "save" preference (default true): downloads go under SavePath when set, otherwise
     * into the app cache directory.
     */
    private boolean save;
    /**
     * True once the whole track is available: a saved file, direct streaming, or a finished
     * download. It ends the download loop, lifts seek limits, and makes moveSmooth target the
     * final mp3 name.
     */
    public static Boolean DownLoaded = false;
    /**
     * Single shared equalizer; Equalizer() releases the previous one before attaching a new one to
     * the current session.
     */
    public static Equalizer eq = null;
    /**
     * Position of the playing track in the list chosen by who; used for next/previous and for
     * marking list entries.
     */
    public static int Index;
    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings";

    /**
     * Attaches a fresh equalizer to audio session a at priority 32000, enabled per the
     * "eq_enabled" preference. Each band's stored 0..100 slider value maps linearly around the
     * centre: level = (band - 50) * (max - min) / 100. For a range of -1500..1500 and a stored 75
     * this gives 25 * 3000 / 100 = 750 millibels, and the default 50 gives 0. Exceptions are
     * swallowed.
     */
    public void Equalizer(int a) {
        try {
            if (eq != null) eq.release();
            eq = new Equalizer(32000, a);
            if (mSettings.getBoolean("eq_enabled", false)) eq.setEnabled(true);
            else eq.setEnabled(false);
            if (eq != null) {
                short[] r = eq.getBandLevelRange();
                final short minEQLevel = r[0];
                final short maxEQLevel = r[1];
                for (int i = 0; i < eq.getNumberOfBands(); i++) {
                    int band = mSettings.getInt("seekbars" + i, 50);
                    // Integer arithmetic, so the span is scaled before dividing by 100 to keep
                    // precision.
                    int range = (band - 50) * (maxEQLevel - minEQLevel) / 100;
                    eq.setBandLevel((short) i, (short) range);
                }

            }
        }
        catch (Exception e){}
    }


    /**
     * Download stream and output file are kept in fields so stopsurce can close them from the
     * download thread's error handling.
     */
    byte[] buf;
    FileOutputStream out;
    InputStream stream;
    URLConnection cn;
    File mp3File, saveFolder;

    /**
     * Copies the download file into a playback file off the main thread; onPostExecute then swaps
     * the player to that copy on the main thread. With DownLoaded set and the save folder
     * writable, the target is the final "desc - lable.mp3"; otherwise it is the next alternating
     * playingMedia file.
     */
    class moveSmooth extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... f_url) {
            // Reset here; transferBufferToMediaPlayer recomputes it from the old player before the
            // swap.
            curPosition=0;
            if (DownLoaded) {
                if (isExternalStorageWritable()){
                    saveFolder = new File(SavePath);
                    if (!saveFolder.exists()) {
                        saveFolder.mkdir();
                    }
                    mp3File = new File(SavePath, desc + " - " + lable + ".mp3");
                    // Canonical paths resolve ".." and links, so a desc or lable that would place
                    // the mp3 outside SavePath sends the copy to a temporary playingMedia file
                    // instead.
                    if (isInsideFolder(saveFolder, mp3File)) {
                        bufferedFile1 = mp3File;
                    } else {
                        bufferedFile1 = new File(SavePath, "playingMedia" + (counter++) + ".dat");
                        // Wraps the index so only playingMedia0.dat and playingMedia1.dat are
                        // used.
                        if (counter == 2) counter = 0;
                    }
                }
            } else {
                if (save) {
                    bufferedFile1 = new File(SavePath, "playingMedia" + (counter++) + ".dat");
                } else
                    bufferedFile1 = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
                if (counter == 2) counter = 0;
            }
            try {
                // A failed copy is only printed; onPostExecute still swaps to whatever
                // bufferedFile1 refers to.
                copyFile(downloadingMediaFile, bufferedFile1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; smooth is cleared only after the swap, so no second copy
            // starts while this one is in progress.
            transferBufferToMediaPlayer();
            smooth = false;
        }
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as ".../MDS2/x" from
     * counting as inside ".../MDS"; an IOException while resolving paths yields false.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overwrites newLocation with the bytes of oldLocation in 16 KB chunks, using the static
     * reader, writer and buff. A missing source throws an IOException naming both paths and the
     * track label. A read or write error is rethrown as a new IOException naming both paths, and
     * errors while closing are only logged.
     */
    public void copyFile(File oldLocation, File newLocation)
            throws IOException {
        if (oldLocation.exists()) {
            reader = new BufferedInputStream(new FileInputStream(oldLocation));
            writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
            try {
                buff = new byte[16 * 1024];
                while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, numChars);
                }
            } catch (IOException e) {
                throw new IOException("IOException when transferring "
                        + oldLocation.getPath() + " to "
                        + newLocation.getPath());
            } finally {
                try {
                    if (reader != null) {
                        writer.close();
                        reader.close();
                    }
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Error closing files when transferring "
                            + oldLocation.getPath() + " to "
                            + newLocation.getPath());
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring "
                    + oldLocation.getPath() + " to " + newLocation.getPath() + " " + lable);
        }
    }

    /**
     * The returned binder's getService gives this same instance, so bound clients share its state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class MediaPlayerBinder extends Binder {
        public StreamingMediaPlayer getService() {
            return StreamingMediaPlayer.this;
        }
    }

    private final Binder mBinder = new MediaPlayerBinder();

    /**
     * Set after each swap when 1000 ms or less remain in the new copy; playback then starts even
     * if Play is false.
     */
    boolean atEndOfFile;
    /**
     * Last seek target in milliseconds from the seek controls. transferBufferToMediaPlayer uses it
     * when it is past the old player's position, so a seek beyond the end of the old copy lands
     * after the swap; startStreaming resets it to 0.
     */
    int SeekTo;

    /**
     * Copies widgets, the play flag and track data from Music's static fields. If Music.context is
     * null, no preferences are read and SavePath stays null.
     */
    @Override
    public void onCreate() {

        Play = Music.Play;
        context = Music.context;
        playButton = Music.playButton;
        seekBar = Music.seekbar;
        textview = Music.textview;
        txtstart = Music.txtstart;
        txtend = Music.txtend;
        FFButton = Music.FFButton;
        REWButton = Music.REWButton;
        record_id = Music.record_id;

        bitrate = Music.bitrate;

        who = Music.who;
        IsTracklist = Music.IsTracklist;
        if (context != null) {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // playall defaults to false and save to true when the keys are absent.
            if (mSettings.getBoolean("playall", false)) playall = true;
            else playall = false;
            if (mSettings.getBoolean("save", true)) save = true;
            else save = false;
            SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/");
        }
    }

    /**
     * True while a moveSmooth copy runs; it blocks a second copy and freezes seek bar updates in
     * startPlayProgressUpdater.
     */
    private boolean smooth;

    /**
     * Each start command restarts streaming with Music's current fields; an IOException is
     * ignored, and START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startStreaming(Music.Index, Music.url, Music.size, Music.length, Music.lable, Music.desc);
        } catch (IOException e) {
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy");
        // Stops the download loop and releases the player and wake lock before the service goes
        // away.
        interrupt();
    }

    /**
     * Posts an ongoing, non-auto-cancelling notification with lable as title and desc as text that
     * opens MainActivity. Reposting with NOTIFICATION_ID replaces the previous one, and any
     * exception is swallowed.
     */
    public void foreground() {
        //публикуем постоянное уведомление
        try {

            Intent i = new Intent(context, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_02")
                    .setSmallIcon(R.drawable.ic_media_play)
                    .setContentTitle(lable)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentText(desc)
                    .setSubText("Проигрывание")
                    .setContentIntent(pIntent);
            manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Must come before notify so the channel exists on Android O and later.
            setImportance();
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * On API 26 and later registers channel "my_channel_02" with low importance; creating a
     * channel that already exists with the same id does not add another.
     */
    public void setImportance()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_02", name, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Shared by foreground and foregroundStop so cancel removes exactly the notification that was
     * posted.
     */
    public static int NOTIFICATION_ID = 577;

    public void foregroundStop() {
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }


    /**
     * Resets per-track state, wires the seek bar and buttons, then picks a source. If the saved
     * mp3 exists, it plays that file and seeks to the stored bookmark. If saving is on, a thread
     * loops downloadAudioIncrement until the download completes or is interrupted. Otherwise it
     * streams the URL with prepareAsync. The parameters shadow the static fields, so the this.x
     * assignments update the shared statics, and any exception stops the service with Play
     * cleared.
     */
    public void startStreaming(final int Index, final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds, String lable, String desc) throws IOException {
    try {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new wake lock is made per call; it is acquired when playback starts and released on
        // pause, completion and interrupt.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myappwakelo");
        SeekTo = 0;
        this.mediaUrl = mediaUrl;
        this.mediaLengthInKb = mediaLengthInKb;
        this.mediaLengthInSeconds = mediaLengthInSeconds;
        mediaLengthInSeconds1 = mediaLengthInSeconds;
        this.lable = lable;
        this.desc = desc;
        textview.setText(lable + " - " + desc);
        this.Index = Index;
        //заодно устанавливаю некоторые параметры
        DownLoaded = false;
        isInterrupted = false;
        this.seekBar.setMax(100); //будет 0-100  значит двигать ползунком можно только на проценты
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the progress updater's own setProgress calls are ignored
                // here, so they cannot feed back into seeks.
                if (fromUser) {
                    seekChange(seekBar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Total time is shown from the expected length before any player exists.
        txtend.setText(LongToTime(mediaLengthInSeconds));
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonClick();
            }
        });
        playButton.setBackgroundResource(R.drawable.ic_media_pause);
        FFButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FFButton();
            }
        });
        REWButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                REWButton();
            }
        });
        MainActivity.PrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrevButton();
            }
        });
        MainActivity.NextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index is the final parameter captured for this track, so Next always refers to
                // the item after the one started here.
                GoNext(Index + 1);
            }
        });

        // Same "desc - lable.mp3" name that moveSmooth writes and GoNext checks, so a finished
        // download is found on the next play.
        file = new File(SavePath + desc + " - " + lable + ".mp3");
        IsExist = false;
        // isExternalStorageWritable also tries to create the save folder before the existence
        // test.
        if (isExternalStorageWritable() && file.exists()) {
            IsExist = true;
            DownLoaded = true;
            try {
                // The try absorbs the exception when there is no earlier player to release.
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = new MediaPlayer();
            Equalizer(mediaPlayer.getAudioSessionId());
            mediaPlayer.setDataSource(file.getAbsolutePath());
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                System.out.println("gtnz");
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // подготовили заранее
                public void onPrepared(MediaPlayer mp) {
                    if (Play) {
                        try {
                            mediaPlayer.start();
                            // переходим к сохранённой закладке
                            mediaPlayer.seekTo((int) mSettings.getLong(lable + " - " + desc + " markbook", 0));
                            try {
                                wakeLock.release();
                            } catch (Exception e) {
                            }
                            // Release first, then acquire, so the reference-counted lock is held
                            // once however often playback restarts; releasing a lock that is not
                            // held throws, hence the empty catch.
                            wakeLock.acquire();
                        } catch (Exception e) {
                            System.out.println("ошибка с закладкой");
                        }
                        startPlayProgressUpdater();
                        foreground();
                    } else {
                        playButton.setBackgroundResource(R.drawable.ic_media_play);
                        foregroundStop();
                    }
                }
            });
            // Counts the listen, frees the player and wake lock, clears the title, then either
            // starts the next item or stops the service with Play cleared.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    foregroundStop();
                    listen();//прирост прослушок
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                    }
                    textview.setText("Пусто");
                    if (playall) GoNext(Index + 1);
                    else {
                        Play = false;
                        stopSelf();
                    }
                }
            });

        } else {
            if (save) { //сохранить и скачать потом
                if (isExternalStorageWritable()) {
                    // No download starts when the URL is null or equals the fixed placeholder
                    // string compared here.
                    if (mediaUrl != null && !mediaUrl.equals("vasia")) {
                        r = new Runnable() {
                            public void run() {
                                // Each pass is one connection attempt that resumes from
                                // totalBytesRead; the loop ends when the download completes or
                                // interrupt is called.
                                while (!DownLoaded && validateNotInterrupted()) {
                                    try {
                                        downloadAudioIncrement(mediaUrl);
                                    } catch (FileNotFoundException e) {
                                        // Streams are closed and a folder-access message is shown;
                                        // the loop then retries.
                                        stopsurce();
                                        errorFile();
                                    } catch (IOException e) {
                                        stopsurce();
                                        Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl", e);
                                        errorText();
                                    }
                                }
                            }
                        };
                        new Thread(r).start();
                    }
                } else textview.setText("Нет доступа к папке для сохранения - измените в настройках");
            } else {//не скачивать
                // Direct streaming counts as fully available, so seeks are not limited by
                // downloaded size and no download thread runs.
                DownLoaded = true;
                mediaPlayer = new MediaPlayer();
                Equalizer(mediaPlayer.getAudioSessionId());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(mediaUrl);
                try {
                    // Preparation finishes in the background, and the listener below starts
                    // playback when Play is still set.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // подготовили заранее
                    public void onPrepared(MediaPlayer mp) {
                        if (Play) {
                            try {
                                mediaPlayer.start();
                                try {
                                    wakeLock.release();
                                } catch (Exception e) {
                                }
                                wakeLock.acquire();
                            } catch (Exception e) {
                                System.out.println("ошибка с закладкой");
                            }
                            startPlayProgressUpdater();
                            foreground();
                        } else {
                            playButton.setBackgroundResource(R.drawable.ic_media_play);
                            foregroundStop();
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        foregroundStop();
                        listen();//прирост прослушок
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        try {
                            wakeLock.release();
                        } catch (Exception e) {
                        }
                        textview.setText("Пусто");
                        if (playall) GoNext(Index + 1);
                        else {
                            Play = false;
                            stopSelf();
                        }
                    }
                });
            }
        }
    }
    catch (Exception e){
            // Any failure while setting up ends the service and marks playback as stopped.
            stopSelf();
        Play = false;
        System.out.println("master Exception");
    }
    }

    /**
     * Closes the download stream and output file, ignoring errors; used after download failures so
     * the next attempt opens fresh ones.
     */
    public void stopsurce() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a copy-and-swap only when none is running, and shows a waiting message that
     * transferBufferToMediaPlayer replaces with the title.
     */
    public void moveSmooth() {
        if (!smooth) {
            textview.setText("Подождите...");
            smooth = true;
            moveSmooth m = new moveSmooth();
            m.execute(" ");
        }
    }


    /**
     * Sets the static folder to SavePath, tries to create it (one level only), and reports whether
     * it can be written.
     */
    public boolean isExternalStorageWritable() {
        folder = new File(SavePath);
        try {
            folder.mkdir();
        } catch (Exception e) {
        }
        if (folder.canWrite()) {
            return true;
        }
        return false;
    }

    /**
     * Called from the download thread, so the text change is posted to the handler; it reuses the
     * static updater field.
     */
    private void errorText() {//несоединение с инетом
        updater = new Runnable() {
            public void run() {
                textview.setText("Нет подключения к интернет");
            }
        };
        handler.post(updater);
    }

    /**
     * Posted for the same reason as errorText, with the folder-access message.
     */
    private void errorFile() {
        updater = new Runnable() {
            public void run() {
                textview.setText("Нет доступа к папке для сохранения");
            }
        };
        handler.post(updater);
    }

    public static BufferedInputStream reader;
    public static BufferedOutputStream writer;
    File bufferedFile, bufferedFile1;
    /**
     * Grows across reconnects and is the source of every playback copy.
     */
    private File downloadingMediaFile; //файл куда пишется загрузка
    // Runnable на котором будет вызываться новый поток закачки.
    public static Runnable r;

    /**
     * Makes one connection attempt while holding a WiFi lock, with a 60 s connect timeout. On
     * failure it shows the offline message and sleeps one second so the retry loop does not spin.
     * On success it appends the stream to downloadingMedia.dat after skipping the bytes already
     * saved, so a reconnect resumes at the same offset. Each chunk posts a buffer check and a
     * progress update; what completion does depends on save.
     */
    public void downloadAudioIncrement(String mediaUrl) throws IOException, FileNotFoundException {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        try {
            wifiLock.acquire();
            cn = new URL(mediaUrl).openConnection();
            cn.setConnectTimeout(60000);
            cn.connect();
            if (cn != null) {
                stream = cn.getInputStream();
            }
        } catch (Exception e) {
            // При открытии канала могут лететь исключения
            // The error is shown, and the next attempt comes a second later.
            stream = null;
            errorText();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
        }
        if (stream != null) {
            // Пишем информацию в буфер

            try {

                // Kept in the save folder when saving, otherwise in the app cache where it is
                // played directly at the end.
                if (save) downloadingMediaFile = new File(SavePath, "downloadingMedia.dat");
                else
                    downloadingMediaFile = new File(context.getCacheDir(), "downloadingMedia.dat");
                if (save && isExternalStorageWritable()) {
                    File f = new File(SavePath);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                }
                // The first attempt truncates the file; later ones append. After 300000 bytes, a
                // reconnect opens in append mode and skips 300000 bytes of the new stream.
                if (totalBytesRead != 0)
                    out = new FileOutputStream(downloadingMediaFile, true); // true чтобы аппендить к файлу
                else
                    out = new FileOutputStream(downloadingMediaFile);

                buf = new byte[16384];
                numread = 0;
                stream.skip(totalBytesRead);//пропускаем уже прочитанное
                // read returns -1 at end of stream, which ends the loop.
                while ((numread = stream.read(buf)) > 0) {//каждый цикл запись в файл обьема буфера
                    out.write(buf, 0, numread);
                    totalBytesRead += numread;
                    totalKbRead = totalBytesRead / 1024;

                    // Both calls only post runnables, so the decisions and UI changes happen on
                    // the main thread.
                    testMediaBuffer();
                    fireDataLoadUpdate();
                    // Проверяем а должны ли мы продолжать работать?
                    if (!validateNotInterrupted()) {
                        // At this point validateNotInterrupted has already released the player and
                        // wake lock.
                        break;
                    }
                }
                // Any end of the read loop while not interrupted marks the saved download
                // complete, and the posted runnable swaps to the final copy.
                if (save && validateNotInterrupted()) {
                    DownLoaded = true;
                    fireDataFullyLoaded();
                }

                stream.close();
                out.close();
            } catch (Exception e) {
                stopsurce();
            }
            // In cache mode, completion deletes the intermediate buffers and plays the download
            // file itself; this transfer runs on the download thread rather than through the
            // handler.
            if (!save && validateNotInterrupted()) {
                DownLoaded = true;
                stream.close();
                out.close();

                try {
                    bufferedFile = new File(context.getCacheDir(), "playingMedia0.dat");
                    bufferedFile.delete();
                    bufferedFile = new File(context.getCacheDir(), "playingMedia1.dat");
                    bufferedFile.delete(); //удаляем промежуточные буферы
                } catch (Exception e) {
                }
                bufferedFile1 = new File(context.getCacheDir(), "downloadingMedia.dat");

                transferBufferToMediaPlayer();
            }
        }

        // The WiFi lock is released after every attempt, successful or not.
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
    }

    // Если mediaPlayer не null - значит проигрывание уже идет и прерывание должно убить проигрывание.
    private boolean validateNotInterrupted() {
        // Returns true while running. When interrupted, it pauses, releases and nulls the player,
        // clears the notification and releases the wake lock. Later calls find mediaPlayer null
        // and only retry the wake lock release.
        if (isInterrupted) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                }
                Play = false;
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    System.out.println("не может зарелизить");
                }
                mediaPlayer = null;

                foregroundStop();
            }
            try {
                wakeLock.release();
            } catch (Exception e) {
                System.out.println("не может wake");
            }
            return false;
        } else {
            return true;
        }
    }

    //  Методы создания MediaPlayer и переноса содержимого в него
    private void testMediaBuffer() {
        // Main-thread decision after each chunk. With no player, start once 200 KB are on disk and
        // Play is set. With more than 1.5 s left in the current copy, wait. Otherwise swap if the
        // download exceeds the current copy's size plus 200 KB. For a 60000 ms copy at 128 kbps
        // that size is 60000 * 128 / 8 / 1000 = 960 KB, so the swap happens above 1160 KB.
        Runnable updater = new Runnable() {
            public void run() {
                try {
                    if (mediaPlayer == null) {
                        // Ждем кусок и запускаем проигрывание.
                        if (totalKbRead >= INITIAL_KB_BUFFER) {
                            // Загрузили достаточно - преключаем проиргрывание.
                            try {
                                if (Play) {
                                    startMediaPlayer();
                                }
                            } catch (Exception e) {
                                Log.e(getClass().getName(), "Error copying buffered conent.", e);
                            }
                        }
                    } else if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() > 1500) {
                        // Не кидаемся сломя голову переключаться.
                    } else if (totalKbRead > (mediaPlayer.getDuration() * bitrate / 8.0d / 1000d) + INITIAL_KB_BUFFER) {
                        try {
                            moveSmooth();
                        } catch (Exception e) {
                            System.out.println("er с перескакиванием");
                        }

                    }

                } catch (Exception e) {
                    System.out.println("er с перескакиванием");
                }
            }
        };
        handler.post(updater);
    }

    /**
     * Shared static slot reused by errorText and errorFile for their posted runnables.
     */
    public static Runnable updater;

    /**
     * Copies the download so far into the next playingMedia file, prepares a player on it
     * synchronously, adds the completion logic, posts the notification, and posts the start.
     * Completion of a copy shorter than the expected length minus 3 s does nothing here. For a 240
     * s track a 120 s copy has sp = 120 < vs = 237, so continuing is left to testMediaBuffer's
     * swap.
     */
    private void startMediaPlayer() {
        try {
            if (save) bufferedFile = new File(SavePath, "playingMedia" + (counter++) + ".dat");
            else
                bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
            if (counter == 2) {
                counter = 0;
            }

            copyFile(downloadingMediaFile, bufferedFile);//переносим загрузку во временный файл
            mediaPlayer = new MediaPlayer();
            Equalizer(mediaPlayer.getAudioSessionId());
            // The player reads the copy through a file descriptor, so the download can keep
            // appending to the other file.
            mediaPlayer.setDataSource(new FileInputStream(bufferedFile).getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    try {
                        long sp = mediaPlayer.getDuration() / 1000; //берем продолжительность моего плеера, и пересчитываем в сек
                        long vs = mediaLengthInSeconds1 - 3; // второе значение
                        if (sp >= vs) {//c погрешностью 3 секунды
                            // d is the milliseconds left in this copy. More than 1 s left, and not
                            // at position 0, means the track has not really ended, so a swap
                            // continues it; otherwise the track is finished.
                            long d = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                            if (d > 1000 && mediaPlayer.getCurrentPosition() != 0) {
                                moveSmooth(); //если скачанно еще не до конца
                            } else {
                                listen();

                                try {
                                    mediaPlayer.release();
                                } catch (Exception e) {
                                }
                                try {
                                    wakeLock.release();
                                } catch (Exception e) {
                                }
                                textview.setText("Пусто");
                                if (playall) {
                                    GoNext(Index + 1);
                                }
                            }

                        }
                    } catch (IllegalStateException e) {
                    }
                }
            });
            foreground();

            // Буфер подготовлен.
            fireDataPreloadComplete();

        } catch (IOException e) {
            Log.e(getClass().getName(), "!!!! Error initializing the MediaPlaer.", e);
            return;
        }
    }

    /**
     * Position in ms carried from the old player to the new one across a swap.
     */
    int curPosition;

    // Переносим содержимое буффера в рабочую версию и продолжаем проигрывание.

    private void transferBufferToMediaPlayer() {
        // Replaces the player with one reading bufferedFile1 at the same position, using SeekTo
        // instead when it is further, and resumes if Play is set or the copy is within 1 s of its
        // end. Once the download is complete, SaveFile then cleans up and reports. Finally the
        // title replaces moveSmooth's waiting message.
        try {
            if (mediaPlayer != null) {
                if (Play && !mediaPlayer.isPlaying()) {
                    curPosition = mediaPlayer.getCurrentPosition(); //была пауза и ты нажал продолжить
                } else curPosition = mediaPlayer.getCurrentPosition();
                // Example: the old copy ends at 60000 ms and the user sought to 90000 ms, so
                // SeekTo 90000 exceeds the current position and the new player starts at 90000.
                if (SeekTo > mediaPlayer.getCurrentPosition())
                    curPosition = SeekTo;
                mediaPlayer.pause();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                Equalizer(mediaPlayer.getAudioSessionId());
                mediaPlayer.setDataSource(new FileInputStream(bufferedFile1).getFD());

                try {
                    mediaPlayer.prepare();
                } catch (Exception e) {
                }

                // Seeking after prepare restores the point reached in the previous copy.
                mediaPlayer.seekTo(curPosition);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        try {

                            long sp = mediaPlayer.getDuration() / 1000; //берем продолжительность моего плеера, и пересчитываем в сек
                            long vs = mediaLengthInSeconds1 - 3; // второе значение
                            if (sp >= vs) { //c погрешностью 3 секунды
                                long d = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                                if (d > 1000 && mediaPlayer.getCurrentPosition() != 0) {
                                    moveSmooth(); //если скачанно еще не до конца
                                } else {
                                    listen();
                                    try {
                                        mediaPlayer.release();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        wakeLock.release();
                                    } catch (Exception e) {
                                    }
                                    textview.setText("Пусто");
                                    if (playall) GoNext(Index + 1);
                                    else {
                                        stopSelf();
                                        Play = false;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                atEndOfFile = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000;
                if (Play || atEndOfFile) {
                    mediaPlayer.start();
                    foreground();
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                    }
                    wakeLock.acquire();
                    startPlayProgressUpdater();
                }
            }
            // Runs on every swap once the download is complete, including the final one made by
            // fireDataFullyLoaded.
            if (DownLoaded) {
                SaveFile();
            }


        } catch (Exception e) {
            Log.e(getClass().getName(), "!!! Error updating to newly loaded content.", e);
        }
        try {
            textview.setText(lable + " - " + desc);
        } catch (Exception e) {
        }
    }

    /**
     * Secondary progress is the downloaded share as a percentage: 512 KB of 2048 KB gives 0.25 and
     * a bar value of 25.
     */
    private void fireDataLoadUpdate() {
        updater1 = new Runnable() {
            public void run() {
                float loadProgress = ((float) totalKbRead / (float) mediaLengthInKb);
                seekBar.setSecondaryProgress((int) (loadProgress * 100));
            }
        };
        handler.post(updater1);
    }

    /**
     * Starts the current player on the main thread and sets Play again. buttonClick also uses it
     * to resume; without a player nothing happens, and testMediaBuffer starts one once enough is
     * buffered.
     */
    private void fireDataPreloadComplete() {
        updater2 = new Runnable() {
            public void run() {
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.start();
                        Play = true; //сбрасываю паузу после переключения режимов
                        foreground();
                        startPlayProgressUpdater();
                        try {
                            wakeLock.release();
                        } catch (Exception e) {
                        }
                        wakeLock.acquire();
                    } catch (Exception e) {
                        System.out.println("er с продолжением");
                    }
                }
            }
        };
        handler.post(updater2);
    }

    /**
     * On the main thread, requests the final swap; with DownLoaded set, moveSmooth copies into the
     * "desc - lable.mp3" name.
     */
    private void fireDataFullyLoaded() {
        updater3 = new Runnable() {
            public void run() {
                moveSmooth();
                DownLoaded = true;
            }
        };
        handler.post(updater3);
    }

    // для ползунков и тайминга панели
    Runnable notification;

    /**
     * Updates the seek bar percentage and the elapsed time, counts one tick in
     * MainActivity.StatTime, and reschedules itself one second later while the player is playing.
     * After a pause the chain stops until resume or a seek restarts it. Example: at 90 s of a 300
     * s track progress is 0.3 and the bar shows 30.
     */
    public void startPlayProgressUpdater() {
        try {
            float progress = (((float) mediaPlayer.getCurrentPosition() / 1000f) / (float) mediaLengthInSeconds);
            // The bar is frozen during a swap so it does not jump while the player is being
            // replaced.
            if (!smooth)
                seekBar.setProgress((int) (progress * 100));
            txtstart.setText(LongToTime(mediaPlayer.getCurrentPosition() / 1000));
            MainActivity.StatTime++;
            // Запускам тот же метод спустя секунду для проверки текущего времени.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                notification = new Runnable() {
                    public void run() {
                        startPlayProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        } catch (Exception e) {
        }
    }

    //Прерываем поток. именно из него тормозится загрузка
    public void interrupt() {
        // Play is cleared first so callbacks do not restart playback, and totalBytesRead is reset
        // so the next download truncates the file. Then the teardown runs at once instead of
        // waiting for the download loop to notice.
        Play = false;
        isInterrupted = true;
        totalBytesRead = 0;
        validateNotInterrupted();
    }

    int numread;
    int numChars;

    /**
     * Toggles between playing and paused, updating the button icon, notification and wake lock to
     * match.
     */
    public void buttonClick() {
        if (!Play) {
            try {
                Play = true;
                playButton.setBackgroundResource(R.drawable.ic_media_pause);
                foreground();
            } catch (Exception e) {
            }
            try {
                // Resume goes through fireDataPreloadComplete so the player starts on the main
                // thread with the wake lock and progress updater.
                fireDataPreloadComplete();
            } catch (IllegalStateException e) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.pause();
                }
            }
        } else {
            try {
                Play = false;
                playButton.setBackgroundResource(R.drawable.ic_media_play);
                foregroundStop();
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                System.out.println("er с паузой");
            }
            try {
                wakeLock.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves back 20 s and records the target in SeekTo so a later swap keeps it.
     */
    private void REWButton() {
        if (mediaPlayer != null) {
            try {
                SeekTo = mediaPlayer.getCurrentPosition() - 20000;
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 20000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With the full track available it jumps 20 s ahead. Otherwise the jump is allowed only if it
     * stays 10 s short of the downloaded audio; if not, it goes to 10 s before the end of the
     * current copy. Example: 1280 KB at 128 kbps is 80000 ms, so the limit is 70000. From 45000
     * the seek to 65000 is allowed, but from 55000 it lands at duration - 10000.
     */
    private void FFButton() {
        if (mediaPlayer != null) {
            try {
                if (DownLoaded) {
                    // Мы в любом случае не выйдем за границы доступного
                    // Измеряем в милисекундах.
                    SeekTo = mediaPlayer.getCurrentPosition() + 20000;
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 20000);
                } else {
                    // Попытаемся двигаться вперед но в доступных границах.
                    if ((mediaPlayer.getCurrentPosition() + 20000) <
                            ((((double) totalKbRead / bitrate) * 8 * 1000) - 10000)) {
                        SeekTo = mediaPlayer.getCurrentPosition() + 20000;
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 20000);
                    } else {
                        SeekTo = mediaPlayer.getDuration() - 10000;
                        mediaPlayer.seekTo(mediaPlayer.getDuration() - 10000);
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    // Перемотка
    public void seekChange(View v) {
        // While playing, the target is length * 1000 * progress / 100 ms. Before the download is
        // complete it is capped at 10 s before the downloaded audio. Example: a 300 s track at 50%
        // targets 150000 ms, but with 1280 KB at 128 kbps the cap is 70000, so it seeks to 70000.
        // While paused, the bar snaps back to the current position instead.
        SeekBar sb = (SeekBar) v;
        if (Play) {
            if (!DownLoaded) {
                // Ветка с проверкой - более не можем играть сколько влезет.
                if (mediaPlayer != null) {
                    try {
                        // Надо попробовать переместиться в то место, в которое хотят
                        // если доходим до границы - ошибка с которой что-то делаем.
                        if (((mediaLengthInSeconds * 1000) * sb.getProgress() / 100) <
                                ((((double) totalKbRead / bitrate) * 8 * 1000) - 10000)) {

                            SeekTo = (int) ((mediaLengthInSeconds * 1000) * sb.getProgress() / 100);
                            mediaPlayer.seekTo(SeekTo);
                        } else {
                            // Позиция перемотки вообще не доступна ищем максимально близкую
                            SeekTo = (int) (((((double) totalKbRead / bitrate) * 8 * 1000) - 10000));
                            mediaPlayer.seekTo((int) (((((double) totalKbRead / bitrate) * 8 * 1000) - 10000)));
                        }
                    } catch (IllegalStateException e) {
                    }
                }
            } else {
                // В этой ветке все просто - в любом случае попадаем.
                if (mediaPlayer != null) {
                    try {
                        SeekTo = (int) ((mediaLengthInSeconds * 1000) * sb.getProgress() / 100);
                        mediaPlayer.seekTo(SeekTo);
                    } catch (IllegalStateException e) {
                    }
                }
            }
        } else {
            if (mediaPlayer != null) {
                try {
                    // The position is converted back to a 0..100 percentage so a drag while paused
                    // has no effect.
                    sb.setProgress((int) (mediaPlayer.getCurrentPosition() * 100 / (mediaLengthInSeconds * 1000)));
                } catch (IllegalStateException e) {
                }
            } else sb.setProgress(0);
        }
        // Обновим  информацию тайминга при переходе
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    // A seek while paused refreshes the time text once, because the one-second
                    // chain is not running.
                    startPlayProgressUpdater();
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    Runnable updater1;
    Runnable updater2;
    Runnable updater3;

    /**
     * When the save folder is writable, it deletes the download file and both intermediate buffers
     * in SavePath. It then sets a tick on the list entry at Index (TrackList or Page2search, per
     * IsTracklist) and stores "desc - lable" mapped to record_id in preferences. The server
     * counter is increased whether or not the folder was writable.
     */
    private void SaveFile() {
        if (isExternalStorageWritable()) {
            try {
                downloadingMediaFile.delete();//удаление файла с загрузки
                bufferedFile = new File(SavePath, "playingMedia0.dat");
                bufferedFile.delete();//удаление промежуточных файлов
                bufferedFile = new File(SavePath, "playingMedia1.dat");
                bufferedFile.delete();
            } catch (Exception e) {
            }
            if (IsTracklist) {// и включить ic tick для изменения значка
                if (TrackList.Bitmapico != null && TrackList.lv1 != null)
                    if (Index < TrackList.Bitmapico.length && TrackList.lv1.getAdapter() != null) {
                        TrackList.Bitmapico[Index] = 1;
                        ((ArrayAdapter) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                    }
            } else {
                if (Page2search.Bitmapico != null && Page2search.lv1 != null)
                    if (Index < Page2search.Bitmapico.length && Page2search.lv1.getAdapter() != null) {
                        Page2search.Bitmapico[Index] = 1;
                        ((ArrayAdapter) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                    }

            }
            // Reloaded here because mSettings can still be null if onCreate ran without a context.
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(desc + " - " + lable, record_id); //сохраняем появившийся файл в настройках
            editor.commit();
        }
        PlusDownload plusDownload = new PlusDownload();
        plusDownload.execute("http://records.example/api/increase_download", record_id);
    }

    /**
     * algorithm is the name given to MessageDigest. Each byte becomes two lowercase hex
     * digits, with a 0 added when needed. Example: 0x0a gives "0a". The input is encoded with the
     * platform default charset.
     */
    public static String MD5(String text, String algorithm) throws NoSuchAlgorithmException {
        String s = "";
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.reset();
        md.update(text.getBytes());
        byte[] mdbytes = md.digest();
        for (int i = 0; i < mdbytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 becomes "ff" instead of a
            // negative value.
            String hex = Integer.toHexString(0xff & mdbytes[i]);
            if (hex.length() == 1) s += "0" + hex;
            else s += hex;
        }
        return s;
    }

    private String HashId(String id) {
        try {
            // MD5 over the MD5 hex followed by the SHA-1 hex of id. If an algorithm is missing, id
            // is returned unchanged.
            return MD5(MD5(id, "MD5") + MD5(id, "sha1"), "MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Seconds to "m:ss" with minutes not folded into hours: 3725 gives "62:05", and 5 gives
     * "0:05".
     */
    public String LongToTime(long a) {
        int min = (int) (a / 60);
        int sec = (int) (a % 60);
        if (sec < 10) return min + ":" + "0" + sec;
        else return min + ":" + sec;
    }


    /**
     * Stops the current player, then loads item i from the list selected by who, if that list
     * holds an entry there. For lists 1 and 2, a saved mp3 plays directly with an empty URL;
     * otherwise GetUrl fetches the link and GoNextNext plays it later. The list row is checked
     * only for some MainActivity states. This instance then stops itself.
     */
    public void GoNext(final int i) {
        StopMusic();
        if (who == 0) { //0 - mainpage; 1 - tracklist; 2 - search;
            // An index past the end of the list plays nothing, and the service simply stops below.
            if (Page3.lable != null && Page3.lable.length > i && Page3.lable[i] != null)
                try {
                    if (MainActivity.PosFrag == 2) Page3.lv1.setItemChecked(i, true);
                    // For list 0 the bitrate argument is computed as size / length; any exception
                    // here is swallowed.
                    Music.DownPlay(i, Page3.lable[i], Page3.desc[i], Page3.url[i], Page3.size[i], Page3.length[i], context, MainActivity.textview, MainActivity.playButton, MainActivity.seekbar, MainActivity.txtstart, MainActivity.txtend, MainActivity.FFButton, MainActivity.REWButton,
                            Page3.url[i], (Page3.size[i] / Page3.length[i]), 0, IsTracklist);
                } catch (Exception e) {
                }
        }
        if (who == 1) {
            if (TrackList.lable != null && TrackList.lable.length > i && TrackList.lable[i] != null) {
                if (MainActivity.PosInList != 20 && MainActivity.PosFrag != 2)
                    TrackList.lv1.setItemChecked(i, true);
                // Same file name scheme as startStreaming, so a saved track skips the network
                // lookup.
                if ((new File(SavePath + TrackList.desc[i] + " - " + TrackList.lable[i] + ".mp3")).exists()) {
                    Music.DownPlay(i, TrackList.lable[i], TrackList.desc[i], "", TrackList.size[i], TrackList.length[i], context, MainActivity.textview, MainActivity.playButton, MainActivity.seekbar, MainActivity.txtstart, MainActivity.txtend, MainActivity.FFButton, MainActivity.REWButton,
                            TrackList.id[i], TrackList.bitrate[i], 1, IsTracklist);
                } else {
                    GetUrl getUrl = new GetUrl();
                    getUrl.execute("http://records.example/api/get_record_file", TrackList.url[i], String.valueOf(i));
                }
            }

        }
        if (who == 2) {
            if (Page2search.lable != null && Page2search.lable.length > i && Page2search.lable[i] != null) {
                if (MainActivity.PosInList == 20)
                    Page2search.lv1.setItemChecked(i, true);
                if ((new File(SavePath + Page2search.desc[i] + " - " + Page2search.lable[i] + ".mp3")).exists()) {
                    Music.DownPlay(i, Page2search.lable[i], Page2search.desc[i], "", Page2search.size[i], Page2search.length[i], context, MainActivity.textview, MainActivity.playButton, MainActivity.seekbar, MainActivity.txtstart, MainActivity.txtend, MainActivity.FFButton, MainActivity.REWButton,
                            Page2search.id[i], Page2search.bitrate[i], 2, IsTracklist);
                } else {
                    GetUrl getUrl = new GetUrl();
                    getUrl.execute("http://records.example/api/get_record_file", Page2search.url[i], String.valueOf(i));
                }
            }
        }
        // Runs even while GetUrl is still in flight; GoNextNext only needs the static lists and
        // context.
        stopSelf();
    }

    /**
     * Receives the resolved link and the index as text from GetUrl on the main thread and starts
     * that item from the same list GoNext was reading.
     */
    void GoNextNext(final String url, final String i1) {
        final int i = Integer.parseInt(i1);
        if (who == 1) {
            if (TrackList.lable != null && TrackList.lable.length > i && TrackList.lable[i] != null)
                Music.DownPlay(i, TrackList.lable[i], TrackList.desc[i], url, TrackList.size[i], TrackList.length[i], context, MainActivity.textview, MainActivity.playButton, MainActivity.seekbar, MainActivity.txtstart, MainActivity.txtend, MainActivity.FFButton, MainActivity.REWButton,
                        TrackList.id[i], TrackList.bitrate[i], 1, IsTracklist);
        }
        if (who == 2) {
            if (Page2search.lable != null && Page2search.lable.length > i && Page2search.lable[i] != null)
                Music.DownPlay(i, Page2search.lable[i], Page2search.desc[i], url, Page2search.size[i], Page2search.length[i], context, MainActivity.textview, MainActivity.playButton, MainActivity.seekbar, MainActivity.txtstart, MainActivity.txtend, MainActivity.FFButton, MainActivity.REWButton,
                        Page2search.id[i], Page2search.bitrate[i], 2, IsTracklist);
        }
        stopSelf();
    }

    /**
     * The "\A" delimiter makes the whole stream a single token; an empty stream gives "".
     */
    String convertStreamToString(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * POSTs file_id as a UTF-8 form and unzips the body when the response says gzip. It reads
     * "link" from the JSON reply, removes backslashes and encodes spaces. Link and index go to the
     * main thread through publishProgress; any failure publishes "" instead. Example: "a\/b c.mp3"
     * becomes "a/b%20c.mp3".
     */
    class GetUrl extends AsyncTask<String, String, String> { //получает прямую ссылку по id

        @Override
        protected String doInBackground(String... aurl) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(aurl[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("file_id", aurl[1]));
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse r_get = httpClient.execute(postMethod);
                HttpEntity resoponseEntity = r_get.getEntity();
                InputStream instream = resoponseEntity.getContent();
                Header contentEncoding = r_get.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
                String fc = convertStreamToString(instream);
                JSONObject object = new JSONObject(fc);
                instream.close();
                httpClient.getConnectionManager().shutdown();
                publishProgress(object.getString("link").replaceAll("\\\\", "")
                        .replaceAll(" ", "%20"), aurl[2]);
            } catch (Exception e) {
                System.out.println("Exp=" + e);
                publishProgress("");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The failure path publishes a single element, so progress[1] is read only on success.
            if (progress[0].equals("")) {
                Toast.makeText(context, context.getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                GoNextNext(progress[0], progress[1]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }

    /**
     * POSTs record_id as a UTF-8 form to bump the server's download count; BasicResponseHandler
     * throws on error statuses, and every error is only printed.
     */
    class PlusDownload extends AsyncTask<String, String, String> { //увеличивает счётчик загрузок на сервере

        @Override
        protected String doInBackground(String... aurl) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                BasicResponseHandler responseHandler = new BasicResponseHandler();
                HttpPost postMethod = new HttpPost(aurl[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("record_id", aurl[1]));
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                httpClient.execute(postMethod, responseHandler);
            } catch (Exception e) {
                System.out.println("Exp=" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * More than 5 s into the track restarts it; otherwise it moves to the previous item when there
     * is one. Example: at 3 s on index 4 it calls GoNext(3).
     */
    public void PrevButton() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.getCurrentPosition() > 5000) {
                    mediaPlayer.seekTo(0);
                } else {
                    if (Index > 0) {
                        GoNext(Index - 1);
                    }
                }
            } catch (Exception e) {
                System.out.println("er сстоп и переск");
            }
        }
    }

    /**
     * Counts one play in MainActivity.StatKol and stores a "liisten" flag under "desc - lable". It
     * then sets the listened marker at Index in TrackList or Page2search (per IsTracklist) and in
     * Page3, each behind null and bounds checks. mSettings must already be loaded.
     */
    public void listen() {
        MainActivity.StatKol++;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(desc + " - " + lable + "liisten", true); //сохраняем название трека с аблумом в настройках
        editor.commit();
        if (IsTracklist) {// и включить ic tick для изменения значка
            if (TrackList.listen != null && TrackList.lv1 != null)
                if (Index < TrackList.listen.length && TrackList.lv1.getAdapter() != null) {
                    TrackList.listen[Index] = true;
                    ((ArrayAdapter) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                }
        } else {
            if (Page2search.listen != null && Page2search.lv1 != null)
                if (Index < Page2search.listen.length && Page2search.lv1.getAdapter() != null) {
                    Page2search.listen[Index] = true;
                    ((ArrayAdapter) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                }

        }
        if (Page3.listen != null && Page3.lv1 != null)
            if (Index < Page3.listen.length && Page3.lv1.getAdapter() != null) {
                Page3.listen[Index] = true;
                ((ArrayAdapter) Page3.lv1.getAdapter()).notifyDataSetChanged();
            }
    }

    /**
     * Pauses and releases the shared player and sets it to null, so later checks treat playback as
     * stopped; release errors are only printed.
     */
    public void StopMusic() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                System.out.println("не может зарелизить");
            }
            mediaPlayer = null;
        }
    }

}
