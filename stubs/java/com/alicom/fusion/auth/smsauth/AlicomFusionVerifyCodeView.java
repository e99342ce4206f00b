package com.alicom.fusion.auth.smsauth;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionVerifyCodeView, its SMS code page: a sign-in
 * service, not served here. Only named in a callback signature; the stand-in has no SMS pages (the
 * app's reflective getBuilder lookup finds nothing, which it tolerates).
 */
public class AlicomFusionVerifyCodeView {
}
