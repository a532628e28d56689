package com.galmetix.hxapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressWarnings("all")
public class NetworkStateHelper {
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    private final WifiManager mWifiManager;

    /**
     * {@link #connectivityType} is this value if the cellular network class is unknown.
     */
    public static final int NETWORK_CLASS_UNKNOWN = 0;

    /**
     * {@link #connectivityType} is this value if cellular network is 2G.
     */
    public static final int NETWORK_CLASS_2_G = 1;

    /**
     * {@link #connectivityType} is this value if cellular network is 3G.
     */
    public static final int NETWORK_CLASS_3_G = 2;

    /**
     * {@link #connectivityType} is this value if cellular network is 4G.
     */
    public static final int NETWORK_CLASS_4_G = 3;

    /**
     * {@link #connectivityType} is this value if wifi network is available.
     */
    public static final int NETWORK_CLASS_WIFI = 4;

    private static NetworkStateHelper sInstance = null;

    /**
     * The current connectivity type of this device.
     */
    public int connectivityType = NETWORK_CLASS_UNKNOWN;

    /**
     * Wifi is availabe or not.
     */
    public boolean isWifi = false;

    /**
     * Wifi is connected or not.
     */
    public boolean isWifiConnected = false;

    /**
     * Cellular network is availabe or not.
     */
    public boolean isCellular = false;

    /**
     * Cellular network is connected or not.
     */
    public boolean isCellularConnected = false;

    /**
     * Name of current cellular network carrier.
     */
    public String carrierName = null;

    /**
     * The class of cellular network type.
     */
    public String networkClass = null;

    /**
     * The IPv4 of Wifi network.
     */
    public String ipAddress = null;

    private NetworkStateHelper(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Keeps the application context, not the one passed in, so the static instance does not hold
     * an Activity. Only the first caller's context is used; later contexts are ignored.
     */
    public static NetworkStateHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NetworkStateHelper.class) {
                if (sInstance == null) {
                    sInstance = new NetworkStateHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Refresh the network state field of this class.
     */
    public void processNetwork() {
        // Any exception from the system services is printed and swallowed, which can leave the
        // fields partly updated.
        try {
            if (mConnectivityManager != null) {
                final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

                // Only one network is active at a time, so at most one of the wifi and cellular
                // branches runs. With no active network both flags become false.
                this.isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
                this.isWifiConnected = this.isWifi && info.getState() == NetworkInfo.State.CONNECTED;
                if (this.isWifi) {
                    this.connectivityType = NETWORK_CLASS_WIFI;
                }

                // connectivityType, carrierName, networkClass and ipAddress are never reset here.
                // When a branch does not run, they keep their values from an earlier call.
                this.isCellular = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
                this.isCellularConnected = this.isCellular && info.getState() == NetworkInfo.State.CONNECTED;
                if (this.isCellular) {
                    this.carrierName = mTelephonyManager.getNetworkOperatorName();

                    final int networkType = mTelephonyManager.getNetworkType();
                    // This overwrites connectivityType with the cellular class. Any type that
                    // getNetworkClass does not list maps to NETWORK_CLASS_UNKNOWN and the label
                    // "UNKNOWN".
                    this.connectivityType = getNetworkClass(networkType);
                    switch (this.connectivityType) {
                        case NETWORK_CLASS_2_G:
                            this.networkClass = "2G";
                            break;
                        case NETWORK_CLASS_3_G:
                            this.networkClass = "3G";
                            break;
                        case NETWORK_CLASS_4_G:
                            this.networkClass = "4G";
                            break;
                        case NETWORK_CLASS_UNKNOWN:
                        default:
                            this.networkClass = "UNKNOWN";
                            break;
                    }
                }
            }

            if (this.isWifi && mWifiManager != null) {
                final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                final int ip = wifiInfo.getIpAddress();

                // The int address is little-endian
                final byte[] intAddress = {(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff),
                        (byte) (ip >> 24 & 0xff)};
                // getByAddress only rejects arrays of illegal length, so with four bytes the catch
                // is not reached. ipAddress is set only on wifi.
                try {
                    final InetAddress inetAddress = InetAddress.getByAddress(intAddress);
                    if (inetAddress != null) {
                        this.ipAddress = inetAddress.getHostAddress();

                    }
                } catch (final UnknownHostException ex) {
                }
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get network class of input networkType
     *
     * @param networkType the value of networkType
     * @return related class enum, return {@link #NETWORK_CLASS_UNKNOWN} if
     * networkType is unknown.
     */
    public static int getNetworkClass(final int networkType) {
        // Only the types listed below map to a class. Every other value, including
        // NETWORK_TYPE_UNKNOWN, falls through to NETWORK_CLASS_UNKNOWN.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NETWORK_CLASS_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_CLASS_4_G;
        }
        return NETWORK_CLASS_UNKNOWN;
    }

    /**
     * Wrapper the carrier name with its class. We supports 3 carriers in China
     * now: 中国移动, 中国联通, 中国电信.
     *
     * @return wrapped carrier name, or input carrier name if it's unknown.
     * Return empty string if input carrier name is null.
     */
    public static String getCustomCarrierName(String carrierName, String networkClass) {
        // A null carrier returns "", and a null class is appended as "". Chinese names are
        // compared after trimming. Two of the Latin names are compared with all spaces removed and
        // case ignored, so "China Mobile" matches the first. The hyphenated one is compared after
        // trimming only. An unrecognised name is returned unchanged and untrimmed.
        if (carrierName == null) {
            carrierName = "";
        } else {
            if (networkClass == null) {
                networkClass = "";
            }
            if ("中国移动".equals(carrierName.trim()) || "CHINAMOBILE".equalsIgnoreCase(carrierName.replaceAll(" ", ""))) {
                carrierName = "中国移动" + networkClass;
            } else if ("中国联通".equals(carrierName.trim()) || "CHN-UNICOM".equalsIgnoreCase(carrierName.trim())) {
                carrierName = "中国联通" + networkClass;
            } else if ("中国电信".equals(carrierName.trim()) || "CHINATELECOM".equalsIgnoreCase(carrierName.replaceAll(" ", ""))) {
                carrierName = "中国电信" + networkClass;
            }
        }
        return carrierName;
    }

    /**
     * Get number of input carrier name
     *
     * @return 0 for 中国移动, 1 for 中国联通, 2 for 中国电信, -1 otherwise
     */
    public static int getCarrierNo(String carrierName) {
        // Uses the same matching as getCustomCarrierName, so changes must be made in both. Pass
        // the raw operator name: a wrapped name with a class suffix such as "4G" matches nothing
        // and gives -1. Null or empty also gives -1.
        int carrierNo = -1;
        if (!TextUtils.isEmpty(carrierName)) {
            if ("中国移动".equals(carrierName.trim()) || "CHINAMOBILE".equalsIgnoreCase(carrierName.replaceAll(" ", ""))) {
                carrierNo = 0;
            } else if ("中国联通".equals(carrierName.trim()) || "CHN-UNICOM".equalsIgnoreCase(carrierName.trim())) {
                carrierNo = 1;
            } else if ("中国电信".equals(carrierName.trim()) || "CHINATELECOM".equalsIgnoreCase(carrierName.replaceAll(" ", ""))) {
                carrierNo = 2;
            }
        }
        return carrierNo;
    }
}
