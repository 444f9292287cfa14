/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies in a game.
 * It holds only what this plug-in calls: the game's activity, and UnitySendMessage, which here
 * logs the message instead of handing it to a GameObject.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
