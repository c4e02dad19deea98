/*
 * Bridges an app to the device: the constructor records the app type in shared static state,
 * builds boundary, frame-rate and SdkReceiver helpers for one activity, and gives the asset
 * manager to the native library. Later calls pass through to those helpers, and the static native
 * methods carry boundary points, recentering and shape changes back into native code.
 */
package com.calrovel.xrsdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class AndroidPlugin {
	public static final String TAG = "AndroidPlugin";
	public enum EAppType {
		AT_INVALID(0),
		AT_Unity(1),
		AT_Unreal(2),
		AT_Native(3);

		private int appType;

		EAppType(int inAppType) {
			this.appType = inAppType;
		}

	};
	/**
	 * Static, so every instance shares it and BoundaryHelper can read it without a reference; a
	 * code outside 0 to 3 leaves the previous value in place.
	 */
	public static EAppType eAppType = EAppType.AT_INVALID;
	private Activity activityContext;
	private BoundaryHelper boundaryHelper;
	private FpsManager fpsManager;
	private SdkReceiver sdkReceiver;
	/**
	 * Created only for Unity apps, on the constructing thread's looper; BoundaryHelper posts its
	 * native boundary calls through it instead of calling them directly.
	 */
	public static Handler mainHandler = null;

	public native void setNativeAssetManager(AssetManager assetManager);
	public static native void updateBoundaryPoints(float[] points);
	public static native void sxrRecenter();
	public static native void onIPDChanged(float ipd);
	public static native void onBoundaryChanged(int bType);
	static {
		System.loadLibrary("QiyuXRCore");
	}

	AndroidPlugin(Activity context, int iAppType) {
		Log.d(TAG, "Init");
		// Codes 0 to 3 map to the enum in order; any other code only logs, so eAppType keeps
		// whatever an earlier instance set.
		switch (iAppType) {
			case 0:
				eAppType = EAppType.AT_INVALID;
				Log.e(TAG, "INVALID appType!");
				break;
			case 1:
				eAppType = EAppType.AT_Unity;
				break;
			case 2:
				eAppType = EAppType.AT_Unreal;
				break;
			case 3:
				eAppType = EAppType.AT_Native;
				break;
			default:
				Log.e(TAG, "illegal unknow appType!");
				break;
		}
		// The handler must exist before BoundaryHelper is built, because that constructor already
		// reads boundary data and, for Unity, posts the native update through mainHandler.
		if (eAppType == EAppType.AT_Unity)
			mainHandler = new Handler();
		this.activityContext = context;
		this.boundaryHelper = new BoundaryHelper(context);
		this.sdkReceiver = new SdkReceiver(context);
		setNativeAssetManager(context.getAssets());
		this.fpsManager = new FpsManager(context);
	}

	public void sendHomeEvent() {
		Log.d(TAG, "sendHomeEvent");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		activityContext.startActivity(intent);
	}

	public void sendFloorOptimize(boolean isOn){
		Log.d(TAG, "sendFloorOptimize:" + isOn);
		Intent mIntent = new Intent("com.calrovel.action.flooroptimize");
		mIntent.putExtra("on", isOn);
		this.activityContext.sendBroadcast(mIntent);
	}


	public String getTopActivityPackageName() {
		ActivityManager am = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task; the result is an empty string when the list or its top
		// activity is null.
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		String packageName = "";
		if (rti != null && rti.get(0).topActivity != null) {
			packageName = rti.get(0).topActivity.getPackageName();
		}
		return packageName;
	}

	/**
	 * Returns the string stored under keyStr in the manifest meta-data, or null when that key is
	 * absent (Bundle.getString). It returns an empty string when there is no meta-data bundle or
	 * the package lookup fails.
	 */
	public String getMetaData(String keyStr) {
		try {
			ApplicationInfo appInfo = activityContext.getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(activityContext.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo != null) {
				if (appInfo.metaData != null) {
					return appInfo.metaData.getString(keyStr);
				}
			}
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	// boundary system

	public float getFloorLevel() {
		// The boundary getters read the cached BoundaryData, which the helper refreshes on
		// provider change notifications, so no query happens here.
		return this.boundaryHelper.getData().floorLevel;
	}

	public Vector3f getBoundaryDimensions() {
		float [] dimension = this.boundaryHelper.getData().dimensions;
		return new Vector3f(dimension[0], dimension[1], dimension[2]);
	}

	public boolean getBoundaryVisible() {
		return this.boundaryHelper.getData().visiable;
	}
	public boolean setBoundaryVisible(boolean visible) {
		return this.boundaryHelper.setVisible(visible);
	}

	public boolean getBoundaryDownHeadShow() {
		return this.boundaryHelper.getData().downHeadShow;
	}
	public boolean setBoundaryDownHeadShow(boolean show) {
		return this.boundaryHelper.setDownHeadShow(show);
	}

	public boolean getBoundaryConfigured() {
		// Shape mode 3 selects the customized point list in BoundaryHelper.readData; any other
		// mode counts as not configured.
		return this.boundaryHelper.getData().bType == 3;
	}

	public float getBoundarySensitivity() {
		return this.boundaryHelper.getData().sensitivity;
	}
	public void recoveryBoundaryShow() {
		this.boundaryHelper.recoveryBoundaryShow();
	}

	// fps system
	public boolean setDisplayRefreshRate(float fpsHz) {
		try {
			return this.fpsManager.setFrameRate(fpsHz);
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public float getDisplayRefreshRate() {
		return this.fpsManager.getCurFrameRate();
	}

	public float[] getAvailableDisplayRefreshRates() {
		return this.fpsManager.getFrameRates();
	}

}
