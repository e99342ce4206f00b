package com.mobile.auth.gatewayauth;

import android.content.Context;

/*
 * Stand-in for Alibaba Cloud number auth's click listener of its sign-in page controls: a sign-in
 * service, not served here. The stand-in draws no page, so nothing calls it.
 */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
