/*
 * Result fields of an image upload on top of the API base data. The strings default to empty and
 * err_ok defaults to false.
 */
package com.galmetix.haixiu.data;

import com.galmetix.hxapi.HXBaseData;

public class HXUploadImageData extends HXBaseData {
    public String hash = "";
    public String key = "";
    public String layout = "";
    public String title = "";
    public String seq_id = "";
    public String tpid = "";
    public boolean err_ok;
    public String err_msg = "";
    public String small_photo_url = "";
}
