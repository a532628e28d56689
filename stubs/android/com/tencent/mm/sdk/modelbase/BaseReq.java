/*
 * Stand-in for the WeChat SDK (not served; a sign-in service is not rebuilt). See WXAPIFactory.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
