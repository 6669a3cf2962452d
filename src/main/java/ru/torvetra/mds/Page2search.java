/*
 * Shows a search screen that posts the typed query to a records API, lists the matching recordings
 * and lets the user play, download, delete, favourite, share, mark as listened or bookmark each
 * one. A query goes from the text box to Enter, which opens a progress dialog and starts
 * RequestTask. The task fills answer and cancels the dialog, and the dialog's cancel listener then
 * rebuilds the parallel static arrays and the list adapter. Tapping a row runs Go in the same way,
 * with GetUrl filling JsonUrl before the cancel listener plays or queues the file. The static
 * arrays, the static context and mSettings are shared with other screens and outlive the fragment
 * view, so onCreateView can redraw the last results.
 */
package ru.torvetra.mds;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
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
import org.json.JSONObject;

public class Page2search extends Fragment {

	public static ListView lv1;
	/**
	 * Parallel per-result arrays: index i in each one refers to the same search result. All of
	 * them are reallocated together to answer.length() when a search returns rows.
	 */
	public static String lable[];
	private String txtans;
	public static String desc[];
	public static String id[];
	public static String url[];
	public static int size[];
	public static int length[];
	/**
	 * Row state used by the adapter and the long-press menu: 1 when the mp3 already exists under
	 * SavePath, 2 once a download has been requested from Go, and 0 otherwise or after a delete.
	 */
	public static int Bitmapico[];
	public static double rating[];
	public static int comments[];
	public static int bitrate[];
	public static int downloads[];
	public static String streaming_date[];
	public static boolean favourite[];
	public static boolean listen[];
	public static boolean save;
	public static int ST;
	public static int SK;
	
	public static String SavePath;
	public static final String APP_PREFERENCES = "mysettings";
	private static SharedPreferences mSettings;

	/**
	 * Points to items1 or items2 for the current long-press menu. Entries 0 and 4 are overwritten
	 * in place on each long press, so both shared arrays keep the last labels written into them.
	 */
	public static String items[];
	public static String[] items1 = {"Скачать", "Информация", "Добавить в избранное", "Поделиться рассказом", "Отметить как прослушанное"};
	public static String[] items2 = {"Скачать", "Информация", "Добавить в избранное", "Поделиться рассказом", "Отметить как прослушанное", "Добавить закладку"};

	public static AutoCompleteTextView txtanswer;

	/**
	 * Filled by RequestTask on its worker thread and read by Enter's cancel listener; JsonUrl
	 * plays the same role for GetUrl and Go.
	 */
	public JSONArray answer;
	public JSONObject post;
	public JSONObject JsonUrl;

	private ProgressDialog progressDialog1;
	private ProgressDialog dialog;
	private TextView textView1;

	public View rootView;
	/**
	 * Set to true before each request and to false when a task throws. The cancel listeners use
	 * false to show the connection toast instead of reading results.
	 */
	protected boolean exist;
	public static boolean second;
	public static View lastTouchedView;
	/**
	 * Set by a long press so that the click delivered for the same touch does not also start
	 * playback. Every way out of the menu resets it.
	 */
	public boolean doubleClick = false;
	/**
	 * Taken from the root view in onCreateView and used by the static AddBookMark and by the tasks
	 * for toasts and preferences.
	 */
	public static Context context;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {

		MainActivity.include1.setVisibility(View.VISIBLE);
		rootView = layoutInflater.inflate(R.layout.page2search, container,
				false);
		textView1 = (TextView) rootView.findViewById(R.id.textView1);
		
		context = rootView.getContext();
		mSettings = context.getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);
		// save defaults to true when the key has never been written.
		if (mSettings.getBoolean("save", true))	save = true;
		else save = false;
		
		// The default folder is the external storage root plus /MDS/, ending in a slash, because
		// file paths below are built by plain string concatenation onto SavePath.
		SavePath = mSettings.getString("SavePath", Environment.getExternalStorageDirectory() + "/MDS/");
		ST = mSettings.getInt("StatTime", 0);
		SK = mSettings.getInt("StatKol", 0);
		lv1 = (ListView) rootView.findViewById(R.id.listItems);
		lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Taps are ignored while a long-press menu is open. Otherwise the row is checked
				// and its file link is fetched for playback, with download set to false.
				if (doubleClick == false) {
					lv1.setItemChecked(position, true);
					Go(position, false);
					MainActivity.back = false;
				}
			}
		});

		lv1.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long rowId) {
				MainActivity.back = false;
				doubleClick = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setOnKeyListener(new OnKeyListener() {
	                @Override
	                public boolean onKey(DialogInterface dialog, int keyCode,
	                        KeyEvent event) {
	                    // Back closes the menu through cancel. Any key event, even one that does
	                    // not close the menu, clears doubleClick.
	                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                        switch (keyCode) {
	                        case KeyEvent.KEYCODE_BACK:
	                           dialog.cancel();
	                        }
	                    }
	                    doubleClick = false;
	                    return false;
	                }
	            });
				builder.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						doubleClick = false;
					}
				});
				// the bookmark entry is only offered for the currently checked item
				if (lv1.getCheckedItemPosition() != position) items = items1;
				else items = items2;
				// Both labels are reset before being chosen because items is a shared static array
				// that may still hold the previous row's text. A row with Bitmapico 1 gets the
				// delete label in place of download.
				items[0] = "Скачать";
				if (Bitmapico[position] == 1) items[0] = "Удалить";
				items[4] = "Отметить как прослушанное";
				if (listen[position]) items[4] = "Снять отметку \"прослушанное\"";
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The delete branch is chosen by comparing the label text set above,
							// so the two strings must stay identical.
							if(items[0].equals("Удалить"))
							{
								// The file name follows the same desc - lable.mp3 pattern used
								// when flagging downloaded rows. isInSaveFolder refuses paths that
								// resolve outside SavePath, but the row is reset to 0 either way.
								File file1 = new File(SavePath + desc[position] + " - " + Page2search.lable[position] + ".mp3");
								if (isInSaveFolder(file1)) file1.delete();
								Bitmapico[position] = 0;
								((ArrayAdapter<?>) lv1.getAdapter()).notifyDataSetChanged();
							}
							else {
								Go(position, true);
							}
							break;
						case 1:
							// Copies the row's fields into MainActivity's statics so they are in
							// place when PageInfo replaces the content frame.
							MainActivity.lable = lable[position];
							MainActivity.desc = desc[position];
							MainActivity.size = size[position];
							MainActivity.id = id[position];
							MainActivity.length = length[position];
							MainActivity.rating = rating[position];
							MainActivity.comments = comments[position];
							MainActivity.bitrate = bitrate[position];
							MainActivity.downloads = downloads[position];
							MainActivity.streaming_date = streaming_date[position];
							MainActivity.favourite = favourite[position];
							MainActivity.listen = listen[position];
							
							MainActivity.PosInList = MainActivity.PosInList + 100;
							MainActivity.ft = MainActivity.FM.beginTransaction();
							MainActivity.ft.replace(
									R.id.content_frame, new PageInfo());
							MainActivity.ft.commit();
							break;
						case 2:
							// The row is flagged as favourite at once, without waiting for the
							// server reply that Favourite handles.
							new Favourite().execute(new String[] {"http://records.example/api/add_user_favorite", id[position]});
							favourite[position] = true;
							((ArrayAdapter<?>) lv1.getAdapter()).notifyDataSetChanged();
							break;
						case 3:
							// Sharing is skipped entirely when MainActivity.no_google is set. The
							// same text goes into EXTRA_TEXT and into the sms_body extra.
							if(!MainActivity.no_google)
							{
								FlurryAgent.logEvent("ClickShareRec");
								final Intent intent = new Intent().setType("text/plain")
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
										.setAction(Intent.ACTION_SEND)
										.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_rec1) + " " + desc[position] + " - \"" + lable[position] + "\"" + getString(R.string.share_rec2))
										.putExtra("sms_body", getString(R.string.share_rec1) + " " + desc[position] + " - \"" + lable[position] + "\"" + getString(R.string.share_rec2));
								startActivity(Intent.createChooser(intent,
										getString(R.string.share_rec)));
							}
							break;
						case 4:
							// Toggles the listened flag stored under desc - lable followed by
							// liisten. Enter's list builder reads back the same key.
							if(listen[position])
							{
								SharedPreferences.Editor editor = mSettings.edit();
					              editor.putBoolean(desc[position] + " - " + lable[position] + "liisten", false);
					              editor.commit();
					              listen[position] = false;
								((ArrayAdapter<?>) lv1.getAdapter()).notifyDataSetChanged();
							}
							else
							{
								SharedPreferences.Editor editor = mSettings.edit();
					              editor.putBoolean(desc[position] + " - " + lable[position] + "liisten", true);
					              editor.commit();
					              listen[position] = true;
								((ArrayAdapter<?>) lv1.getAdapter()).notifyDataSetChanged();
							}
							break;
						// Only reachable through items2, the six-entry menu.
						case 5:
							AddBookMark(position);
							break;
						}

						doubleClick = false;
					}
				});
				// Errors from show are swallowed. The handler returns false, so the long press is
				// not reported as consumed.
				try {
					builder.show();
			    } catch (Exception e) {
			    }
				return false;
			}
		});

		ImageView searchGoButton = (ImageView)rootView.findViewById(R.id.searchgo);
		
		txtanswer = (AutoCompleteTextView) rootView.findViewById(R.id.search);
		
		searchhelp();

		txtanswer.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The query is lowercased before it is saved as a suggestion and sent, so
				// different capitalisations collapse into one saved entry.
				txtans = txtanswer.getText().toString().toLowerCase();

				if (txtans.length() > 0) {

					// Only the done, next and search IME actions start a search. Other actions
					// fall through and return false.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_NEXT
							|| actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchhelpsave();
						Enter();
						return true;
					}

				} else {
					// An empty query starts nothing and only turns the hint red.
					txtanswer.setHintTextColor(Color.RED);
				}
				return false;
			}
		});
		searchGoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				txtans = txtanswer.getText().toString().toLowerCase();

				if (txtans.length() > 0) {
						searchhelpsave();
						Enter();
				} else {
					txtanswer.setHintTextColor(Color.RED);
				}
			}
		});
		
		// The result arrays are static, so when the fragment view is recreated the last search is
		// shown again without a new request.
		if (lable != null) {
			if (getActivity() != null) lv1.setAdapter(new MySimpleArrayAdapterMDS(getActivity(), Bitmapico, lable,
					desc, length, size, rating, comments, bitrate, downloads,
					streaming_date, null, favourite, listen));
			System.gc();
		}
		return rootView;
	}

	/**
	 * Saves the player's current position, in milliseconds as MediaPlayer reports it, as a long
	 * under lable - desc followed by markbook. This key puts lable first, unlike the listened key.
	 * With no player nothing is stored and a toast explains why; any exception while reading or
	 * saving shows an error toast.
	 */
	public static void AddBookMark(final int position) {
	    if (StreamingMediaPlayer.mediaPlayer != null)
	    {
	    	try {
	    		SharedPreferences.Editor editor = mSettings.edit();
	    		int progress = StreamingMediaPlayer.mediaPlayer.getCurrentPosition();
				editor.putLong(Page2search.lable[position] + " - " + Page2search.desc[position] + " markbook", progress);
				editor.commit();
				Toast.makeText(context, "Закладка добавлена", Toast.LENGTH_SHORT).show();
	    	} catch (Exception e) {
				Toast.makeText(context, "Ошибка", Toast.LENGTH_SHORT).show();
			}
		}
		else Toast.makeText(context, "Закладка на самое начало не может быть создана", Toast.LENGTH_SHORT).show();
	}
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void searchhelp()
	{
	// getStringSet needs API 11, so older devices get no suggestions. The set is read twice, once
	// for its size and once to copy it into the array behind the adapter.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
	String[] array = mSettings.getStringSet("savesearch",
			  Collections.<String>emptySet()).toArray(new 
			  String[mSettings.getStringSet("savesearch", 
			  Collections.<String>emptySet()).size()]);
			 
	ArrayAdapter<?> adapter = new ArrayAdapter<String>(context,
			  android.R.layout.simple_list_item_1, array);
			 
		txtanswer.setAdapter(adapter);
	    }
	}
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void searchhelpsave()
	{
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
	// Adding to a set means a repeated query does not create a duplicate suggestion. The adapter
	// is then rebuilt from the saved set so the new entry shows at once.
	Editor editor = mSettings.edit();
	// copy the stored set: the instance returned by getStringSet must not be modified
	Set<String> tmp = new HashSet<String>(mSettings.getStringSet("savesearch", new HashSet<String>()));
	tmp.add(txtans);
	editor.putStringSet("savesearch", tmp);
	editor.commit();
	 
	String[] array = mSettings.getStringSet("savesearch", Collections.<String>emptySet()).toArray(new String[mSettings.getStringSet("savesearch", Collections.<String>emptySet()).size()]);
	 
	ArrayAdapter<?> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, array);
	 
	txtanswer.setAdapter(adapter);
	    }
	}

	/**
	 * Starts a search: it logs the query, shows a progress dialog whose cancellation doubles as
	 * the completion signal, and launches RequestTask.
	 */
	void Enter() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Result", txtans);
		FlurryAgent.logEvent("SearchResult",params);
		exist = true;
		post = new JSONObject();
		progressDialog1 = ProgressDialog.show(rootView.getContext(), "", getString(R.string.loading));
        progressDialog1.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if(progressDialog1!=null)
                        	progressDialog1.cancel();
                    }
                }
                return false;
            }

        });
        // Runs when RequestTask cancels the dialog after finishing or failing, and also when the
        // user backs out. In each case it acts on exist and answer as they stand at that moment.
        progressDialog1.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(exist == false)
                {
                	try{
                	Toast.makeText(getActivity(),
							getString(R.string.internet), Toast.LENGTH_LONG)
							.show();
    			} catch (Exception e) {}
                }
				else if (answer != null && answer.length() > 0) {
					// A non-empty result replaces every parallel array with new ones of the result
					// length, so the old rows vanish even if some entries fail to parse.
					textView1.setText("");
					lable = new String[answer.length()];
					desc = new String[answer.length()];
					id = new String[answer.length()];
					url = new String[answer.length()];
					size = new int[answer.length()];
					length = new int[answer.length()];
					Bitmapico = new int[answer.length()];
					rating = new double[answer.length()];
					comments = new int[answer.length()];
					bitrate = new int[answer.length()];
					streaming_date = new String[answer.length()];
					downloads = new int[answer.length()];
					favourite = new boolean[answer.length()];
					listen = new boolean[answer.length()];

					// Any failure is caught per entry. A failing entry keeps whatever fields
					// were parsed before the failure, and the rest stay at defaults. desc[i] is
					// parsed last, so it stays null.
					for (int i = 0; i < answer.length(); i++) {
						try {
							lable[i] = answer.getJSONObject(i).getString("title");
							url[i] = answer.getJSONObject(i).getJSONObject("file").getString("file_id");
							id[i] = answer.getJSONObject(i).getString("record_id");
							size[i] = Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("size"));
							length[i] = Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("duration"));
							rating[i] = Double.parseDouble(answer.getJSONObject(i).getString("rating"));
							comments[i] = Integer.parseInt(answer.getJSONObject(i).getString("comments_total"));
							bitrate[i] = Integer.parseInt(answer.getJSONObject(i).getJSONObject("file").getString("bitrate"));
							downloads[i] = Integer.parseInt(answer.getJSONObject(i).getString("downloads"));
							// Download counts are capped, so 250000 is stored as 99999.
							if(downloads[i] > 99999) downloads[i] = 99999;
							// The first two characters of the date are dropped and the next two
							// are read as a two-digit year. For 2010-03-01 the text becomes
							// 10-03-01, and 10 lies between 4 and 90, so the date is cleared.
							// 2004-07-01 is cleared because its month 07 is above 5. 2003-11-20
							// and 1995-05-05 are kept as 03-11-20 and 95-05-05.
							streaming_date[i] = answer.getJSONObject(i).getString("streaming_date").substring(2);
							if((Integer.parseInt(streaming_date[i].substring(0, 2)) > 4 && Integer.parseInt(streaming_date[i].substring(0, 2)) < 90)
									|| (Integer.parseInt(streaming_date[i].substring(0, 2)) == 4 && Integer.parseInt(streaming_date[i].substring(3, 5)) > 5))	
										streaming_date[i] = "";
							// favorite is read as an integer string, and any non-zero value marks
							// the row.
							if (Integer.parseInt(answer.getJSONObject(i).getString("favorite")) == 0)
								favourite[i] = false;
							else
								favourite[i] = true;
							desc[i] = answer.getJSONObject(i).getJSONArray("author").getJSONObject(0).getString("title");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// This second pass flags rows whose mp3 already exists in SavePath, only when
					// that folder is writable, and restores each listened flag from preferences. A
					// row whose desc stayed null builds its path and key with the text null.
					for (int i = 0; i < lable.length; i++) {
						if(isExternalStorageWritable())
						{
						File file = new File(SavePath + desc[i] + " - " + lable[i] + ".mp3");
						if(file.exists()) Bitmapico[i] = 1;
						}
						if (mSettings.getBoolean(desc[i] + " - " + lable[i] + "liisten", false)) listen[i] = true;
						else listen[i] = false;
					}
					
					// The adapter is set only while the fragment is attached, because
					// getActivity() is needed as its context.
					if (getActivity() != null) lv1.setAdapter(new MySimpleArrayAdapterMDS(getActivity(), Bitmapico,
							lable, desc, length, size, rating, comments,
							bitrate, downloads, streaming_date, null,
							favourite, listen));
					System.gc();
					
					// Re-checks the row whose lable - desc matches the text in
					// MainActivity.textview, so the item currently shown there stays highlighted
					// in the new list.
					for (int i = 0; i < desc.length; i++){
						if(MainActivity.textview != null){
							if((Page2search.lable[i] + " - " + Page2search.desc[i]).equals(MainActivity.textview.getText())){
				lv1.setItemChecked(i, true);
							}
						}
					}
					
				} else {
					// A missing or empty result clears the list and shows the not-found message.
					textView1
							.setText("Композиций, удовлетворяющих данным параметрам, не найдено");
					lv1.setAdapter(null);
				}
			}
        });
		// The task posts the query. Its result arrives through the dialog's cancel listener above,
		// not through onPostExecute.
		new RequestTask().execute("http://records.example/api/get_records_search");
	}

	/**
	 * The \A delimiter matches only at the start of input, so the whole stream comes back as one
	 * token. An empty stream gives an empty string.
	 */
	String convertStreamToString(InputStream is) {
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Runs the search POST on a worker thread, sending txtans as the search form field in UTF-8
	 * and unwrapping the body with GZIPInputStream when the server marks it as gzip. The body must
	 * parse as a JSON array, and any exception clears exist. Either way the progress dialog is
	 * cancelled, which hands control to Enter's cancel listener.
	 */
	class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpPost httppost = new HttpPost(uri[0]);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("search", txtans));
				httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				InputStream is = response.getEntity().getContent();
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}
				String RecievedString = convertStreamToString(is);
				answer = new JSONArray(RecievedString);
				is.close();
				httpclient.getConnectionManager().shutdown();
				if (progressDialog1 != null)
					progressDialog1.cancel();
			} catch (Exception e) {
				System.out.println("Exp=" + e);
				exist = false;
				if (progressDialog1 != null) progressDialog1.cancel();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {}
	}

	/**
	 * Fetches the file link for row pos with the same dialog pattern as Enter. download chooses
	 * between streaming through Music.DownPlay and queueing a download.
	 */
	public void Go(final int pos, final boolean download) {
		exist = true;
		progressDialog1 = ProgressDialog.show(rootView.getContext(), "", getString(R.string.loading));
        progressDialog1.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if(progressDialog1!=null)
                        	progressDialog1.cancel();
                    }
                }
                return false;
            }

        });
        progressDialog1.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(exist == false)
                {
            	Toast.makeText(getActivity(),
						getString(R.string.internet), Toast.LENGTH_LONG)
						.show();
                }
				else if (JsonUrl != null && JsonUrl.length() > 0) {
					try {
						
						// The link is cleaned by stripping every backslash and encoding spaces:
						// a\/b c.mp3 becomes a/b%20c.mp3.
						String serchString = JsonUrl.getString("link").replaceAll("\\\\", "").replaceAll(" ", "%20");
						
						if(!download)
						Music.DownPlay(pos, Page2search.lable[pos],
								Page2search.desc[pos], serchString,
								Page2search.size[pos],
								Page2search.length[pos],
								Page2search.context,
								MainActivity.textview, MainActivity.playButton,
								MainActivity.seekbar,
								MainActivity.txtstart,
								MainActivity.txtend,
								MainActivity.FFButton,
								MainActivity.REWButton,
								Page2search.id[pos],
								Page2search.bitrate[pos], 2, false);
						else
						{
							// State 2 is set before the queue check, so it stays set even when the
							// row is not queued because desc is null or contains %.
							Bitmapico[pos] = 2;
							((ArrayAdapter<?>) lv1.getAdapter()).notifyDataSetChanged();
                            if(desc[pos] != null && desc[pos].indexOf("%") == -1)
                            {
								DownCL DwCl = new DownCL();
								DwCl.setDown(context, pos, serchString, size[pos],
										length[pos], lable[pos],
										desc[pos], id[pos], true);
								// The new download joins MainActivity.DownList. The head of that
								// list is started only when DownLoad.inProgresDown is false.
								MainActivity.DownList.add(DwCl);
							if (MainActivity.DownList != null && !DownLoad.inProgresDown) MainActivity.DownList.get(0).startDown();
                            }
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					textView1
							.setText("Композиций, удовлетворяющих данным параметрам, не найдено");
				}
			}
        });
		// url holds the file_id parsed from the search result, and GetUrl posts it.
		new GetUrl().execute("http://records.example/api/get_record_file", url[pos]);
	}

	/**
	 * Has the same request shape as RequestTask but posts file_id and expects a JSON object. The
	 * object is stored in JsonUrl for Go's cancel listener.
	 */
	class GetUrl extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpPost httppost = new HttpPost(uri[0]);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("file_id", uri[1]));
				httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				InputStream is = response.getEntity().getContent();
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}
				String RecievedString = convertStreamToString(is);
				JsonUrl = new JSONObject(RecievedString);
				is.close();
				httpclient.getConnectionManager().shutdown();
				if (progressDialog1 != null)
					progressDialog1.cancel();
			} catch (Exception e) {
				System.out.println("Exp=" + e);
				exist = false;
				if (progressDialog1 != null) progressDialog1.cancel();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {}
	}
	
	/**
	 * Posts the hashed device id with the record id. A reply without the substring Error publishes
	 * an empty string, the only value that produces the done toast, so other replies stay silent.
	 * Publishing routes the toast to the UI thread through onProgressUpdate.
	 */
	class Favourite extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpPost httppost = new HttpPost(uri[0]);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("android_id", GetId()));
				pairs.add(new BasicNameValuePair("record_id", uri[1]));
				httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				String RecievedString = httpclient.execute(httppost, responseHandler);
				httpclient.getConnectionManager().shutdown();
				if(RecievedString.indexOf("Error") == -1) publishProgress("");
				else publishProgress("вася");
			} catch (Exception e) {
				System.out.println("Exp=" + e);
			}
			return null;
		}
		@Override       
	    protected void onProgressUpdate(String... values) {
	    	super.onProgressUpdate(values);
	    	if(values[0].equals("")) Toast.makeText(context, "Выполнено", Toast.LENGTH_LONG).show();
	    }
		@Override
		protected void onPostExecute(String result) {}
	}
	
	
	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved before the prefix test.
	 * The separator appended to the base keeps /sdcard/MDS from matching /sdcard/MDS2/x.mp3. An
	 * IOException yields false, so the caller skips the delete.
	 */
	private static boolean isInSaveFolder(File file) {
		try {
			String base = new File(SavePath).getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * mkdir creates only the last folder level, and its result is ignored. Writability is then
	 * judged by canWrite on SavePath.
	 */
	public boolean isExternalStorageWritable() {
		File file = new File(SavePath);
		try {
			file.mkdir();
		} catch (Exception e) {}
		if (file.canWrite()) return true;
		else return false;
	}

	String GetId() {
		
		  // On API 23+ without READ_PHONE_STATE, ANDROID_ID is used. Otherwise the telephony
		  // device id is used, falling back to ANDROID_ID when it is null. Either value is hashed
		  // by HashId.
		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
		  String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); return HashId(deviceId); }
		  
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, androidId;
		tmDevice = tm.getDeviceId();
		if (tmDevice != null) return HashId(tmDevice);
		else {
			androidId = android.provider.Settings.Secure.getString(context
							.getContentResolver(),
							Settings.Secure.ANDROID_ID);
			return HashId(androidId);
		}
	}

	/**
	 * Hashes text with the named algorithm and returns lowercase hex; text.getBytes uses the
	 * platform default charset. The 0xff mask turns a signed byte into 0 to 255, and single digits
	 * get a leading zero, so -1 becomes ff and 10 becomes 0a.
	 */
	public static String MD5(String text, String algorithm)
			throws NoSuchAlgorithmException {
		String str = "";
		java.security.MessageDigest md = MessageDigest.getInstance(algorithm);
		md.reset();
		md.update(text.getBytes());
		byte[] array = md.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			Integer mInteger = 0xff & array[i];
			str = Integer.toHexString(mInteger);
			if (str.length() == 1)
				hexString.append('0').append(str);
			else
				hexString.append(str);
		}
		return hexString.toString();
	}

	/**
	 * Joins the MD5 hex (32 characters) and the SHA-1 hex (40 characters) of id, then returns the
	 * MD5 hex of that 72-character string, giving 32 characters. If an algorithm is unavailable,
	 * id is returned unhashed.
	 */
	private String HashId(String id) {
		try {
			return MD5(MD5(id, "MD5") + MD5(id, "sha1"), "MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return id;
	}

}
