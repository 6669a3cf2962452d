/*
 * Keeps the current track's metadata and player views in static fields and manages the
 * StreamingMediaPlayer service around them. DownPlay copies a chosen track into these fields, then
 * stops, restarts and rebinds the service through MainActivity.mConnection. Stop saves the
 * service's track state and position to the "mysettings" preferences and adds MainActivity's
 * statistics counters to the stored totals. Start reads that state back and starts the service,
 * but only when a saved track is marked and no player exists yet. seek then applies the saved
 * position once the service has a player, and LongToTime formats seconds as m:ss.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class Music 
{
	public static String desc;
	public static String lable;
	
	public static ImageButton playButton;
	public static TextView textview;
	public static SeekBar seekbar;
	public static TextView txtstart;
	public static TextView txtend;
	public static String record_id;
	public static int who;
	public static String url;
	public static int bitrate;
    public static int size;
    public static int length;
	public static int Index;
	/**
	 * Built afresh in DownPlay and Start, always targeting StreamingMediaPlayer.
	 */
	static Intent playbackServiceIntent;
	public static ImageButton FFButton;
	public static ImageButton REWButton;
    /**
     * Set by Stop and Start; seek falls back to position 0 when neither has run yet.
     */
    private static SharedPreferences mSettings;
    public static Context context;
    public static final String APP_PREFERENCES = "mysettings";
    /**
     * DownPlay sets this true; Start sets it false when restoring a saved track.
     */
    public static boolean Play;
    public static boolean IsTracklist;
    
    
    static void DownPlay (int Index, String lable, String desc, String url, int size, int length, Context context, TextView textview, ImageButton playButton, SeekBar seekbar, TextView txtstart, TextView txtend, ImageButton FFButton, ImageButton REWButton, String record_id, int bitrate, int who, boolean IsTracklist)
    {
            Music.Index = Index;
            Music.lable = lable; 
            Music.desc = desc; 
            Music.url = url; 
            Music.size = size; 
            Music.length = length; 
            Music.context = context; 
            Music.textview = textview; 
            Music.playButton = playButton; 
            Music.seekbar = seekbar; 
            Music.txtstart = txtstart; 
            Music.txtend = txtend; 
            Music.FFButton = FFButton; 
            Music.REWButton = REWButton; 
            Music.record_id = record_id; 
            Music.bitrate = bitrate; 
            Music.who = who; 
            Play = true;
            Music.IsTracklist = IsTracklist;
            MainActivity.firstTime = false;
        	playbackServiceIntent=new Intent(context,StreamingMediaPlayer.class);
        	// Unbinds any previous connection first, so the same mConnection can be bound again
        	// below; mBound is cleared even if the unbind throws.
        	if(MainActivity.mBound){
        		try {
					context.unbindService(MainActivity.mConnection);
				} catch (Exception e) {}
    			MainActivity.mBound = false;
    		}
        	// The running instance is stopped after the unbind and before the new start and bind.
        	context.stopService(playbackServiceIntent);
        	try{
            context.startService(playbackServiceIntent);
            context.bindService(playbackServiceIntent,MainActivity.mConnection,Context.BIND_AUTO_CREATE);
        	}catch(Exception e){}
            
    }
    
    
    
    static void Stop(Context context)
    {
            try {
       	 mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        	 SharedPreferences.Editor ed = mSettings.edit();
                
             // The "url" key is the marker Start checks: "falsee" means there is nothing to
             // restore, while any other value means a saved track exists.
             if(StreamingMediaPlayer.mediaPlayer != null)
             {
                     if(StreamingMediaPlayer.DownLoaded)
                     {
                    	 // Play is a boxed Boolean; a null value is saved as false.
                    	 if(StreamingMediaPlayer.Play != null){
                    		 ed.putBoolean("play", StreamingMediaPlayer.Play);
                    	 }else{
                    		 ed.putBoolean("play", false);
                    	 }
                    	       
                         ed.putString("record_id", StreamingMediaPlayer.record_id);
                         ed.putInt("bitrate", StreamingMediaPlayer.bitrate);
                         ed.putInt("who", StreamingMediaPlayer.who);
                         ed.putInt("Index", StreamingMediaPlayer.Index);
                         ed.putString("url", "vasia");
                         // Size and length are saved as longs; Start reads them back with getLong
                         // and narrows them to int.
                         ed.putLong("size", StreamingMediaPlayer.mediaLengthInKb);
                         ed.putLong("length", StreamingMediaPlayer.mediaLengthInSeconds);
                         ed.putString("lable", StreamingMediaPlayer.lable);
                         ed.putString("desc", StreamingMediaPlayer.desc);
                         try
                         {
                                 // The saved position is in milliseconds, which is what seek
                                 // passes to seekTo.
                                 if (StreamingMediaPlayer.mediaPlayer!=null)
                                         ed.putInt("position", StreamingMediaPlayer.mediaPlayer.getCurrentPosition());
                         }
                         catch(Exception e) { }
                     }
                     else
                             ed.putString("url", "falsee");
             }
             else
                     ed.putString("url", "falsee");
             // Adds the session counter to the stored total and then zeroes the counter, e.g.
             // stored 120 plus 30 saves 150 and leaves the counter at 0.
             ed.putInt("StatTime", mSettings.getInt("StatTime", 0)+MainActivity.StatTime);
             MainActivity.StatTime = 0;
             ed.putInt("StatKol", mSettings.getInt("StatKol", 0)+MainActivity.StatKol);
             MainActivity.StatKol = 0;
             ed.putInt("StatComment", mSettings.getInt("StatComment", 0)+MainActivity.StatComment);
             MainActivity.StatComment = 0;
             
             // commit writes the preferences synchronously before Stop returns.
             ed.commit();
            }catch(Exception e) {}
    }
    
    static void Start(Context context)
    {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            
            // Restores only when a track was marked as saved and no player exists yet, so a
            // running player is never replaced.
            if(!mSettings.getString("url", "falsee").equals("falsee") && StreamingMediaPlayer.mediaPlayer == null)
            {
                    try
                    {
                        // Each read carries a default that applies when the key was never written.
                        Index = mSettings.getInt("Index", 1);
                        lable = mSettings.getString("lable", "данные сохранены неправильно"); 
                        desc = mSettings.getString("desc", " "); 
                        url = mSettings.getString("url", "vasia"); 
                        size = (int) mSettings.getLong("size", 10000); 
                        length = (int) mSettings.getLong("length", 300); 
                        Music.context = context; 
                        Music.textview = MainActivity.textview; 
                        Music.playButton = MainActivity.playButton; 
                        Music.seekbar = MainActivity.seekbar; 
                        Music.txtstart = MainActivity.txtstart; 
                        Music.txtend = MainActivity.txtend; 
                        Music.FFButton = MainActivity.FFButton; 
                        Music.REWButton = MainActivity.REWButton; 
                        Music.record_id = mSettings.getString("record_id", "1"); 
                        Music.bitrate = mSettings.getInt("bitrate", 320); 
                        Music.who = mSettings.getInt("who", 1); 
                        Play = false;
                        IsTracklist = true;
                        
                            playbackServiceIntent=new Intent(context,StreamingMediaPlayer.class);
                            // No stopService here, because the condition above ensures
                            // StreamingMediaPlayer has no player.
                            context.startService(playbackServiceIntent);
                            context.bindService(playbackServiceIntent,MainActivity.mConnection,Context.BIND_AUTO_CREATE);
                    }
                    catch (Exception e) { e.printStackTrace(); } 

            }
                    

    }

      
      public static void seek()
      {
              try
              {
            	  int pos = 0;
            	  if(mSettings != null){
            		  pos = mSettings.getInt("position",0);
            	  }
            	  // A null mService throws here, and the outer catch swallows it.
            	  if(MainActivity.mService.mediaPlayer == null){
            		  return;
            	  }
            	  MainActivity.mService.mediaPlayer.seekTo(pos);
            	  // Percentage equals saved ms divided by length in ms, times 100: 90000 ms of a
            	  // 300 s track gives 30. A null mSettings throws here after the seek has been
            	  // done.
            	  int i = (int)(mSettings.getInt("position",0) / (Music.length * 1000.0) * 100);
            	  try{
            		  MainActivity.mService.seekBar.setProgress(i);
            		  // pos is in milliseconds, so it is divided by 1000 to get the seconds
            		  // LongToTime expects.
            		  MainActivity.txtstart.setText(LongToTime(pos / 1000));
            	  }catch(Exception e) {}
                      
              }
              catch(Exception e) { }
      }
      
      public static String LongToTime(long l)
      {
              // Splits seconds into minutes and seconds, e.g. 125 gives 2:05 and 600 gives 10:00.
              int m = (int) (l / 60), s = (int) (l % 60);
              
              if (s < 10)
                      return Integer.toString(m) + ":0" + Integer.toString(s);
              else
                      return Integer.toString(m) + ":" + Integer.toString(s);
      }
      
}
