/*
 * Cordova plugin that routes JavaScript actions to native code. The three listen actions cast the
 * hosting activity to INotifyCallback and hand it the arguments, with the CallbackContext wrapped
 * in CordovaWrapper, which posts each reply onto the UI thread; stopListen uses the same activity.
 * syncToken and syncLang pass values to WebInvoker's static setters, while fullScreen and
 * getShareUrl act on the activity itself. execute returns true for each known action and false
 * otherwise, which Cordova treats as an unknown action.
 */
package com.evvemex.notify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.UtilHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startListen")) {
            // JS arguments at indexes 0 to 7 are userAgent, user, password, isMd5Pwd, roleId,
            // ignoreNotify, upgradeApkCode and version; startListen moves the last two to the
            // front when calling the activity. A missing or mistyped argument throws JSONException
            // out of execute.
            startListen(callbackContext,args.getString(0),args.getString(1),args.getString(2),args.getBoolean(3),args.getString(4),args.getBoolean(5),args.getString(6),args.getString(7));
            return true;
        }
        else if(action.equals("startListen2")) {
            // Indexes 0 to 4 are userAgent, sid, ignoreNotify, upgradeApkCode and version.
            startListen2(callbackContext,args.getString(0),args.getString(1),args.getBoolean(2),args.getString(3),args.getString(4));
            return true;
        }
        else if(action.equals("startListen3")) {
            // Indexes 0 to 5 are userAgent, code, lang, ignoreNotify, upgradeApkCode and version.
            startListen3(callbackContext,args.getString(0),args.getString(1),args.getString(2),args.getBoolean(3),args.getString(4),args.getString(5));
            return true;
        }
        else if(action.equals("getShareUrl")) {
            getShareUrl(callbackContext);
            return true;
        }
        else if(action.equals("fullScreen")) {
            fullScreen(callbackContext);
            return true;
        }
        else if(action.equals("syncLang")) {
            syncLang(callbackContext,args.getString(0));
            return true;
        }
        else if(action.equals("stopListen")) {
            stopListen(callbackContext);
            return true;
        }
        else if(action.equals("syncToken")) {
            syncToken(callbackContext,args.getString(0));
            return true;
        }
        return false;
    }

    /**
     * 停止消息监控
     * @param callbackContext
     */
    private void stopListen(CallbackContext callbackContext) {
        // The activity must implement INotifyCallback or this cast throws ClassCastException; the
        // null check only covers a missing activity, and the reply is "ok" either way.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if (callback != null) {
            callback.stopListen();
        }
        callbackContext.success("ok");
    }

    /**
     * 同步令牌
     * @param callbackContext
     * @param token
     */
    private void syncToken(CallbackContext callbackContext,final String token) {
        // Stores the token through WebInvoker's static setter on the calling thread and answers
        // "ok" at once.
        WebInvoker.setJwtToken(token);
        callbackContext.success("ok");
    }

    /**
     * 同步语言
     * @param callbackContext
     * @param lang
     */
    private void syncLang(CallbackContext callbackContext,final String lang) {
        // The language is set later on the UI thread; "ok" is sent without waiting for
        // WebInvoker.setLang to run.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebInvoker.setLang(lang);
            }
        });
        callbackContext.success("ok");
    }

    /**
     * 设置全屏模式
     * @param callbackContext
     */
    private void fullScreen(CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        // Same pattern: the window change runs on the UI thread, and "ok" is sent without waiting
        // for it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilHelper.fullScreen(activity);
            }
        });
        callbackContext.success("ok");
    }

    /**
     * 获取Intent的动作
     * @param callbackContext
     */
    private void getShareUrl(CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        Intent intent = activity.getIntent();
        Uri url = intent.getData();
        // Answers the data URI of the activity's current intent, or an empty string when it has
        // none.
        callbackContext.success(url != null ? url.toString() : "");
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param userAgent
     * @param sid
     * @param ignoreNotify
     * @param upgradeApkCode
     * @param version
     */
    private void startListen2(CallbackContext callbackContext,String userAgent,String sid,boolean ignoreNotify,String upgradeApkCode,String version) {
        // Same activity contract as stopListen, except that a null activity gets the error "非法调用!"
        // instead of a call.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            // The wrapper lets the activity answer from any thread, since each reply is posted to
            // the UI thread.
            callback.startListen2(upgradeApkCode, version, userAgent, sid, ignoreNotify, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param userAgent - the User-Agent of the requests
     * @param user - user name
     * @param password - password, or its md5
     * @param isMd5Pwd - password is already its md5
     * @param roleId - role to log in as
     * @param ignoreNotify - log in without waiting for messages
     * @param upgradeApkCode - code of the app's upgrade package
     * @param version - the app's version
     */
    private void startListen(CallbackContext callbackContext, String userAgent,String user,String password,boolean isMd5Pwd,String roleId,boolean ignoreNotify,String upgradeApkCode,String version) {
        // Same contract as startListen2, with a login by user, password and roleId in place of a sid.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            callback.startListen(upgradeApkCode,version,userAgent,user,password,isMd5Pwd,roleId,ignoreNotify, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param userAgent
     * @param code
     * @param lang
     * @param ignoreNotify
     * @param upgradeApkCode
     * @param version
     */
    private void startListen3(CallbackContext callbackContext,String userAgent,String code,String lang,boolean ignoreNotify,String upgradeApkCode,String version) {
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            callback.startListen3(upgradeApkCode, version, userAgent, code, lang, ignoreNotify, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * cordova承载模式
     */
    private class CordovaWrapper implements ICordovaCallback {
        /**
         * The Cordova context this wrapper answers; a new wrapper is made for each listen call.
         */
        private CallbackContext _context = null;
        public CordovaWrapper(CallbackContext context) {
            super();
            _context = context;
        }

        @Override
        public void success(final JSONObject jsonObject) {
            // runOnUiThread runs the reply at once when already on the UI thread and posts it
            // otherwise; the other three methods follow the same pattern for string and error
            // replies.
            NotifyPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.success(jsonObject);
                }
            });
        }

        @Override
        public void success(final String message) {
            NotifyPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.success(message);
                }
            });
        }

        @Override
        public void error(final JSONObject jsonObject) {
            NotifyPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.error(jsonObject);
                }
            });
        }

        @Override
        public void error(final String message) {
            NotifyPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.error(message);
                }
            });
        }
    }
}
