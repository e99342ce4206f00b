package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.heytap.msp.push.mode.DataMessage;

/*
 * Stand-in for the HeyTap (OPPO) push SDK's CompatibleDataMessageCallbackService, the service the push
 * service hands messages to: a push service, not served here. A message is handed over by starting the
 * service (the app's subclass) with an Intent whose Serializable extra "message" is a DataMessage;
 * onStartCommand passes it to processMessage(this, message). A start without one does nothing.
 */
public class CompatibleDataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DataMessage message = intent == null ? null : (DataMessage) intent.getSerializableExtra("message");
        if (message != null) {
            processMessage(this, message);
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
