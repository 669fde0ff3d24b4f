package com.evvemex.util;

/**
 * 播放回调
 */
public interface IPlayCallback {
    /**
     * 操作完成
     */
    void onCompleted(boolean result);

    /**
     * 发生错误
     */
    void onError();
}
