package com.evvito.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user push service handed to PushManager.initialize; the push SDK runs its work in it.
 */
public class DemoPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; every bind request receives null.
        return null;
    }
}
