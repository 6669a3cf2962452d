/*
 * Shows a list of audio records fetched from a server as JSON and lets the user play, download,
 * delete, inspect, favourite, share, mark as listened or bookmark each one. GetRecords posts
 * MainActivity's request parameters through RequestTask, which stores the parsed array and cancels
 * a progress dialog. The dialog's cancel listener then fills the static parallel arrays, one slot
 * per record, and builds the list adapter. Tapping a row calls Go, which plays a file already in
 * SavePath or first asks GetUrl for a link, again finishing in a dialog cancel listener. Because
 * the arrays and settings are static, a recreated fragment reuses them instead of fetching again.
 */
package ru.torvetra.mds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackList extends Fragment {
	public View rootView;
	/**
	 * Parallel arrays with one slot per record of the last parsed response; index i in every array
	 * describes the same row, and GetRecords recreates them all together with the same length.
	 */
	public static String[] lable,desc,id,url,streaming_date,ico;
	/**
	 * Bitmapico holds 0 by default, 1 when the record's mp3 is found in the save folder, and 2
	 * once a download of it has been queued; the adapter receives it with the other arrays.
	 */
	public static int[] size,length,bitrate,downloads,Bitmapico,comments;
	public static double[] rating;
	public static boolean[] favourite,listen;
	/**
	 * Copied from MainActivity.SortDown on each view creation; true sends a DESC sort to the
	 * server, false an ASC one.
	 */
	public static boolean SortDown=true;
	public static ListView lv1;
	public static View lastTouchedView;
	public JSONArray answer ;
	public JSONObject JsonUrl,ans;
	public ProgressDialog progressDialog1;
	public int k=1;
	public String txt="";
	/**
	 * Set to true before each request and to false by a failed one; the cancel listeners read it
	 * to choose between an error toast and showing results.
	 */
	public Boolean exist=true;
	/**
	 * True while the long-press menu is open, so the tap that can follow an unconsumed long press
	 * does not also start playback.
	 */
	public boolean doubleClick=false;
	/**
	 * The five-entry menus lack the bookmark entry and are used for rows other than the checked
	 * one; the six-entry ones add it for the checked row. Entries 0 and 4 are rewritten in place
	 * before each show, so these arrays are shared mutable state.
	 */
	public static String[] items3={"Скачать","Информация","Добавить в избранное","Поделиться рассказом","Отметить как прослушанное"};
	public static String[] items1={"Скачать","Информация","Добавить в избранное","Поделиться рассказом","Отметить как прослушанное","Добавить закладку"};
	public static String[] items2={"Скачать","Информация","Удалить из избранного","Поделиться рассказом","Отметить как прослушанное","Добавить закладку"};
	public static String[] items4={"Скачать","Информация","Удалить из избранного","Поделиться рассказом","Отметить как прослушанное"};
	public static String[] items;
	private TextView textView1;
	private ImageView ImageIco;
	public static Context context;
	public static boolean save;
	public static String SavePath,Word;
	/**
	 * SavePosition is the row last opened in the info page and is restored as the scroll position;
	 * -1 means none. ST and SK are read from preferences and sent with every list request.
	 */
	public static int SavePosition=-1,SK,ST;
    private static SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings"; 
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                     Bundle savedInstanceState) {
		MainActivity.include1.setVisibility(View.VISIBLE);
		rootView = inflater.inflate(R.layout.page1, container, false);
		context =rootView.getContext();
        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // The key defaults to true when absent from preferences.
        if (mSettings.getBoolean("save", true))
        	save=true;
        else
        	save=false;
        // Defaults to an MDS folder on external storage; every saved file is looked up as SavePath
        // + "author - title.mp3".
        SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory()+"/MDS/"); 
        ST = mSettings.getInt("StatTime", 0); 
        SK = mSettings.getInt("StatKol", 0); 
		// PosInList 29 selects the menus whose third entry removes from favourites, and menu case
		// 2 then calls the delete endpoint instead of the add one.
		if (MainActivity.PosInList!=29)
			items=items1;
		else
			items=items2;
		textView1 = (TextView) rootView.findViewById(R.id.textView1);
		textView1.setText(MainActivity.txt);
		ImageIco=(ImageView)rootView.findViewById(R.id.ico);
		if (MainActivity.SortDown!=false){
			SortDown=true;
		}
		else
			SortDown=false;
		// Decoding the icon can throw OutOfMemoryError; it is caught, a collection is requested
		// and the icon is left unchanged.
		try{
		if (SortDown)
			ImageIco.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.down));
        else
        	ImageIco.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.up));
		}
		catch (OutOfMemoryError e){
			System.gc();
		}
		ImageIco.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each tap flips the order, swaps the arrow icon and fetches the whole list again
				// in the new order.
				if(SortDown==false){
					SortDown=true;
					try {
						ImageIco.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.down));
					}
					catch (OutOfMemoryError e){
						System.gc();
					}
					GetRecords(true);
				}
				else{
					SortDown=false;
					try {
						ImageIco.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.up));
					}
					catch (OutOfMemoryError e){
						System.gc();
					}

					GetRecords(false);
				}

			}
		});
		exist=true;			
		lv1 = (ListView) rootView.findViewById(R.id.listItems);
		lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A tap marks the row as checked and plays it through Go; it is ignored while the
		// long-press menu is open.
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
				if (!doubleClick){
					lv1.setItemChecked(position, true);
					Go(position,false);
					MainActivity.back=false;
				}
			}
		});
		lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position,long arg3) {
				MainActivity.back=false;
					doubleClick=true;

		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        	builder.setOnKeyListener(new OnKeyListener()
		        	{
		        	    @Override
		        	    public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event)
		        	    {
		        	        // Back cancels the dialog, which runs the cancel listener below; every
		        	        // key clears doubleClick, and returning false keeps the dialog's
		        	        // default key handling.
		        	        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
		        	               arg0.cancel();
		        	        }
		        	        doubleClick=false;
		        	        return false;
		        	    }
		        	});
		        	builder.setOnCancelListener(new OnCancelListener()
		            {
		                public void onCancel(DialogInterface dialog)
		                {
		                	doubleClick=false;
		                }
		            });
		        	// Example: with PosInList 5, long-pressing row 3 while row 7 is checked picks
		        	// items3, five entries and no bookmark; long-pressing row 7 itself picks
		        	// items1.
		        	if (MainActivity.PosInList!=29){
		        		if (lv1.getCheckedItemPosition()!=position)
		        			items=items3;
		        		else
		        			items=items1;
		        	}
		        	else{
		        		if (lv1.getCheckedItemPosition()!=position)
		        			items=items4;
		        		else 
		        			items=items2;
		        	}
		        	// These labels must be reset on every show because the arrays are shared and a
		        	// previous long press may have left "Удалить" or the unmark text in them.
		        	items[0]="Скачать";
		        	if (Bitmapico[position]==1)
		        		items[0]="Удалить";
		        	items[4]="Отметить как прослушанное";
		        	if (listen[position])
		        		items[4]="Снять отметку \"прослушанное\"";		        	
		        	builder.setItems(items, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int which) {
		        	    	switch(which) {
		                    case 0:	
		                    	// The file is deleted only if its canonical path lies in the save
		                    	// folder, but the row's icon is reset to 0 either way.
		                    	if (items[0].equals("Удалить")){
                        			File f1 = new File(SavePath+desc[position]+" - "+lable[position]+".mp3");
                        			if (isInSaveFolder(f1))
                        				f1.delete();
                            		Bitmapico[position]=0;
                            		((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
                            	}
		                    	else
		                    		Go(position,true);
		                    	break;
		                    case 1:	
		                    	// The row's fields are copied into MainActivity statics for
		                    	// PageInfo, and SavePosition lets this list scroll back to the row
		                    	// when it is recreated.
		                    	SavePosition=position;
		                    	MainActivity.lable=lable[position];
		                    	MainActivity.desc=desc[position];
		                    	MainActivity.size=size[position];
		                    	MainActivity.id=id[position];
		                    	MainActivity.length=length[position];
		                    	MainActivity.rating=rating[position];
		                    	MainActivity.comments=comments[position];
		                    	MainActivity.bitrate=bitrate[position];
		                    	MainActivity.downloads=downloads[position];
		                    	MainActivity.streaming_date=streaming_date[position];
		                    	MainActivity.favourite=favourite[position];
		                    	MainActivity.listen=listen[position];
		                    	MainActivity.PosInList+=100;
		                    	MainActivity.ft = MainActivity.FM.beginTransaction();
		                    	MainActivity.ft.replace(R.id.content_frame, new PageInfo());
		                  		MainActivity.ft.commit(); 
		                    	break;
		                    case 2:	
		                    	// The local favourite flag changes at once; the server's answer is
		                    	// only reported by the toast in Favourite.
		                    	if (MainActivity.PosInList!=29){
			                    	new Favourite().execute("http://audio-archive.example/api/add_user_favorite",id[position]);
			                    	favourite[position]=true;
			                    	((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
		                    	}
		                    	else{
		                    		new Favourite().execute("http://audio-archive.example/api/del_user_favorite",id[position]);
		                    		favourite[position]=false;
		                    		((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
		                    	}
		                    	break;
		                    case 3:
		        				// Sharing is offered only when MainActivity.no_google is false;
		        				// otherwise this entry does nothing.
		        				if (!MainActivity.no_google){
			        				FlurryAgent.logEvent("ClickShareRec");
									Intent Send = new Intent().setType("text/plain").setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, getString(R.string.share_rec1)+" "+desc[position]+" - "+"\""+lable[position]+"\""+getString(R.string.share_rec2)).putExtra("sms_body", getString(R.string.share_rec1)+" "+desc[position]+" - "+"\""+lable[position]+"\""+getString(R.string.share_rec2));
									startActivity(Intent.createChooser(Send, getString(R.string.share_rec)));
		        				}
		        				break;
		                    case 4:	
		                    	// Toggles the listened mark, stored under author + " - " + title +
		                    	// "liisten"; GetRecords reads the same key to restore listen[].
		                    	if (listen[position]){
			                		Editor ed = mSettings.edit();
			                		ed.putBoolean(desc[position]+" - "+lable[position]+"liisten", false);
			                		ed.commit();
			                		listen[position]=false;
			                		((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
			                	}
			                	else{
			                		Editor ed = mSettings.edit();
			                		ed.putBoolean(desc[position]+" - "+lable[position]+"liisten", true);
			                		ed.commit();
			                		listen[position]=true;
			                		((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
			                	}
		                    	break;
		                    case 5:	
		                    	// Only reachable from the six-entry menus, that is, on the checked
		                    	// row.
		                    	AddBookMark(position);
		                    	break;		                    	               
		        	    	}
		        	    	// Cleared after any choice so the next tap on a row plays again.
		        	    	doubleClick=false;
		        	    }
		        	});
	            // A failure to show the dialog is swallowed, which leaves doubleClick set until a
	            // later key or cancel.
	            try{
	        	builder.show();
	            }catch (Exception Ec) {}
				// Returning false does not consume the long press; the doubleClick guard is what
				// stops the follow-up click.
				return false;
			}
		});	
		// A null title array means no list has been parsed yet in this process; otherwise the
		// adapter is rebuilt from the retained static arrays without a request.
		if (lable==null)
			GetRecords(SortDown);
		else{
			lv1.setAdapter(new MySimpleArrayAdapterMDS(getActivity(), Bitmapico, lable, desc,length,size,rating,comments,bitrate,downloads,streaming_date,null,favourite,listen));
			System.gc();
			// The now-playing text has the form "title - author", so the row whose pair matches it
			// is checked again.
			for(int i=0; i<desc.length; i++){
				if (MainActivity.textview!=null)
				if ((lable[i]+" - "+desc[i]).equals(MainActivity.textview.getText()))
					lv1.setItemChecked(i, true);
			}
			// The bound check avoids scrolling to a row from a longer, earlier list.
			if ((SavePosition>-1)&&(SavePosition<lv1.getCount()))
				lv1.setSelection(SavePosition);			
		}
		return rootView;
	}
	/**
	 * Stores the player's current position under title + " - " + author + " markbook", the reverse
	 * order of the listened key. Without a player it only shows a toast, and any exception while
	 * reading the position gives an error toast.
	 */
	public static void AddBookMark(int position){
		if ((StreamingMediaPlayer.mediaPlayer!=null)){
        	try{
        	Editor ed = mSettings.edit();
        	int a= StreamingMediaPlayer.mediaPlayer.getCurrentPosition();
       		ed.putLong(lable[position]+" - "+desc[position]+" markbook", a);
    		ed.commit();
			Toast.makeText(context, "Закладка добавлена",Toast.LENGTH_SHORT).show(); 
        	}
        	catch (Exception e) {
        		Toast.makeText(context, "Ошибка",Toast.LENGTH_SHORT).show(); 
			}
        }
        else   					
        	Toast.makeText(context, "Закладка на самое начало не может быть создана",Toast.LENGTH_SHORT).show(); 
    }
	/**
	 * Shows a progress dialog and starts RequestTask; the task cancels the dialog when it ends,
	 * and the cancel listener is where the response is turned into rows. The sort flag travels to
	 * the task as the string " true" or " false".
	 */
	public void GetRecords(boolean sort){	
		exist=true;
		progressDialog1=ProgressDialog.show(rootView.getContext(),"",getString(R.string.loading));
	    progressDialog1.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back also cancels, which runs the same listener with whatever answer is
				// currently stored.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
					if (progressDialog1!=null)
						progressDialog1.cancel();
				}
				return false;
			} });
        progressDialog1.setOnCancelListener(new OnCancelListener(){
            public void onCancel(DialogInterface dialog){
            	// exist is set to false by a failed request and is set back to true before each
            	// request.
            	if (exist==false){
        			try{
        			Toast.makeText(getActivity(), getString(R.string.internet),Toast.LENGTH_LONG).show();
        			}catch (Exception e) {}
        	    }
        		else
        		if ((answer!=null)&&(answer.length()>0)){
        			// All arrays get the response's length, so rows that fail to parse still have
        			// slots holding default values.
        			lable = new String[answer.length()];
        			desc = new String[answer.length()];
        			id = new String[answer.length()];
        			url = new String[answer.length()];
        			size = new int[answer.length()];
        			length = new int[answer.length()];
        			Bitmapico=new int[answer.length()];
        			rating=new double[answer.length()];
        			comments=new int[answer.length()];
        			bitrate=new int[answer.length()];
        			streaming_date=new String[answer.length()];
        			downloads=new int[answer.length()];
        			favourite=new boolean[answer.length()];
        			listen=new boolean[answer.length()];
        			
        			// Any failure is caught per row. A failing row keeps the default value for
        			// every field after the failing one, and since desc is read last, desc[i]
        			// stays null.
        			for (int i = 0; i < answer.length(); i++) {
        				try {
        					lable[i]=answer.getJSONObject(i).getString("title");
        					JSONObject ans = answer.getJSONObject(i).getJSONObject("file");
        					url[i]=ans.getString("file_id");
        					id[i]=answer.getJSONObject(i).getString("record_id");
        					// Numeric fields arrive as strings; a NumberFormatException is caught
        					// by the per-row handler like any missing key.
        					size[i]=Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("size"));
        					length[i]=Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("duration"));
        					rating[i]=Double.parseDouble(answer.getJSONObject(i).getString("rating"));
        					comments[i]=Integer.parseInt(answer.getJSONObject(i).getString("comments_total"));
        					bitrate[i]=Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("bitrate"));
        					downloads[i]=Integer.parseInt(answer.getJSONObject(i).getString("downloads"));
        					// Download counts are capped, e.g. 123456 is stored as 99999.
        					if (downloads[i]>99999)
        						downloads[i]=99999;
        					// The first two characters are dropped, e.g. "abcdefgh" becomes
        					// "cdefgh"; a string shorter than two characters throws and leaves the
        					// rest of the row at defaults.
        					streaming_date[i]=answer.getJSONObject(i).getString("streaming_date").substring(2);
        					// "0" means not a favourite and any other integer means a favourite.
        					if(Integer.parseInt(answer.getJSONObject(i).getString("favorite"))==0)
        						favourite[i]=false;
        					else
        						favourite[i]=true;
        					desc[i]=answer.getJSONObject(i).getJSONArray("author").getJSONObject(0).getString("title");
	        				} 
	        				catch (Exception e1) {
	        					e1.printStackTrace();
	        				}
        			}
        			// This second pass covers every row, including failed ones; string
        			// concatenation turns a null author into "null" in the file name and
        			// preference key.
        			for (int i = 0; i < lable.length; i++) {
        				// The check is repeated per row and creates the save folder if it is
        				// missing.
        				if (isExternalStorageWritable()){
	    		    		File f= new File(SavePath+desc[i]+" - "+lable[i]+".mp3");
	    		    		if (isInSaveFolder(f) && f.exists())
	    		    			Bitmapico[i]=1;
        				}
    		    		// Rows without a stored mark default to not listened.
    		    		if (mSettings.getBoolean(desc[i]+" - "+lable[i]+"liisten", false)){
    		    			listen[i]=true;
    		    		}
    		    		else{
    		    			listen[i]=false;
    		    		}
        			}
        			// The adapter is built only while the fragment is still attached to an
        			// activity.
        			if (getActivity()!=null)
        				lv1.setAdapter(new MySimpleArrayAdapterMDS(getActivity(), Bitmapico, lable, desc,length,size,rating,comments,bitrate,downloads,streaming_date,null,favourite,listen));
        			System.gc();
        			for(int i=0; i<desc.length; i++){
        				if (MainActivity.textview!=null)
        					if ((lable[i]+" - "+desc[i]).equals(MainActivity.textview.getText()))
        						lv1.setItemChecked(i, true);
        			}
        		}
    			else{
    				// Shown when the response array is null or empty.
    				textView1.setText("Композиций, удовлетворяющих данным параметрам, не найдено");
    			}
            }			
        });
	    String name=" "+sort;
		new RequestTask().execute(name);
	}
	/**
	 * Posts the list request and leaves the parsed array in the answer field; the caller's dialog
	 * cancel listener consumes it, and onPostExecute does nothing.
	 */
	class RequestTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... uri) {
			try{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				new BasicResponseHandler();
				HttpPost httppost = new HttpPost(MainActivity.URL);
				if (MainActivity.URLParam!=null){
					if (MainActivity.URLParam.size()>0){
						// Only a first parameter named sort is rewritten, e.g. "date ASC" becomes
						// "date DESC" for " true" and back to ASC for " false".
						if(MainActivity.URLParam.get(0).getName().equals("sort")){

							if (uri[0].equals(" true"))
								MainActivity.URLParam.set(0, new BasicNameValuePair("sort",MainActivity.URLParam.get(0).getValue().replaceAll("ASC", "DESC")));
							else
								MainActivity.URLParam.set(0, new BasicNameValuePair("sort",MainActivity.URLParam.get(0).getValue().replaceAll("DESC", "ASC")));						
						}
					} 
					// These four pairs are appended to the shared MainActivity.URLParam on every
					// request.
					MainActivity.URLParam.add(new BasicNameValuePair("time", Integer.toString(ST))); 
					MainActivity.URLParam.add(new BasicNameValuePair("tracks", Integer.toString(SK))); 
					MainActivity.URLParam.add(new BasicNameValuePair("android_id", GetId()));  
					MainActivity.URLParam.add(new BasicNameValuePair("limit", "500")); 
				}
				httppost.setEntity(new UrlEncodedFormEntity(MainActivity.URLParam, HTTP.UTF_8));		
				HttpResponse resp=httpclient.execute(httppost);
				InputStream instream = resp.getEntity().getContent();
				Header contentEncoding = resp.getFirstHeader("Content-Encoding");
				// The body is unwrapped only when the server declares gzip; otherwise it is read
				// as is.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				     instream = new GZIPInputStream(instream);    
				}
				String result= convertStreamToString(instream);
				// A body that is not a JSON array throws here and takes the failure path below.
				answer = new JSONArray(result);
				instream.close();
				httpclient.getConnectionManager().shutdown();
		        // Cancelling the dialog is the signal that the answer is ready.
		        if (progressDialog1!=null)
		        	progressDialog1.cancel();
			}
			catch (Exception e) {
				System.out.println("Vasia Exp="+e);
				// The failure flag must be set before the cancel so the listener shows the
				// connection toast; the exception text is also logged as an analytics event.
				exist=false;
				if (progressDialog1!=null)
		        	progressDialog1.cancel();
				Map<String, String> params = new HashMap<String, String>();
				params.put("NoInternet", e.toString());
				FlurryAgent.logEvent("Errors", params);
			}
			return null;
		}	
		@Override
		protected void onPostExecute(String res) {
		} 
	}				
	String convertStreamToString(InputStream is){
	    // The \A delimiter makes the whole stream a single token; an empty stream yields "".
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";

	}
	/**
	 * Plays the record when Down is false, or queues its download when true. A file already in the
	 * save folder is played directly; otherwise GetUrl fetches a link and the dialog's cancel
	 * listener acts on it.
	 */
	public void Go(final int position,final boolean Down){
        try{
        	File saved = new File(SavePath+desc[position]+" - "+lable[position]+".mp3");
        	if (isInSaveFolder(saved) && saved.exists()){
            	// For a local file the record id is passed where the streaming call passes the
            	// link.
            	Music.DownPlay(position, lable[position], desc[position], id[position], size[position], length[position],TrackList.context,MainActivity.textview,MainActivity.playButton,MainActivity.seekbar,MainActivity.txtstart,MainActivity.txtend,MainActivity.FFButton,MainActivity.REWButton,id[position],bitrate[position],1,true);
        	}
        	else{
				exist=true;
				progressDialog1=ProgressDialog.show(rootView.getContext(),"",getString(R.string.loading));
			    progressDialog1.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
							if (progressDialog1!=null)
								progressDialog1.cancel();
						}
						return false;
					} });
		        progressDialog1.setOnCancelListener(new OnCancelListener(){
		            public void onCancel(DialogInterface dialog){
		        		if (exist==false){
		        			try{
		        			Toast.makeText(getActivity(), getString(R.string.internet),Toast.LENGTH_LONG).show();
		        			}catch (Exception e) {}
		        	    }
				        else
		                if ((JsonUrl!=null)&&(JsonUrl.length()>0)){
		                	try{
		                	// Backslashes are removed and spaces encoded, e.g. "a\/b c.mp3"
		                	// becomes "a/b%20c.mp3".
		                	String urls=JsonUrl.getString("link").replaceAll("\\\\", "").replaceAll(" ", "%20");
		                	if (!Down){
		                		Music.DownPlay(position, lable[position], desc[position], urls, size[position], length[position], TrackList.context,MainActivity.textview,MainActivity.playButton,MainActivity.seekbar,MainActivity.txtstart,MainActivity.txtend,MainActivity.FFButton,MainActivity.REWButton,id[position],bitrate[position],1,true);
		                	}
		                	else{
		                		// The icon switches to the queued state before the download is
		                		// created, so the list shows it at once.
		                		Bitmapico[position]=2;
		                		((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
		                		// No download is queued when the author is null or contains '%'.
		                		if ((desc[position]!=null)&&(desc[position].indexOf("%")==-1)){
			    		    	DownCL lt = new DownCL();
			    		    	lt.setDown(TrackList.context, position, urls,  size[position],  length[position],  lable[position],  desc[position],  id[position],true);
			    		    	MainActivity.DownList.add(lt);
							    		 // Only the first queued item is started, and only when no
							    		 // download is running.
							    		 if ((MainActivity.DownList!=null)&& (!DownLoad.inProgresDown)){
							    			 MainActivity.DownList.get(0).startDown();
							    			 }
		                		}
		                	}
		                	} 
		                	catch (JSONException e) {
								e.printStackTrace();
							}   
		                }
		        		else
		        			textView1.setText("Композиция не найдена");
		            }			
		        });
		        // url[] holds the record's file_id, which is what the link endpoint takes.
		        new GetUrl().execute("http://audio-archive.example/api/get_record_file",url[position]);
        	}
        }
	    catch (Exception e) {
		}
	}
	/**
	 * Compares canonical paths, so "..", or a name containing a separator, cannot point outside
	 * SavePath. The trailing separator stops a sibling such as /sd/MDS2/x.mp3 matching base
	 * /sd/MDS; an IOException counts as outside.
	 */
	private static boolean isInSaveFolder(File f) {
		try {
			String base = new File(SavePath).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			return false;
		}
	}
	/**
	 * mkdir creates only the last folder level; the answer comes from canWrite whether or not the
	 * folder was created.
	 */
	public boolean isExternalStorageWritable() {
			File folder = new File(	SavePath);
			try{
			folder.mkdir();
			}
			catch (Exception e) {	
			}
			if (folder.canWrite())
			   return true;
			else
			    return false;						
	}
	/**
	 * Posts a file_id and stores the JSON object reply in JsonUrl; as in RequestTask, cancelling
	 * the dialog hands the result to Go's listener, and a failure clears exist first.
	 */
	class GetUrl extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... uri) {
			try{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				new BasicResponseHandler();
				HttpPost httppost = new HttpPost(uri[0]);				
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("file_id", uri[1]));
				httppost.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));		
				HttpResponse resp=httpclient.execute(httppost);
				InputStream instream = resp.getEntity().getContent();
				Header contentEncoding = resp.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				     instream = new GZIPInputStream(instream);    
				}
				String result= convertStreamToString(instream);
				// The reply's "link" field is read by Go's listener.
				JsonUrl = new JSONObject(result);
				instream.close();
				httpclient.getConnectionManager().shutdown();
		        if (progressDialog1!=null)
		        	progressDialog1.cancel();
			}
			catch (Exception e) {
				System.out.println("Exp="+e);
				exist=false;
		        if (progressDialog1!=null)
		        	progressDialog1.cancel();
			}
			return null;
		}	
		@Override
		protected void onPostExecute(String res) {
		} 
	}			
	/**
	 * Posts the device hash and record id to the add or delete endpoint given as uri[0], then
	 * reports the outcome through onProgressUpdate.
	 */
	class Favourite extends AsyncTask<String, String, String>{ 
		@Override
		protected String doInBackground(String... uri) {
			try{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				new BasicResponseHandler();
				HttpPost httppost = new HttpPost(uri[0]);				
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("android_id", GetId()));
				postParameters.add(new BasicNameValuePair("record_id", uri[1]));
				httppost.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));		
				HttpResponse resp=httpclient.execute(httppost);
				InputStream instream = resp.getEntity().getContent();
				Header contentEncoding = resp.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				     instream = new GZIPInputStream(instream);    
				}
				String result= convertStreamToString(instream);
				instream.close();
				httpclient.getConnectionManager().shutdown();
				// Any reply containing "Error" is reported as a failure; a network exception is
				// only printed and shows no toast.
				if (result.indexOf("Error")!=-1)
					publishProgress("вася");
				else
					publishProgress("");
			}
			catch (Exception e) {
				System.out.println("Exp="+e);
			}
			return null;
		}	
		@Override
		protected void onPostExecute(String res) {
		} 
		/**
		 * Runs on the main thread, so it can show a toast: an empty value means success.
		 */
		@Override 
        protected void onProgressUpdate(String... values) { 
            super.onProgressUpdate(values);
            if (values[0].equals(""))
            	Toast.makeText(context, "Выполнено",Toast.LENGTH_LONG).show();
            else
            	Toast.makeText(context, "Ошибка. Возможно, данное действие уже выполнено.",Toast.LENGTH_LONG).show();
        } 
	}				
	/**
	 * On API 23 and above without READ_PHONE_STATE, the ANDROID_ID is used. Otherwise the device
	 * id is used, falling back to ANDROID_ID when it is null. Either value is hashed by HashId
	 * before it is sent.
	 */
	String GetId(){
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)){
			String android_id = Settings.Secure.getString(context.getContentResolver(), 
	                Settings.Secure.ANDROID_ID);
			return HashId(android_id);
		}
		else{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice;
			tmDevice = tm.getDeviceId();
			if (tmDevice!=null)
				return HashId(tmDevice);
			else{
				String android_id = Settings.Secure.getString(context.getContentResolver(), 
		                Settings.Secure.ANDROID_ID);
				return HashId(android_id);
			}
		}
	}
    /**
     * Hashes with the algorithm that algorithm names and returns lowercase hex, two characters per
     * byte: 32 characters for MD5 and 40 for SHA-1. getBytes uses the platform default charset.
     */
    public static String MD5(String text, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.reset();
        md.update(text.getBytes());
        byte[] a = md.digest();
        int len = a.length;
        // Two hex characters per digest byte, e.g. 16 bytes give 32 characters.
        StringBuilder sb = new StringBuilder(len << 1);
        for (int i = 0; i < len; i++) {
            // Masking before the shift keeps negative bytes right: (byte)0xA7 is -89, & 0xf0 gives
            // 0xA0, >> 4 gives 10, written as 'a', then the low nibble 7 gives "a7".
            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(a[i] & 0x0f, 16));
        }
        return sb.toString();
    }	
    private String HashId(String id){
		try {
			// The MD5 hex (32 characters) and SHA-1 hex (40 characters) of the id are joined into
			// 72 characters and hashed again with MD5, giving 32 characters.
			return MD5(MD5(id,"MD5")+MD5(id,"sha1"),"MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Map<String, String> params = new HashMap<String, String>();
			params.put("NoSuchAlgorithmException", e.toString());
			FlurryAgent.logEvent("Errors", params);
		}
    	// Reached only when an algorithm is unavailable; the unhashed id is returned.
    	return id;
    }
}
