// Stand-in for the Unity player: the engine is not served here. A message to the game is written
// to the log under the tag "Unity", where it can be seen.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    public UnityPlayer(Context context) {
    }

    /**
     * Only logs; Unity's destroy shuts the player down.
     */
    public void destroy() {
        Log.i("Unity", "player destroyed");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
    }
}
