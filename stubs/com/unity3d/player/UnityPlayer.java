// Stand-in for Unity's player class, which the Unity host supplies at run time: it holds only the
// field this library reads. Compiled with the library and left out of its jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Only tests assign this field here; in Unity, the player sets it to its own activity.
     */
    public static Activity currentActivity;
}
