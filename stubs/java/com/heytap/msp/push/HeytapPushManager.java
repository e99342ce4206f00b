package com.heytap.msp.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.util.UUID;

/*
 * Stand-in for the HeyTap (OPPO) push SDK's HeytapPushManager: a push service, not served here, so a
 * plain stand-in with no push server behind it. register answers through the callback, posted to the
 * main looper: with a non-empty app key and secret, onRegister(0, registerId, null, null), where the
 * registration id (32 hex digits) is issued by the stand-in once per process, so registering again
 * gives the same id; otherwise onRegister(-4, null, null, null), the code for a wrong key or secret.
 */
public final class HeytapPushManager {
    private static String registerId;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean needLog) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        boolean valid = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        String id = valid ? registerId() : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(valid ? 0 : -4, id, null, null));
    }

    private static synchronized String registerId() {
        if (registerId == null) {
            registerId = UUID.randomUUID().toString().replace("-", "");
        }
        return registerId;
    }
}
