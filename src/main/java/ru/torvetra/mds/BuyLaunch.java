/*
 * Runs the in-app billing flow for the single product that turns ads off, and records the outcome
 * locally. onCreate starts IabHelper setup. onIabSetupFinished then reads static flags on
 * MainActivity and PageProfile to launch a purchase (buyrek), or it re-checks ownership (test)
 * when the launch intent carries "btest". Purchase results travel through onActivityResult and
 * handleActivityResult into onIabPurchaseFinished. That method updates MainActivity.ad, stores a
 * device-bound marker in shared preferences and closes the activity. Inventory results set or
 * clear the same marker and flag.
 */
package ru.torvetra.mds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import ru.torvetra.gramotei.IabHelper;
import ru.torvetra.gramotei.IabResult;
import ru.torvetra.gramotei.Inventory;
import ru.torvetra.gramotei.Purchase;

public class BuyLaunch extends Activity 
            implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	
	protected static final String TAG = null;
	public static Typeface mTypeFace;
	public static final String SKUrek ="rekki";
	
	boolean active = true;
	public static SharedPreferences mUserSharedPrefs;
	
	IabHelper mHelper;
	IInAppBillingService mService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		active = true;
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_purchase);
		// mUserSharedPrefs is static and assigned only here, so the static edit() and the marker
		// methods need an instance of this activity to have been created first.
		mUserSharedPrefs = getSharedPreferences("mysettings", 0);
		// No path in this class sets another result, so callers always receive RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		mHelper = new IabHelper(this, 
        		"YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(this);
        
        Intent i = getIntent();
        // finish() only schedules the close. onIabSetupFinished checks "btest" too and runs test()
        // in that case.
        if (i.getBooleanExtra("btest", false)) 
		fin();
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onBackPressed() 
	{	
		active = false;
		finish();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	    @Override
	    public void onStop() 
	    {
	        super.onStop();
	    }
	    @Override
		public void onDestroy() 
		{
			super.onDestroy();
		}

	public void fin() 
	{
	finish();
	}
	

	public void buyrek() 
	{
		try {
        // 10001 is the request code that handleActivityResult receives back through
        // onActivityResult. If the helper throws IllegalStateException, the flow does not start
        // and this path never reaches onIabPurchaseFinished.
        mHelper.launchPurchaseFlow(this, SKUrek, 10001, this);	
		} catch (IllegalStateException e) {}
	}

	public void DethToso() {
		Toast.makeText(getApplicationContext(), "DethToso ", Toast.LENGTH_SHORT).show();

	    }

	public void test()
	{
			// The local marker can switch ads off at once. The asynchronous query below then
			// confirms or reverses that in mGotInventoryListener.
			if (isPurchased(SKUrek)) 
			{
	            MainActivity.ad = false;
	        }
			
			List<String> skuList = new ArrayList<String> ();
            skuList.add(SKUrek);
            
            try {
            mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            } catch (IllegalStateException e) {}
	    }
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	          super.onActivityResult(requestCode, resultCode, data);
	          // Forwarding lets the helper match request code 10001 and call
	          // onIabPurchaseFinished.
	          mHelper.handleActivityResult(requestCode, resultCode, data);
	    }
	    
	    @Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	    	
	        if (result.isFailure()) 
	        {
	        	Log.d(TAG, "Error purchasing: " + result);
	        	System.out.println("n");
	        }
	        else 
	        {
	       if (purchase.getSku().equals(SKUrek)) 
	       {
	    	   
	    	   System.out.println("y");
    	       MainActivity.ad = false;
    	   	     try {
    	         // A NullPointerException from ads() is caught so that markPurchased still runs.
    	         MainActivity.ads();
    	     } catch (NullPointerException e) {}
    	         markPurchased(SKUrek);
	        }
	    		// Runs for every successful purchase, whatever its SKU, storing 100 under
	    		// "in-app".
	    		edit();
	       }
	       // The helper is disposed and cleared after either outcome, so each activity instance
	       // handles at most one purchase.
	       if (mHelper != null) mHelper.dispose();
	       mHelper = null;
	       fin();
	     }
	    
	    
	    public static void edit() {
	    	
	  		SharedPreferences.Editor editor = mUserSharedPrefs.edit();
	  		editor.putInt("in-app", 100);
	  		editor.commit();
	  	 
	  		
	  }
	    
	    @Override
	    public void onIabSetupFinished(IabResult result) 
	    {

	        // A setup failure is only logged. buyrek and test are still attempted, and the
	        // helper's IllegalStateException is caught inside them.
	        if (!result.isSuccess()) 
	        {

	            Log.d(TAG, "Problem setting up In-app Billing: " + result);
	        }
	        try {
        	// MainActivity's flag takes priority and clears both flags. Any NullPointerException
        	// from this block falls back to PageProfile's flag.
        	if (MainActivity.brek) {
        		
        		buyrek();
        		MainActivity.brek = false;
        		PageProfile.brek = false;
        	}
        } catch (NullPointerException e) {
        	if (PageProfile.brek) {
        		
        		buyrek();
        		PageProfile.brek = false;
        	}}
            try {
            Intent i = getIntent();
            if (i.getBooleanExtra("btest", false))
            { 
            	test();
                MainActivity.btest = false;        	
            }
        } catch (NullPointerException e) {}
    }



	    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	    {
	        
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    	 {

	            // A failed query returns early, leaving the marker, MainActivity.ad and the helper
	            // untouched.
	            if (result.isFailure()) 
	            {
	            	Log.d(TAG, "Error purchasing: " + result);
	            	return;
	            } 
	            
	           // Ownership reported by the store overrides the local marker in both directions.
	           // Owned means ads off and the marker written; not owned means the marker
	           // overwritten and ads on.
	           if (inventory.hasPurchase(SKUrek)) 
	            {
	            	  System.out.println("yy");
	            	    MainActivity.ad = false;
	            	   	     try {
	            	         MainActivity.ads();
	            	     } catch (NullPointerException e) {}
	            	         markPurchased(SKUrek);
	            	         
	             } 
	           else {
	        	   System.out.println("nn");
	        	   clearPurchased(SKUrek);
	        	   MainActivity.ad = true;
	        	   MainActivity.ads();
	           }
	            // Unlike the purchase path, the activity is not finished here.
	            if (mHelper != null) mHelper.dispose();
	    	       mHelper = null;
	         }

	    	 };
	    	private void clearPurchased(String sku) {
	    		sku.equals(SKUrek);
	    		SharedPreferences.Editor editor = mUserSharedPrefs.edit();
	    		// Overwrites the marker with a value that can never equal markPurchased's. The
	    		// inputs already differ in their first character, and the per-byte XOR maps
	    		// different bytes to different bytes.
	    		editor.putString("LIST_OSH" + 0, 
	    				

	    		xorText("ff132e13fasd")
	    								
	    				);
	    	    editor.commit();

	    }
	        
	        private boolean isPurchased(String sku)
	        {

	    		sku.equals(SKUrek);
	    			// Rebuilds the expected marker and compares it with the stored one. For
	    			// "rekki" the input is "2131623982rekki0", then the device's ANDROID_ID, then
	    			// "0". A missing key reads as an empty string and cannot match this non-empty
	    			// value.
	    			if(mUserSharedPrefs.getString("LIST_OSH" + 0, "").equals    									
	        			(
	        					xorText(("2131623982"+sku+0+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)+0))
	        				
	        				))
	    					return true; else return false;
	        }
	        
	        private void markPurchased(String sku)
	        {
	       	       
	    		sku.equals(SKUrek);
	        		SharedPreferences.Editor editor = mUserSharedPrefs.edit();
	        		// The stored value includes ANDROID_ID, so preferences carried to a device
	        		// with another ID fail the check in isPurchased.
	        		editor.putString("LIST_OSH" + 0, 
	        				
	        						xorText((
	        								
	        								"2131623982"+sku+0+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)+0))
	        				);
	        	    editor.commit();
	    		
	        }
		        private String xorText(String originalString)
		        {
		        	try {	
		        		byte[] oS = originalString.getBytes();
		                byte[] nS = new byte[oS.length];
		                
		                for (int i = 0; i < oS.length; i++) 
		                {
		                   // Each byte is XORed with the same constant, so the output has the same
		                   // length. Both sides of the comparison in isPurchased must pass through
		                   // this method for the strings to match.
		                   nS[i] = (byte) (0x12 ^ oS[i]);
		            }
		               
		                String str = new String(nS);
		                return str;
		        		} catch(ArrayIndexOutOfBoundsException ex) {
		          			System.out.println("Exeption. Вышло за пределы массива");
		          			return "";
		          		}
		        }
}
