package com.heytap.msp.push.callback;

/*
 * Stand-in for the HeyTap (OPPO) push SDK's ICallBackResultService, the results callback the app
 * implements: a push service, not served here. The stand-in calls only onRegister.
 */
public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId, String packageName, String miniPackageName);

    void onUnRegister(int responseCode, String packageName, String miniPackageName);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String pushTime);

    void onError(int errorCode, String message, String packageName, String miniPackageName);
}
