package com.alicom.fusion.auth.token;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionAuthToken, the SDK token the app's server
 * issues: a sign-in service, not served here. AlicomFusionBusiness reads it back to accept or refuse.
 */
public class AlicomFusionAuthToken {
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
