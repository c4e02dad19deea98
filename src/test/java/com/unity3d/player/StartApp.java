package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrovel.xrsdk.core.Vector3f;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CompanionProvider;
import standin.ForceTubeGuns;
import standin.EvribexPlayerService;
import standin.GuardProvider;
import standin.TactDevice;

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
        EvribexPlayerService.refuse(RuntimeEnvironment.getApplication());
        TactDevice.pair("Tactosy2_V1", "D0:5E:00:00:00:01", 5, 1, 90);
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        UnityPlayerActivity activity = (UnityPlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(4500);
        System.out.println("ForceTubeVR ListChannels: " + activity.forceTube.ListChannels());
        Vector3f size = activity.headset.getBoundaryDimensions();
        System.out.println("Headset boundary dimensions: " + size.x + " x " + size.y + " x " + size.z);
        System.out.println("evribex devices: " + Arrays.toString(activity.evribex.getDeviceList()));
    }
}
