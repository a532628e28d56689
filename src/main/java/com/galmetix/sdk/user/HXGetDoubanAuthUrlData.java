/*
 * Response carrying the Douban authorization URL, empty until the response fills it.
 */
package com.galmetix.sdk.user;

import com.galmetix.hxapi.HXBaseData;

public class HXGetDoubanAuthUrlData extends HXBaseData {
    public String authUrl = "";
}
