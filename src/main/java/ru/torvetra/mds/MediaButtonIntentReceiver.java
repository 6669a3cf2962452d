/*
 * Handles media-button broadcasts: on a key press it saves playback state through Music.Stop, then
 * forwards the press to MainActivity's bound service. It does this only when StreamingMediaPlayer
 * has a player, and it aborts the broadcast for every media-button event it receives.
 */
package ru.torvetra.mds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
             try {
            	 String intentAction = intent.getAction();
                 if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) 
                 {
                         return;
                 }

                 KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                 if (event == null) 
                 {
                         return;
                 }

                 int action = event.getAction();
                 // Only the down half of a press acts, so one physical press toggles once; the up
                 // event is still consumed by the abort below.
                 if (action == KeyEvent.ACTION_DOWN) 
                 {
                	 if(StreamingMediaPlayer.mediaPlayer != null)
             		{
                		 // Save the playback state before toggling it
                		 Music.Stop(context);
             			    // mService is used only while MainActivity reports a live binding.
             			    if (MainActivity.mBound){
             			    	MainActivity.mService.buttonClick();
             			    }
             		}
                 }
                 // Keeps lower-priority receivers from handling the same button.
                 this.abortBroadcast();

             }
             catch(Exception e){}
    }
}
