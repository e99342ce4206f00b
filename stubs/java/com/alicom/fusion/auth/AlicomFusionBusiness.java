package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import java.util.UUID;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionBusiness: a sign-in service, not served here, so
 * a plain stand-in with no pages and no operator behind it. initWithToken accepts any non-empty SDK
 * token (the app's server issued it) and reports onSDKTokenAuthSuccess; an empty one gets
 * onSDKTokenAuthFailure with code "-1". startSceneWithTemplateId lets the UI callback style the number
 * page (onPhoneNumberVerifyUICustomView), then reports as if the user had confirmed it: with the system
 * property cord.sim.phone set (the number of this device's SIM), onVerifySuccess with the verify token
 * "onekey.<phone>.<32 hex digits>" (the server stand-in resolves it to <phone>) and the number; unset
 * (no SIM), onVerifyFailed with code "500004". Every report is posted to the main looper and goes to
 * the callback registered by then; stopSceneWithTemplateId drops that scene's pending report, destory()
 * every pending report and the callback.
 */
public class AlicomFusionBusiness {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlicomFusionAuthCallBack callback;

    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken token) {
        boolean accepted = token.getAuthToken() != null && !token.getAuthToken().isEmpty();
        main.post(() -> {
            if (callback != null && accepted) {
                callback.onSDKTokenAuthSuccess();
            } else if (callback != null) {
                callback.onSDKTokenAuthFailure(token, new AlicomFusionEvent("-1", "SDK token 为空"));
            }
        });
    }

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callback) {
        this.callback = callback;
    }

    public void startSceneWithTemplateId(Activity activity, String templateId, AlicomFusionAuthUICallBack uiCallback) {
        uiCallback.onPhoneNumberVerifyUICustomView(templateId, null, new FusionNumberAuthModel());
        String phone = System.getProperty("cord.sim.phone", "");
        main.postAtTime(() -> {
            if (callback != null && !phone.isEmpty()) {
                String token = "onekey." + phone + "." + UUID.randomUUID().toString().replace("-", "");
                callback.onVerifySuccess(token, phone, new AlicomFusionEvent("0", "认证成功"));
            } else if (callback != null) {
                callback.onVerifyFailed(new AlicomFusionEvent("500004", "未检测到SIM卡"), null);
            }
        }, templateId.intern(), SystemClock.uptimeMillis());
    }

    public void stopSceneWithTemplateId(String templateId) {
        main.removeCallbacksAndMessages(templateId.intern());
    }

    public void destory() {
        main.removeCallbacksAndMessages(null);
        callback = null;
    }
}
