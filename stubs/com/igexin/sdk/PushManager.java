// Stand-in for the Getui push SDK's PushManager: no push service, only a client id once initialized.
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Makes this process's client id; the service class is not started. */
    public synchronized void initialize(Context context, Class serviceClass) {
        if (clientId == null) clientId = UUID.randomUUID().toString().replace("-", "");
    }

    /** The client id, or null before initialize. */
    public synchronized String getClientid(Context context) {
        return clientId;
    }
}
