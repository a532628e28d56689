/*
 * Profile response. HXUserManager.updateLoginUser copies its id, name, avatar, intro, location,
 * counts, isa, mobile, birthday and group onto the stored login data, but not its token, sign,
 * cookie, uid, gender or follow-state fields.
 */
package com.galmetix.sdk.user;

import com.galmetix.hxapi.HXBaseData;

public class ProfileData extends HXBaseData {
    public String token = "";
    public String sign = "";
    public String cookieKey = "";
    public String cookieValue = "";
    
    public String name = "";
    public String intro = "";
    public String id = "";
    public String uid = "";
    public String location = "";
    public String avatar = "";
    public int follow;
    public int fans;
    public int black;
    public boolean isa;
    public String mobile = "";
    public int from;
    public int gender;
    public String dbuid = "";
    public String birthday = "";
    public int group; // 用户类型
    
    public int requestCode;

	public int isSuicide;
	public boolean isFollowed;
	public boolean isBlacked;
	public boolean isBaned;
}
