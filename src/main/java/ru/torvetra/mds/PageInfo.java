/*
 * Shows a detail page for one record and lets the user rate it or post a comment about it.
 * onCreateView copies the current record's fields from MainActivity statics into one-element
 * arrays for the list adapter, flags whether the record's mp3 already exists under the save path,
 * shows a loading dialog and starts RequestTask. That task posts the record id, stores the parsed
 * JSON reply in answer or clears exist on failure, and then cancels the dialog. The dialog's
 * cancel listener turns the reply into the description, tag and comment text. RequestComm sends
 * ratings and comments with a hashed device id and reports the outcome through progress updates,
 * with the static rat flag choosing the message.
 */
package ru.torvetra.mds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo extends Fragment {

    public static View lastTouchedView;
    /**
     * These one-element arrays are parallel columns for MySimpleArrayAdapterMDS, so the list shows
     * exactly one row: the record taken from MainActivity in onCreateView. Index 0 is the only
     * slot ever written.
     */
    public static int[] Bitmapico = new int[1];
    public static String[] lable = new String[1];
    public static String[] desc = new String[1];
    public static String[] url = new String[1];
    public static int[] size = new int[1];
    public static int[] length = new int[1];
    public static double[] rating = new double[1];
    public static int[] comments = new int[1];
    public static int[] bitrate = new int[1];
    public static int[] downloads = new int[1];
    public static String[] streaming_date = new String[1];
    public static boolean[] favourite = new boolean[1];
    public static boolean[] listen = new boolean[1];
    public static ListView lv1;
    /**
     * Set by shareRating (true) and shareComment (false) just before a RequestComm starts.
     * onProgressUpdate reads it to pick the rating or the comment message.
     */
    public static boolean rat = true;
    /**
     * Mirrors the "save" preference, which defaults to true when it has never been stored.
     */
    public static boolean save;
    /**
     * Directory prefix for saved files, concatenated directly with the file name. The default
     * built in onCreateView ends in "/MDS/", so a stored value needs its trailing slash.
     */
    public static String SavePath;
    public List<File> dir = new ArrayList<>();
    public List<File> files = new ArrayList<>();

    public List<String> lableList = new ArrayList<>();
    public List<String> descList = new ArrayList<>();
    public List<Integer> sizeList = new ArrayList<>();
    public List<Integer> lengthList = new ArrayList<>();
    public Context context;
    public View rootView;
    /**
     * Parsed reply from RequestTask. It stays null if the request or the JSON parse failed.
     */
    public JSONObject answer;
    public static final String APP_PREFERENCES = "mysettings";
    private SharedPreferences mSettings;
    public static TextView Tagtext;
    public static TextView text;
    private TextView textView1;
    private TextView fantlab;
    protected AlertDialog.Builder alertbox1;
    /**
     * Reset to true on each onCreateView. RequestTask sets it to false on any exception, and the
     * dialog's cancel listener then shows the "no comments / check connection" toast instead of
     * parsing answer.
     */
    private boolean exist;
    private ProgressDialog progressDialog1;
    private TextView descri;
    /**
     * Static, so it would survive across pages; the cancel listener therefore resets it to an
     * empty string before reading the new description.
     */
    public static String descrip;
    public static String[] tags;
    /**
     * ComTxt, ComWho and ComWhen are parallel: index i of each holds one comment's text, author
     * nickname and creation date.
     */
    public static String[] ComTxt;
    public static String[] ComWho;
    public static String[] ComWhen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Hides a shared view owned by MainActivity while this page is shown.
        MainActivity.include1.setVisibility(View.GONE);
        rootView = inflater.inflate(R.layout.pageinfo, container, false);

        context = rootView.getContext();
        exist = true;

        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // getBoolean falls back to true, so save is false only when the preference was explicitly
        // stored as false.
        if (mSettings.getBoolean("save", true)) save = true;
        else save = false;

        SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/");

        // Starts as 0, meaning not downloaded. The storage check below may raise it to 1 after the
        // adapter is built.
        Bitmapico[0] = 0;
        lable[0] = MainActivity.lable;
        desc[0] = MainActivity.desc;
        size[0] = MainActivity.size;
        length[0] = MainActivity.length;
        rating[0] = MainActivity.rating;
        comments[0] = MainActivity.comments;
        bitrate[0] = MainActivity.bitrate;
        downloads[0] = MainActivity.downloads;
        streaming_date[0] = MainActivity.streaming_date;
        favourite[0] = MainActivity.favourite;
        listen[0] = MainActivity.listen;

        lv1 = (ListView) rootView.findViewById(R.id.listItems);
        MySimpleArrayAdapterMDS adapter = new MySimpleArrayAdapterMDS(getActivity(), Bitmapico, lable, desc, length, size, rating, comments, bitrate, downloads, streaming_date, null, favourite, listen);
        lv1.setAdapter(adapter);


        final RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar1);
        // fromUser is not checked, so every rating change reported by the bar sends a rating
        // request.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                shareRating(rating);
            }
        });

        Button button1 = (Button) rootView.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertbox1 = new AlertDialog.Builder(context);
                alertbox1.setTitle("Напишите отзыв");

                final EditText input1 = new EditText(context);
                input1.setLines(5);
                input1.setGravity(Gravity.TOP);
                alertbox1.setView(input1);

                alertbox1.setNeutralButton(
                        "ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Empty text keeps the request from being sent and shows a toast
                                // instead. The Flurry event below is logged on every OK press,
                                // including empty ones.
                                if (input1.getText().toString().length() > 0) {
                                    arg0.cancel();
                                    shareComment(input1.getText().toString());
                                }
                                else Toast.makeText(getActivity(), "Необходимо ввести текст", Toast.LENGTH_SHORT).show();
                                FlurryAgent.logEvent("Comment go");
                            }
                        });
                alertbox1.show();
            }
        });


        textView1 = (TextView) rootView.findViewById(R.id.value1);
        descri = (TextView) rootView.findViewById(R.id.desc);
        fantlab = (TextView) rootView.findViewById(R.id.fantlab);

        fantlab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertbox1 = new AlertDialog.Builder(context);
                alertbox1.setTitle("Перейти на сайт fantlab.ru?");

                alertbox1.setNeutralButton(
                        "Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    Uri uri = Uri.parse("https://fantlab.ru/work183441");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                                arg0.cancel();
                            }
                        });
                alertbox1.setNegativeButton(
                        "Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        });
                alertbox1.show();
            }
        });

        // The check is for the save directory itself, so a missing directory skips the loop
        // entirely. The expected file name is "<desc> - <lable>.mp3" under SavePath.
        if (isExternalStorageWritable()) {
            File file;
            for (int i = 0; i < lable.length; i++) {
                file = new File(SavePath + desc[i] +" - "+lable[i] + ".mp3");
                // Mark records that are already saved on the device
                if (file.exists()) Bitmapico[i] = 1;
            }
        }

        Tagtext = (TextView) rootView.findViewById(R.id.tags);

        // The dialog is cancelled either by RequestTask when it finishes or by the back key. Both
        // paths run the cancel listener below, which is where the page content is filled in.
        progressDialog1 = ProgressDialog.show(rootView.getContext(), "", getString(R.string.loading));
        progressDialog1.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // The key listener returns false, so the event is not consumed; this explicit
                // cancel makes the back key run the cancel listener.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK) {
                    progressDialog1.cancel();
                }
                return false;
            }
        });

        progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!exist) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Комментарии отсутствуют, либо проверьте соединение с интернет", Toast.LENGTH_LONG).show();
                } else if (answer != null && answer.length() > 0) {
                    try {
                        // Cleared first so that a missing "description" key leaves an empty string
                        // rather than the previous record's static value.
                        descrip = "";
                        descrip = answer.getString("description");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        tags = new String[answer.getJSONArray("tags").length()];
                        // The array is looked up again on each pass. A missing "tags" key throws
                        // before Tagtext is touched, so the tag view keeps its old text.
                        for (int i = 0; i < answer.getJSONArray("tags").length(); i++) {
                            tags[i] = answer.getJSONArray("tags").getString(i);
                        }
                        String sTag = "";

                        if (tags != null) {
                            for (int i=0; i<tags.length; i++) {
                                // Numbering is zero-based. For tags ["a","b"] the text becomes "0)
                                // a\n1) b\n".
                                sTag+=""+i+") "+tags[i]+"\n";

                            }
                        }
                        Tagtext.setText(sTag);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The three arrays are sized from the same "comments" array, so the loop
                        // below can index all of them with the same i.
                        ComTxt = new String[answer.getJSONArray("comments").length()];
                        ComWho = new String[answer.getJSONArray("comments").length()];
                        ComWhen = new String[answer.getJSONArray("comments").length()];
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String sCom = "";

                    try {
                        // If one comment lacks a field, the exception ends the loop. The comments
                        // built before it still appear, because textView1 is set after the catch.
                        for (int i=0; i < answer.getJSONArray("comments").length(); i++) {
                            ComTxt[i] = answer.getJSONArray("comments").getJSONObject(i).getString("text");
                            ComWho[i] = answer.getJSONArray("comments").getJSONObject(i).getJSONObject("user").getString("nickname");
                            ComWhen[i] = answer.getJSONArray("comments").getJSONObject(i).getString("creation_date");
                            sCom += "\nИмя: "+ComWho[i]+" \tДата создания: "+ComWhen[i]+"\nТекст:\n"+ComTxt[i]+"\n\n";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    textView1.setText(sCom);

                    try {
                        // Keeps the text before the first '&'; "Plot summary&nbsp;more" becomes
                        // "Plot summary". With no '&', indexOf gives -1, substring throws, the
                        // catch swallows it, and descrip stays whole; a null descrip is also
                        // absorbed here.
                        descrip = descrip.substring(0, descrip.indexOf("&"));
                    } catch (Exception e) {
                    }

                    // org.json's getString returns the text "null" for a JSON null value, hence
                    // the string comparison. The external-site link is shown only when a
                    // description exists.
                    if (descrip != null && descrip.length() > 0 && !descrip.equals("null")) {
                        descrip = "Краткое описание:\n" + descrip;
                        descri.setText(descrip);
                        // Held at the panel's collapsed height, the text view asks for no new
                        // layout by itself, and the panel would keep the empty text's height.
                        descri.requestLayout();
                        fantlab.setVisibility(View.VISIBLE);
                    } else fantlab.setVisibility(View.GONE);
                } else
                    textView1.setText("Комментариев нет");
            }
        });


        // The argument is ignored; RequestTask builds its own endpoint and reads the record id
        // from MainActivity.
        new RequestTask().execute(" ");
        return rootView;
    }

    String convertStreamToString(java.io.InputStream is) {
        // The "\\A" delimiter matches only the start of input, so the single token is the whole
        // stream. An empty stream has no token and yields "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public boolean isExternalStorageWritable() {
        // Only the SavePath directory is tested; canWrite is false when the directory does not
        // exist.
        File StorageDir = new File(SavePath);
        if (StorageDir.canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    void shareComment(String text) {
        // The flag must be set before execute so onProgressUpdate sees the right mode.
        rat = false;
        new RequestComm().execute("http://records.example/api/update_record_comment", text);
        // The counter is raised when the request starts, regardless of whether the server accepts
        // the comment.
        MainActivity.StatComment++;
    }

    void shareRating(float value) {
        rat = true;
        // The rating travels as its float text, for example 3.5f is sent as "3.5".
        new RequestComm().execute("http://records.example/api/update_record_rating", String.valueOf(value));
    }

    String GetId() {
        // From Android M the phone-state permission is granted at runtime, so without it the
        // device id is not read and ANDROID_ID is hashed instead. Earlier versions go straight to
        // TelephonyManager.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return HashId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id, as on devices without telephony, also falls back to ANDROID_ID.
        if (tm.getDeviceId() != null) {
            return HashId(tm.getDeviceId());
        } else {
            return HashId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }

    /**
     * Despite the name, this hashes with whatever algorithm is passed and returns lowercase hex.
     * text.getBytes uses the platform default charset.
     */
    public static String MD5(String text, String algorithm) throws NoSuchAlgorithmException
    {
        String returnString = "";
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.reset();
        md.update(text.getBytes());
        byte[] digest = md.digest();

        for (int i = 0; i < digest.length; i++)
        {
            String str = Integer.toHexString(digest[i] & 0xff);
            // toHexString drops leading zeros, so a byte 0x0a gives "a" and is padded to "0a".
            // Every byte therefore adds exactly two characters: 32 for MD5 and 40 for SHA-1.
            if (str.length() == 1)
                returnString += "0" + str;
            else returnString += str;
        }
        return returnString;
    }

    // MD5 of the concatenated MD5 and SHA-1 hex digests; falls back to the input
    private String HashId(String id) {
        String hash = null;
        try {
            hash = MD5(id, "MD5") + MD5(id, "sha1");
            // The 72-character concatenation (32 + 40) is digested again, so the result is 32 hex
            // characters.
            hash = MD5(hash, "MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = id;
        }
        return hash;
    }

    class RequestComm extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpPost request = new HttpPost(uri[0]);

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("record_id", MainActivity.id));
                // GetId runs here on the background thread, so each request carries the hashed
                // device id.
                nameValuePairs.add(new BasicNameValuePair("android_id", GetId()));
                if (uri[0].equals("http://records.example/api/update_record_comment"))
                    nameValuePairs.add(new BasicNameValuePair("text", uri[1]));
                else
                    nameValuePairs.add(new BasicNameValuePair("rating", uri[1]));

                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                // Execute HTTP Post Request
                HttpResponse createResponse = httpclient.execute(request);
                InputStream inputStream1 = createResponse.getEntity().getContent();
                Header contentEncoding = createResponse.getFirstHeader("Content-Encoding");
                // The body is wrapped in a gzip decoder only when the server declares gzip
                // encoding; otherwise the raw stream is read.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream1 = new GZIPInputStream(inputStream1);
                }

                String inputStreamString = convertStreamToString(inputStream1);
                inputStream1.close();
                httpclient.getConnectionManager().shutdown();

                // Any reply containing "Error" counts as failure. An empty progress value means
                // success, and any non-empty value means failure to onProgressUpdate.
                if (inputStreamString.indexOf("Error") == -1)
                    publishProgress("");
                else publishProgress("вася");
                // This also cancels the loading dialog shared with RequestTask, if one was
                // created.
                if (progressDialog1 != null) progressDialog1.cancel();
            } catch (Exception exception) {
                System.out.println("Exp=" + exception);
                // Network or I/O exceptions are reported the same way as an "Error" reply.
                publishProgress("вася");
                if (progressDialog1 != null) progressDialog1.cancel();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // publishProgress delivers this on the UI thread, so toasts are shown here rather than
            // in doInBackground.
            if (values[0].equals("")) {
                if (rat) {
                    // getActivity is null once the fragment is detached, which can happen before
                    // the request returns; the toast is then skipped.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Спасибо, Ваша оценка учтена", Toast.LENGTH_SHORT).show();
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Спасибо, Ваш отзыв добавлен", Toast.LENGTH_SHORT).show();

                }
            } else {
                if (rat) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Ошибка.", Toast.LENGTH_LONG).show();
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The record id comes from MainActivity at the time the task runs in the
                // background, not when it was started.
                HttpPost request = new HttpPost("http://records.example/api/get_tags_comments");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("record_id", MainActivity.id));
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                // Execute HTTP Post Request
                HttpResponse createResponse = httpclient.execute(request);
                InputStream inputStream1 = createResponse.getEntity().getContent();
                Header contentEncoding = createResponse.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream1 = new GZIPInputStream(inputStream1);
                }

                String inputStreamString = convertStreamToString(inputStream1);
                // A reply that is not a JSON object throws here, so answer stays unset and exist
                // becomes false in the catch.
                answer = new JSONObject(inputStreamString);
                inputStream1.close();
                httpclient.getConnectionManager().shutdown();
                // Cancelling the dialog fires the cancel listener set in onCreateView, which reads
                // answer and fills the page.
                progressDialog1.cancel();

            } catch (Exception exception) {
                System.out.println("Exp=" + exception);
                // Clearing exist steers the cancel listener to the connection toast instead of
                // parsing answer.
                exist = false;
                progressDialog1.cancel();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }
}
