/*
 * Robolectric tests drive the headset plugin through a launched player activity and check its
 * boundary, display-rate, system-event and external-display behaviour. Boundary settings come from
 * GuardProvider, which guard() installs and seeds. Later edits go through the content resolver in
 * change() so that the plugin's observers react. QiyuXRCore records the plugin's native calls, and
 * nativeGot() drains that record while looking for one line. Steps that post work to the main
 * thread are followed by idle(), because Robolectric runs such work only when the main looper is
 * idled.
 */
package com.calrovel.xrsdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.SurfaceView;

import com.calrovel.xrsdk.presentation.QiyiPresentation;
import com.calrovel.xrsdk.presentation.QiyiProjection;
import com.calrovel.xrsdk.presentation.QiyiScreenShot;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

import standin.GuardProvider;
import standin.QiyuXRCore;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    Application app;

    /**
     * Runs before each test. The floor depth of -1.5 set here is the value that getFloorLevel and
     * the boundary points use, and takeCalls() empties native calls left over from the previous
     * test.
     */
    @Before
    public void guard() {
        app = RuntimeEnvironment.getApplication();
        GuardProvider.install();
        GuardProvider.set("customizeDepth", "-1.5");
        QiyuXRCore.takeCalls();
    }

    /**
     * setup() takes the activity through its whole start-up, and the idle afterwards runs whatever
     * the plugin posted during it, so boundary data has already reached native when this returns.
     */
    UnityPlayerActivity start() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes to the row path guard/<row> through the content resolver rather than
     * GuardProvider.set, so that the plugin gets a change notification; the idle then runs the
     * re-read the plugin posts.
     */
    void change(String row, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(Uri.parse("content://com.iqiyi.vr.provider/guard/" + row), values, null, null);
        idle();
    }

    /**
     * takeCalls() both returns and clears the record, so a second check sees only calls made after
     * the first one.
     */
    static boolean nativeGot(String line) {
        return QiyuXRCore.takeCalls().contains(line);
    }

    @Test
    public void x1_customizedBoundaryAndItsSettings() {
        // With boundary mode 3 the plugin uses customizeData, whose six numbers show up as the
        // count 6 in the expected native call.
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "3");
        GuardProvider.set("customizeData", "0 0 0 2 0 1");
        GuardProvider.set("appRequestShow", "true");
        GuardProvider.set("sensitivity", "50");
        GuardProvider.set("downHeadShow", "false");
        AndroidPlugin headset = start().headset;
        assertTrue(nativeGot("updateBoundaryPoints 6 first=(0 0 0)"));
        Vector3f size = headset.getBoundaryDimensions();
        assertArrayEquals(new float[]{2, 3, 1}, new float[]{size.x, size.y, size.z}, 1e-6f);
        assertTrue(headset.getBoundaryConfigured());
        // The floor level is the customizeDepth value set in guard().
        assertEquals(-1.5f, headset.getFloorLevel(), 1e-6f);
        // Sensitivity maps linearly onto 0.1 to 0.3: 50 gives 0.1 + 50 × 0.002 = 0.2, and the next
        // test checks the ends, 0 and 100.
        assertEquals(0.2f, headset.getBoundarySensitivity(), 1e-6f);
        assertTrue(headset.getBoundaryVisible());
        assertFalse(headset.getBoundaryDownHeadShow());

        assertTrue(headset.setBoundaryDownHeadShow(true));
        idle();
        assertTrue(headset.getBoundaryDownHeadShow());
        // Hiding the boundary is stored in two places: as "false" in the provider's appRequestShow
        // and as isBoundaryShow in the "vrsdkconfig" preferences.
        assertTrue(headset.setBoundaryVisible(false));
        idle();
        assertEquals("false", GuardProvider.get("appRequestShow"));
        assertFalse(app.getSharedPreferences("vrsdkconfig", Context.MODE_PRIVATE).getBoolean("isBoundaryShow", true));
        assertFalse(headset.getBoundaryVisible());

        // change() flips the provider value to "true" without going through the plugin, and the
        // getter follows it, so visibility is read from the provider.
        change("1", "appRequestShow", "true");
        assertTrue(headset.getBoundaryVisible());
        // recoveryBoundaryShow writes the saved preference back into the provider, turning the
        // "true" from change() into "false" again; a second call below leaves the provider value
        // as it is.
        headset.recoveryBoundaryShow();
        idle();
        assertEquals("false", GuardProvider.get("appRequestShow"));
        assertFalse(headset.getBoundaryVisible());
        GuardProvider.set("appRequestShow", "unchanged");
        headset.recoveryBoundaryShow();
        assertEquals("unchanged", GuardProvider.get("appRequestShow"));
    }

    @Test
    public void defaultBoundaryIsACylinderAndProviderChangesAreReread() {
        // With no customized mode the plugin builds 600 points from defaultData. The first point,
        // (2.5 -1.5 2), sits at the floor level -1.5 from guard(), and its x equals 1 + 1.5, the
        // first and last numbers; the reported size is 3 by 3 by 3.
        GuardProvider.set("defaultData", "1 0 2 1.5");
        AndroidPlugin headset = start().headset;
        assertTrue(nativeGot("updateBoundaryPoints 600 first=(2.5 -1.5 2)"));
        assertFalse(headset.getBoundaryConfigured());
        Vector3f size = headset.getBoundaryDimensions();
        assertArrayEquals(new float[]{3, 3, 3}, new float[]{size.x, size.y, size.z}, 1e-6f);

        // With only three numbers in defaultData the plugin sends native zero points, yet
        // getBoundaryDimensions still reports the earlier 3.
        change("5", "defaultData", "1 2 3");
        assertTrue(nativeGot("updateBoundaryPoints 0"));
        assertEquals(3f, headset.getBoundaryDimensions().x, 1e-6f);

        change("1", "sensitivity", "0");
        assertEquals(0.1f, headset.getBoundarySensitivity(), 1e-6f);
        change("1", "sensitivity", "100");
        assertEquals(0.3f, headset.getBoundarySensitivity(), 1e-6f);
    }

    @Test
    public void x2_refreshRatesUpToThePeak() throws Exception {
        // Four modes run at 60, 72, 90 and 120 Hz; a peak_refresh_rate of 90 caps the list, so 120
        // is left out.
        ShadowDisplayManager.setSupportedModes(0,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1920).setHeight(1080).setRefreshRate(60).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(72).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(1920).setHeight(1080).setRefreshRate(90).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(4).setWidth(1920).setHeight(1080).setRefreshRate(120).build());
        Settings.System.putFloat(app.getContentResolver(), "peak_refresh_rate", 90f);
        UnityPlayerActivity activity = start();
        assertArrayEquals(new float[]{60, 72, 90}, activity.headset.getAvailableDisplayRefreshRates(), 0f);
        // Choosing 90 sets the window's preferred mode id to 3, the id of the 90 Hz mode built
        // above; 80 matches no mode and is refused.
        assertTrue(activity.headset.setDisplayRefreshRate(90));
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertFalse(activity.headset.setDisplayRefreshRate(80));
        assertEquals(60f, activity.headset.getDisplayRefreshRate(), 0f);

        // A peak of 0 does not lift the cap: a freshly started activity then lists only 60 and 72.
        Settings.System.putFloat(app.getContentResolver(), "peak_refresh_rate", 0f);
        assertArrayEquals(new float[]{60, 72}, start().headset.getAvailableDisplayRefreshRates(), 0f);
    }

    @Test
    public void x3_homeFloorTopActivityAndMetaData() {
        UnityPlayerActivity activity = start();
        // The home event starts an activity with the home category. The floor switch is sent as a
        // broadcast whose "on" extra carries the argument, and the last broadcast sent is the one
        // checked.
        activity.headset.sendHomeEvent();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        activity.headset.sendFloorOptimize(true);
        Intent floor = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.calrovel.action.flooroptimize", floor.getAction());
        assertTrue(floor.getBooleanExtra("on", false));

        // getTopActivityPackageName reads the package of the top activity in the task list set on
        // the shadow ActivityManager.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertEquals("com.example.top", activity.headset.getTopActivityPackageName());
        // A missing meta-data key yields an empty string, not null.
        assertEquals("", activity.headset.getMetaData("absent.key"));
    }

    @Test
    public void x4_ipdBroadcastReachesNative() {
        start();
        // The broadcast is delivered only when the looper idles; the plugin then passes the "ipd"
        // extra to native unchanged.
        app.sendBroadcast(new Intent("com.calrovel.action.ipdchanged").putExtra("ipd", 63.5f));
        idle();
        assertTrue(nativeGot("onIPDChanged 63.5"));
    }

    @Test
    public void x5_presentationDisplayShowsTheSurfaceByMode() throws Exception {
        UnityPlayerActivity activity = start();
        // Both presentation calls are static, so disabling first starts from a known state. Mode 1
        // yields a QiyiProjection and mode 0 a QiyiScreenShot, as the instanceof checks show.
        QiyiPresentation.enablePresentation(activity, false);
        QiyiPresentation.setMediaProjectionMode(1);
        QiyiPresentation.enablePresentation(activity, true);
        // The external display is added after enabling, so the dialog appears only once the looper
        // idles. In the mode 0 case below the display already exists and the dialog shows at once.
        int display = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof QiyiProjection && shown.isShowing());
        SurfaceView surface = ((QiyiProjection) shown).mSurfaceView;
        // A surface change on the projection's SurfaceView is forwarded to native with its format
        // and size; under Robolectric the surface prints as null.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 800, 480);
        assertTrue(nativeGot("qiyiPorjectionSurfaceChanged surface=null format=1 size=800x480"));
        QiyiPresentation.enablePresentation(activity, false);
        assertFalse(shown.isShowing());

        QiyiPresentation.setMediaProjectionMode(0);
        QiyiPresentation.enablePresentation(activity, true);
        shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof QiyiScreenShot && shown.isShowing());
        idle();
        // Removing the display dismisses the dialog shown on it.
        ShadowDisplayManager.removeDisplay(display);
        idle();
        assertFalse(shown.isShowing());
        QiyiPresentation.enablePresentation(activity, false);

        ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        // Both calls come from a thread other than the main one; after joining and idling, the
        // latest dialog must not be showing.
        Thread fromNative = new Thread(() -> {
            QiyiPresentation.enablePresentation(activity, true);
            QiyiPresentation.enablePresentation(activity, false);
        });
        fromNative.start();
        fromNative.join();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
