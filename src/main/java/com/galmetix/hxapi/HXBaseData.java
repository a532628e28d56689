package com.galmetix.hxapi;

/**
 * 基础数据实体.
 */
public class HXBaseData {

    /**
     * 结果码
     */
    public int code = 0;

    /**
     * 请求成功或者失败的消息
     */
    public String msg = "";

}
