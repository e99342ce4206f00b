package com.alicom.fusion.auth.upsms;

/*
 * Stand-in for Alibaba Cloud fusion auth's AlicomFusionUpSMSView, its send-an-SMS page: a sign-in
 * service, not served here. Only named in a callback signature; the stand-in has no SMS pages.
 */
public class AlicomFusionUpSMSView {
}
