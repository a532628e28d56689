/*
 * Holds the settings for network requests: app id and secret, extra system parameters, network and
 * server error messages, and response code groups for success, server error, invalid sign, loop
 * sending and blocked requests. Instances are made only through the nested Builder, whose defaults
 * and null handling fill every field. The fields are package-private and final, so classes in
 * com.galmetix.hxapi read them directly. The code arrays are never null; extraSystemParams and the
 * two messages can be.
 */
package com.galmetix.hxapi;

import java.util.Map;

/**
 * 请求网络配置类
 */
public final class ApiConfiguration {
    final String app;
    final String secret;
    final Map<String, String> extraSystemParams;
    final String netErrorMsg;
    final String serverErrorMsg;
    final int[] successCodeArray;
    final int[] serverErrorCodeArray;
    final int[] invalidSignCodeArray;
    final int[] loopSendingCodeArray;
    final int[] blockRequestCodeArray;

    /**
     * The arrays and the map are stored by reference. Later changes the caller makes to the same
     * array or map objects show up in this configuration.
     */
    private ApiConfiguration(final Builder builder) {
        app = builder.app;
        secret = builder.secret;
        extraSystemParams = builder.extraSystemParams;
        netErrorMsg = builder.netErrorMsg;
        serverErrorMsg = builder.serverErrorMsg;
        successCodeArray = builder.successCodeArray;
        serverErrorCodeArray = builder.serverErrorCodeArray;
        invalidSignCodeArray = builder.invalidSignCodeArray;
        loopSendingCodeArray = builder.loopSendingCodeArray;
        blockRequestCodeArray = builder.blockRequestCodeArray;
    }

    public static class Builder {
        /**
         * A single zero-length array is shared as the default for every code group. It has no
         * elements, so sharing it cannot carry values between builders.
         */
        private static final int[] EMPTY_INT_ARRAY = new int[0];
        private String app = "";
        private String secret = "";
        /**
         * Defaults to null, and the setter stores null as given.
         */
        private Map<String, String> extraSystemParams = null;
        private String netErrorMsg = "";
        private String serverErrorMsg = "";
        private int[] successCodeArray = EMPTY_INT_ARRAY;
        private int[] serverErrorCodeArray = EMPTY_INT_ARRAY;
        private int[] invalidSignCodeArray = EMPTY_INT_ARRAY;
        private int[] loopSendingCodeArray = EMPTY_INT_ARRAY;
        private int[] blockRequestCodeArray = EMPTY_INT_ARRAY;

        public Builder setApp(final String app) {
            // A null app becomes "", so the field is never null.
            this.app = app == null ? "" : app;
            return this;
        }

        public Builder setSecret(final String secret) {
            this.secret = secret == null ? "" : secret;
            return this;
        }

        public Builder setExtraSystemParams(final Map<String, String> extraSystemParams) {
            this.extraSystemParams = extraSystemParams;
            return this;
        }

        public Builder setNetErrorMsg(final String netErrorMsg) {
            // Unlike app and secret, a null message is stored as null; the default is "".
            this.netErrorMsg = netErrorMsg;
            return this;
        }

        public Builder setServerErrorMsg(final String serverErrorMsg) {
            this.serverErrorMsg = serverErrorMsg;
            return this;
        }

        public Builder setSuccessCodeArray(final int[] successCodeArray) {
            // Null resets the group to empty. For example, setSuccessCodeArray(null) after
            // setSuccessCodeArray(new int[]{0}) leaves no success codes.
            this.successCodeArray = successCodeArray == null ? EMPTY_INT_ARRAY : successCodeArray;
            return this;
        }

        public Builder setServerErrorCodeArray(final int[] serverErrorCodeArray) {
            this.serverErrorCodeArray = serverErrorCodeArray == null ? EMPTY_INT_ARRAY : serverErrorCodeArray;
            return this;
        }

        public Builder setInvalidSignCodeArray
(final int[] invalidSignCodeArray) {
            this.invalidSignCodeArray = invalidSignCodeArray == null ? EMPTY_INT_ARRAY : invalidSignCodeArray;
            return this;
        }

        public Builder setLoopSendingCodeArray(final int[] loopSendingCodeArray) {
            this.loopSendingCodeArray = loopSendingCodeArray == null ? EMPTY_INT_ARRAY : loopSendingCodeArray;
            return this;
        }

        public Builder setBlockRequestCodeArray(final int[] blockRequestCodeArray) {
            this.blockRequestCodeArray = blockRequestCodeArray == null ? EMPTY_INT_ARRAY : blockRequestCodeArray;
            return this;
        }

        /**
         * Each call creates a new configuration from the builder's current values. Configurations
         * built from the same builder share its array and map references.
         */
        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
