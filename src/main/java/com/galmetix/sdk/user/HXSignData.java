/*
 * Carries a refreshed token, sign and cookie pair, which HXUserManager.updateSign copies into the
 * stored login data.
 */
package com.galmetix.sdk.user;

import com.galmetix.hxapi.HXBaseData;

public class HXSignData extends HXBaseData {
    public String token = "";
    public String sign = "";
    public String cookieKey = "";
    public String cookieValue = "";
}
