/*
 * Holds request codes, 1 and 2, naming which tab to open once login finishes.
 */
package com.galmetix.haixiu.event;

/**
 * 事件相关常量
 */
public class HXEventUtils {

    /**
     * 登录后要打开的页面
     */
    public static class LOGIN_REQ_CODE {
        public static int TAB_IM = 1;
        public static int TAB_MINE = 2;
    }
}
