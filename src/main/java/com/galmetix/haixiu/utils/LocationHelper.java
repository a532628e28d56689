/*
 * Wraps one shared Baidu LocationClient set up for high-accuracy, repeating fixes with address
 * data. Each fix is reported to a single registered GetLocationListener as a "province city"
 * string or a failure message. A caller uses getInstance, then setGetLocationListener, then
 * startLocation, and stopLocation to end updates.
 */
package com.galmetix.haixiu.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度地图定位帮助类
 *
 */

public class LocationHelper {

    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new LocationListener();
    private static LocationHelper sLocationHelper;

    /**
     * The application context keeps the shared helper from holding on to the Activity or other
     * context passed in.
     */
    private LocationHelper(Context context) {
        mLocationClient = new LocationClient(context.getApplicationContext());     //声明LocationClient类
        mLocationClient.registerLocationListener( myListener );    //注册监听函数
        initLocation();
    }

    /**
     * Only the first caller's context builds the client; later calls return the same helper.
     */
    public static LocationHelper getInstance(Context context) {
        if (null == sLocationHelper) {
            sLocationHelper = new LocationHelper(context);
        }
        return  sLocationHelper;
    }

    private void initLocation () {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型

        // A non-zero span makes the client keep reporting after start, so getSuccess or getFailed
        // can fire about every second until stopLocation.
        option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(true);//设置当gps有效时输出GPS结果
        option.setIsNeedLocationDescribe(true);//设置需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//设置需要POI结果
        option.setIgnoreKillProcess(false);//设置在stop的时候不忽略杀死定位进程
        option.SetIgnoreCacheException(false);//设置不忽略CRASH信息收集
        option.setEnableSimulateGps(false);//设置不需要模拟gps数据
        mLocationClient.setLocOption(option);
    }

    public void startLocation() {
        mLocationClient.start();
    }

    public void stopLocation() {
        mLocationClient.stop();
    }

    public class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation (BDLocation location) {
            // GPS and network fixes report success, and the four error types below report a
            // failure. Any other type produces no callback at all.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {//61 ： GPS定位结果，GPS定位成功；
                if (mListener != null) {
                    mListener.getSuccess(location.getProvince() + " " + location.getCity());
                }
            }else if (location.getLocType() == BDLocation.TypeNetWorkLocation){//161： 网络定位结果，网络定位成功；
                
                if (mListener != null) {
                    mListener.getSuccess(location.getProvince() + " " + location.getCity());
                }
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {//  66： 离线定位结果，也按定位失败处理
                if (mListener != null) {
                    mListener.getFailed("定位失败");
                }
            } else if (location.getLocType() == 167) {//167  定位失败
                if (mListener != null) {
                    mListener.getFailed("定位失败");
                }
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {//63  网络不通 错误
                if (mListener != null) {
                    mListener.getFailed("定位失败");
                }
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {// 62   定位参数缺失
                if (mListener != null) {
                    mListener.getFailed("定位失败");
                }
            }
        }
    }

    /**
     * Only one listener is kept: a new one replaces the previous, null silences callbacks, and
     * fixes arriving before it is set are dropped.
     */
    private GetLocationListener mListener;
    public void setGetLocationListener (GetLocationListener listener) {
        mListener = listener;
    }


    /**
     * Receives results from LocationListener: getSuccess gets "province city", and getFailed gets
     * a fixed failure message.
     */
    public interface GetLocationListener {

        void getFailed(String desc);

        void getSuccess(String location);
    }
}
