package com.calrovel.xrsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Receives the headset system's IPD broadcast and hands the new value to native code. For Unity
 * the native call is posted to mainHandler, as BoundaryHelper does with its native calls.
 */
public class SdkReceiver extends BroadcastReceiver {
	public static final String TAG = "SdkReceiver";
	public static final String ACTION_IPD_CHANGED = "com.calrovel.action.ipdchanged";

	public SdkReceiver(Context context) {
		IntentFilter filter = new IntentFilter(ACTION_IPD_CHANGED);
		// The broadcast comes from the system's headset service, another package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final float ipd = intent.getFloatExtra("ipd", 0.0f);
		Log.d(TAG, "onReceive ipd:" + ipd);
		if (AndroidPlugin.eAppType == AndroidPlugin.EAppType.AT_Unity) {
			AndroidPlugin.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AndroidPlugin.onIPDChanged(ipd);
				}
			});
		} else {
			AndroidPlugin.onIPDChanged(ipd);
		}
	}
}
