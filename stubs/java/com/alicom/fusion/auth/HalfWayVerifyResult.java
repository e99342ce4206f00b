package com.alicom.fusion.auth;

/*
 * Stand-in for Alibaba Cloud fusion auth's HalfWayVerifyResult: a sign-in service, not served here.
 * Only named in a callback signature; the stand-in never reports a half-way result.
 */
public class HalfWayVerifyResult {
}
