/*
 * Relays Android activity events to the Unity object "NativePlugins" and passes push-message
 * intents to Firebase's MessageForwardingService. onNewIntent tells Unity first and forwards only
 * when the extras hold a message id. onActivityResult reports the request and result codes as one
 * comma-joined string.
 */
package com.ellarex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    private static final String EXTRA_FROM = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Sent before the extras check, so Unity hears about every new intent, even one with no
        // extras; the payload is always the literal "intent".
        UnityPlayer.UnitySendMessage("NativePlugins", "NotificationIntent", "intent");

        Bundle intentExtras = intent.getExtras();

        if (intentExtras == null) {
            return;
        }

        // If the extras carry a message id, forward the message to MessageForwardingService
        String messageIdInExtraFrom = intentExtras.getString(EXTRA_FROM);
        String messageIdInExtraMessageIdKey = intentExtras.getString(EXTRA_MESSAGE_ID_KEY);

        if (messageIdInExtraMessageIdKey == null) {
            // Falls back to the server-style key when the first key holds no value.
            messageIdInExtraMessageIdKey = intentExtras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
        }

        if (messageIdInExtraFrom != null && messageIdInExtraMessageIdKey != null) {
            Intent forwardIntent = new Intent(this, MessageForwardingService.class);
            forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            // The copied extras and data let the service see the original message contents.
            forwardIntent.putExtras(intent);
            forwardIntent.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, forwardIntent);
        }

        // Keep the latest intent as the activity's current intent
        setIntent(intent);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        // Drops any existing player so super.onCreate starts without one.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, request 5 and result -1 send "5,-1".
        UnityPlayer.UnitySendMessage("NativePlugins", "OnActivityResult", requestCode + "," + resultCode);
    }

}
