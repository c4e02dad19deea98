/*
 * Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity) and the game's
 * scripts: not the engine. In onCreate it creates the plug-ins the way the game's scripts do.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.SolmeLor.ForceTubeVRInterface.ForceTubeVRInterface;

public class UnityPlayerActivity extends Activity {
    public ForceTubeVRInterface forceTube;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceTube = ForceTubeVRInterface.getInstance(this, true);
    }
}
