package com.galmetix.hxapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * 偏好设置管理类.
 */
public class HXPreferenceManager {

    /**
     * 偏好设置的名称
     */
    public static final String APP_PREFERENCE_NAME = "hx_preference";

    /**
     * list分割符
     */
    public static final String STR_DIVIDER = "^#";

    /**
     * 保存偏好设置对象实例
     */
    private static HXPreferenceManager sPreference;

    /**
     * 保存系统偏好设置
     */
    private SharedPreferences mAppPreference;

    /**
     * 私有构造方法
     */
    private HXPreferenceManager() {
    }

    /**
     * 单例返回偏好设置管理实例 外部调用时需要先调init(参数：context)进行初始化
     * 
     * @return
     */
    public static HXPreferenceManager instance() {
        // Created lazily. init(Context) must run before any accessor, otherwise mAppPreference is
        // null.
        if (sPreference == null) {
            sPreference = new HXPreferenceManager();
        }
        return sPreference;
    }

    /**
     * 初始化数据
     */
    public void init(Context context) {
        mAppPreference = context.getSharedPreferences(APP_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * 从系统偏好获取一个长整型
     * 
     * @param key 键
     * @param def 无时的默认值
     * @return
     */
    public long getLong(String key, long def) {
        return mAppPreference.getLong(key, def);
    }

    /**
     * 设置系统偏好长整型
     * 
     * @param key 键
     * @param value 值
     */
    public void setLong(String key, long value) {
        // commit writes synchronously, so every setter blocks the calling thread until the file is
        // saved.
        mAppPreference.edit().putLong(key, value).commit();
    }

    /**
     * 从系统偏好获取字符串
     * 
     * @param key 键
     * @return
     */
    public String getString(String key) {
        return mAppPreference.getString(key, "");
    }

    /**
     * 设置系统偏好字符串
     * 
     * @param key 键
     * @param value 值
     */
    public void setString(String key, String value) {
        mAppPreference.edit().putString(key, value).commit();
    }

    /**
     * 从系统偏好获取一个整型
     * 
     * @param key 键
     * @return
     */
    public int getInt(String key) {
        return mAppPreference.getInt(key, 0);
    }

    /**
     * 设置系统偏好整型
     * 
     * @param key 键
     * @param value 值
     */
    public void setInt(String key, int value) {
        mAppPreference.edit().putInt(key, value).commit();
    }

    /**
     * 从系统偏好获取一个布尔值
     * 
     * @param key 键
     * @param def 默认值
     * @return
     */
    public boolean getBoolean(String key, boolean def) {
        return mAppPreference.getBoolean(key, def);
    }

    /**
     * 设置系统偏好布尔值
     * 
     * @param key 键
     * @param value 布尔值
     */
    public void setBoolean(String key, boolean value) {
        mAppPreference.edit().putBoolean(key, value).commit();
    }

    /**
     * 保存list
     * 
     * @param key
     * @param datalist
     */
    public void setList(String key, List<String> datalist) {
        // A null list leaves the stored value unchanged.
        if (null == datalist) {
            return;
        }
        // Items are joined with "^#", e.g. ["a","b"] becomes "a^#b". An empty list stores "".
        StringBuffer listIds = new StringBuffer();
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            listIds.append(datalist.get(i));
            if (i != (size - 1)) {
                listIds.append(STR_DIVIDER);
            }
        }
        mAppPreference.edit().putString(key, listIds.toString()).commit();

    }

    /**
     * 获取保存的list
     * 
     * @param key
     * @return
     */
    public List<String> getList(String key) {
        // An empty or missing value returns null, not an empty list.
        String listIds = mAppPreference.getString(key, "");
        List<String> datalist;
        if ("".equals(listIds)) {
            datalist = null;
        } else {
            // "^" is escaped because split takes a regex. Items containing "^#" come back split,
            // trailing empty items are dropped, and the returned list is fixed-size.
            datalist = Arrays.asList(listIds.split("\\" + STR_DIVIDER));
        }
        return datalist;
    }

}
