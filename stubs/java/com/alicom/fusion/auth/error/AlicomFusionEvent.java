package com.alicom.fusion.auth.error;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionEvent, a result code and message: a sign-in
 * service, not served here. AlicomFusionBusiness lists the codes it reports.
 */
public class AlicomFusionEvent {
    private final String errorCode;
    private final String errorMsg;

    public AlicomFusionEvent(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
