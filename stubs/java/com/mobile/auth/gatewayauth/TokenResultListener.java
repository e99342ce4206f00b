package com.mobile.auth.gatewayauth;

/*
 * Stand-in for Alibaba Cloud number auth's TokenResultListener, which gets a TokenRet as JSON: a
 * sign-in service, not served here. PhoneNumberAuthHelper says what it reports.
 */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
