package com.mobile.auth.gatewayauth.model;

import com.google.gson.Gson;

/*
 * Stand-in for Alibaba Cloud number auth's TokenRet, a result as JSON {"code", "msg", "token"}: a
 * sign-in service, not served here. PhoneNumberAuthHelper writes it, the app reads it back.
 */
public class TokenRet {
    private String code;
    private String msg;
    private String token;

    public static TokenRet fromJson(String json) {
        return new Gson().fromJson(json, TokenRet.class);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
