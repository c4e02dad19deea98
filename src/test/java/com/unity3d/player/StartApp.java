package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

import com.calrovel.xrsdk.core.Vector3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CompanionProvider;
import standin.ForceTubeGuns;
import standin.GuardProvider;

/** The start: brings up the manifest's launcher activity under Robolectric and prints what the plug-ins report. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ForceTubeGuns.pair("ForceTubeVR 1042");
        ForceTubeGuns.feedBattery(80);
        CompanionProvider.install("ForceTubeVR 1042");
        GuardProvider.install();
        GuardProvider.set("defaultData", "0 0 0 1.5");
        GuardProvider.set("customizeDepth", "-1.6");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        UnityPlayerActivity activity = (UnityPlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Thread.sleep(4500);
        System.out.println("ForceTubeVR ListChannels: " + activity.forceTube.ListChannels());
        Vector3f size = activity.headset.getBoundaryDimensions();
        System.out.println("Headset boundary dimensions: " + size.x + " x " + size.y + " x " + size.z);
    }
}
