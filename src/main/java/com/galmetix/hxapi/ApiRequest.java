/*
 * Describes one API call for other code to execute: the result type, GET or POST, the url, params,
 * the target data class, flags for HttpDNS, toasts, token expiry and long saving, array
 * parameters, and a typed and a raw callback. Values are set once through Builder, which replaces
 * out-of-range constants and a null url with defaults. The request itself exposes only getters.
 */
package com.galmetix.hxapi;

import java.util.List;
import java.util.Map;

public final class ApiRequest<T extends HXBaseData> {
    /**
     * Allowed dataType values; Builder turns any other number into TYPE_DATA.
     */
    public static final int TYPE_DATA = 0;
    public static final int STR_DATA = 1;

    /**
     * Allowed method values; Builder turns any other number into GET.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    private final int dataType;
    private final int method;
    private final String url;
    private final Map<String, String> params;
    private final Class<T> clazz;
    private final boolean useHttpDns;
    private final boolean showToast;
    private final boolean handleTokenExpire;
    private final boolean isLongSave;
    private final boolean isArrayParams;
    private final List<String> arrayParams;
    private final UICallback<T> uiCallback;
    private final UIRawCallback strCallback;

    /**
     * Copies every builder field. The params map and the arrayParams list are kept by reference,
     * not copied.
     */
    private ApiRequest(final Builder builder) {
        this.dataType = builder.dataType;
        this.method = builder.method;
        this.url = builder.url;
        this.params = builder.params;
        this.clazz = builder.clazz;
        this.useHttpDns = builder.useHttpDns;
        this.showToast = builder.showToast;
        this.handleTokenExpire = builder.handleTokenExpire;
        this.isLongSave = builder.isLongSave;
        this.isArrayParams = builder.isArrayParams;
        this.arrayParams = builder.arrayParams;
        this.uiCallback = builder.uiCallback;
        this.strCallback = builder.strCallback;
    }

    public int getDataType() {
        return this.dataType;
    }

    public int getMethod() {
        return this.method;
    }

    public String getUrl() {
        return this.url;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public Class<T> getClazz() {
        return this.clazz;
    }

    public boolean useHttpDns() {
        return this.useHttpDns;
    }

    public boolean isShowToast() {
        return this.showToast;
    }

    public boolean isArrayParams() {
        return isArrayParams;
    }

    public List<String> getArrayParams() {
        return arrayParams;
    }

    public boolean isHandleTokenExpire() {
        return handleTokenExpire;
    }

    public boolean isLongSave() {
        return isLongSave;
    }

    public UICallback<T> getUiCallback() {
        return this.uiCallback;
    }

    public UIRawCallback getStrCallback() {
        return strCallback;
    }

    /**
     * dataType is fixed when the builder is created. The other fields start with the defaults set
     * in the constructor and can be changed by chained calls.
     */
    public static class Builder<T extends HXBaseData> {
        private final int dataType;
        private int method;
        private String url;
        private Map<String, String> params;
        private Class<T> clazz;
        private boolean useHttpDns;
        private boolean showToast;
        private boolean handleTokenExpire;
        private boolean isLongSave;
        private boolean isArrayParams;
        private List<String> arrayParams;
        private UICallback<T> uiCallback;
        private UIRawCallback strCallback;

        /**
         * Normalises the type, so new Builder(5) gives TYPE_DATA and new Builder(1) gives
         * STR_DATA.
         */
        public Builder(final int dataType) {
            switch (dataType) {
                case TYPE_DATA:
                    this.dataType = TYPE_DATA;
                    break;
                case STR_DATA:
                    this.dataType = STR_DATA;
                    break;
                default:
                    this.dataType = TYPE_DATA;
                    break;
            }
            // HttpDNS, toasts and token-expiry handling are on by default. isArrayParams,
            // arrayParams and strCallback are not set here, so they keep Java's defaults of false
            // and null.
            this.method = GET;
            this.url = "";
            this.params = null;
            this.clazz = null;
            this.useHttpDns = true;
            this.showToast = true;
            this.handleTokenExpire = true;
            this.isLongSave = false;
            this.uiCallback = null;
        }

        public Builder method(final int method) {
            // Any value other than GET or POST falls back to GET; for example, method(2) gives
            // GET.
            switch (method) {
                case GET:
                    this.method = GET;
                    break;
                case POST:
                    this.method = POST;
                    break;
                default:
                    this.method = GET;
                    break;
            }
            return this;
        }

        public Builder url(final String url) {
            // A null url becomes "", so getUrl never returns null.
            this.url = url == null ? "" : url;
            return this;
        }

        public Builder params(final Map<String, String> params) {
            // Stored as given; a null map stays null.
            this.params = params;
            return this;
        }

        public Builder clazz(final Class<T> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder useHttpDns(final boolean useHttpDns) {
            this.useHttpDns = useHttpDns;
            return this;
        }

        public Builder showToast(final boolean showToast) {
            this.showToast = showToast;
            return this;
        }

        public Builder handleTokenExpire(boolean handleTokenExpire) {
            this.handleTokenExpire = handleTokenExpire;
            return this;
        }

        public Builder isLongSave(boolean isLongSave) {
            this.isLongSave = isLongSave;
            return this;
        }

        public Builder uiCallback(final UICallback<T> uiCallback) {
            this.uiCallback = uiCallback;
            return this;
        }

        public Builder strCallback(final UIRawCallback strCallback) {
            this.strCallback = strCallback;
            return this;
        }

        /**
         * Sets only the flag. The list itself comes from setArrayParams, and the two are set
         * independently.
         */
        public Builder arrayParams(final boolean isArrayParams) {
            this.isArrayParams = isArrayParams;
            return this;
        }

        public Builder setArrayParams(final List<String> arrayParams) {
            this.arrayParams = arrayParams;
            return this;
        }

        /**
         * The return type is the raw ApiRequest, so assigning the result to ApiRequest<T> is an
         * unchecked conversion. Each call creates a new request from the builder's current values.
         */
        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }
}
