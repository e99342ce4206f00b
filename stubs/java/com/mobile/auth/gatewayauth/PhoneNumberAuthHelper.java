package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import java.util.Map;
import java.util.UUID;

/*
 * Stand-in for Alibaba Cloud number auth's PhoneNumberAuthHelper (used only by the app's unused
 * AliAuthManager): a sign-in service, not served here, so a plain stand-in with no page and no operator
 * behind it; the SDK secret and UI config are taken and not checked. getLoginToken reports, posted to
 * the main looper, to the listener set by then: with the system property cord.sim.phone set (the number
 * of this device's SIM), onTokenSuccess with {"code":"600000","token":"onekey.<phone>.<32 hex digits>"};
 * unset (no SIM), onTokenFailed with {"code":"500004","msg":"未检测到SIM卡"}.
 */
public class PhoneNumberAuthHelper {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String secret) {
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void getLoginToken(Context context, int timeoutMs) {
        String phone = System.getProperty("cord.sim.phone", "");
        main.post(() -> {
            if (listener != null && !phone.isEmpty()) {
                String token = "onekey." + phone + "." + UUID.randomUUID().toString().replace("-", "");
                listener.onTokenSuccess(new Gson().toJson(Map.of("code", "600000", "token", token)));
            } else if (listener != null) {
                listener.onTokenFailed(new Gson().toJson(Map.of("code", "500004", "msg", "未检测到SIM卡")));
            }
        });
    }
}
