/*
 * Holds the parameters of one queued download and hands them to the DownLoad service. setDown must
 * run first to fill the fields. startDown then drops the head of MainActivity.DownList and starts
 * the service with every field except context as an extra.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.content.Intent;

class DownCL {

	Context context;

	int Index;
	String mediaUrl;
	String lable;
	String desc;
	long mediaLengthInKb;
	long mediaLengthInSeconds;
	String record_id;
	Boolean IsTracklist;

	void setDown(Context context, int index, String mediaUrl,
			long mediaLengthInKb, long mediaLengthInSeconds, String lable,
			String desc, String record_id, Boolean IsTracklist) {
		this.context = context;
		this.Index = index;
		this.mediaUrl = mediaUrl;
		this.mediaLengthInKb = mediaLengthInKb;
		this.mediaLengthInSeconds = mediaLengthInSeconds;
		this.lable = lable;
		this.desc = desc;
		this.record_id = record_id;
		this.IsTracklist = IsTracklist;
	}

	void startDown() {
		
		// Removes the first entry whether or not it is this object. A null or empty list is
		// skipped.
		if (MainActivity.DownList!=null&&MainActivity.DownList.size()>0)MainActivity.DownList
				.remove(0);
		try {
			Intent intent = new Intent(context, DownLoad.class);
			intent.putExtra("Index", Index);
			intent.putExtra("mediaUrl", mediaUrl);
			intent.putExtra("mediaLengthInKb", mediaLengthInKb);
			intent.putExtra("mediaLengthInSeconds", mediaLengthInSeconds);
			intent.putExtra("lable", lable);
			intent.putExtra("desc", desc);
			intent.putExtra("IsTracklist", IsTracklist);
			intent.putExtra("record_id", record_id);
			// Any failure, such as a null context when setDown was skipped, is swallowed. The list
			// entry is already removed even if the service never starts.
			context.startService(intent);
		} catch (Exception e) {

		}

	}
}
