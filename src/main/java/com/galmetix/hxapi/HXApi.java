package com.galmetix.hxapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galmetix.net.HXApiCore;
import com.galmetix.net.HXMediaType;
import com.galmetix.net.HXRequest;
import com.galmetix.net.HXRequestBody;
import com.galmetix.net.HXRequestListener;
import com.galmetix.net.NetConfig;
import com.galmetix.net.RequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 网络框架核心代码
 */
public final class HXApi {
    static final String LOG_TAG = "HXApi";

    private static boolean DEBUG = false;

    private final Context mContext;

    private final HXApiCore mApiCore;
    private final ResponseHandler mResponseHandler;

    private static Context sContext = null;
    private static HXApi sInstance = null;
    private static String sUserAgent = null;
    private boolean mUseJson = false;
    private boolean mIsLogin = false;
    private String mUid = "";
    private String mSign = "";
    private String mApp = "";
    private String mSecret = "";
    private final Gson mGson;
    private Map<String, String> mExtraSystemParams = null;
    private int mConnectivityType = 0;
    public static final String DEFAULT_TAG = "tag";

    private HXApi(Context context) {
        mContext = context;
        mApiCore = createApiCore(mContext);
        mGson = new Gson();
        mResponseHandler = new DefaultResponseHandler(mContext, "", "", sUserAgent);
        getConnectivityType(context);

        DEBUG = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        sInitTime = (System.currentTimeMillis() / 1000);
    }

    public void setOnToastListener(ResponseHandler.OnToastListener listener) {
        mResponseHandler.setOnToastListener(listener);
    }

    private OnSignOverdueListener mOnSignOverdueListener;
    public void setOnSignOverdueListener(OnSignOverdueListener listener) {
        mOnSignOverdueListener = listener;
    }
    public void signOverdue() {
        if (mOnSignOverdueListener != null)
            mOnSignOverdueListener.signOverdue();
    }

    private HXApiCore createApiCore(Context context) {
        NetConfig config = new NetConfig();
        config.userAgent = sUserAgent;
        return HXApiCore.getInstance(context, config);
    }

    /**
     * 取得网路类型
     */
    private void getConnectivityType(Context context) {
        NetworkStateHelper helper = NetworkStateHelper.getInstance(context);
        helper.processNetwork();
        mConnectivityType = helper.connectivityType;
        mResponseHandler.setConnectivityType(mConnectivityType);
    }

    public static HXApi getInstance() {
        if (sInstance == null) {
            synchronized (HXApi.class) {
                if (sInstance == null) {
                    sInstance = new HXApi(sContext);
                }
            }
        }
        return sInstance;
    }

    /**
     * 框架初始化使用的context，必须在后续使用前设置
     *
     * @param context ApplicationContext
     */
    public static void setAppContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * 设置User-Agent，必须在后续使用前设置
     *
     * @param context   ApplicationContext
     * @param userAgent User-Agent
     */
    public static void setUserAgent(Context context, String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * 取消网路请求
     *
     * @param context 不可为空
     * @param tag     请求标示id
     */
    public static void cancelRequest(Context context, Object tag) {
        if (tag != null && (tag instanceof Integer) && sInstance != null && sInstance.getExecutor() != null) {
            int id = (Integer) tag;
            sInstance.getExecutor().cancelRequest(id);
        }
    }

    /**
     * @return 验证是否是有效的数据对象
     */
    public static boolean checkData(HXBaseData base) {
        return base != null && base.code == 10000;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * 解析JSON，出错时返回null
     */
    public <T> T decodeSafely(String json, Class<T> clazz) {
        T ret = null;
        Gson gson = getGson();
        if (gson == null) {
            gson = new Gson();
        }
        try {
            ret = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException ex) {
            if (DEBUG) {
                Log.e(LOG_TAG, "decode JSON error: ", ex);
            }
        }
        return ret;
    }

    /**
     * 生成附带系统参数的请求参数
     */
    public Map<String, String> generateSignParamsForWebRequest(Map<String, String> params) {
        return generateRequestParams(params, null, false);
    }

    /**
     * 获得系统参数
     */
    public Map<String, String> getSystemParams() {
        Map<String, String> sp = NetSystemParamsHepler.getInstance(mContext, mApp).getParams(mContext);
        Map<String, String> ret = new HashMap<>();
        if (sp != null) {
            ret.putAll(sp);
        }
        return ret;
    }

    private Map<String, String> generateRequestParams(Map<String, String> params, Map<String, String> additionalParams, boolean isPost) {
        // 系统参数(时间,网络，设备)
        Map<String, String> requestParams = new HashMap<>();
        if (params != null)
            requestParams.putAll(params);
        if (additionalParams != null)
            requestParams.putAll(additionalParams);

        Map<String, String> sParams = NetSystemParamsHepler.getInstance(mContext, mApp).getParams(mContext);
        if (sParams != null) {
            requestParams.putAll(sParams);
        }

        // 临时参数
        if (mExtraSystemParams != null && mExtraSystemParams.size() > 0) {
            requestParams.putAll(mExtraSystemParams);
        }

        // 时间戳，用户uid，sign，token
        requestParams.put("_t", String.valueOf(System.currentTimeMillis() / 1000));
        if (mIsLogin) {
            requestParams.put("_uid", mUid);
            requestParams.put("_sign", mSign);
        }

        String token = "";

        // 获取所有的value拼接字符串
        StringBuilder values = new StringBuilder();
        Map<String, String> treeMap = new TreeMap<>(requestParams);
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            String value = entry.getValue().replace("\u0000", "");
            String key = entry.getKey();
            requestParams.put(key, value);
            int preRoundIndex = key.indexOf("[");
            int lastRoundIndex = key.indexOf("]");
            if ((preRoundIndex == -1 || lastRoundIndex == -1 || lastRoundIndex <= preRoundIndex)) {
                values.append(value);
            }
        }

        requestParams.put("_token", token);

        // POST 时业务参数放在请求体中，从URL参数里移除
        if (isPost && params != null && params.size() > 0) {
            for (Map.Entry<String, String> next : params.entrySet()) {
                if (next != null && next.getKey() != null) {
                    requestParams.remove(next.getKey());
                }
            }
        }

        return requestParams;
    }

    private HXApiCore getExecutor() {
        return mApiCore;
    }

    /**
     * 拼接参数
     */
    private String getUrlWithQueryString(String urlStr, Map<String, String> params, boolean isPost, NetworkEvent event, boolean useHttpDns) {
        if (urlStr != null && !"".equals(urlStr)) {
            if (urlStr.contains(" ")) urlStr = urlStr.trim().replace(" ", "");
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                if (DEBUG)
                    Log.e(LOG_TAG, "Malformed URL: " + urlStr, e);
            }
            if (url != null && event != null) {
                event.mRequestPath = url.getPath();
                if (event.mRequestPath != null && event.mRequestPath.equals(mResponseHandler.getBlockRequestPath())) {
                    return "";
                }
            } else if (event != null) {
                event.mRequestPath = "null";//用于存储非url的值
            }

            if (url == null) {
                return "";
            }
            // 参数值不能为空
            Utils.paramsNullToEmpty(params);

            Map<String, String> tempParams = generateRequestParams(params, null, isPost);
            String preParam = Utils.encodeParameters(tempParams, "UTF-8");
            preParam = preParam.trim();

            String authority = url.getAuthority();
            String protocol = url.getProtocol();
            String newUrlStr = protocol + "://" + authority + url.getPath();

            // 拼接path上参数
            if (!TextUtils.isEmpty(url.getQuery())) {
                newUrlStr += "?" + url.getQuery();
                if (!TextUtils.isEmpty(preParam)) {
                    newUrlStr += "&" + preParam;
                }
            } else if (!TextUtils.isEmpty(preParam)) {
                newUrlStr += "?" + preParam;
            }

            // 拼接"#"
            if (!TextUtils.isEmpty(url.getRef())) {
                newUrlStr += "#" + url.getRef();
            }
            return newUrlStr;
        } else {
            return "";
        }
    }

    /**
     * 补全用参数
     */
    public String makeUrl(String path, Map<String, String> param, boolean isPost) {
        return getUrlWithQueryString(path, param == null ? new HashMap<String, String>() : param, isPost, null, false);
    }

    /**
     * 获取网路连接类型
     */
    public int getConnectivityType() {
        return mConnectivityType;
    }

    /**
     * 设置网路连接类型
     */
    public void setConnectivityType(int connectivityType) {
        mConnectivityType = connectivityType;
        if (mResponseHandler != null)
            mResponseHandler.setConnectivityType(mConnectivityType);
    }

    /**
     * 网络请求
     * 所有请求都可以使用这个方法
     *
     * @return 网路请求的标示符，用以取消对应的请求
     */
    public <T extends HXBaseData> int request(ApiRequest<T> request) {
        int dataType = request.getDataType();
        int method = request.getMethod();
        String url = request.getUrl();
        Class<T> clazz = request.getClazz();
        boolean isShowToast = request.isShowToast();
        boolean isHandleExpire = request.isHandleTokenExpire();
        boolean useHttpDns = request.useHttpDns();

        final boolean isPost = (method == ApiRequest.POST);
        final boolean isGet = (method == ApiRequest.GET);
        boolean isArray = request.isArrayParams();

        Map<String, String> param;
        List<String> arrayParam;
        if (request.getParams() == null) {
            param = new HashMap<>();
        } else {
            param = request.getParams();
        }
        if (request.getArrayParams() == null) {
            arrayParam = new ArrayList<>();
        } else {
            arrayParam = request.getArrayParams();
        }

        final NetworkEvent event = new NetworkEvent();

        if (isGet) {
            if (isArray) {
                event.mRequestSize = (int) Utils.calculateMapSize(arrayParam);
            } else {
                event.mRequestSize = (int) Utils.calculateMapSize(param);
            }
        }

        String newUrl;
        if (isArray) {
            newUrl = url;
            try {
                Uri uri = Uri.parse(url);
                event.mRequestPath = uri.getPath();
            } catch (Exception e) {

            }
        } else {
            newUrl = getUrlWithQueryString(url, param, isPost, event, useHttpDns);
        }

        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, isPost);
        event.mRequestStart = System.currentTimeMillis();

        final HXRequest networkRequest;
        if (isGet) {
            HXRequest.Builder builder = new HXRequest.Builder().get().url(newUrl).tag(requestId).shouldCache(false);
            setHeader(builder, event, newUrl, url);
            networkRequest = builder.build();
        } else {
            String paramsString = isArray ? (arrayParam.size() > 0 ? Utils.encodeParameters(arrayParam, "UTF-8") : "") : ((param.size() > 0) ? Utils.encodeParameters(param, "UTF-8") : "");
            HXRequest.Builder builder = new HXRequest.Builder().post(HXRequestBody.create(HXMediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), paramsString)).url(newUrl).tag(requestId).shouldCache(false);
            setHeader(builder, event, newUrl, url);
            networkRequest = builder.build();
        }

        if (dataType == ApiRequest.TYPE_DATA) {
            UICallback<T> uiCallback = request.getUiCallback();
            RequestCallback<T> callback = new RequestCallback<T>() {
                @Override
                public void onFailed(int code, String msg) {
                    if (!getExecutor().resendRequest(requestId, false)) {
                        mResponseHandler.handleErrorResponse(networkRequest, code, msg, isShowToast, uiCallback, event);
                    }
                }

                @Override
                public void onResponse(T response) {
                    if (!mResponseHandler.handleResponse(response, isShowToast, uiCallback, event, isHandleExpire)) {
                        getExecutor().finishRequest(requestId);
                    } else {
                        getExecutor().resendRequest(requestId, true);
                    }
                }
            };

            getExecutor().enqueueTyped(requestId, networkRequest, clazz, callback, requestListener, true);
        } else {
            UIRawCallback uiRawCallback = request.getStrCallback();
            RequestCallback<String> rawCallback = new RequestCallback<String>() {
                @Override
                public void onFailed(int code, String msg) {
                    mResponseHandler.handleErrorResponse(networkRequest, code, msg, isShowToast, uiRawCallback, event);
                }

                @Override
                public void onResponse(final String response) {

                    HXBaseData baseData = null;
                    try {
                        baseData = getGson().fromJson(response, HXBaseData.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mResponseHandler.handleResponse(baseData, isShowToast, new UICallback<HXBaseData>() {
                        @Override
                        public void onSuccess(HXBaseData data) {
                            if (uiRawCallback != null)
                                uiRawCallback.onSuccess(response);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            if (uiRawCallback != null)
                                uiRawCallback.onFailed(code, msg);
                        }
                    }, event, isHandleExpire);
                }
            };

            getExecutor().enqueueString(requestId, networkRequest, rawCallback, requestListener, false);
        }
        return requestId;
    }

    /**
     * 初始化时间（秒）
     */
    public static long sInitTime;

    @Deprecated
    public <T extends HXBaseData> int get(String path, Map<String, String> param, Class<T> t, UICallback<T> callback) {
        return get(path, param, t, true, callback, true);
    }

    @Deprecated
    public <T extends HXBaseData> int get(String path, Map<String, String> param, Class<T> t, boolean showToast, UICallback<T> callback) {
        return get(path, param, t, showToast, callback, true);
    }

    @Deprecated
    public <T extends HXBaseData> int get(String path, Map<String, String> param, Class<T> t, boolean showToast, UICallback<T> callback,
                                          boolean handleTokenExpire) {
        ApiRequest.Builder<T> builder = new ApiRequest.Builder<>(ApiRequest.TYPE_DATA);
        builder.method(ApiRequest.GET).url(path).params(param).clazz(t).showToast(showToast).uiCallback(callback)
                .handleTokenExpire(handleTokenExpire);
        ApiRequest<T> apiRequest = builder.build();
        return request(apiRequest);
    }

    /**
     * 同步直接返回对象
     */
    public <T extends HXBaseData> T get(String path, Map<String, String> param, Class<T> t, long timeout)
            throws TimeoutException, InterruptedException, ExecutionException {
        final NetworkEvent event = new NetworkEvent();
        if (mUseJson && DEBUG) {
            if (param == null) {
                param = new HashMap<>();
            }
            param.put("_json", "1");
        }
        String newUrl = getUrlWithQueryString(path, param, false, event, true);
        final int requestId = getExecutor().generateRequestId();
        HXRequest.Builder builder = new HXRequest.Builder().get().url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();
        return getExecutor().performSyncRequest(networkRequest, t, timeout);
    }

    /**
     * 同步直接返回对象，不附加系统参数
     */
    public <T extends HXBaseData> T getWithoutSystemParams(String path, Map<String, String> param, Class<T> t, long timeout)
            throws TimeoutException, InterruptedException, ExecutionException {
        final NetworkEvent event = new NetworkEvent();
        if (mUseJson && DEBUG) {
            if (param == null) {
                param = new HashMap<>();
            }
            param.put("_json", "1");
        }
        String newUrl = path + "?" + Utils.encodeParameters(param, "UTF-8");
        final int requestId = getExecutor().generateRequestId();
        HXRequest.Builder builder = new HXRequest.Builder().get().url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();
        return getExecutor().performSyncRequest(networkRequest, t, timeout);
    }

    @Deprecated
    public int get(String path, Map<String, String> param, UIOriginalCallback callback) {
        return get(path, param, true, callback, true);
    }

    @Deprecated
    public int get(String path, Map<String, String> param, boolean tip, UIOriginalCallback callback) {
        return get(path, param, tip, callback, true);
    }

    @Deprecated
    public int get(String path, Map<String, String> param, boolean tip, final UIOriginalCallback callback,
                   final boolean handleTokenExpire) {
        final NetworkEvent event = new NetworkEvent();
        event.mRequestSize = (int) Utils.calculateMapSize(param);
        param = param == null ? new HashMap<>() : param;
        String newUrl = getUrlWithQueryString(path, param, false, event, true);
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, false);
        event.mRequestStart = System.currentTimeMillis();
        HXRequest.Builder builder = new HXRequest.Builder().get().url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();
        RequestCallback<String> rawCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int code, String msg) {
                if (!getExecutor().resendRequest(requestId, false)) {
                    mResponseHandler.handleErrorResponse(networkRequest, code, msg, tip, callback, event);
                }
            }

            @Override
            public void onResponse(final String response) {
                if (!mResponseHandler.handleUnpackResponse(response, tip, callback, event, handleTokenExpire)) {
                    getExecutor().finishRequest(requestId);
                } else {
                    getExecutor().resendRequest(requestId, true);
                }
            }
        };
        getExecutor().enqueueString(requestId, networkRequest, rawCallback, requestListener, true);
        return requestId;
    }

    @Deprecated
    public int get(String path, Map<String, String> param, boolean tip, UIRawCallback strCallback) {
        return get(path, param, tip, strCallback, true);
    }

    @Deprecated
    public int get(String path, Map<String, String> param, boolean tip, UIRawCallback strCallback, boolean handleTokenExpire) {
        ApiRequest.Builder<?> builder = new ApiRequest.Builder<>(ApiRequest.STR_DATA);
        builder.method(ApiRequest.GET).url(path).params(param).showToast(tip).strCallback(strCallback).handleTokenExpire(handleTokenExpire);
        ApiRequest<?> request = builder.build();
        return request(request);
    }

    @Deprecated
    public <T extends HXBaseData> int post(String path, Map<String, String> param, Class<T> t, UICallback<T> callback) {
        return post(path, param, t, true, callback, true);
    }

    @Deprecated
    public <T extends HXBaseData> int post(String path, Map<String, String> param, Class<T> t, boolean tip, UICallback<T> callback) {
        return post(path, param, t, tip, callback, true);
    }

    @Deprecated
    public <T extends HXBaseData> int post(String path, Map<String, String> param, Class<T> t, boolean tip,
                                           UICallback<T> callback, boolean handleTokenExpire) {
        ApiRequest.Builder<T> builder = new ApiRequest.Builder<>(ApiRequest.TYPE_DATA);
        builder.method(ApiRequest.POST).url(path).params(param).clazz(t).showToast(tip).uiCallback(callback)
                .handleTokenExpire(handleTokenExpire);
        ApiRequest<T> apiRequest = builder.build();
        return request(apiRequest);
    }

    @Deprecated
    public <T extends HXBaseData> int post(String url, List<String> arrayParams, Class<T> t, boolean tip, UICallback<T> callback) {
        ApiRequest.Builder<T> builder = new ApiRequest.Builder<>(ApiRequest.TYPE_DATA);
        builder.method(ApiRequest.POST).url(url).setArrayParams(arrayParams).arrayParams(true).clazz(t).showToast(tip)
                .uiCallback(callback).handleTokenExpire(true);
        ApiRequest<T> apiRequest = builder.build();
        return request(apiRequest);
    }

    @Deprecated
    public int post(String path, Map<String, String> param, final UIOriginalCallback callback) {
        return post(path, param, true, callback, true);
    }

    @Deprecated
    public int post(String path, Map<String, String> param, boolean showToast, final UIOriginalCallback callback) {
        return post(path, param, showToast, callback, true);
    }

    @Deprecated
    public int post(String path, Map<String, String> param, boolean showToast, final UIOriginalCallback callback, boolean handleTokenExpire) {
        final NetworkEvent event = new NetworkEvent();
        if (param == null) {
            param = new HashMap<>();
        }
        final String newUrl = getUrlWithQueryString(path, param, true, event, true);
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, true);
        event.mRequestStart = System.currentTimeMillis();
        HXRequest.Builder builder = new HXRequest.Builder().post(HXRequestBody.create(HXMediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), Utils.encodeParameters(param, "UTF-8"))).url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();

        RequestCallback<String> rawCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int code, String msg) {
                if (!getExecutor().resendRequest(requestId, false)) {
                    mResponseHandler.handleErrorResponse(networkRequest, code, msg, showToast, callback, event);
                }
            }

            @Override
            public void onResponse(String response) {
                if (!mResponseHandler.handleUnpackResponse(response, showToast, callback, event, handleTokenExpire)) {
                    getExecutor().finishRequest(requestId);
                } else {
                    getExecutor().resendRequest(requestId, true);
                }
            }
        };

        getExecutor().enqueueString(requestId, networkRequest, rawCallback, requestListener, true);
        return requestId;
    }

    @Deprecated
    public int post(String url, List<String> array, boolean showToast, final UIOriginalCallback callback, boolean handleTokenExpire) {
        final NetworkEvent event = new NetworkEvent();
        List<String> params = array == null ? new ArrayList<>() : array;
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, true);
        event.mRequestStart = System.currentTimeMillis();
        HXRequest.Builder builder = new HXRequest.Builder().post(HXRequestBody.create(HXMediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), Utils.encodeParameters(params, "UTF-8"))).url(url).tag(requestId).shouldCache(false);
        setHeader(builder, event, url, url);
        final HXRequest networkRequest = builder.build();

        RequestCallback<String> rawCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int code, String msg) {
                if (!getExecutor().resendRequest(requestId, false)) {
                    mResponseHandler.handleErrorResponse(networkRequest, code, msg, showToast, callback, event);
                }
            }

            @Override
            public void onResponse(String response) {
                if (!mResponseHandler.handleUnpackResponse(response, showToast, callback, event, handleTokenExpire)) {
                    getExecutor().finishRequest(requestId);
                } else {
                    getExecutor().resendRequest(requestId, true);
                }
            }
        };

        getExecutor().enqueueString(requestId, networkRequest, rawCallback, requestListener, true);
        return requestId;
    }

    @Deprecated
    public int post(String path, Map<String, String> param, boolean showToast, UIRawCallback strCallback) {
        return post(path, param, showToast, strCallback, true);
    }

    @Deprecated
    public int post(String path, Map<String, String> param, boolean showToast, UIRawCallback strCallback, boolean handleTokenExpire) {
        ApiRequest.Builder<?> builder = new ApiRequest.Builder<>(ApiRequest.STR_DATA);
        builder.method(ApiRequest.POST)
.url(path).params(param).showToast(showToast).strCallback(strCallback).handleTokenExpire(handleTokenExpire);
        ApiRequest<?> request = builder.build();
        return request(request);
    }

    public <T extends HXBaseData> int postImage(String path, String fileName, Bitmap bitmap, int quality, Map<String, String> param, Class<T> t, UICallback<T> callback) {
        return postImage(path, fileName, bitmap, quality, param, t, true, callback, true);
    }

    public <T extends HXBaseData> int postImage(String path, String fileName, Bitmap bitmap,
                                                int quality, Map<String, String> param,
                                                Class<T> t, boolean showToast,
                                                UICallback<T> callback) {
        return postImage(path, fileName, bitmap, quality, param, t, showToast, callback, true);
    }

    public int postJsonContent(String url, JSONObject json) {
        final int requestId = getExecutor().generateRequestId();
        String jsonContent = json == null ? "" : json.toString();
        HXMediaType mediaType = HXMediaType.parse("application/json");
        HXRequestBody body = HXRequestBody.create(mediaType, jsonContent);
        final HXRequest networkRequest = new HXRequest.Builder().post(body).url(url).tag(requestId).shouldCache(false).build();
        getExecutor().enqueueJsonRequest(networkRequest, new RequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onFailed(int code, String msg) {

            }
        });
        return requestId;
    }

    public <T extends HXBaseData> int postImage(String path, String fileName, Bitmap bitmap,
                                                int quality, Map<String, String> param,
                                                Class<T> t, boolean showToast,
                                                final UICallback<T> callback,
                                                final boolean handleTokenExpire) {
        final NetworkEvent event = new NetworkEvent();

        if (param == null) {
            param = new HashMap<>();
        }

        if (mUseJson && DEBUG) {
            param.put("_json", "1");
        }
        final String newUrl = getUrlWithQueryString(path, param, true, event, true);
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, true);
        event.mRequestStart = System.currentTimeMillis();

        BitmapMultipart part = BitmapMultipartBuilder.makeBitmapMultipart(fileName, bitmap);
        List<BitmapMultipart> list = new ArrayList<>(1);
        if (part != null)
            list.add(part);
        HXRequestBody postBodyImpl = BitmapMultipartBuilder.makePostImageRequestBody(param, list, quality);
        HXRequest.Builder builder = new HXRequest.Builder().post(postBodyImpl).url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();

        RequestCallback<T> amCallback = new RequestCallback<T>() {
            @Override
            public void onFailed(int code, String msg) {
                mResponseHandler.handleErrorResponse(null, code, msg, showToast, callback, event);
            }

            @Override
            public void onResponse(T response) {
                mResponseHandler.handleResponse(response, showToast, callback, event, handleTokenExpire);
            }
        };
        getExecutor().enqueueTyped(requestId, networkRequest, t, amCallback, requestListener, false);
        return requestId;
    }

    public <T extends HXBaseData> int postMultiImages(String path, Map<String, String> param,
                                                      List<BitmapMultipart> list,
                                                      int quality, Class<T> t,
                                                      boolean showToast,
                                                      final UICallback<T> callback,
                                                      final boolean handleTokenExpire) {


        final NetworkEvent event = new NetworkEvent();
        if (param == null) {
            param = new HashMap<>();
        }

        if (mUseJson && DEBUG) {
            param.put("_json", "1");
        }
        final String newUrl = getUrlWithQueryString(path, param, true, event, true);
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, true);
        event.mRequestStart = System.currentTimeMillis();

        HXRequestBody postBodyImpl = BitmapMultipartBuilder.makePostImageRequestBody(param, list, quality);
        HXRequest.Builder builder = new HXRequest.Builder().post(postBodyImpl).url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();

        RequestCallback<T> amCallback = new RequestCallback<T>() {
            @Override
            public void onFailed(int code, String msg) {
                mResponseHandler.handleErrorResponse(null, code, msg, showToast, callback, event);
            }

            @Override
            public void onResponse(T response) {
                mResponseHandler.handleResponse(response, showToast, callback, event, handleTokenExpire);
            }
        };
        getExecutor().enqueueTyped(requestId, networkRequest, t, amCallback, requestListener, false);
        return requestId;
    }

    @Deprecated
    public int postImage(String path, String fileName, Bitmap bitmap, int quality, Map<String, String> param,
                         boolean showToast, final UIOriginalCallback callback, boolean handleTokenExpire) {

        final NetworkEvent event = new NetworkEvent();
        if (param == null) {
            param = new HashMap<>();
        }
        final String newUrl = getUrlWithQueryString(path, param, true, event, true);
        final int requestId = getExecutor().generateRequestId();
        final HXRequestListener requestListener = newRequestListener(event, true);
        event.mRequestStart = System.currentTimeMillis();

        BitmapMultipart part = BitmapMultipartBuilder.makeBitmapMultipart(fileName, bitmap);
        List<BitmapMultipart> list = new ArrayList<>(1);
        if (part != null)
            list.add(part);
        HXRequestBody postBodyImpl = BitmapMultipartBuilder.makePostImageRequestBody(param, list, quality);
        HXRequest.Builder builder = new HXRequest.Builder().post(postBodyImpl).url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();

        RequestCallback<String> rawCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int code, String msg) {
                mResponseHandler.handleErrorResponse(null, code, msg, showToast, callback, event);
            }

            @Override
            public void onResponse(String response) {
                mResponseHandler.handleUnpackResponse(response, showToast, callback, event, handleTokenExpire);
            }
        };

        getExecutor().enqueueString(requestId, networkRequest, rawCallback, requestListener, false);
        return requestId;
    }

    public int postForByte(String path, Map<String, String> param, final UICallback<byte[]> callback) {
        final NetworkEvent event = new NetworkEvent();
        final String newUrl = getUrlWithQueryString(path, param, true, event, true);
        final int requestId = getExecutor().generateRequestId();
        HXRequest.Builder builder = new HXRequest.Builder().post(HXRequestBody.create(HXMediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), (param != null && param.size() > 0) ? Utils.encodeParameters(param, "UTF-8") : "")).url(newUrl).tag(requestId).shouldCache(false);
        setHeader(builder, event, newUrl, path);
        final HXRequest networkRequest = builder.build();
        event.mRequestStart = System.currentTimeMillis();
        getExecutor().enqueueByte(networkRequest, new RequestCallback<byte[]>() {
            @Override
            public void onFailed(int code, String msg) {
                event.mSysCode = code;
                event.mRequestStop = System.currentTimeMillis();
                mResponseHandler.handleErrorResponse(null, code, msg, false, callback, event);
            }

            @Override
            public void onResponse(byte[] response) {
                event.mSysCode = 200;
                event.mRequestStop = System.currentTimeMillis();
                mResponseHandler.stats(event, 0, "");
                if (callback != null)
                    callback.onSuccess(response);
            }
        }, null);
        return requestId;
    }

    /**
     * 设置app、secret及错误提示文案
     */
    public void setApp(String app, String secret, String connectErrMsg, String serverErrMsg) {
        mApp = app == null ? "" : app;
        mSecret = secret == null ? "" : secret;
        mResponseHandler.setNetErrorMsg(connectErrMsg == null ? "" : connectErrMsg);
        mResponseHandler.setServerErrorMsg(serverErrMsg == null ? "" : serverErrMsg);
    }

    // 附加更多系统参数
    public void setExtraSystemParams(Map<String, String> params) {
        mExtraSystemParams = params;
    }

    /**
     * 设置用户信息
     *
     * @param isLogin 是否已经登录
     * @param uid     用户id
     * @param sign    登录凭证
     */
    public void setUserInfo(boolean isLogin, String uid, String sign) {
        mIsLogin = isLogin && !TextUtils.isEmpty(uid);
        mUid = uid;
        mSign = sign;
    }

    /**
     * 设置 Header
     */
    private void setHeader(HXRequest.Builder requestBuilder, final NetworkEvent event, String requestUrlStr,String originUrlStr) {
        if (!TextUtils.isEmpty(event.mAuthority)) {
            requestBuilder.addHeader("Host", event.mAuthority);
        }
    }

    /**
     * 创建请求监听
     */
    private HXRequestListener newRequestListener(@NonNull final NetworkEvent event, final boolean isPost) {

        return new HXRequestListener() {
            @Override
            public void onStart(long startTime, long requestSize) {
                if (isPost)
                    event.mRequestSize = (int) requestSize;
            }

            @Override
            public void onRequestHeader(Map<String, String> header) {
                event.mRequestHeaders = header;
            }

            @Override
            public void onEnd(int statusCode, long endTime, long responseSize) {
                event.mSysCode = statusCode;
                event.mRequestStop = endTime;
                event.mResponseSize = (int) responseSize;
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {
                event.mResponseHeaders = headers;

            }
        };
    }

    private static native String apkSignature(Context context, String signature);

    private static native String checksum(String value, Map<String, String> params);

    private static native String generateUrlTokenNative(String url, String params, Context context);

    public interface OnSignOverdueListener {
        void signOverdue();
    }
}
