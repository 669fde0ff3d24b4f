package com.evvemex.util;

/**
 * 请求权限结果接口
 */
public interface IRequestResult {
    /**
     * 成功
     */
    void onGranted();

    /**
     * 拒绝
     */
    void onDenied(String permission);
}
