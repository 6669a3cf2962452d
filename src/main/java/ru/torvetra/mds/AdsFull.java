/*
 * Shows one native ad from Appodeal in a full-screen activity and closes itself on almost any
 * interaction or loss of focus. onCreate fills the ad view and keeps the ad in the static nativeAd
 * field, where other classes can read it. Both buttons, Back, onPause and onStop all end in
 * finish(), so the screen does not outlive leaving the foreground.
 */
package ru.torvetra.mds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream;

public class AdsFull extends Activity {
	
	private NativeAdViewContentStream nav_nf;
	public static NativeAd nativeAd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
		setContentView(R.layout.adsfull);
		
		nav_nf = (NativeAdViewContentStream) findViewById(R.id.native_ad_view_content_stream);
		Button down = (Button) findViewById(R.id.down);
		TextView exit = (TextView) findViewById(R.id.exit);
		
		// When no ad is cached, the activity finishes at once instead of showing an empty view.
		// The click listeners below are still attached before it closes.
		if (!Appodeal.getNativeAds(1).isEmpty()) {
			nativeAd = Appodeal.getNativeAds(1).get(0);
			nav_nf.setNativeAd(nativeAd);
		} else finish();
		
		down.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	exit();
	        }
	    });
		
		exit.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	exit();
	        }
	    });
		
		} catch (Exception e){finish();}
	}

	void exit(){
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onPause(){
        super.onPause();
		// Finishing here means the ad is dismissed as soon as another activity or dialog takes
		// focus, not only when the user leaves.
		finish();
	}
	@Override
	protected void onStop() {
		super.onStop();
		finish();
    }

}
