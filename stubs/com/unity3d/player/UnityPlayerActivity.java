/*
 * Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity) and the game's
 * scripts: not the engine. In onCreate it creates the plug-ins the way the game's scripts do, and
 * the headset SDK's AndroidPlugin the way the headset runtime does (its package-private
 * constructor, app type 1 for Unity, on the main thread).
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.SolmeLor.ForceTubeVRInterface.ForceTubeVRInterface;
import com.calrovel.xrsdk.core.AndroidPlugin;
import com.calrovel.xrsdk.presentation.QiyiPresentation;
import com.evribex.bhapticsunity.EvribexManagerWrapper;

import java.lang.reflect.Constructor;

public class UnityPlayerActivity extends Activity {
    public ForceTubeVRInterface forceTube;
    public AndroidPlugin headset;
    public EvribexManagerWrapper evribex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceTube = ForceTubeVRInterface.getInstance(this, true);
        try {
            Constructor<AndroidPlugin> constructor = AndroidPlugin.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            headset = constructor.newInstance(this, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        QiyiPresentation.enablePresentation(this, true);
        evribex = new EvribexManagerWrapper(this);
    }
}
