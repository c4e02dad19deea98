/*
 * Reads a channel order from the companion application's content provider into six shared lists of
 * device names, one list per channel. Each call to loadForceTubeVROrder builds a loader that
 * empties the lists and then fills them from the provider's rows. Any non-blank name it reads sets
 * ForceTubeVRInterface.forced.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CompanionApplicationLoader {
	private final String separator = "\n";
	private CompanionApplicationLoader(Activity hostActivity) {
		InitChannels();
    }
	/**
	 * Each load starts from six new empty lists, so lists returned by an earlier call are not
	 * changed by later loads.
	 */
	private void InitChannels(){
		forcedChannels = new LinkedList();
		for(int i = 0; i < 6;i++){
			forcedChannels.add(new LinkedList());
		}
	}
	private void LoadChannels(Activity hostActivity){
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://com.SolmeLor.ForceTubeVRChannels"), 0);
		ContentProviderClient provider = hostActivity.getContentResolver().acquireContentProviderClient(uri);
		if (provider == null) {
			Log.e("ForceTubeVR","Companion application not found : no channel order loaded");
		} else {
			try {
				Cursor cursor = provider.query(uri, null, null, null, null);
				// The row position picks the channel: row 0 fills list 0, row 1 fills list 1, and
				// column 1 holds that channel's newline-separated names.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					Log.v("ForceTubeVR","Channel order loaded column : " + cursor.getString(1));
					forcedChannels.get(cursor.getPosition()).addAll(StringToChannel(cursor.getString(1)));
				}
				cursor.close();
				Log.v("ForceTubeVR","Channel order successfully loaded from Companion application");
			} catch (RemoteException e) {
				Log.e("ForceTubeVR", "Companion application not found : no channel order loaded");
			}
			provider.close();
		}
    }

    /**
     * If no provider is found, the result is six empty lists.
     */
    public static List<List<String>> loadForceTubeVROrder(Activity hostActivity) {
		CompanionApplicationLoader loader = new CompanionApplicationLoader(hostActivity);
        if (enableChannelLoading)
            loader.LoadChannels(hostActivity);

        return forcedChannels;
    }


	private List<String> StringToChannel(String forcedChannel){

		// A split with limit 0 drops trailing empty strings, so "a\nb\n" gives [a, b], while ""
		// gives [""], which is not empty but sets no flag.
		List<String> channel = Arrays.asList(forcedChannel.split(separator,0));
		if(!channel.isEmpty())
		{
			for(String device : channel){
				if(!device.trim().isEmpty())
					ForceTubeVRInterface.forced = true;
			}
		}
		return channel;
	}
	
	private static boolean enableChannelLoading = true;
	private static List<List<String>> forcedChannels;
}
