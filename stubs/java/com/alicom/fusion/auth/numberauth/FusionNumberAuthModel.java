package com.alicom.fusion.auth.numberauth;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;

/*
 * Stand-in for Alibaba Cloud fusion auth's FusionNumberAuthModel, the number page the app styles: a
 * sign-in service, not served here. The stand-in draws no page, so the builder takes every setting
 * without showing it and no control is ever clicked.
 */
public class FusionNumberAuthModel {
    private final AuthUIConfig.Builder builder = new AuthUIConfig.Builder();

    public AuthUIConfig.Builder getBuilder() {
        return builder;
    }

    public void setUiClickListener(AuthUIControlClickListener listener) {
    }
}
