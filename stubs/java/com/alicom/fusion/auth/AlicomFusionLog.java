package com.alicom.fusion.auth;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionLog: a sign-in service, not served here. The
 * stand-in writes no log, so the switch has nothing to turn.
 */
public final class AlicomFusionLog {
    private AlicomFusionLog() {
    }

    public static void setLogEnable(boolean enable) {
    }
}
