package ru.torvetra.mds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class DownLoad extends Service {
    public static boolean inProgresDown = false;
    public static final String APP_PREFERENCES = "mysettings";
    public static int NOTIFICATION_ID = 477;
    public PowerManager.WakeLock wakeLock;

    private File downloadingMediaFile;
    private volatile boolean isInterrupted;

    private Boolean DownLoaded = false;
    private long mediaLengthInKb;

    private int totalBytesRead = 0;
    private int totalKbRead = 0;
    private int lastPros = 0;
    private String desc;
    private String record_id;
    private Context context;
    private String mediaUrl;
    private String lable;

    private NotificationManager manager;
    private long mediaLengthInSeconds;

    private SharedPreferences mSettings;
    private String SavePath;
    private InputStream stream;
    private FileOutputStream out;
    private static Boolean IsTracklist;
    private int Index;
    private final Handler handler = new Handler();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        inProgresDown = true;
        if (intent != null) {
            try {
                startDownload(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        System.out.println("Service ondestroy " + lable);
        inProgresDown = false;
        interrupt();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (final Exception e) {
        }
        foregroundStop();
    }

    public void foreground() {
        try {

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_03")
                .setSmallIcon(R.drawable.downloads)
                .setContentTitle("Скачивание")
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(lable)
                .setSubText("Идет процесс скачивания")
                .setContentIntent(pendingIntent);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        setImportance();
        manager.notify(NOTIFICATION_ID, notificationBuilder.build());

        }catch (Exception e){
        }
    }

    public void setImportance() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String id = "my_channel_03";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
        }
    }

    public void foregroundStop() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public void startDownload(Intent intent) throws IOException {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myappwakelock");
        wakeLock.acquire();

        MainActivity.CanDownload = true;
        DownLoaded = false;
        totalKbRead = 0;
        totalBytesRead = 0;
        //Извлекаем данные скачивания из интента

        mediaLengthInKb = intent.getLongExtra("mediaLengthInKb", 3000);

        mediaLengthInSeconds = intent.getLongExtra("mediaLengthInSeconds", 300);
        lable = intent.getStringExtra("lable");
        desc = intent.getStringExtra("desc");
        if (MainActivity.context != null) context = MainActivity.context;
        record_id = intent.getStringExtra("record_id");
        IsTracklist = intent.getBooleanExtra("IsTracklist", true);
        Index = intent.getIntExtra("Index", 0);
        mediaUrl = intent.getStringExtra("mediaUrl");

        lastPros = 0;
        foreground();
        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/");

        final File file = new File(SavePath + fileNamePart(desc) + " - " + fileNamePart(lable) + ".mp3");

        //Если все ок начинаем скачивание
        if ((isExternalStorageWritable() == true) && (!file.exists())) {
            final Runnable r = new Runnable() {
                public void run() {

                    //Внешний цикл, который обеспечивает возобновление скачивания
                    while ((!DownLoaded) && (validateNotInterrupted()) && (isExternalStorageWritable() == true)) {

                        try {
                            downloadAudioIncrement(mediaUrl);
                        } catch (java.io.IOException e) {
                            stopsurce();//Ошибку сети отлавливаем и закрываем потоки
                            // The next attempt comes a second later.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                            }
                        }

                    }
                    if (isExternalStorageWritable() == false) {
                        try {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Нет доступа к папке для скачивания, проверьте путь", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (RuntimeException e) {
                        }
                        stopSelf();
                    }
                    // A finished download releases the wake lock in SaveFile; a cancelled or
                    // failed one releases it here.
                    if (!DownLoaded || isInterrupted || !MainActivity.CanDownload) {
                        try {
                            wakeLock.release();
                        } catch (final Exception e) {
                        }
                    }

                }

            };

            new Thread(r).start();
        }
        //если файл все таки существует или нет доступа к папке
        else {
            if (isExternalStorageWritable() == false) {
                Toast.makeText(context, "Нет доступа к папке для скачивания, проверьте путь", Toast.LENGTH_SHORT).show();
            }
            if (MainActivity.DownList != null && MainActivity.DownList.size() > 0)
                MainActivity.DownList.get(0).startDown(); //запускаем новое скачивание
            else stopSelf();

            try {
                wakeLock.release();
            } catch (final Exception e) {
            }

            foregroundStop();

        }


    }

    public void stopsurce() {
        try {
            if (stream != null) stream.close();
        } catch (final IOException e) {
        }
        try {
            if (out != null) out.close();
        } catch (final IOException e) {
        }
    }

    private static String fileNamePart(String s) {
        if (s == null) return null;
        return s.replace('/', '_').replace('\\', '_').replace('\u0000', '_');
    }

    public boolean isExternalStorageWritable() {

        File f = new File(SavePath);
        try {
            f.mkdir();
        } catch (final Exception e) {
        }
        if (f.canWrite()) return true;
        return false;
    }


    public void downloadAudioIncrement(final String mediaUrl) throws IOException {
        final WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        try {
            wifiLock.acquire();
        } catch (final Exception e) {
        }

        final URL url = new URL(mediaUrl);
        final URLConnection cn = url.openConnection();
        cn.setConnectTimeout(60000);
        cn.connect();
        stream = cn.getInputStream();
        if (stream == null) {
            Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
        }

        // Скачиваемый файл
        if (isExternalStorageWritable() == true) {
            downloadingMediaFile = new File(SavePath, "downloadingMedia" + fileNamePart(lable) + " - " + fileNamePart(desc) + ".dat");
        } else {
            stopSelf();//когда нет доступа к папке для скачивания вырубаем самого себя
        }
        if (totalBytesRead != 0) {
            out = new FileOutputStream(downloadingMediaFile, true);
        } else {
            out = new FileOutputStream(downloadingMediaFile);
        }
        // Создаем папку для сохранения, если ее нет
        if (isExternalStorageWritable() == true) {
            File f = new File(SavePath);
            if (!f.exists()) {
                f.mkdir();
            }
        } else {
            stopSelf();//когда нет доступа к папке для скачивания вырубаем самого себя
        }

        final byte buf[] = new byte[16384];
        try {

            //продолжаем скачивание
            stream.skip(totalBytesRead);

            //Обновляем данные скачивания тут
            int numread = 0;
            do {
                if (stream != null)
                    numread = stream.read(buf);
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);

                totalBytesRead += numread;
                totalKbRead = totalBytesRead / 1000;

                //Обновляем кол-во процентов в каждом пункте главного списка
                fireDataLoadUpdate();
            } while (validateNotInterrupted() && (isExternalStorageWritable() == true));
        } catch (final Exception e) {
            // A failed read is not a finished download: the outer loop closes the streams and
            // resumes from the bytes already written.
            try {
                wifiLock.release();
            } catch (final Exception e1) {
            }
            throw new IOException(e);
        }
        DownLoaded = true;

        try {
            if (stream != null)
                stream.close();

        } catch (final Exception e) {
        }


        try {
            if (out != null)
                out.close();
        } catch (final Exception e) {
        }

        // Оповещаем о скачивании

        if (validateNotInterrupted()) {
            fireDataFullyLoaded();
        }
        try {
            wifiLock.release();
        } catch (final Exception e) {
        }

    }

    // Если скачивание отменено, вызываем interrupt() и возвращаем false
    private boolean validateNotInterrupted() {
        if ((isInterrupted) || (!MainActivity.CanDownload)) {

            interrupt();
            return false;
        }
        return true;
    }


    //Прерывание скачивания: сбрасываем прогресс и возвращаем пункт списка в исходный вид
    public void interrupt() {
        isInterrupted = true;

        totalBytesRead = 0;


        if (!DownLoaded)
            try {

                if (IsTracklist) {
                    if ((TrackList.Bitmapico != null) && (TrackList.lv1 != null)) {
                        if ((Index < TrackList.desc.length) && (TrackList.lv1.getAdapter() != null)) {
                            TrackList.Bitmapico[Index] = 0;
                            TrackList.desc[Index] = desc;
                            final Runnable r = new Runnable() {
                                public void run() {
                                    ((ArrayAdapter<String>) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                                }
                            };
                            handler.post(r);
                        }
                    }
                } else {
                    if ((Page2search.Bitmapico != null) && (Page2search.lv1 != null)) {
                        if ((Index < Page2search.desc.length) && (Page2search.lv1.getAdapter() != null)) {
                            Page2search.Bitmapico[Index] = 0;
                            Page2search.desc[Index] = desc;
                            final Runnable r = new Runnable() {
                                public void run() {
                                    ((ArrayAdapter<String>) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                                }
                            };
                            handler.post(r);
                        }
                    }
                }
            } catch (final Exception e) {
            }
    }


    public void copyFile(File oldLocation, File newLocation)
            throws IOException {

        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream(
                    new FileInputStream(oldLocation));
            BufferedOutputStream writer = new BufferedOutputStream(
                    new FileOutputStream(newLocation, false));
            try {
                byte[] buff = new byte[16384];
                int len;
                while ((len = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, len);
                }
            } catch (IOException e) {
                throw new IOException("IOException when transferring "
                        + oldLocation.getPath() + " to "
                        + newLocation.getPath());
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Error closing files when "
                            + "transferring " + oldLocation.getPath() + " to "
                            + newLocation.getPath());
                }
            }
        } else {
            throw new IOException("Old location does not exist when "
                    + "transferring " + oldLocation.getPath() + " to "
                    + newLocation.getPath());
        }
    }

    class moveSmooth extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isExternalStorageWritable()) {
                File f = new File(SavePath);
                if (!f.exists()) {
                    f.mkdir();
                }
                File mp3File = new File(SavePath, fileNamePart(desc) + " - " + fileNamePart(lable) + ".mp3");
                try {
                    copyFile(downloadingMediaFile, mp3File);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The download stays in its .dat file and is not marked as saved.
                    mp3File.delete();
                    return e.toString();
                }
            } else {
                stopSelf();//когда нет доступа к памяти отключаем самих себя
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) SaveFile();
            else {
                Toast.makeText(context, "Нет доступа к папке для скачивания, проверьте путь", Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        }
    }

    public void moveSmooth() {

        new moveSmooth().execute(" ");

    }

    private void SaveFile() {

        if (isExternalStorageWritable()) {
            if (IsTracklist) {
                if ((TrackList.Bitmapico != null) && (TrackList.lv1 != null)) {
                    if ((Index < TrackList.Bitmapico.length) && (TrackList.lv1.getAdapter() != null)) {
                        TrackList.Bitmapico[Index] = 1;
                        ((ArrayAdapter<String>) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                    }
                }
            } else {
                if ((Page2search.Bitmapico != null) && (Page2search.lv1 != null)) {
                    if ((Index < Page2search.Bitmapico.length) && (Page2search.lv1.getAdapter() != null)) {
                        Page2search.Bitmapico[Index] = 1;
                        ((ArrayAdapter<String>) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                    }
                }
            }

            //Сначала пытаемся удалить файл с расширением .dat
            try {
                downloadingMediaFile.delete();
            } catch (final Exception e) {
            }
            mSettings.edit().putString(fileNamePart(desc) + " - " + fileNamePart(lable), record_id).commit(); //сохраняем появившийся файл в настройках
        } else {
            stopSelf();// когда нет доступа к памяти отключаем сам себя
        }
        //Для Плюса скачивания
        new PlusDownload().execute("http://mds.example/api/increase_download", record_id);

        final Runnable r = new Runnable() {
            public void run() {

                DownLoaded = true;
                //Удаляем остатки скачанного недофайла
                downloadingMediaFile.delete();


                if (IsTracklist) {
                    if ((TrackList.desc != null) && (TrackList.lv1 != null)) {
                        if ((Index < TrackList.desc.length) && (TrackList.lv1.getAdapter() != null)) {
                            TrackList.desc[Index] = desc;
                            ((ArrayAdapter<String>) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                        }
                    }
                } else {
                    if ((Page2search.desc != null) && (Page2search.lv1 != null)) {
                        if ((Index < Page2search.desc.length) && (Page2search.lv1.getAdapter() != null)) {
                            Page2search.desc[Index] = desc;
                            ((ArrayAdapter<String>) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
                inProgresDown = false;


                if (MainActivity.DownList != null && MainActivity.DownList.size() > 0)
                    MainActivity.DownList.get(0).startDown(); //запускаем новое скачивание
                else stopSelf();

                try {
                    wakeLock.release();
                } catch (final Exception e) {
                }

                foregroundStop();
            }
        };
        handler.post(r);

    }


    private void fireDataLoadUpdate() {
        final int pros = (int) ((totalKbRead / (float) mediaLengthInKb) * 100);

        if ((pros > lastPros) && (pros < 100)) {
            lastPros = pros;

            final Runnable updater = new Runnable() {
                public void run() {
                    if (IsTracklist) {

                        if ((TrackList.desc != null) && (TrackList.lv1 != null)) {
                            if ((Index < TrackList.desc.length) && (TrackList.lv1.getAdapter() != null)) {
                                TrackList.desc[Index] = lastPros + "%";
                                ((ArrayAdapter<String>) TrackList.lv1.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    } else {
                        if ((Page2search.desc != null) && (Page2search.lv1 != null)) {
                            if ((Index < Page2search.desc.length) && (Page2search.lv1.getAdapter() != null)) {
                                Page2search.desc[Index] = lastPros + "%";
                                ((ArrayAdapter<String>) Page2search.lv1.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    }

                }
            };
            handler.post(updater);
        }
    }

    private void fireDataFullyLoaded() {
        moveSmooth();
    }

    public String LongToTime(long songtime) {
        int min = (int) (songtime / 60);
        int sec = (int) (songtime % 60);
        if (sec < 10) {
            return (min + ":0" + sec);
        } else return (min + ":" + sec);
    }

    class PlusDownload extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... a) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                BasicResponseHandler responseHandler = new BasicResponseHandler();
                HttpPost httppost = new HttpPost(a[0]);
                // Передаем id записи
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("record_id", a[1]));
                //Кодировка нужна для корректности передаваемых данных(кириллицы)

                httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                httpclient.execute(httppost, responseHandler);
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                System.out.println("Exp=" + e);
            }
            return null;
        }

        protected void onPostExecute(String result) {

        }
    }
}
