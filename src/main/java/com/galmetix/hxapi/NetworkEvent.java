/*
 * Holds one request's codes, timing, sizes, address and headers. DefaultResponseHandler.stats
 * writes mBizCode and mErrorMsg and reads mSysCode, the address fields and both header maps.
 */
package com.galmetix.hxapi;

import java.util.Map;

final class NetworkEvent {
    public int mBizCode;//业务返回码
    public String mErrorMsg;//业务返回消息
    public String mAuthority;
    public String mIpAddress;
    public String mRequestPath;//请求Path
    public int mSysCode;//系统返回码
    public long mEventTimestamp;//客户端时间戳
    public long mRequestStart;//请求开始时间
    public long mRequestStop;//请求完结时间
    public boolean mUseInternalIpAddress;
    public int mRequestSize;//请求数据大小
    public int mResponseSize;//返回数据大小
    public long mAdjust;
    public Map<String, String> mRequestHeaders;//请求Headers
    public Map<String, String> mResponseHeaders;//返回Headers
}
