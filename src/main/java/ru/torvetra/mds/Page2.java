/*
 * Shows the second level of a browse menu chosen by MainActivity.PosInList, and on a tap moves one
 * level deeper by adding 10 to that value. At 21 it lists genre tags and at 36 it lists authors;
 * each list is loaded once over HTTP into static arrays, while 26, 27 and 28 show letter or year
 * grids. RequestTask posts the request off the main thread, stores the JSON reply in answer, sets
 * exist and cancels the progress dialog, and the dialog's cancel listener then fills the list.
 * Leaf choices put a URL and form parameters in MainActivity statics and swap a TrackList fragment
 * into the content frame.
 */
package ru.torvetra.mds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Page2 extends Fragment {
    public View rootView;
    public Context context;

    private GridView gridview;

    public static TextView textView1;
    public static ListView lv1;
    /**
     * These are cached results of earlier loads. Being static, they outlive any one instance of
     * this fragment, and a null value is what triggers a fresh request. author and author_id are
     * filled together, index for index.
     */
    public static String[] tags,author,author_id;
    public static String [] lable = {"Поиск","Сортировка по жанрам","Сортировка по рейтингу","Сортировка по длительности",
            "Кол-во скачиваний","Кол-во комментариев","Сортировка по автору","Сортировка по названию","Сортировка по годам выпусков","Ваши плейлисты"};
    /**
     * These arrays back the grids, and Go indexes them again with the tapped cell's position, so
     * grid order and array order must match.
     */
    public static String [] alpha = {"А","Б","В","Г","Д","Е","Ж","З","И","К","Л","М","Н","О","П","Р","С","Т","У","Ф","Х","Ц","Ч","Ш","Щ","Э","Ю","Я"};
    public static String [] years = {"1996","1997","1998","1999","2000","2001","2002","2003","2004"};

    /**
     * RequestTask writes answer and exist in the background, and the dialog cancel listeners read
     * them. exist is true after a request that was sent and parsed.
     */
    public JSONArray answer;
    public Boolean exist=true;
    public static ViewGroup container;
    public static Bundle savedInstanceState;
    public static LayoutInflater inflater;
    public static FragmentActivity act;
    public ProgressDialog progressDialog1;

    public static boolean second=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MainActivity.include1.setVisibility(View.GONE);
        act=getActivity();

        rootView = inflater.inflate(R.layout.page2, container, false);

        context=rootView.getContext();

        textView1=(TextView) rootView.findViewById(R.id.textView1);



        lv1=(ListView) rootView.findViewById(R.id.listItems);
        // The list and the grid both route a tap to Go with the tapped position, then clear
        // MainActivity.back.
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Go(position);
                MainActivity.back=false;
            }
        });

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Go(position);
                MainActivity.back=false;
            }
        });

        ArrayAdapter<String>adapter;
        // 21 is the genre step. Tags are requested only when no earlier load filled them;
        // otherwise the cached array is shown.
        if (MainActivity.PosInList==21){
            textView1.setText("");
            if (tags==null)
            {
                // exist starts true here. If Back cancels the dialog before the reply arrives, the
                // listener takes the success branch with answer possibly still null, and the
                // NullPointerException catch absorbs that case.
                exist=true;
                progressDialog1=new ProgressDialog(context);
                progressDialog1.setMessage("Загрузка...");
                progressDialog1.setIndeterminate(true);
                progressDialog1.setCancelable(true);
                progressDialog1.show();

                // Back cancels the dialog, which runs the same cancel listener that a finished
                // request triggers.
                progressDialog1.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    progressDialog1.cancel();
                            }
                        }
                        return false;
                    }
                });

                // This listener acts as the completion hook. RequestTask cancels the dialog when
                // it finishes, whether or not it succeeded, and the listener branches on exist.
                progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {


                        if (!exist){
                            try {
                                String p1 = getString(R.string.internet);
                                Toast toast = Toast.makeText(context,
                                        p1, Toast.LENGTH_SHORT);
                                toast.show();
                                textView1.setText(getString(R.string.internet));
                            }catch (Exception e){
                            }
                        }else {
                            try {
                                // Each element is read as a string, and an element whose read
                                // throws leaves null in its slot.
                                tags = new String[answer.length()];
                                for(int i = 0; i < answer.length(); i++){
                                    try {
                                        tags[i] = answer.getString(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                lv1.setAdapter(new ArrayAdapter<String>(context,
                                        android.R.layout.simple_list_item_1, tags));
                            }catch (NullPointerException e){}
                            // Clearing the grid's adapter leaves the list as the only populated
                            // view.
                            gridview.setAdapter(null);
                        }
                    }
                });

                // For PosInList 21 the task sends an empty form, because its parameter check
                // covers only 36 and 46.
                new RequestTask().execute("http://mds.norn.su/api/get_tags");
            }else {
                adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, tags);
                lv1.setAdapter(adapter);
                gridview.setAdapter(null);
            }

        }
        // 26 and 27 both show the letter grid and differ only in their title. Go tells them apart
        // by the value plus 10.
        if (MainActivity.PosInList==26) {
            textView1.setText("Сортировка по автору");
            gridview.setAdapter(new MySimpleGridAdapter(context, alpha));
            lv1.setAdapter(null);
        }
        if (MainActivity.PosInList==27) {
            textView1.setText("Сортировка по названию");
            gridview.setAdapter(new MySimpleGridAdapter(context, alpha));
            lv1.setAdapter(null);
        }
        if (MainActivity.PosInList==28){
            textView1.setText("Сортировка по году выпуска передачи");
            gridview.setAdapter(new MySimpleGridAdapter(context, years));
            lv1.setAdapter(null);
        }

        // Reaching 36 here, for example when the fragment view is created again, either shows the
        // cached authors or reloads them from whatever MainActivity.URL holds.
        if (MainActivity.PosInList==36){
            textView1.setText("Выберите автора");
            go36();
        }

        return rootView;
    }

    /**
     * Advances the menu by adding 10 to PosInList and then acts on the new value. For example,
     * tapping the third letter at 26 makes it 36, asks get_authors for names with start_like set
     * to alpha[2], and shows them in place. At 27 the same tap makes it 37 and opens a TrackList
     * of get_records filtered by that letter. A value matched by no case still keeps the added 10.
     */
    void Go(final int position){
        MainActivity.PosInList=MainActivity.PosInList+10;

        // Only results below 40 are second-level choices. 46 is the third level, reached from the
        // author list.
        if (MainActivity.PosInList<40){
            switch (MainActivity.PosInList){
                case 36:
                    MainActivity.URL="http://mds.norn.su/api/get_authors/";

                    MainActivity.URLParam =new ArrayList<NameValuePair>();
                    MainActivity.URLParam.add(new BasicNameValuePair("start_like", alpha[position]));
                    // author is reset so that go36 fetches a fresh list for the new letter instead
                    // of showing the cached one.
                    author=null;

                    go36();
                    break;

                case 37:
                    MainActivity.URL="http://mds.norn.su/api/get_records";

                    MainActivity.URLParam =new ArrayList<NameValuePair>();
                    MainActivity.URLParam.add(new BasicNameValuePair("start_like", alpha[position]));

                    MainActivity.txt ="Сортировка по названию";
                    TrackList.lable=null;
                    // TrackList receives its request only through MainActivity statics (URL,
                    // URLParam, txt), so those are set before the fragment is created and
                    // committed.
                    MainActivity.ft = MainActivity.FM.beginTransaction();
                    MainActivity.ft.replace(R.id.content_frame, new TrackList());
                    MainActivity.ft.commit();
                    break;
                case 38:
                    MainActivity.URL="http://mds.norn.su/api/get_records";
                    MainActivity.URLParam =new ArrayList<NameValuePair>();
                    // Year results are requested sorted by streaming date, ascending.
                    MainActivity.URLParam.add(new BasicNameValuePair("sort", "streaming_date ASC"));
                    MainActivity.URLParam.add(new BasicNameValuePair("streaming_year", years[position]));

                    MainActivity.txt ="Сортировка по году выхода записи";
                    TrackList.lable=null;
                    MainActivity.ft = MainActivity.FM.beginTransaction();
                    MainActivity.ft.replace(R.id.content_frame, new TrackList());
                    MainActivity.ft.commit();
                    break;
                // 31 comes from the genre list at 21. tags[position] matches the tapped row
                // because that list's adapter was built from the same array.
                case 31:
                    MainActivity.URL="http://mds.norn.su/api/get_records";
                    MainActivity.URLParam =new ArrayList<NameValuePair>();
                    MainActivity.URLParam.add(new BasicNameValuePair("tag", tags[position]));
                    TrackList.lable=null;
                    MainActivity.txt ="Сортировка по жанру";
                    MainActivity.ft = MainActivity.FM.beginTransaction();
                    MainActivity.ft.replace(R.id.content_frame, new TrackList());
                    MainActivity.ft.commit();
            }

        }

        // 46 comes from tapping an author at 36, and author_id[position] is the id paired with the
        // tapped name. An exception here, such as author_id being null, skips the switch to
        // TrackList.
        if (MainActivity.PosInList==46){
            try {
                MainActivity.URL = "http://mds.norn.su/api/get_records";
                MainActivity.URLParam =new ArrayList<NameValuePair>();
                MainActivity.URLParam.add(new BasicNameValuePair("author_id", author_id[position]));
                TrackList.lable = null;
                MainActivity.txt = "Сортировка по автору";
                MainActivity.ft = MainActivity.FM.beginTransaction();
                MainActivity.ft.replace(R.id.content_frame, new TrackList());
                MainActivity.ft.commit();
            } catch (Exception e) {}
        }
    }

    /**
     * Shows the author list, requesting it from MainActivity.URL with MainActivity.URLParam only
     * when author is null. exist is preset to false, so a Back press that cancels the dialog
     * before a reply shows the connection message. A reply with no elements shows a not-found text
     * instead of an empty list.
     */
    public void go36(){
        if (author==null)
        {
            exist=false;
            progressDialog1=new ProgressDialog(context);
            progressDialog1.setMessage("Загрузка...");
            progressDialog1.setIndeterminate(true);
            progressDialog1.setCancelable(true);
            progressDialog1.show();

            progressDialog1.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                progressDialog1.cancel();
                        }
                    }
                    return false;
                }
            });

            progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    if (!exist){

                        try {
                            String p1 = getString(R.string.internet);
                            Toast toast = Toast.makeText(context,
                                    p1, Toast.LENGTH_SHORT);
                            toast.show();
                            textView1.setText(getString(R.string.internet));
                        }catch (Exception e){}
                    }else {
                        if (answer.length()>0) {

                            author = new String[answer.length()];
                            author_id = new String[answer.length()];
                            for (int i = 0; i < answer.length(); i++) {
                                try {
                                    author[i] = answer.getJSONObject(i).getString("title");
                                    // title and author_id are read from the same object, which
                                    // keeps the two arrays aligned by index. A field that fails to
                                    // read leaves that slot null.
                                    author_id[i] = answer.getJSONObject(i).getString("author_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            lv1.setAdapter(new ArrayAdapter<String>(context,
                                    android.R.layout.simple_list_item_1, author));
                            gridview.setAdapter(null);
                        }else  {
                            textView1.setText("Композиций, удовлетворяющих данным параметрам, не найдено");
                            lv1.setAdapter(null);
                            gridview.setAdapter(null);
                        }
                    }
                }
            });
            new RequestTask().execute(MainActivity.URL);
        }else
        {
            lv1.setAdapter(new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, author));
        }

    }




    /**
     * Runs one POST in the background. The reply must parse as a JSON array, and any failure in
     * sending, reading or parsing sets exist to false. Both outcomes cancel the dialog, which is
     * how the waiting page learns the result, so onPostExecute does nothing.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            try {

                DefaultHttpClient httpclient=new DefaultHttpClient();
                HttpPost httppost=new HttpPost(uri[0]);

                // only the author requests send the stored parameters
                List<NameValuePair> param=new ArrayList<NameValuePair>();
                if  (MainActivity.PosInList==46||MainActivity.PosInList==36)
                    param=MainActivity.URLParam;

                // Encoding the form as UTF-8 lets Cyrillic letters from alpha be sent correctly
                // encoded.
                httppost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                InputStream in = response.getEntity().getContent();

                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // A gzip Content-Encoding is unwrapped here, so the text passed to JSONArray is
                // decompressed.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }

                String result= convertStreamToString(in);

                // answer is assigned before exist is set and the dialog is cancelled, so the
                // listener sees the new array when it runs.
                answer = new JSONArray(result);
                in.close();

                httpclient.getConnectionManager().shutdown();

                exist=true;
                progressDialog1.cancel();

            } catch (Exception e) {
                System.out.println("Exp=nen"+e);
                exist=false;
                progressDialog1.cancel();

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * The \\A delimiter matches only at the start of input, so a single next() call returns the
     * whole stream. An empty stream yields an empty string, which JSONArray rejects, so the task
     * sets exist to false.
     */
    String convertStreamToString(java.io.InputStream is) {
        @SuppressWarnings("resource")
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
