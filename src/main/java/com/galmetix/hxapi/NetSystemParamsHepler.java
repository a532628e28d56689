/*
 * Builds the common request parameters once: app, device id, network flag, platform, init time,
 * source tag and version code. The same map is handed to every caller.
 */
package com.galmetix.hxapi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class NetSystemParamsHepler {
    private static NetSystemParamsHepler sInstance = null;
    private final Map<String, String> params;
    
    private NetSystemParamsHepler(Context context, String app) {
        String net = "" + AppInfo.getNet(context);
        String did = AppInfo.getDid(context);
        params = new HashMap<String, String>();
        
        if (app == null) {
            app = "";
        }
        params.put("_app", app);
        params.put("_did", did);
        params.put("_net", net);
        params.put("_type", "android");
        params.put("_time", "" + HXApi.sInitTime);
        params.put("_from", "galmetix");
        params.put("_ver", "" + AppInfo.getVersionCode(context));
    }

    /**
     * Double-checked creation: only the first call's context and app are used. Later arguments are
     * ignored, so the network and device values stay as they were at first use.
     */
    public static NetSystemParamsHepler getInstance(Context context, String app) {
        if (null == sInstance) {
            synchronized (NetSystemParamsHepler.class) {
                if (null == sInstance) {
                    sInstance = new NetSystemParamsHepler(context, app);
                }
            }
        }
        
        return sInstance;
    }

    /**
     * ctx is ignored and the same shared map is returned, so one caller's changes reach every
     * other caller.
     */
    public Map<String, String> getParams(Context ctx) {
        return params;
    }
    
}
