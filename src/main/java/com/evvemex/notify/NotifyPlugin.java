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

/**
 * Cordova entry point. Each action reads positional values from args and answers through
 * callbackContext.
 */
public class NotifyPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startListen")) {
            startListen(callbackContext,args.getString(0),args.getString(1),args.getString(2),args.getBoolean(3),args.getString(4),args.getBoolean(5),args.getString(6),args.getString(7));
            return true;
        }
        else if(action.equals("startListen2")) {
            startListen2(callbackContext,args.getString(0),args.getString(1),args.getBoolean(2),args.getString(3),args.getString(4));
            return true;
        }
        else if(action.equals("startListen3")) {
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
        // Returning false makes Cordova report the action as not found.
        return false;
    }

    /**
     * 停止消息监控
     * @param callbackContext
     */
    private void stopListen(CallbackContext callbackContext) {
        // The hosting activity must implement INotifyCallback, or the cast throws before the null
        // check is reached.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if (callback != null) {
            callback.stopListen();
        }
        // Answers ok without waiting for any result from stopListen.
        callbackContext.success("ok");
    }

    /**
     * 同步令牌
     * @param callbackContext
     * @param token
     */
    private void syncToken(CallbackContext callbackContext,final String token) {
        // Set through a static WebInvoker method, not on this plugin instance.
        WebInvoker.setJwtToken(token);
        callbackContext.success("ok");
    }

    /**
     * 同步语言
     * @param callbackContext
     * @param lang
     */
    private void syncLang(CallbackContext callbackContext,final String lang) {
        // When execute runs off the UI thread, ok is sent before setLang has run.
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
        // Posted to the UI thread because it works on the activity. ok is returned without waiting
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
        // Data URI of the activity's current intent. When there is none, an empty string is sent,
        // so JavaScript always receives a string.
        Uri url = intent.getData();
        String u = url != null ? url.toString() : "";
        callbackContext.success(u);
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param host
     * @param path
     * @param secure
     * @param id
     * @param installId
     */
    private void startListen2(CallbackContext callbackContext,String host,String path,boolean secure,String id,String installId) {
        // The error reply is sent only when the activity is null. The wrapper lets the listener
        // answer from any thread.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            callback.startListen2(id, installId, host, path, secure, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param host - 地址
     * @param path - 路径
     * @param nonce - 随机nonce
     * @param secure - 安全
     * @param verson - 版本
     * @param verbose
     * @param id - 标识
     * @param installId - 安装id
     */
    private void startListen(CallbackContext callbackContext, String host,String path,String nonce,boolean secure,String verson,boolean verbose,String id,String installId) {
        // Same contract as startListen2, with nonce, verson and verbose passed through as well.
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            callback.startListen(id,installId,host,path,nonce,secure,verson,verbose, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * 启动消息服务
     * @param callbackContext
     * @param host
     * @param path
     * @param nonce
     * @param secure
     * @param id
     * @param installId
     */
    private void startListen3(CallbackContext callbackContext,String host,String path,String nonce,boolean secure,String id,String installId) {
        INotifyCallback callback = (INotifyCallback) this.cordova.getActivity();
        if(callback != null) {
            callback.startListen3(id, installId, host, path, nonce, secure, new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * cordova承载模式
     */
    private class CordovaWrapper implements ICordovaCallback {
        private CallbackContext _context = null;
        public CordovaWrapper(CallbackContext context) {
            super();
            _context = context;
        }

        @Override
        public void success(final JSONObject jsonObject) {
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
