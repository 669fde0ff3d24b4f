package com.evvemex.util;

import org.json.JSONObject;

/**
 * 通知回调
 */
public interface INotifyCallback {
    /**
     * 发生通知
     * @param jo 通知数据
     * @param action 通知动作
     * @param target 通知目标
     */
    void onNotify(JSONObject jo,String action, String target);
}
