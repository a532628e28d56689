/*
 * Carries the User-Agent and millisecond timeout that HXApiCore's constructor copies once.
 */
package com.galmetix.net;

public class NetConfig {

    public String userAgent = null;

    public int timeout = 0;
}
