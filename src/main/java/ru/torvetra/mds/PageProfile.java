/*
 * A support-library fragment for the profile screen. It inflates the layout, ties four checkboxes
 * to boolean keys in the private "mysettings" preferences, shows the save folder and the
 * accumulated listening statistics, and wires buttons for ad removal, renaming, choosing the save
 * folder and deleting saved recordings. A new nickname goes from shareName into a RequestComm
 * AsyncTask, which posts it with a hashed device id and reports the outcome as a toast from
 * onProgressUpdate. The save folder is chosen through the FolderPicker activity (result handled in
 * onActivityResult under request code 12345) or, on KitKat and later, through Shoose. Both paths
 * store "SavePath" with a trailing slash and refresh textPath.
 */
package ru.torvetra.mds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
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
import org.json.JSONArray;

/**
 * Profile page fragment. Several fields are static, so the labels and flags they hold are shared
 * with other classes and outlive a single instance.
 */
public class PageProfile extends Fragment {
    /**
     * Taken from the inflated root view in onCreateView; dialogs, toasts, preferences and GetId
     * all use it, so they depend on onCreateView having run first.
     */
    public Context context;
    private Button buttonRek;
    private Button buttonDelet;
    private Button button1;
    private Button buttonPath;
    private CheckBox checkBoxPlay;
    private CompoundButton checkBoxPhone;
    private CheckBox checkBox1;
    private CheckBox checkBoxSave;
    private ProgressDialog progressDialog1;
    /**
     * Opened in onCreateView; the checkbox listeners, the dialogs and onActivityResult all read
     * and write through it.
     */
    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings";

    private static final int SELECT_PICTURE = 1;
    private String ImagePath;
    /**
     * Snapshot of the save path at view creation; the other handlers read the "SavePath"
     * preference again instead of this field.
     */
    private String SavePath;
    protected String [] tags;
    protected boolean exist = true;
    /**
     * One builder reference reused by the rename, delete and storage dialogs; each click builds a
     * fresh one, so it only ever holds the most recent.
     */
    protected AlertDialog.Builder alertbox1;
    /**
     * Raised together with MainActivity.brek just before the purchase screen is opened.
     */
    public static boolean brek = false;
    public View rootView;
    public static ListView lv1;
    public static TextView text;
    public static String txt;
    public JSONArray answer;
    public static View lastTouchedView;
    public static TextView textPath;
    /**
     * Static so the delete handler can reset the size label after removing recordings.
     */
    public static TextView textSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides MainActivity's include1 view while the profile page is shown.
        MainActivity.include1.setVisibility(View.GONE);
        rootView =  inflater.inflate(R.layout.pageprofile, container, false);
        context = rootView.getContext();
        buttonRek = (Button)rootView.findViewById(R.id.buttonRek);
        buttonRek.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                    // MainActivity.ad true means ads are still on, so the flags are raised and the
                    // purchase screen opens; otherwise a toast says ads are already off.
                    if (MainActivity.ad)
                    {
                        try
                        {

                            MainActivity.brek = true;
                            brek = true;
                        }
                        catch (NullPointerException e1)
                        {
                            brek = true;
                        }
                        buy();
                    }
                    else tost();
                // The analytics event is logged on every tap, whether or not the purchase screen
                // opens.
                FlurryAgent.logEvent("buttonRek");
            }
        });
        // HONEYCOMB_MR2 is API 13, so the ad button is hidden on API 13 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
            buttonRek.setVisibility(View.GONE);

        button1 = (Button)rootView.findViewById(R.id.button1);
        button1.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                // Rename dialog whose only content is a text field; the entered name is read when
                // OK is pressed.
                alertbox1 = new AlertDialog.Builder(context);
                alertbox1.setTitle("Введите новое имя");
                // Создаем поле ввода
                final EditText input = new EditText(context);
                alertbox1.setView(input);

// Добавляем кнопку к окну
                alertbox1.setNeutralButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Any non-empty text is sent, even one character long; empty text only
                        // shows the toast and nothing is posted.
                        if (input.getText().toString().length()>0) {
                            dialog.cancel();

                            shareName (input.getText().toString());

                        }
                        else {
                            Toast toast = Toast.makeText(getActivity(),
                                    "Необходимо ввести имя длиннее 3-х символов", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // Logged on every OK press, including presses with empty input.
                        FlurryAgent.logEvent("Nik go");
                    }
                });
                alertbox1.show();



            }
        });

        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // When nothing is stored, the default is the external storage root followed by "/MDS/",
        // which already ends with a slash like the stored values.
        SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/");

        checkBox1 = (CheckBox) rootView.findViewById(R.id.checkBox1);
        // Each checkbox starts from its stored flag; "save" defaults to true when the key is
        // absent.
        if (mSettings.getBoolean("save", true)) {
            checkBox1.setChecked(true);
        } else {
            checkBox1.setChecked(false);
        }

        // Every toggle writes its key at once with a synchronous commit, so the value is on disk
        // before the listener returns.
        checkBox1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("save", true);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("save", false);
                    editor.commit();
                }
            }
        });

        checkBoxPlay = (CheckBox) rootView.findViewById(R.id.checkBoxPlay);
        // "playall" defaults to false, unlike the other three flags.
        if (mSettings.getBoolean("playall", false)) {
            checkBoxPlay.setChecked(true);
        } else {
            checkBoxPlay.setChecked(false);
        }

        checkBoxPlay.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("playall", true);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("playall", false);
                    editor.commit();
                }
            }
        });

        checkBoxPhone = (CheckBox) rootView.findViewById(R.id.checkBoxPhone);
        // "checkBoxPhone" defaults to true when absent.
        if (mSettings.getBoolean("checkBoxPhone", true)) {
            checkBoxPhone.setChecked(true);
        } else {
            checkBoxPhone.setChecked(false);
        }

        checkBoxPhone.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("checkBoxPhone", true);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("checkBoxPhone", false);
                    editor.commit();
                }
            }
        });

        checkBoxSave = (CheckBox) rootView.findViewById(R.id.checkBoxSave);
        // "checkBoxSave" defaults to true when absent.
        if (mSettings.getBoolean("checkBoxSave", true)) {
            checkBoxSave.setChecked(true);
        } else {
            checkBoxSave.setChecked(false);
        }

        checkBoxSave.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("checkBoxSave", true);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("checkBoxSave", false);
                    editor.commit();
                }
            }
        });

        textPath = (TextView) rootView.findViewById(R.id.textPath);
        // Shows the current save path with the same default used everywhere else in this class.
        textPath.setText(mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/"));

        //КНОПКА ПУТИ
        buttonPath = (Button)rootView.findViewById(R.id.buttonPath);
        buttonPath.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                // Below KitKat a FolderPicker activity is launched; its answer arrives in
                // onActivityResult under the same request code 12345.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    Intent pictureActionIntent = null;
                    pictureActionIntent = new Intent(getActivity(),FolderPicker.class);
                    startActivityForResult(pictureActionIntent, 12345);
                }
                else
                {
                    Shoose();
                }
            }
        });

        // From KitKat on the button opens Shoose's list of storage locations, so the labels are
        // reworded to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            buttonPath.setText("Выбрать место для сохранения записей");

            TextView textSaveP = (TextView) rootView.findViewById(R.id.textView1Save);
            textSaveP.setText("Текущая папка для сохранения записей:");
        }

        //Статистика
        SharedPreferences.Editor editor = mSettings.edit();
        // Session counters kept in MainActivity are added to the stored totals and then zeroed, so
        // reopening the page does not count them twice. Example: stored StatTime 7200 plus session
        // 1800 stores 9000 and leaves MainActivity.StatTime at 0.
        editor.putInt("StatTime", mSettings.getInt("StatTime", 0) + MainActivity.StatTime);
        MainActivity.StatTime = 0;
        editor.putInt("StatKol", mSettings.getInt("StatKol", 0) + MainActivity.StatKol);
        MainActivity.StatKol = 0;
        editor.putInt("StatComment", mSettings.getInt("StatComment", 0) + MainActivity.StatComment);
        MainActivity.StatComment = 0;

        editor.commit();

        // Totals are read back after the commit, so the labels show the merged values.
        int StatTime = mSettings.getInt("StatTime", 0);
        int StatKol = mSettings.getInt("StatKol", 0);
        int StatComment = mSettings.getInt("StatComment", 0);

        TextView textStatTime = (TextView)rootView.findViewById(R.id.textTime);
        TextView textStatKol = (TextView)rootView.findViewById(R.id.textKol);
        TextView textStatComment = (TextView)rootView.findViewById(R.id.textComment);

        // Integer division by 3600 truncates, so a total of 9000 is shown as 2.
        textStatTime.setText("Вы прослушали " + StatTime/3600 + " часов.");
        textStatKol.setText("Вы прослушали " + StatKol + " записей.");
        textStatComment.setText("Вы оставили " + StatComment + " комментариев(-ая).");

        textSize = (TextView)rootView.findViewById(R.id.textSize);
        // SizeAll is divided by 1024 and truncated; 5120 shows as 5 and anything under 1024 shows
        // as 0.
        textSize.setText("Папка сохран. записей занимает "+ MainActivity.SizeAll/1024 + " МБ");

        buttonDelet = (Button)rootView.findViewById(R.id.buttondelete);
        buttonDelet.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){

                alertbox1 = new AlertDialog.Builder(context);
                alertbox1.setTitle("Подтверждение удаления всех записей");
                // Создаем поле ввода
                final EditText input = new EditText(context);
                alertbox1.setView(input);
                // The checkbox is the dialog's content; deletion happens only when it is ticked
                // before pressing the positive button.
                final CheckBox checkDelet = new CheckBox(context);
                alertbox1.setView(checkDelet);
                checkDelet.setText("Я уверен, что хочу удалить все сохраненные записи и знаю, что данная операция необратима");
                alertbox1.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
// Добавляем кнопку к окну
                alertbox1.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {

                        if (checkDelet.isChecked()){
                            try {
                                // getActivity is checked because the fragment may be detached by
                                // the time the dialog button is pressed.
                                if (getActivity() != null) {
                                    Toast toast = Toast.makeText(getActivity(),
                                            "Записи удаляются", Toast.LENGTH_SHORT);
                                    toast.show();}
                                FlurryAgent.logEvent("All delete");

                                    // Only direct children of the save folder are deleted, then
                                    // the folder itself. File.delete returns false rather than
                                    // throwing, so a non-empty subfolder, and then the parent,
                                    // stays in place without any message.
                                    File fileWithinMyDir = new File(mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/"));
                                    if (fileWithinMyDir.isDirectory()) {
                                        File[] ChildFiles = fileWithinMyDir.listFiles();
                                        for (File f : ChildFiles) {
                                            f.delete();
                                        }
                                        fileWithinMyDir.delete();
                                    }

                                // The size label is reset to 0 whether or not every file was
                                // actually removed.
                                textSize.setText("Папка сохран. записей занимает 0 МБ");
                                    if (getActivity() != null) {
                                        Toast toast1 = Toast.makeText(getActivity(),
                                                "Записи удалены", Toast.LENGTH_SHORT);
                                        toast1.show();
                                    }


                            } catch (Exception ex) {
                            }
                        }
                        else
                        {
                            // When the box is not ticked nothing is touched and the user is told
                            // deletion was cancelled.
                            if (getActivity() != null) {
                            Toast toast = Toast.makeText(getActivity(),
                                   "Удаление отменено", Toast.LENGTH_SHORT);
                            toast.show();}
                        }
                    }
                });
                alertbox1.show();

            }
        });


        return rootView;
    }

    /**
     * Lists the app-specific external cache directories, one per storage volume, with the trailing
     * "/cache" part cut off, and stores the chosen one as SavePath. getExternalCacheDirs needs API
     * 19, which is why it is only called on KitKat and later. Any exception is swallowed and no
     * dialog appears.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void Shoose(){

        try
        {
            // A null first entry means primary external storage is unavailable, so the toast is
            // shown instead of the list.
            if (context.getExternalCacheDirs() != null && context.getExternalCacheDirs()[0] != null) {

                final String[] paths;


                alertbox1 = new AlertDialog.Builder(context);
                alertbox1.setTitle("Выберите место для сохранения");
                // Создаем список возможных путей

                paths = new String[context.getExternalCacheDirs().length];

                // Volumes that report null leave a null slot in paths, and picking that item is
                // refused in the click handler.
                for (int i = 0; i < context.getExternalCacheDirs().length; i++)
                {
                    if (context.getExternalCacheDirs()[i]!= null){

                        String SavePathFormat = context.getExternalCacheDirs()[i].getPath();
                        // The cut is made only when "/cache" occurs after position 0; for example
                        // ".../Android/data/app/cache" becomes ".../Android/data/app".
                        if (SavePathFormat.indexOf("/cache")>0){SavePathFormat = SavePathFormat.substring(0,SavePathFormat.indexOf("/cache"));}
                        paths[i] = SavePathFormat;
                    }
                }

                alertbox1.setItems(paths, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A null item shows a toast and keeps the dialog open, so the user can
                        // pick another entry.
                        if (paths[which]!= null){
                        // The directories are queried again at click time and the absolute path is
                        // used, then trimmed by the same "/cache" rule.
                        String SavePathFormat = context.getExternalCacheDirs()[which].getAbsolutePath();
                        if (SavePathFormat.indexOf("/cache")>0){SavePathFormat = SavePathFormat.substring(0,SavePathFormat.indexOf("/cache"));}
                        SharedPreferences.Editor editor = mSettings.edit();
                        // A slash is appended so the stored path ends in "/" like the default
                        // "/MDS/" value.
                        editor.putString("SavePath", SavePathFormat + "/");
                        editor.commit();

                        textPath.setText(mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/"));

                            dialog.cancel();
                        }
                        else{
                            Toast toast1 = Toast.makeText(context,
                                    "Выберите другое место",  Toast.LENGTH_SHORT);
                            toast1.show();
                        }
                    }
                });

                alertbox1.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });
                alertbox1.show();


            }
            else
            {
                Toast toast1 = Toast.makeText(context,
                       "Карта памяти недоступна. Изменить место сохранения нельзя",  Toast.LENGTH_SHORT);
                toast1.show();
            }
        }
        catch (Exception p)
        {}
    }

    /**
     * Toast shown when the ad button is pressed while ads are already off.
     */
    public void tost(){
        Toast toast = Toast.makeText(context,
                "Реклама уже отключена", Toast.LENGTH_SHORT);

        toast.show();
    }
    /**
     * Opens the BuyLaunch activity, which handles the ad-removal purchase.
     */
    public void buy() {

        Intent buy = new Intent(context, BuyLaunch.class);
        startActivity(buy);
    }

    /**
     * Отправляет новое имя пользователя на сервер
     *
     */
    void shareName(String name){

        // AsyncTask instances can run only once, so each rename creates a new task.
        RequestComm request = new RequestComm();
        request.execute(name);

    }

    /**
     * Отправляет новое имя пользователя на сервер
     *
     */
    class RequestComm extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread and takes the nickname from strings[0]. It always returns null;
         * the outcome is sent through publishProgress so that the toast is shown on the UI thread.
         */
        @Override
        protected String doInBackground(String... strings) {

            try {

               DefaultHttpClient httpClient = new DefaultHttpClient();

                // создаём обработчик ответа:
                BasicResponseHandler responseHandler = new BasicResponseHandler();

                // задаём параметры для post запроса:
                HttpPost httpGet = new HttpPost("http://profile.example/api/update_user");

                // Form fields are the hashed device id from GetId and the nickname, sent
                // URL-encoded as UTF-8.
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("android_id", GetId()));
                nameValuePairs.add(new BasicNameValuePair("nickname", strings[0]));

                // Передаём параметры в запрос:
                final HttpEntity entityNew = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

                // Despite the variable name, this is a POST request with a form body.
                httpGet.setEntity(entityNew);

                // инициализируем, выполняем Post запрос:
                HttpResponse response = httpClient.execute(httpGet);


                // читаем ответ из post запроса в поток is:
                InputStream is = response.getEntity().getContent();

                // задаём переменную для заголовков ответа запроса:
                Header contentEncoding = response.getFirstHeader("Content-Encoding");

                // если ответ запроса сжат методом GZIP, распаковываем:
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);

                }

                // читаем полученный ответ преобразовав его в строку
                String jsonResult = convertStreamToString(is);


                // The stream is closed before the connection manager is shut down, after the body
                // has been fully read into a string.
                is.close();

                // закрываем соединение:
                httpClient.getConnectionManager().shutdown();
                // Any response containing "Error" publishes an empty string, meaning the name is
                // taken; any other response publishes a non-empty marker.
                if (jsonResult.indexOf("Error")>-1){
                    //Ошибка
                    publishProgress("");
                }
                else{
                    //Все хорошо
                    publishProgress("вася");
                }

            }
            catch(Exception e){
                // On a network or parse failure only a line is printed, no progress is published,
                // and so no toast appears.
                System.out.println("Exp=" + e);
            }

                // The return value is not used, because onPostExecute does nothing.
                return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only empty versus non-empty matters: empty gives the "name already taken" toast and
            // anything else the "name changed" toast.
            if (values[0].equals(""))
            {
                if (getActivity() != null) {
                    Toast toast = Toast.makeText(context,
                            "Данное имя уже занято, введите другое", Toast.LENGTH_LONG);

                    toast.show();
                }


            }
            else
            {

                if (getActivity() != null) {
                    Toast toast = Toast.makeText(context,
                            "Имя изменено", Toast.LENGTH_LONG);

                    toast.show();
                }
            }
        }

        /**
         * Nothing to do after completion, because results are already shown from onProgressUpdate.
         */
        @Override
        protected void onPostExecute(String result) {

        }
    }
    /**
     * Читает поток целиком в строку
     */
    String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream; an empty stream returns "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * On Android M and later, without READ_PHONE_STATE granted, it uses ANDROID_ID. Otherwise it
     * uses the telephony device id and falls back to ANDROID_ID when that is null. Every branch
     * passes the value through HashId.
     */
    String GetId(){
        String ANDROID_ID=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED)
        {
            ANDROID_ID = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            return HashId(ANDROID_ID);
        }
        else
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, androidId;
            tmDevice = tm.getDeviceId();
            if (tmDevice!=null) {
                return HashId(tmDevice);
            }
            androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            return HashId(androidId);
        }
    }

    /**
     * Digests the text with whatever algorithm is passed, not only MD5, and returns lowercase hex
     * with two digits per byte, such as 32 characters for MD5 or 40 for SHA-1. text.getBytes uses
     * the platform default charset.
     */
    public static String MD5(String text, String algorithm) throws NoSuchAlgorithmException {
        String answer = "";
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.reset();
        md.update(text.getBytes());
        byte[] bytearray = md.digest();
        for (int i = 0; i < bytearray.length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" instead of a
            // sign-extended value.
            String hex = Integer.toHexString(0xFF & bytearray[i]);
            // Single-digit results are zero-padded, so byte 10 becomes "0a" and every byte adds
            // exactly two characters.
            if (hex.length() == 1) {
                answer = answer + "0" + hex;
            }
            else {
                answer = answer + hex;
            }
        }
        return answer;
    }

    /**
     * Returns the MD5 hex of the MD5 hex joined with the SHA-1 hex of id, always 32 characters. If
     * an algorithm is unavailable, the raw id is returned unhashed.
     */
    private String HashId(String id) {
        try {
            return MD5(MD5(id, "MD5") + MD5(id, "sha1"), "MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return id;
    }
    /**
     * Handles only the FolderPicker request 12345 with RESULT_OK; other codes or a cancelled pick
     * leave SavePath unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen folder comes in the "foldersave" extra and gets a trailing slash
                // before it is stored.
                String mResults = (String)data.getExtras().get("foldersave");

                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("SavePath", mResults  + "/");
                editor.commit();
                textPath.setText(mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/"));
            }
        }
    }
    /**
     * Queries the MediaStore DATA column for the given uri, moves to the first row and returns
     * that row's file path string.
     */
    public String getPath(Uri uri) { String[] projection = { MediaStore.Images.Media.DATA }; Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null); int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA); cursor.moveToFirst(); return cursor.getString(column_index); }


}
