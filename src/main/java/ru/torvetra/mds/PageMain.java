/*
 * Shows the app's main page: a column of dismissable promo panels above a news list fetched from a
 * web service. onCreateView binds the panels into static fields and hides those that are dismissed
 * or do not apply. It wires their clicks to swap the activity's content fragment, and then starts
 * RequestTask. The task posts to the news endpoint on a background thread and parses the JSON
 * array into the answer field. On the UI thread it fills the four static Com* arrays and binds
 * them to lv1. The row-click handler reads ComLink by position, so it relies on those arrays
 * staying in the same order as the list rows.
 */
package ru.torvetra.mds;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;

public class PageMain extends Fragment {

	public Context context;
	private SharedPreferences mSettings;
    /**
     * Shared-preferences file name; it holds the "SavePath" and "save" settings and the "a1"…"a5"
     * dismissed flags.
     */
    public static final String APP_PREFERENCES = "mysettings"; // Имя файла настроек
    public static View lastTouchedView;

	public static TextView text;
	
	public static ListView lv1;
	/**
	 * Parallel arrays indexed by news position, all the length of the last non-empty answer;
	 * onPostExecute replaces them and the item-click handler reads ComLink with the tapped row
	 * position.
	 */
	public static String[] ComTxt;
	public static String[] ComTitle;
	public static String[] ComDate;
	public static String[] ComLink;

	public View rootView;
	/**
	 * Set to false when the background request or JSON parse throws.
	 */
	private boolean exist = true;
	private TextView textView1;
	public static String all = "";
	private String SavePath;

	private ProgressDialog progressDialog1;
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute; it stays null
	 * if the request fails before parsing.
	 */
	private JSONArray answer;
	
    /**
     * Promo panels one to five; each has a layout, a button, a close view (aNcros) and a separator
     * that are hidden together.
     */
    public static LinearLayout a1layout;
    public static LinearLayout a2layout;
    public static LinearLayout a3layout;
    public static LinearLayout a4layout;
    public static LinearLayout a5layout;

	public static Button a1but;
	public static Button a2but;
	public static Button a3but;
	public static Button a4but;
	public static Button a5but;
    
    public static TextView a1cros;
    public static TextView a2cros;
    public static TextView a3cros;
    public static TextView a4cros;
    public static TextView a5cros;

    public static View a1sep;
    public static View a2sep;
    public static View a3sep;
    public static View a4sep;
    public static View a5sep;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	     // Hides a view owned by MainActivity before this page's layout is inflated.
	     MainActivity.include1.setVisibility(View.GONE);
		rootView = inflater.inflate(R.layout.pagemain, container, false);
	     
		context = rootView.getContext();
		
		a1layout = (LinearLayout) rootView.findViewById(R.id.a1layout);
		a2layout = (LinearLayout) rootView.findViewById(R.id.a2layout);
		a3layout = (LinearLayout) rootView.findViewById(R.id.a3layout);
		a4layout = (LinearLayout) rootView.findViewById(R.id.a4layout);
		a5layout = (LinearLayout) rootView.findViewById(R.id.a5layout);

		a1but = (Button) rootView.findViewById(R.id.a1but);
		a2but = (Button) rootView.findViewById(R.id.a2but);
		a3but = (Button) rootView.findViewById(R.id.a3but);
		a4but = (Button) rootView.findViewById(R.id.a4but);
		a5but = (Button) rootView.findViewById(R.id.a5but);

		a1cros = (TextView) rootView.findViewById(R.id.a1cros);
		a2cros = (TextView) rootView.findViewById(R.id.a2cros);
		a3cros = (TextView) rootView.findViewById(R.id.a3cros);
		a4cros = (TextView) rootView.findViewById(R.id.a4cros);
		a5cros = (TextView) rootView.findViewById(R.id.a5cros);

	    a1sep = rootView.findViewById(R.id.a1sep);
	    a2sep = rootView.findViewById(R.id.a2sep);
	    a3sep = rootView.findViewById(R.id.a3sep);
	    a4sep = rootView.findViewById(R.id.a4sep);
	    a5sep = rootView.findViewById(R.id.a5sep);
		
		
	    mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    // SavePath must be loaded here because isExternalStorageWritable, called in the next
	    // condition, creates and tests this directory.
	    SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory()+"/MDS/");
 
	    // Panel 1 is hidden when the user dismissed it, when the "save" preference is false, or
	    // when the save directory can be created or written.
	    if(mSettings.getBoolean("a1", false) || !mSettings.getBoolean("save", true) || isExternalStorageWritable()){
	    	a1layout.setVisibility(View.GONE);
	    	a1sep.setVisibility(View.GONE);
	    }
	    // Panel 2 is hidden when dismissed or on a tablet-sized screen.
	    if(mSettings.getBoolean("a2", false) || tablet()){
			a2layout.setVisibility(View.GONE);
	    	a2sep.setVisibility(View.GONE);
	    }

	    if(mSettings.getBoolean("a3", false)){
			a3layout.setVisibility(View.GONE);
	    	a3sep.setVisibility(View.GONE);
	    }
	    
		// Panels 4 and 5 are always hidden on this page, whatever their stored flags.
		a4layout.setVisibility(View.GONE);
    	a4sep.setVisibility(View.GONE);

		a5layout.setVisibility(View.GONE);
    	a5sep.setVisibility(View.GONE);

	    
	    // Each close handler hides its panel and separator and commits "aN"=true, so the checks
	    // above keep the panel hidden the next time the view is created.
	    a1cros.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				a1layout.setVisibility(View.GONE);
				a1sep.setVisibility(View.GONE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("a1", true);
				editor.commit(); 	
			}
	    });
	    
	    a2cros.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				a2layout.setVisibility(View.GONE);
				a2sep.setVisibility(View.GONE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("a2", true);
				editor.commit(); 	
			}
	    });

	    a3cros.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				a3layout.setVisibility(View.GONE);
				a3sep.setVisibility(View.GONE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("a3", true);
				editor.commit(); 	
				
			}
	    });

	    a4cros.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				a4layout.setVisibility(View.GONE);
				a4sep.setVisibility(View.GONE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("a4", true);
				editor.commit(); 	
				
			}
	    });
	    
	    a5cros.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				a5layout.setVisibility(View.GONE);
				a5sep.setVisibility(View.GONE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("a5", true);
				editor.commit();
			}
	    });
	     
	    // The panel body and its button do the same thing: log an analytics event, set
	    // MainActivity.PosFrag to 4 and replace content_frame with PageProfile.
	    a1layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("ClickAbout");
                MainActivity.PosFrag = 4;
                MainActivity.ft = MainActivity.FM.beginTransaction();
                MainActivity.ft.replace(R.id.content_frame, new PageProfile());
                MainActivity.ft.commit();
            }
         });

        a1but.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("ClickAbout");
                MainActivity.PosFrag = 4;
                MainActivity.ft = MainActivity.FM.beginTransaction();
                MainActivity.ft.replace(R.id.content_frame, new PageProfile());
                MainActivity.ft.commit();
            }
         });

        a4layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	FlurryAgent.logEvent("ClickPRating");

            	// Prepares the shared request parameters and heading that TrackList reads, with a
            	// single sort of "rating DESC". It clears TrackList.lable before swapping in a new
            	// TrackList and records list position 22.
            	MainActivity.URLParam=new ArrayList<NameValuePair>();
        		MainActivity.URLParam.add(new BasicNameValuePair("sort", "rating DESC"));
                MainActivity.txt= "Сортировка по рейтингу";
                TrackList.lable=null;
                
            	MainActivity.PosFrag = 1;
               MainActivity.ft = MainActivity.FM.beginTransaction();
               MainActivity.ft.replace(R.id.content_frame, new TrackList());
               MainActivity.ft.commit();
                MainActivity.PosInList = 22;
            	
         }
        });

        a5but.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	FlurryAgent.logEvent("ClickPLengthh");

            	// Same as the panel 4 handler but sorts by "duration ASC", sets SortDown to false
            	// and records list position 23.
            	MainActivity.URLParam=new ArrayList<NameValuePair>();
        		MainActivity.URLParam.add(new BasicNameValuePair("sort", "duration ASC"));
                MainActivity.txt= "Сортировка по длительности";
                TrackList.lable=null;
                
            	MainActivity.PosFrag = 1;
            	MainActivity.SortDown = false;
                MainActivity.ft = MainActivity.FM.beginTransaction();
                MainActivity.ft.replace(R.id.content_frame, new TrackList());
                MainActivity.ft.commit();
                MainActivity.PosInList = 23;
            	
         }
        });
	     
        
	     
		textView1 = (TextView)rootView.findViewById(R.id.value1);
		lv1 = (ListView)rootView.findViewById(R.id.listItems);
        // Single-choice mode lets setItemChecked below mark the tapped row.
        lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	lv1.setItemChecked(position, true);
                	FlurryAgent.logEvent("ClickNews");
                	Uri uri;
                    Intent intent;
                    // An empty link does nothing. A link containing "@" opens an email chooser
                    // addressed to the app's mail resource with a preset subject. Any other link
                    // is opened as a URI with ACTION_VIEW. Exceptions from startActivity, such as
                    // no matching app, are swallowed.
                    if (!ComLink[position].equals("")) {
              			if(ComLink[position].indexOf("@") == -1){
    	            		uri = Uri.parse(ComLink[position]);
    	            		intent = new Intent(Intent.ACTION_VIEW,uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            		try{    	            
    	            			startActivity(intent);
    	            		} catch (Exception e) {
    	
    	            		}
                      } else {
	                		intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	                	            "mailto", getString(R.string.mail), null));
	                		intent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.mail_z));
	                		try{    	            
	                			startActivity(Intent.createChooser(intent, getString(R.string.mail_txt)));
	                		} catch (Exception e) {}
                      }
                   }
             	}
             });
        // The loading text stays until onPostExecute hides it or replaces it with the no-news
        // message.
        textView1.setVisibility(View.VISIBLE);
        textView1.setText("Новости загружаются");
		new RequestTask().execute(" ");
	     
		return rootView;
	}
    
	
    /**
     * Creates the SavePath directory if it is missing, ignoring failures, and returns whether it
     * can be written afterwards. mkdir creates only the last path segment, so a missing parent
     * leaves canWrite false.
     */
    public boolean isExternalStorageWritable() {
        String state = SavePath;
        File f = new File(state);
        try {
        	f.mkdir();
        } catch (Exception e) {}
        
        if (f.canWrite()) {
            return true;
        }
        return false;
    }
	
    /**
     * smallestScreenWidthDp exists from API 13, so older devices always count as non-tablets; 600
     * dp is the threshold.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public boolean tablet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
           return (getResources().getConfiguration().smallestScreenWidthDp >= 600);
        } else {
            return false;
        }
    }
	
    
	/**
	 * Sets the list's height to the sum of its measured rows plus dividers plus 50 px, so every
	 * row fits without the list scrolling. For example, 3 rows of 60 px with a 2 px divider give
	 * 180 + 2×2 + 50 = 234. Each row is built and measured with an unspecified size, so wrapping
	 * text is measured unconstrained. The adapter must already be set.
	 */
	public static void getTotalHeightofListView(ListView listView) {
		ListAdapter mAdapter = listView.getAdapter();
		int totalHeight = 0;
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
		+ (listView.getDividerHeight() * (mAdapter.getCount() - 1))+50;
		listView.setLayoutParams(params);
		listView.requestLayout();
	} 

	/**
	 * The "\A" delimiter matches only the start of input, so next() returns the whole stream as
	 * one token; an empty stream yields "".
	 */
	String convertStreamToString(java.io.InputStream is) {
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	 
    class RequestTask extends AsyncTask<String, String, String>{
 
        @Override
        protected String doInBackground(String... uri) {
        	
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpPost request = new HttpPost("http://api.example/api/get_news");
                

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                
                request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                
                HttpResponse response = client.execute(request);
                InputStream instream = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
               

                String content = convertStreamToString(instream);
                
                
                answer = new JSONArray(content);
                 
                instream.close();
                 
                client.getConnectionManager().shutdown();
             
            } catch (Exception e){System.out.println("Exp="+e);exist=false;}
            
            return null;
            
        }
        
        
 
        @Override
        protected void onPostExecute(String result) {
        	
	           	// A null or empty answer shows the no-news message instead of a list.
	           	if((answer != null) && (answer.length()>0)){
	           		
		           	ComTxt = new String[answer.length()]; 
		           	ComTitle = new String[answer.length()];
		           	ComDate = new String[answer.length()];
		           	ComLink = new String[answer.length()];

		           	// Each object must hold "text", "title", "creation_date" and "link". A missing
		           	// key is logged and the loop moves to the next entry, leaving that entry's
		           	// remaining array slots null.
		           	for(int i=0; i<answer.length();i++){
		           		try {
							ComTxt[i] = (answer.getJSONObject(i).getString("text"));
							ComTitle[i] = (answer.getJSONObject(i).getString("title"));
							ComDate[i] = (answer.getJSONObject(i).getString("creation_date"));
							ComLink[i] = (answer.getJSONObject(i).getString("link"));			            				
						} catch (JSONException e) {
							e.printStackTrace();
						}
		           	}

	        		textView1.setVisibility(View.GONE);
		
		            List<Map<String, String>> groupData2 = new ArrayList<Map<String, String>>();
		         	for(int i=0; i<answer.length();i++){
			            Map<String, String> m2 = new HashMap<String, String>();
			            // The first row line is the date with its first five characters removed, a
			            // space and then the title. For a date "abcdefgh" this gives "fgh …". A
			            // date shorter than five characters makes substring throw.
			            m2.put("Name", ComDate[i].substring(5)+ " " + ComTitle[i]);
			            m2.put("Tel", ComTxt[i]);
			            groupData2.add(m2);
			        	}
			        SimpleAdapter resAdapter1 = new SimpleAdapter(context, groupData2, android.R.layout.simple_list_item_2,
			            new String[] {"Name", "Tel"}, new int[] {android.R.id.text1,android.R.id.text2});
			        lv1.setAdapter(resAdapter1);
			        // The height is set only after setAdapter, because getTotalHeightofListView
			        // measures the adapter's rows.
			        getTotalHeightofListView(lv1);
	         	} else {
	 	        	 textView1.setVisibility(View.VISIBLE);
	 	        	 textView1.setText("Новостей нет");
	         	}
        }
        

    }
    
}
