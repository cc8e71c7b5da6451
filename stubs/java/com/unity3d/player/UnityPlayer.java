/*
 * Stand-in for the Unity engine's UnityPlayer, which the game's Unity build supplies at run time.
 * It is not Unity: it only logs the message that would be sent to a GameObject, so that the
 * bridge can be built and run without the engine. It stays out of the library's jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs here, whereas Unity delivers the message to the GameObject's method.
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
