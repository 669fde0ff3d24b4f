package com.evvemex.notify;

import com.evvemex.util.ICordovaCallback;

import org.json.JSONObject;

/**
 * Implemented by the hosting activity. NotifyPlugin casts cordova's activity to this type and
 * routes startListen, startListen2, startListen3 and stopListen to it. Each start answers through
 * the ICordovaCallback it is passed.
 */
public interface INotifyCallback {
    /**
     * 接收通知消息
     * @param jo - 接收轻量级消息
     */
    void receive(JSONObject jo);
    /**
     * 异常信息
     * @param jo - 接收异常信息
     */
    void onError(JSONObject jo);
    /**
     * 启动通知
     * @param id - 用户id
     * @param installId - 用户安装id
     * @param host - 服务主机
     * @param path - 服务路径
     * @param nonce - 随机数-客户端生成，nonce保持不变
     * @param secure - 安全
     * @param verson - 旧版本号
     * @param verbose
     * @param context - cordova回调
     */
    void startListen(String id,String installId,String host,String path,String nonce,boolean secure,String verson,boolean verbose,ICordovaCallback context);

    /**
     *
     * @param id - 用户id
     * @param installId - 用户安装id
     * @param host - 服务主机
     * @param path - 服务路径
     * @param secure - 安全
     * @param context - cordova回调
     */
    void startListen2(String id, String installId, String host, String path, boolean secure, ICordovaCallback context);

    /**
     *
     * @param id - 用户id
     * @param installId - 用户安装id
     * @param host - 服务主机
     * @param path - 服务路径
     * @param nonce - 随机数
     * @param secure - 安全
     * @param context - cordova回调
     */
    void startListen3(String id, String installId, String host, String path,  String nonce, boolean secure, ICordovaCallback context);

    /**
     * 停止通知服务
     */
    void stopListen();

    /**
     * 通知更新
     * @param version - 最新版本
     */
    void noitfyUpgrade(final String version);
}
