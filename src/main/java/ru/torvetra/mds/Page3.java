/*
 * Lists the MP3 recordings found in the save folder and lets the user play, delete, inspect,
 * favourite, share, mark as heard or bookmark each one. onCreateView reads the settings, wires the
 * list listeners and, when the folder can be read, starts GetRecordsAsync. RequestTask scans the
 * folder on a background thread, filling parallel lists. Cancelling the progress dialog then turns
 * those lists into the static parallel arrays behind the adapter. Many fields are public statics
 * read and written by MainActivity, the player and the other pages, so index i in every array must
 * describe the same file.
 */
package ru.torvetra.mds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Page3 extends Fragment {
	public static TextView text;

	public static ListView lv1;
	/**
	 * Parallel lists filled by scan; the i-th entry of each belongs to the same file, so any entry
	 * added for a file that fails must be removed from all of them.
	 */
	public List<File> dir = new ArrayList<File>();
	public List<String> lableList = new ArrayList<String>();
	public List<String> descList = new ArrayList<String>();
	public List<Integer> sizeList = new ArrayList<Integer>();
	public List<Integer> markList = new ArrayList<Integer>();
	public List<Integer> lengthList = new ArrayList<Integer>();
	/**
	 * Arrays built from the lists once loading ends and handed to the adapter; Bitmapico holds 1
	 * for a file on disk and 0 once it is deleted from this page.
	 */
	public static int[] Bitmapico;
	public static String[] lable;
	public static String[] desc;
	public static boolean save;
	public static String SavePath;
	public static String[] url;
	public static int[] size;
	public static int[] MarkBook;

	public static final String APP_PREFERENCES = "mysettings";
	public static Context context;

	protected boolean doubleClick;
	private static SharedPreferences mSettings;
	public static ProgressDialog progressDialog1;
	private TextView textView1;

	public View rootView;
	private boolean exist;
	private int ind;

	/**
	 * Long-press menus: items3 has no bookmark entries, items1 adds one to add a bookmark, items2
	 * also adds one to remove it; the dialog's which index follows these positions, so cases 5 and
	 * 6 are reachable only through items1 and items2.
	 */
	public static String[] items3 ={"Удалить","Информация", "Добавить в избранное", "Поделиться рассказом", "Отметить как прослушанное"};
	public static String[] items1 ={"Удалить","Информация", "Добавить в избранное", "Поделиться рассказом", "Отметить как прослушанное", "Добавить закладку"};
	public static String[] items2 ={"Удалить","Информация", "Добавить в избранное", "Поделиться рассказом", "Отметить как прослушанное", "Добавить закладку", "Удалить закладку"};
	public static String[] items;

	/**
	 * Row to scroll back to when the list is rebuilt after the info page; -1 means none.
	 */
	public static int SavePosition =-1;
	public static int[] length;
	public static boolean[] favourite;
	public static boolean[] listen;



	public static View lastTouchedView;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		MainActivity.include1.setVisibility(View.VISIBLE);
		rootView = inflater.inflate(R.layout.page1, container, false);

		textView1 = (TextView) rootView.findViewById(R.id.textView1);
		textView1.setText("");
		context = rootView.getContext();
		mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// The save flag defaults to true when the setting was never written.
		if(mSettings.getBoolean("save", true)){
			save =true;
		}
		else{
			save =false;
		}
		
		// File paths are built as SavePath plus file name, so the stored path has to end with a
		// separator, as the default does.
		SavePath= mSettings.getString("SavePath",  Environment.getExternalStorageDirectory()+ "/MDS/");

		lv1 = (ListView) rootView.findViewById(R.id.listItems);

		
		lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lv1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!doubleClick){
					lv1.setItemChecked(position, true);
					Go(position);
					MainActivity.back = false;
				}
			}
		});

		lv1.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				MainActivity.back = false;
				// The long press is followed by a normal click on the same row, because this
				// listener returns false. The flag makes onItemClick skip that click. It is
				// cleared when the dialog is cancelled, when a key is pressed in it, when an
				// item is chosen, or at once when no dialog is shown.
				doubleClick = true;
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				// A bookmark exists when MarkBook holds a position of zero or more; -1 is the
				// value stored for "no bookmark".
				if(position < MarkBook.length){
					if(MarkBook[position] >-1){
						items = items2;
					} else
						items = items1;

				} else
					items = items1;

				// Rows other than the checked (playing) one get no bookmark entries, because a
				// bookmark takes the shared player's current position.
				if (lv1.getCheckedItemPosition() != position) {
					items = items3;
				}

				
				// The menu arrays are shared statics, so entry 4 is reset before each show;
				// otherwise the heard label set for one row would stay on the next.
				items[4]="Отметить как прослушанное";
				if(listen[position])
					items[4]="Снять отметку \"прослушанное\"";


					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int arg1,
								KeyEvent arg2) {
							if (arg2.getAction() == KeyEvent.ACTION_DOWN) {
								switch (arg1) {
								case KeyEvent.KEYCODE_BACK:
									arg0.cancel();

									break;
								}
							}
							doubleClick = false;
							return false;
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							doubleClick = false;
						}
					});

					builder.setItems(items,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									switch (which) {
									case 0:
										// Deleting keeps the row but sets Bitmapico to 0, which Go
										// and the long-press check treat as a missing file;
										// SizeAll drops by the row's size in KB.
										if (items[0].equals("Удалить")) {
											new File(SavePath
													+ desc[position] + " - " + lable[position] + ".mp3").delete();
											Bitmapico[position] = 0;
											MainActivity.SizeAll = MainActivity.SizeAll
													- size[position];
											((ArrayAdapter) lv1
													.getAdapter())
													.notifyDataSetChanged();
										}
										break;

									case 1:
										SavePosition =position;
										MainActivity.lable = lable[position];
										MainActivity.desc = desc[position];
										MainActivity.size = size[position];
										// The server record id is looked up under the key "desc -
										// lable", giving "-1" when nothing was stored.
										MainActivity.id =mSettings.getString(desc[position] + " - " + lable[position], "-1");
										MainActivity.length = length[position]; 
										MainActivity.rating = -1;
										MainActivity.listen= listen[position];
										MainActivity.PosInList+=100;
										MainActivity.ft = MainActivity.FM
												.beginTransaction();
										MainActivity.ft.replace(
												R.id.content_frame,
												new PageInfo());
										MainActivity.ft
												.commit();
										break;

									case 2:
										new Favourite().execute(new String[]{"http://records.example/api/add_user_favorite",
												mSettings.getString(desc[position] + " - " + lable[position],"-1")});
										// The row is marked as a favourite as soon as the request
										// starts, before any answer from the server.
										favourite[position]=true;
										((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();

										break;
									case 3:
										if (!MainActivity.no_google) {
											FlurryAgent.logEvent("ClickShareRec");
											Intent textIntent = new Intent()
											.setType("text/plain")
											.setFlags(
													Intent.FLAG_ACTIVITY_NEW_DOCUMENT
													| Intent.FLAG_ACTIVITY_NEW_TASK)
													.setAction(Intent.ACTION_SEND)
													.putExtra(
															Intent.EXTRA_TEXT,
															getString(R.string.share_rec1) + " "
																	+ desc[position]+" - \""+ lable[position]+"\""
																	+ getString(R.string.share_rec2))
																	.putExtra(
																			"sms_body",
																			getString(R.string.share_rec1) + " "
																					+ desc[position]+" - \""+ lable[position]+"\""
																					+ getString(R.string.share_rec2));
											startActivity(Intent.createChooser(
													textIntent,
													getString(R.string.share_rec)));
										}

										break;
									case 4:
										if(listen[position]){
											SharedPreferences.Editor editor = mSettings.edit();
											editor.putBoolean(desc[position] + " - " + lable[position]+"liisten", false);
											editor.commit();
											listen[position]=false;
											((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();

										}
										else{
											SharedPreferences.Editor editor = mSettings.edit();
											editor.putBoolean(desc[position] + " - " + lable[position]+"liisten", true);
											editor.commit();
											listen[position]=true;
											((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();

										}
										break;

									case 5:
										AddBookMark(position);
										break;
									case 6:
										SharedPreferences.Editor editor = mSettings.edit();
										// Bookmark keys use the order "lable - desc", the same as
										// in scan and AddBookMark; writing -1 makes the next scan
										// read it as no bookmark.
										editor.putLong(lable[position] + " - " + desc[position] + " markbook", -1);
										editor.commit();
										MarkBook[position]=-1;
										((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
										Toast.makeText(context, "Закладка удалена",
												Toast.LENGTH_SHORT).show();
										break;
									}
									doubleClick = false;
								}
							});

					// The menu appears only for files still on disk; otherwise the flag is cleared
					// at once so the next plain click is not swallowed.
					if (Bitmapico[position] == 1) {
						builder.show();
					} else doubleClick = false;


				// Returning false lets the plain click that follows a long press through, which is
				// why doubleClick is needed.
				return false;
			}
		});

		// The lists are recreated and SizeAll zeroed, so coming back to this page does not append
		// a second scan onto the first.
		if (isExternalStorageWritable()) {

			lableList = new ArrayList<String>();
			descList = new ArrayList<String>();
			sizeList = new ArrayList<Integer>();
			lengthList = new ArrayList<Integer>();
			markList = new ArrayList<Integer>();
			MainActivity.SizeAll = 0;
			GetRecordsAsync();
		} else {

			text = (TextView) rootView.findViewById(R.id.textView1);
			text.setText("В настройках выберите папку для сохранения записей");
		}

		return rootView;
	}

	/**
	 * The progress dialog's cancel marks the end of loading: RequestTask sets exist and cancels it
	 * after the scan, while Back cancels it earlier with exist still false, which shows a toast
	 * and builds no list.
	 */
	public  void GetRecordsAsync()  {
		exist = false;
		// Long Operation  
		progressDialog1 = ProgressDialog.show(rootView.getContext(),"", getString(R.string.loading));
		progressDialog1.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				if (arg2.getAction() == KeyEvent.ACTION_DOWN) {
					switch (arg1) {
					case KeyEvent.KEYCODE_BACK:
						if(progressDialog1 != null)
							progressDialog1.cancel();
						break;
					}
				}
				return false;
			}
		});
		progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!exist) {
					try{
						Toast.makeText(getActivity(), "Список не успел загрузиться", Toast.LENGTH_SHORT).show();
					}
					catch(Exception e){}

				}
				else {
					// Converts the scanned lists to arrays; toObject of a new zeroed array
					// supplies an Integer[] of the right length for toArray, and toPrimitive
					// unboxes the result.
					lable =new String[lableList.size()];
					lable = lableList.toArray(lable);
					desc =new String[descList.size()];
					desc = descList.toArray(desc);
					size= new int[sizeList.size()];
					size= Page3.toPrimitive(sizeList.toArray(Page3.toObject(size)));

					length= new int[lengthList.size()];
					length= Page3.toPrimitive(lengthList.toArray(Page3.toObject(length)));
					// Every scanned file exists on disk, so each row starts as present.
					Bitmapico= new int[lengthList.size()];
					for(int i =0 ; i< Bitmapico.length; i++){
						Bitmapico[i]=1;
					}
					// url entries stay null; Go passes them on to the player as they are.
					url =new String[lengthList.size()];


					MarkBook = new int[markList.size()];
					MarkBook= toPrimitive(markList.toArray(toObject(MarkBook)));
					

					favourite =new boolean[lengthList.size()];
					listen =new boolean[lengthList.size()];



					// Finds the row whose "lable - desc" text equals what the player's text view
					// shows, so the playing recording is checked again after a reload.
					ind =-1;
					for(int i=0;i<desc.length;i++){

						if(i<lable.length){
							if(MainActivity.textview!=null){
								if((lable[i] + " - " + desc[i]).equals(MainActivity.textview.getText()))
									ind =i;

							}
						}

						try{
							if(mSettings.getBoolean(desc[i] + " - " + lable[i]+"liisten", false))
							{
								listen[i]=true;
							}
							else
								listen[i]=false;
						}
						catch(Exception e){

						}

					}

					
					// The adapter is set only while the fragment is attached, since getActivity
					// returns null after it has been detached.
					if(getActivity()!=null)
						lv1.setAdapter(new MySimpleArrayAdapterMDS(getActivity(),	Bitmapico,
								lable,  desc,  length,  size,  null,  null,  null,  null,  null, MarkBook, favourite, listen));

					System.gc();
					if(ind>-1)
					{
						lv1.setItemChecked(ind, true);
					}
					// Scrolls back to the row opened in the info page only when MainActivity asks
					// for it and the index is within the new list; the flag is cleared so this
					// happens once.
					if (SavePosition > -1 && SavePosition < lv1.getCount() && MainActivity.SavePosition) {
						lv1.setSelection(SavePosition);
					}
					MainActivity.SavePosition =false;
					
				}
			}
		});
		// The argument string is not read by doInBackground.
		new RequestTask().execute(" ");
	} 


	/**
	 * Stores the shared player's current position in ms as a bookmark for row pos, for example
	 * 90000 at 1:30, under the key "lable - desc markbook". With no player, nothing is stored and
	 * a toast explains why.
	 */
	public static void AddBookMark(int pos){ 
		if(StreamingMediaPlayer.mediaPlayer !=null)
		{
			try{
				SharedPreferences.Editor editor = mSettings.edit();
				int SaveM =StreamingMediaPlayer.mediaPlayer.getCurrentPosition();
				editor.putLong(lable[pos] + " - " + desc[pos] + " markbook", SaveM);
				editor.commit();
				MarkBook[pos]=SaveM;
				((ArrayAdapter) lv1.getAdapter()).notifyDataSetChanged();
				Toast.makeText(context, "Закладка добавлена",Toast.LENGTH_SHORT).show();
			}
			catch(Exception e){
				Toast.makeText(context, "Ошибка",Toast.LENGTH_SHORT).show();
			}
		}
		else
			Toast.makeText(context, "Закладка на самое начало не может быть создана",Toast.LENGTH_SHORT).show();
	}


	/**
	 * Runs scan off the UI thread and then sets exist before cancelling the progress dialog, which
	 * triggers the array building in onCancel.
	 */
	class RequestTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... uri) {

			File f = new File(SavePath);
			scan(f);
			exist=true;
			if(progressDialog1 != null)
				progressDialog1.cancel();

			return null;
		}


		@Override
		protected void onPostExecute(String result) {

		}

	}

	/**
	 * Unboxes each element; a null element throws NullPointerException, though the lists filled by
	 * scan hold no nulls.
	 */
	public static int[] toPrimitive(Integer[] array) {
		int[] result = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i].intValue();
		}
		return result;
	}


	public static Integer[] toObject(int[] array) {
		Integer[] result = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	/**
	 * Looks only at the direct children of pfile; subfolders are collected in dir but not
	 * descended into.
	 */
	@SuppressLint("NewApi")
	public void scan(File pfile){
		if(pfile.listFiles()!=null)
			for( File f : pfile.listFiles()){

				if (f.isFile()) {

					// Accepts names containing ".mp3" anywhere after the first character.
					if (f.getName().indexOf(".mp3") > 0) {
						if (f.getName().lastIndexOf(" - ") > 0) {


							// Splits at the first " - ": "Author - Title.mp3" gives desc "Author"
							// (0 to 6) and lable "Title" (9 to the last dot at 14); "A - B -
							// C.mp3" gives desc "A" and lable "B - C".
							descList.add(f.getName()
									.substring(0, f.getName().indexOf(" - ")));

							// When the last dot comes before the text after the separator, as in
							// "A.mp3 - b", a placeholder label is used instead of an invalid
							// substring.
							if (f.getName().indexOf(" - ") + 3 <= f.getName()
									.lastIndexOf("."))
								lableList.add(f.getName().substring(f.getName()
										.indexOf(" - ") + 3, f.getName()
										.lastIndexOf(".")));
							else
								lableList.add("Нарушен порядок в папке MDS");

						} else {

							descList.add("Нарушен порядок в папке MDS");
							lableList.add("Нарушен порядок в папке MDS");
						}


						// Sizes are kept in whole KB: 5242880 bytes give 5120.
						sizeList.add((int) (f.length() / (1024)));

						MainActivity.SizeAll = MainActivity.SizeAll
								+ (int) (f.length() / (1024));

						// Bookmark position in ms read under "lable - desc markbook", -1 when
						// none.
						if (lableList.size() > 0)
							markList.add((int)mSettings.getLong(lableList.get(lableList.size()-1) + " - " + descList.get(descList.size()-1) + " markbook", -1));
						// The file is prepared only to read its duration in seconds; the player is
						// released afterwards on both the success and failure paths.
						MediaPlayer mp = new MediaPlayer();
						try {
							mp.setDataSource(f.getPath());
							mp.prepare();

							lengthList.add((int) (mp.getDuration() / 1000));
							
						} catch (IllegalArgumentException e) {
							
							// A file that cannot be prepared is dropped by removing the entries
							// just added, so the lists stay aligned with lengthList, which was
							// never appended.
							e.printStackTrace();
							descList.remove(descList.size() - 1);
							lableList.remove(lableList.size() - 1);
							sizeList.remove(sizeList.size() - 1);
							markList.remove(markList.size() - 1);
						} catch (SecurityException e) {
							e.printStackTrace();
							descList.remove(descList.size() - 1);
							lableList.remove(lableList.size() - 1);
							sizeList.remove(sizeList.size() - 1);
							markList.remove(markList.size() - 1);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							descList.remove(descList.size() - 1);
							lableList.remove(lableList.size() - 1);
							sizeList.remove(sizeList.size() - 1);
							markList.remove(markList.size() - 1);
						} catch (IOException e) {
							e.printStackTrace();
							// For IOException and any other exception the file is also deleted
							// from disk.
							f.delete();
							descList.remove(descList.size() - 1);
							lableList.remove(lableList.size() - 1);
							sizeList.remove(sizeList.size() - 1);
							markList.remove(markList.size() - 1);
						} catch (Exception e) {
							e.printStackTrace();
							f.delete();
							descList.remove(descList.size() - 1);
							lableList.remove(lableList.size() - 1);
							sizeList.remove(sizeList.size() - 1);
							markList.remove(markList.size() - 1);
						}
						mp.release();
					}

				}

				else{
					dir.add(f);
				}
			}


	}

	/**
	 * Plays row ind through Music.DownPlay when the file is present; otherwise it shows a
	 * "deleted" message in the player's text view.
	 */
	public void Go(int ind ){
		if(Bitmapico[ind]==1){
			// A zero duration becomes 300 s so the size per second argument can be computed, e.g.
			// 5120 KB over 300 gives 17.
			if(length[ind]==0)
				length[ind]=300;
			Music.DownPlay(ind,  lable[ind],
					desc[ind],  url[ind], size[ind],
					length[ind],  context, MainActivity.textview,  MainActivity.playButton,  
					MainActivity.seekbar,  MainActivity.txtstart,  MainActivity.txtend,
					MainActivity.FFButton,  MainActivity.REWButton, url[ind], size[ind]/length[ind],
					0, true);

		}
		else
		{
			MainActivity.textview.setText("Файл удален с устройства");
		}

	}

	/**
	 * Tries to create the save folder and reports true when it can then be read; a failure of
	 * mkdir is ignored.
	 */
	public boolean isExternalStorageWritable() {
		File f = new File(SavePath);
		try{
			f.mkdir();
		}
		catch(Exception e){} 
		if(f.canRead())
			return true;
		return false;
	}
	/**
	 * Posts the device id hash and record id as a UTF-8 form to the URL in uri[0], with the record
	 * id in uri[1]; a toast is shown only for a reply without "Error".
	 */
	class Favourite extends AsyncTask<String, String, String>{

		String response = "";
		@Override
		protected String doInBackground(String... uri) {	
			try {
				HttpClient httpClient = new DefaultHttpClient();
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpPost method = new HttpPost(uri[0]);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("android_id", GetId()));
				pairs.add(new BasicNameValuePair("record_id", uri[1]));
				method.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				response = httpClient.execute(method, responseHandler);

				httpClient.getConnectionManager().shutdown();
				// publishProgress moves the outcome to the UI thread; any non-empty marker means
				// failure and shows nothing.
				if(response.indexOf("Error")==-1 )
					this.publishProgress("");	
				else
					this.publishProgress("вася");
			} catch (Exception e) {
				System.out.println("Exp=" + e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			if(progress[0].equals(""))
				Toast.makeText(context, "Выполнено", Toast.LENGTH_LONG).show();


		}


		@Override
		protected void onPostExecute(String result) {

		}

	}

	/**
	 * From Android M on, without phone-state permission, ANDROID_ID is used. Otherwise the device
	 * id is used, falling back to ANDROID_ID when it is null. The result is always passed through
	 * HashId.
	 */
	String GetId(){  
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){  
				return HashId(Settings.Secure.getString(context.getContentResolver(), 
						Settings.Secure.ANDROID_ID));
			} 
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid=telephonyManager.getDeviceId();
		if(deviceid!=null)
			return HashId(deviceid);
		return HashId(Settings.Secure.getString(context.getContentResolver(), 
				Settings.Secure.ANDROID_ID));
	}

	/**
	 * Hashes the bytes of text with the named MessageDigest algorithm and returns lowercase hex.
	 */
	public static String MD5 (String text, String algorithm) throws NoSuchAlgorithmException { 
		MessageDigest md = MessageDigest.getInstance(algorithm); 
		md.reset();
		md.update(text.getBytes());
		String hash="";
		byte[] md5hash = md.digest(); 
		for (int i=0; i<md5hash.length; i++) { 
			// Each byte is masked to 0..255 and padded to two hex digits, so 0x0A becomes "0a"
			// rather than "a".
			String s=Integer.toHexString(0xFF & md5hash[i]); 
			if(s.length()==1) 
				hash+="0"+s; 
			else 
				hash+=s;
		} 
		return hash; 
	} 


	/**
	 * Concatenates the MD5 hex (32 chars) and SHA-1 hex (40 chars) of id and returns the MD5 hex
	 * of that 72-char string; if an algorithm is unavailable, the id itself is returned.
	 */
	private String HashId(String id){
		try {

			String digests = Page3.MD5(id, "MD5")
					+ Page3.MD5(id, "sha1");
			return Page3.MD5(digests, "MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return id;
		}

	}
}
