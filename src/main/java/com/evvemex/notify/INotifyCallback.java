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
     * @param upgradeApkCode - code of the app's upgrade package
     * @param version - the app's version
     * @param userAgent - the User-Agent of the requests
     * @param user - user name
     * @param password - password, or its md5
     * @param isMd5Pwd - password is already its md5
     * @param roleId - role to log in as
     * @param ignoreNotify - log in without waiting for messages
     * @param context - cordova回调
     */
    void startListen(String upgradeApkCode,String version,String userAgent,String user,String password,boolean isMd5Pwd,String roleId,boolean ignoreNotify,ICordovaCallback context);

    /**
     *
     * @param upgradeApkCode - code of the app's upgrade package
     * @param version - the app's version
     * @param userAgent - the User-Agent of the requests
     * @param sid - session of an earlier login
     * @param ignoreNotify - take the session without waiting for messages
     * @param context - cordova回调
     */
    void startListen2(String upgradeApkCode, String version, String userAgent, String sid, boolean ignoreNotify, ICordovaCallback context);

    /**
     *
     * @param upgradeApkCode - code of the app's upgrade package
     * @param version - the app's version
     * @param userAgent - the User-Agent of the requests
     * @param code - auto login code
     * @param lang - language of the login
     * @param ignoreNotify - log in without waiting for messages
     * @param context - cordova回调
     */
    void startListen3(String upgradeApkCode, String version, String userAgent, String code,  String lang, boolean ignoreNotify, ICordovaCallback context);

    /**
     * 停止通知服务
     */
    void stopListen();

    /**
     * 通知更新
     * @param apkUrl - download url of the new apk
     */
    void notifyUpgrade(final String apkUrl);
}
