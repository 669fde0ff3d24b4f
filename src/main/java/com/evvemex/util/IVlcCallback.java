package com.evvemex.util;

/**
 * VLC回调
 */
public interface IVlcCallback {
    /**
     * 消息通知
     */
    void onNotify(String action,String target,String value);
}
