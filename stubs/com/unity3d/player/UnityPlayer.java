// Stand-in for the Unity engine's UnityPlayer, which cannot be had here: UnitySendMessage hands the
// game nothing and only logs the object, method and message it was given.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String _sObjectName, String _sMethodName, String _sMessage) {
        Log.i("Unity", "UnitySendMessage(" + _sObjectName + ", " + _sMethodName + ", " + _sMessage + ")");
    }
}
