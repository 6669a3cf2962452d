/*
 * Streams one fixed audio URL into static, single-instance player state. DownPlay stores the
 * views, and initViews wires the play button, starts asynchronous preparation, then wires seek-bar
 * touches. When preparation finishes, the bar's range is set to the duration, playback starts, and
 * a self-reposting updater moves the bar once a second while audio plays. The Play flag mirrors
 * the button's icon, and buttonClick toggles both together with the player.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class Mp3player {
	private static TextView textview1;
	private static MediaPlayer mediaPlayer;
	private static ImageButton buttonPlayStop;
	static final String AUDIO_PATH = "http://media.example/uploads/sample_cover.mp3";
	/**
	 * True while the button shows the pause icon, which is when playback is meant to be running.
	 */
	private static Boolean Play = false;
	private static int CurrentProgress = 0;
	private static SeekBar seekBar;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first initializes
	 * this class.
	 */
	private static final Handler handler = new Handler();
	private static Context context1;
 
	    /**
	     * Stores the views, then starts loading the stream at once. Call it on the UI thread
	     * because it touches views; the stream is prepared in the background.
	     */
	    static void DownPlay (Context context1, TextView textview1, ImageButton buttonPlayStop, SeekBar seekBar){
	    	Mp3player.buttonPlayStop = buttonPlayStop;
	    	Mp3player.seekBar = seekBar;
	    	Mp3player.textview1 = textview1;
	    	Mp3player.context1 = context1;
	    	initViews();
	    }
	    private static void initViews() {
	        buttonPlayStop.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	buttonClick();
	                }
	        });
	        // If setting up the stream throws, the method returns before the seek-bar touch
	        // listener is registered.
	        try {
	                playAudio(AUDIO_PATH);
	        } catch (Exception e) {
	                e.printStackTrace();
	                return;
	        }
	        seekBar.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                	// Returning false leaves the touch to the SeekBar itself, so the bar still
	                	// moves its own thumb.
	                	seekChange(v);
	                        return false;
	                }
	        });
	 
	}
    
	/**
	* Method to play the audio
	* @param url
	* @throws Exception
	*/
	private static void playAudio(String url) throws Exception
	{       killMediaPlayer();
	        mediaPlayer = new MediaPlayer();
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mediaPlayer.setDataSource(url);
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                @Override
	                public void onPrepared(MediaPlayer mp) {
	                        // The max is the duration in milliseconds, matching
	                        // getCurrentPosition: a 180000 ms track at 60 s shows progress 60000.
	                        seekBar.setMax(mediaPlayer.getDuration());
	                        mediaPlayer.start();
	                        Play = true;
	                        startPlayProgressUpdater();
	                }
	        });
	        // Returns at once; playback only begins in onPrepared above.
	        mediaPlayer.prepareAsync();
	        // The pause icon appears as soon as loading starts, before preparation completes.
	        buttonPlayStop.setBackgroundResource(R.drawable.ic_media_pause);
	}
 
	/**
	* Method to kill media palyer
	*/
	private static void killMediaPlayer() {
        // nullcheck the static field 'mediaPlayer' before cleanup
        if(mediaPlayer != null) {
                try {
                	// Frees the old player's native resources; playAudio assigns a new player
                	// right after.
                	mediaPlayer.release();
                } catch(Exception e) {
                        e.printStackTrace();
                }
        }
	}
	/**
	* Method which updates the SeekBar primary progress by current song playing position
	*/
	public static void startPlayProgressUpdater() {
	        // Progress and position share the millisecond scale set in onPrepared.
	        seekBar.setProgress(mediaPlayer.getCurrentPosition());
	        if (mediaPlayer.isPlaying()) {
	                Runnable notification = new Runnable() {
	                        @Override
	                        public void run() {
	                        	startPlayProgressUpdater();
	                        }
	                };

	                // Reschedules itself every 1000 ms, so the chain stops the first time the
	                // player is found not playing.
	                handler.postDelayed(notification,1000);
	        }else{
	                mediaPlayer.pause();
	        }       
	        
	}
	/**
	* Handle Seekbar touch event
	* Play song from a position where user is touching
	*/
	private static void seekChange(View v){
        // Seeks only while playing; a touch while paused moves the bar but not the playback
        // position.
        if(mediaPlayer.isPlaying()){
                SeekBar sb = (SeekBar)v;
                mediaPlayer.seekTo(sb.getProgress());
        }
	}
	/**
	* Handle Play Button click event
	* Play & Stop audio
	*/
	private static void buttonClick(){
		// Play and the button icon change before the player call, so they flip even if start
		// fails.
		if(Play == false){
			Play = true;
			buttonPlayStop.setBackgroundResource(R.drawable.ic_media_pause);
            try{
            	mediaPlayer.start();
                startPlayProgressUpdater();
            }catch (IllegalStateException pause) {
            	mediaPlayer.pause();
            }
            
    }else{
            Play = false;
            buttonPlayStop.setBackgroundResource(R.drawable.ic_media_play);
            mediaPlayer.pause();
    }
	}
}
