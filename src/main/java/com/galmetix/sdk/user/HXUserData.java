/*
 * Serializable user summary whose string fields start as "" rather than null.
 */
package com.galmetix.sdk.user;

import com.galmetix.hxapi.HXBaseData;

import java.io.Serializable;

public class HXUserData extends HXBaseData implements Serializable {
    public String uname = "";
    public String uid = "";
    public String avatar = "";
    public String intro = "";
    public String phone = "";
    public int sex;
}
