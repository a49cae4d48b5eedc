// Stand-in for the message forwarding service of Firebase's Unity SDK, which no registry serves:
// enqueueWork starts this service with the intent, where it can be seen, and does nothing more.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
