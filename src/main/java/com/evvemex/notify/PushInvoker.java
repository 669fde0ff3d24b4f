/*
 * Manages a client session with a remote web and push server, and delivers pushed JSON messages to
 * an INotifyCallback on this Handler's thread. Each start method may first request the "phone"
 * permission to read a device id, then, on a new background thread, logs in with a password or a
 * code or adopts an existing sid. syncLogin then registers the session and starts the long-poll
 * loop. entryWaitMessage uses a control thread to replace any running wait thread; waitMessage
 * starts a heartbeat thread and runs WaitMessage requests in a loop, posting each received object
 * through notifyMessage so that handleMessage calls the callback. The threads share _running,
 * _sid, _waitFailCount and _maxTimestamp, and clearing _running (by stop, reset, syncLogin or a
 * -403 result) ends their loops.
 */
package com.evvemex.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evvemex.util.DeviceIdHelper;
import com.evvemex.util.EncryptHelper;
import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.ImageHelper;
import com.evvemex.util.LanguageSetting;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;
import com.evvemex.util.RunSetting;
import com.evvemex.util.SessionType;
import com.evvemex.util.StringHelper;
import com.evvemex.util.UtilHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Handler so that objects produced on worker threads reach the callback on the thread
 * whose Looper the implicit no-argument Handler constructor bound, which is the thread that
 * created this invoker.
 */
public class PushInvoker extends Handler {
    /**
     * Session mode is chosen only when token/local/session.mode equals "session", ignoring case.
     * Any other value, including the default "local", means JWT mode: the sid comes from
     * WebInvoker's JWT token and the server-side SyncLogin request is skipped.
     */
    public static boolean isSessionMode() {
        String mode = RunSetting.getDefault("token", "local", "session.mode").toLowerCase();
        return "session".equals(mode);
    }
    /**
     * The what code used by notifyMessage and handleMessage; messages with any other code are
     * passed to the base Handler unchanged.
     */
    public final static int MESSAGE = 1;

    /**
     * _apkUrl remembers the last upgrade URL given to notifyUpgrade, so the heartbeat reports each
     * URL once. _machineCode is sent as imei on login and as machineCode on every wait request.
     */
    private String _sid, _upgradeApkCode, _version, _apkUrl, _machineCode, _idName;
    private SessionType _type;
    /**
     * _running gates the heartbeat loop and the wait loop. A request thread sets _isRequestOver
     * and waitMessage polls it; both are read and written from several threads.
     */
    private boolean _logined, _synced, _running, _isRequestOver;
    private Activity _binder;
    private INotifyCallback _cb;
    /**
     * Each thread's own finally block sets its field back to null, and the start checks use that
     * null to decide whether a new thread is needed.
     */
    private Thread _waitThread, _heartThread, _controlThread;
    /**
     * Sent as maxTimestamp on every WaitMessage request, and increased by one after each
     * successful response.
     */
    private double _maxTimestamp;
    /**
     * Counts consecutive non-positive WaitMessage results. It sets the Fibonacci delay before the
     * next request and wraps back to 0 once it passes 10.
     */
    private int _waitFailCount;

    /**
     * Starts with the app UUID as the machine code. When device binding is enabled, a start method
     * replaces it with the device id after the permission is granted.
     */
    public PushInvoker(Activity binder, INotifyCallback cb, SessionType type, String idName) {
        _binder = binder;
        _cb = cb;
        _type = type;
        _idName = idName;
        _logined = false;
        _synced = false;
        _running = false;
        _maxTimestamp = 0;
        _waitFailCount = 0;
        _apkUrl = "";
        _machineCode = UtilHelper.getAppUUID(binder);  //set default unique id of machine.

        // StrictMode policies are process-wide. The thread policy covers the thread running this
        // constructor and only logs disk and network access. The VM policy kills the process when
        // a leaked SQLite object is detected.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the handler's Looper thread, so INotifyCallback.receive is never called on the
        // wait or request threads; a null obj is ignored.
        if (msg.what == MESSAGE) {
            JSONObject json = (JSONObject) msg.obj;
            if (_cb != null && json != null)
                _cb.receive(json);
        }

        super.handleMessage(msg);
    }

    /**
     * Can be called from any thread because it only queues the object. A null object is dropped,
     * and any exception while queueing is swallowed.
     */
    public void notifyMessage(JSONObject json) {
        if (json == null)
            return;

        try {
            Message msg = obtainMessage();
            msg.obj = json;
            msg.what = MESSAGE;
            sendMessage(msg);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the login state without interrupting any thread. With _running false, the heartbeat
     * and wait loops end at their next check.
     */
    public void reset() {
        _logined = false;
        _running = false;
        _synced = false;
        _sid = null;

        WebInvoker.reset();
    }

    /**
     * Interrupting wakes the threads from sleep so they see the cleared flag promptly. The thread
     * fields are left for each thread's own finally block to clear.
     */
    public void stop() {
        _running = false;

        if (_waitThread != null) _waitThread.interrupt();
        if (_heartThread != null) _heartThread.interrupt();
        if (_controlThread != null) _controlThread.interrupt();
    }

    /**
     * Logs in with a user name and password. When enable.device.bind is on, login runs only after
     * the "phone" permission is granted, and the device id replaces _machineCode; on denial only
     * callback.error is called. In both branches the network work runs on a new thread started
     * from the UI thread. A PushException reports the server's message, and any other exception
     * reports a localized network-error text.
     */
    public void start(
            final String upgradeApkCode,
            final String version,
            final String userAgent,
            final String user,
            final String password,
            final boolean isMd5Pwd,
            final String roleId,
            final boolean ignoreNotify,
            final ICordovaCallback callback) {
        _upgradeApkCode = upgradeApkCode;
        _version = version;

        //here need to get machine code, if enabled device bind.
        String enable = RunSetting.getDefault("false", "web", "enable.device.bind");
        // Only the exact strings "1" and "true" turn binding on; "TRUE" or "yes" leave it off.
        if ("1".equals(enable) || "true".equals(enable)) {
            new PermissionHelper(_binder, PermissionSetting._global.get("sys")).setPermissionHandler(new PermissionHandler() {
                @Override
                public void onPermissionGranted(String permission) {
                    _machineCode = DeviceIdHelper.getDeviceId(_binder);

                    _binder.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        WebInvoker.setJwtToken("");
                                        // isMd5Pwd means the caller already hashed the password;
                                        // otherwise it is hashed here, so login always receives
                                        // the MD5 form.
                                        String pwd = isMd5Pwd ? password : EncryptHelper.md5(password);

                                        // isReset true forces a fresh login even after an earlier
                                        // success. isSync is the inverse of ignoreNotify: ignoring
                                        // notifications makes login hand the sid straight to the
                                        // callback, with no SyncLogin request and no wait loop.
                                        login(userAgent, user, pwd, roleId, true, !ignoreNotify, callback);
                                    } catch (Exception e) {
                                        if (e instanceof PushException) {
                                            callback.error(e.getMessage());
                                        } else {
                                            callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                        }
                                        e.printStackTrace();
                                        Log.d(_TAG, e.getMessage());
                                    }
                                }
                            }).start();
                        }
                    });
                }

                @Override
                public void onPermissionDenied(String permission, ArrayList<String> deniedList) {
                    // The denied list is not examined; the caller only receives a fixed
                    // permission-failure message.
                    callback.error("权限获取失败!");
                }
            }).check("phone");
        } else {
            _binder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebInvoker.setJwtToken("");
                                String pwd = isMd5Pwd ? password : EncryptHelper.md5(password);

                                login(userAgent, user, pwd, roleId, true, !ignoreNotify, callback);
                            } catch (Exception e) {
                                if (e instanceof PushException) {
                                    callback.error(e.getMessage());
                                } else {
                                    callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                }
                                e.printStackTrace();
                                Log.d(_TAG, e.getMessage());
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Adopts a sid the caller already holds instead of logging in. It uses the same device-bind
     * permission step, thread hand-off and error reporting as start.
     */
    public void start2(
            final String upgradeApkCode,
            final String version,
            final String userAgent,
            final String sid,
            final boolean ignoreNotify,
            final ICordovaCallback callback) {
        _upgradeApkCode = upgradeApkCode;
        _version = version;

        //here need to get machine code, if enabled device bind.
        String enable = RunSetting.getDefault("false", "web", "enable.device.bind");
        if ("1".equals(enable) || "true".equals(enable)) {
            new PermissionHelper(_binder, PermissionSetting._global.get("sys")).setPermissionHandler(new PermissionHandler() {
                @Override
                public void onPermissionGranted(String permission) {
                    _machineCode = DeviceIdHelper.getDeviceId(_binder);

                    _binder.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        WebInvoker.setJwtToken("");
                                        sync(userAgent, sid, !ignoreNotify, callback);
                                    } catch (Exception e) {
                                        if (e instanceof PushException) {
                                            callback.error(e.getMessage());
                                        } else {
                                            callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                        }
                                        e.printStackTrace();
                                        Log.d(_TAG, e.getMessage());
                                    }
                                }
                            }).start();
                        }
                    });
                }

                @Override
                public void onPermissionDenied(String permission, ArrayList<String> deniedList) {
                    callback.error("权限获取失败!");
                }
            }).check("phone");
        } else {
            _binder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebInvoker.setJwtToken("");
                                sync(userAgent, sid, !ignoreNotify, callback);
                            } catch (Exception e) {
                                if (e instanceof PushException) {
                                    callback.error(e.getMessage());
                                } else {
                                    callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                }
                                e.printStackTrace();
                                Log.d(_TAG, e.getMessage());
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Logs in with a one-time code and a language through autoLogin. Otherwise it follows the same
     * permission, threading and error-reporting pattern as start.
     */
    public void start3(
            final String upgradeApkCode,
            final String version,
            final String userAgent,
            final String code,
            final String lang,
            final boolean ignoreNotify,
            final ICordovaCallback callback) {
        _upgradeApkCode = upgradeApkCode;
        _version = version;

        //here need to get machine code, if enabled device bind.
        String enable = RunSetting.getDefault("false", "web", "enable.device.bind");
        if ("1".equals(enable) || "true".equals(enable)) {
            new PermissionHelper(_binder, PermissionSetting._global.get("sys")).setPermissionHandler(new PermissionHandler() {
                @Override
                public void onPermissionGranted(String permission) {
                    _machineCode = DeviceIdHelper.getDeviceId(_binder);

                    _binder.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        WebInvoker.setJwtToken("");
                                        autoLogin(userAgent, code, lang, true, !ignoreNotify, callback);
                                    } catch (Exception e) {
                                        if (e instanceof PushException) {
                                            callback.error(e.getMessage());
                                        } else {
                                            callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                        }
                                        e.printStackTrace();
                                        Log.d(_TAG, e.getMessage());
                                    }
                                }
                            }).start();
                        }
                    });
                }

                @Override
                public void onPermissionDenied(String permission, ArrayList<String> deniedList) {
                    callback.error("权限获取失败!");
                }
            }).check("phone");
        } else {
            _binder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebInvoker.setJwtToken("");
                                autoLogin(userAgent, code, lang, true, !ignoreNotify, callback);
                            } catch (Exception e) {
                                if (e instanceof PushException) {
                                    callback.error(e.getMessage());
                                } else {
                                    callback.error(LanguageSetting.getDefaultResource("network error, please check the network connection!", "common", "net", "error"));
                                }
                                e.printStackTrace();
                                Log.d(_TAG, e.getMessage());
                            }
                        }
                    }).start();
                }
            });
        }
    }

    static final String _TAG = "PushInvoker";

    /**
     * Posts the code, the language, the machine code and a token built from the configured web
     * token id and key to WechatAutoLogin. A positive result marks the session as logged in and
     * stores the sid. Zero or a negative result throws PushException with the server's message. A
     * missing result or message field makes JSONObject throw JSONException instead.
     */
    public void autoLogin(String userAgent, String code, String lang, boolean isReset, boolean isSync, ICordovaCallback callback) throws Exception {
        if (code == null || code.equals(""))
            throw new IllegalArgumentException("code");

        WebInvoker.setUserAgent(userAgent);

        if (isReset)
            reset();

        // This return is reached only when isReset is false and a login already succeeded. The
        // method then ends without calling the callback at all.
        if (_logined) return;

        String token = EncryptHelper.generateToken(
                RunSetting.getDefault("YOUR_TOKEN_ID", "web", "token", "id"),
                RunSetting.getDefault("YOUR_TOKEN_KEY", "web", "token", "key")
        );

        WebInvoker.reset();

        String result = WebInvoker.doPost(
                false,
                getRemoteUrl("/Common/WechatAutoLogin"),
                new HashMap<String, String>() {
                    {
                        put("token", token);
                        put("code", code);
                        put("lang", lang);
                        put("imei", _machineCode);
                    }
                },
                _type,
                _idName
        );

        JSONObject json = new JSONObject(result);
        int errCode = json.getInt("result");

        // For example, result 1 succeeds, while result 0 or -403 raises a PushException carrying
        // that code.
        if (errCode > 0) {
            _logined = true;

            // In JWT mode the sid is read from WebInvoker rather than from the response body.
            String sid = (PushInvoker.isSessionMode() ? json.getString("sid") : WebInvoker.getJwtToken());

            _sid = sid;

            if (isSync)
                syncLogin(true, true, callback);
            else
                callback.success(sid);
        } else {
            String errMsg = json.getString("message");

            throw new PushException(errCode, errMsg);
        }
    }

    /**
     * Follows the same flow as autoLogin against WLogin, sending the user, the MD5 password, the
     * role id and the machine code. An empty user is rejected before any state changes.
     */
    public void login(String userAgent, String user, String md5pwd, String roleId, boolean isReset, boolean isSync, ICordovaCallback callback) throws Exception {
        if (user == null || user.equals(""))
            throw new IllegalArgumentException("user");

        WebInvoker.setUserAgent(userAgent);

        if (isReset)
            reset();

        if (_logined) return;

        WebInvoker.reset();

        String result = WebInvoker.doPost(
                false,
                getRemoteUrl("/Common/WLogin"),
                new HashMap<String, String>() {
                    {
                        put("user", user);
                        put("md5Pwd", md5pwd);
                        put("roleId", roleId);
                        put("imei", _machineCode);
                    }
                },
                _type,
                _idName
        );

        JSONObject json = new JSONObject(result);
        int errCode = json.getInt("result");

        if (errCode > 0) {
            _logined = true;

            String sid = (PushInvoker.isSessionMode() ? json.getString("sid") : WebInvoker.getJwtToken());

            _sid = sid;

            if (isSync)
                syncLogin(true, true, callback);
            else
                callback.success(sid);
        } else {
            String errMsg = json.getString("message");

            throw new PushException(errCode, errMsg);
        }
    }

    /**
     * Accepts the given sid without contacting the server. It marks the session as logged in and,
     * in JWT mode, installs the sid as the JWT token so later requests carry it. reset() is not
     * called here, so _synced keeps its value until syncLogin resets it.
     */
    public void sync(String userAgent, String sid, boolean isSync, ICordovaCallback callback) throws Exception {
        if (sid == null || sid.equals(""))
            throw new IllegalArgumentException("sid");

        WebInvoker.setUserAgent(userAgent);

        _logined = true;
        _sid = sid;

        if (!PushInvoker.isSessionMode()) {
            WebInvoker.setJwtToken(sid);
        }

        if (isSync)
            syncLogin(true, true, callback);
        else
            callback.success(_sid);
    }

    /**
     * Requires a sid and a successful login; if there has been no login, it clears _running and
     * throws. In session mode it posts the sid once per reset to the push server's SyncLogin and
     * treats a positive result as synced; JWT mode marks the session synced without a request. The
     * callback receives the sid before the wait loop starts.
     */
    public void syncLogin(boolean isReset, boolean isStartWait, ICordovaCallback cb) throws Exception {
        if (_sid == null || _sid.equals(""))
            throw new IllegalArgumentException("_sid");
        if (!_logined) {
            _running = false;
            throw new Exception("未登陆!");
        }
        // Clearing _running also tells any existing heartbeat and wait loop to finish before
        // entryWaitMessage replaces them.
        if (isReset) {
            _synced = false;
            _running = false;
        }

        if (!_synced) {
            if (PushInvoker.isSessionMode()) {
                WebInvoker.reset();

                String result = WebInvoker.doPost(
                        false,
                        RunSetting.get("push", "root.url") + "/SyncLogin",
                        new HashMap<String, String>() {
                            {
                                put("sid", _sid);
                            }
                        },
                        _type,
                        _idName
                );

                JSONObject json = new JSONObject(result);
                int errCode = json.getInt("result");

                if (errCode > 0) {
                    _synced = true;
                } else {
                    String errMsg = json.getString("message");

                    throw new PushException(errCode, errMsg);
                }
            } else {
                _synced = true;
            }
        }

        cb.success(_sid);

        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so
        // "1" turns push off here, unlike the device-bind switch.
        if (isStartWait && Boolean.parseBoolean(RunSetting.getDefault("true", "push", "enable"))) {
            entryWaitMessage();
        }
    }

    /**
     * Does nothing while a control thread is alive, so overlapping calls start at most one
     * replacement. The control thread stops an existing wait thread by clearing _running and
     * interrupting it, then waits two seconds and starts a fresh wait thread that runs
     * waitMessage.
     */
    private void entryWaitMessage() {
        if (_controlThread == null) {
            _controlThread = new Thread() {
                public void run() {
                    try {
                        if (_waitThread != null) {
                            _running = false;

                            _waitThread.interrupt();

                            // The pause gives the old wait loop time to see the cleared flag and
                            // leave before the new loop sets _running again.
                            Thread.sleep(2000);

                            _waitThread = null;
                        }

                        if (_waitThread == null) {
                            _waitThread = new Thread() {
                                public void run() {
                                    try {
                                        waitMessage();
                                    } catch (Exception ex) {
                                    } finally {
                                        // Exceptions from waitMessage end this thread silently.
                                        // Clearing the field lets a later entryWaitMessage start a
                                        // new wait thread.
                                        _waitThread = null;
                                    }
                                }
                            };

                            if (_waitThread != null) _waitThread.start();
                        }
                    } catch (InterruptedException ie) {
                    } finally {
                        _controlThread = null;
                    }
                }
            };

            _controlThread.start();
        }
    }

    /**
     * The long-poll loop, run on the wait thread. It sets _running and starts the heartbeat thread
     * if none is alive. Each round then starts a request thread and checks every second until that
     * thread sets _isRequestOver. The finally always leaves _running false, which also stops the
     * heartbeat.
     */
    public void waitMessage() throws Exception {
        try {
            Log.d(_TAG, "进入waitMessage");

            _running = true;

            if (_heartThread == null) {
                _heartThread = new Thread() {
                    public void run() {
                        try {
                            // The interval is in seconds, and values below 1 fall back to 60; for
                            // example "0" gives 60 s. A non-numeric value throws
                            // NumberFormatException outside the inner try, which ends the
                            // heartbeat thread.
                            String heartInterval = RunSetting.getDefault("60", "web", "heart.interval");

                            int time = Integer.parseInt(heartInterval);
                            if (time < 1)
                                time = 60;

                            while (_running && !Thread.interrupted()) {
                                try {
                                    // time * 1000 is computed as an int, so 60 becomes 60000 ms.
                                    Thread.sleep(time * 1000);

                                    String appUpgradeEnable = RunSetting.getDefault("true", "web", "enable.upgrade");
                                    String appUpgradeNotify = RunSetting.getDefault("true", "web", "enable.upgrade.notify");
                                    // The upgrade check runs only when both upgrade switches parse
                                    // as true, a start method was given an upgrade code and a
                                    // version, and a callback exists.
                                    if (Boolean.parseBoolean(appUpgradeEnable) && Boolean.parseBoolean(appUpgradeNotify) && !StringHelper.isEmpty(_upgradeApkCode) && !StringHelper.isEmpty(_version) && _cb != null) {
                                        String result = WebInvoker.doPost(
                                                false,
                                                getRemoteUrl("/Common/GetUpgradeInfo"),
                                                new HashMap<String, String>() {
                                                    {
                                                        put("code", _upgradeApkCode);
                                                        put("version", _version);
                                                        put("osName", "");
                                                        put("osVersion", "");
                                                        put("osArchitecture", "");
                                                        put("deviceModel", "");
                                                    }
                                                },
                                                _type,
                                                _idName
                                        );

                                        try {
                                            JSONObject json = new JSONObject(result);
                                            int errCode = json.getInt("result");
                                            if (errCode > 0) {
                                                JSONArray rows = json.getJSONArray("rows");
                                                for (int i = 0; i < rows.length(); i++) {
                                                    JSONObject row = (JSONObject) rows.get(i);
                                                    if (row.getBoolean("needSplit")) // cannot be executed when the file needs to be split
                                                    {
                                                        continue;
                                                    }
                                                    JSONArray files = row.getJSONArray("files");
                                                    for (int j = 0; j < files.length(); j++) {
                                                        JSONObject file = (JSONObject) files.get(j);
                                                        String rootFilename = row.getString("fileName");
                                                        String filename = file.getString("srcPath");
                                                        // Only a forced row whose setup file is the row's
                                                        // own fileName triggers notifyUpgrade. For example,
                                                        // a row with fileName app.apk and isForce true
                                                        // notifies when one of its files has srcPath app.apk
                                                        // and action setup.
                                                        if (rootFilename.equals(filename) && file.getString("action").equals("setup") && !StringHelper.isEmpty(row.getString("fileUrl")) && row.getBoolean("isForce"))
                                                        {
                                                            String url = row.getString("fileUrl");
                                                            // Comparing with _apkUrl means repeated heartbeats
                                                            // announce the same URL only once; a different URL
                                                            // is announced and then remembered.
                                                            if (!StringHelper.isEmpty(url) && !url.equals(_apkUrl)) {
                                                                _cb.notifyUpgrade(url);
                                                                _apkUrl = url;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException | NullPointerException jex) {
                                            // A malformed upgrade response is only logged, and the
                                            // heartbeat request below is still sent.
                                            Log.e(_TAG, jex.getMessage());
                                        }
                                    }

                                    // Sent every interval whatever the upgrade check found, with
                                    // no parameters. Its response is ignored, and any exception is
                                    // swallowed so the loop continues.
                                    WebInvoker.doPost(
                                            false,
                                            getRemoteUrl("/Common/SessionHeart"),
                                            null,
                                            _type,
                                            _idName
                                    );
                                    Log.d(_TAG, "请求了一次会话心跳!");
                                } catch (Exception ex) {
                                }
                            }
                        } finally {
                            // Cleared on exit so a later waitMessage can start a new heartbeat
                            // thread.
                            _heartThread = null;
                        }
                    }
                };

                _heartThread.start();
            }

            // Thread.interrupted() also clears the wait thread's interrupt flag when it reads it.
            while (_running && !Thread.interrupted()) {
                _isRequestOver = false;

                // Each round gets its own thread, so the wait loop can abandon a blocked request
                // by interrupting it. isNetError stays true until a response parses with an
                // integer result. isReport is cleared only when dispatching a successful response
                // fails.
                Thread requestThread = new Thread() {
                    public void run() {
                        boolean isNetError = true;
                        boolean isReport = true;
                        int errCode = 0;
                        Exception error = null;

                        try {
                            String result = null;
                            JSONObject json = null;

                            try {
                                // Backs off before retrying: after n consecutive failures it
                                // sleeps fibonacci(n) seconds, where n stays between 1 and 10
                                // because the counter wraps.
                                if (_waitFailCount > 0)
                                    Thread.sleep(UtilHelper.fibonacci(_waitFailCount) * 1000);

                                // This is the only request in the class that passes true as the
                                // first argument.
                                result = WebInvoker.doPost(
                                        true,
                                        RunSetting.get("push", "root.url") + "/WaitMessage",
                                        new HashMap<String, String>() {
                                            {
                                                put("maxTimestamp", String.valueOf(_maxTimestamp));
                                                put("machineCode", _machineCode);
                                            }
                                        },
                                        _type,
                                        _idName
                                );

                                try {
                                    json = new JSONObject(result);
                                    errCode = json.getInt("result");
                                    // Reached only when the body parses and holds an integer
                                    // result. A parse failure leaves isNetError true and error
                                    // null.
                                    isNetError = false;
                                } catch (JSONException jex) {
                                    Log.e(_TAG, jex.getMessage());
                                }
                            } catch (Exception ex) {
                                error = ex;
                            }

                            if (error == null) {
                                if (errCode > 0) {
                                    try {
                                        // Any positive result clears the backoff.
                                        _waitFailCount = 0;

                                        JSONArray data = json.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject msg = (JSONObject) data.get(i);

                                            notifyMessage(msg);
                                        }
                                        // Advances by one per successful round, however many
                                        // messages arrived.
                                        _maxTimestamp += 1;

                                        Log.d(_TAG, "【请求成功】" + result);
                                        // Returning here skips error reporting, and the finally
                                        // still marks the round as over.
                                        return;
                                    } catch (Exception ex) {
                                        // failures while dispatching messages are only logged
                                        error = ex;
                                        // A failure while dispatching is not passed to onError but
                                        // is still logged as a failed round; the backoff counter
                                        // stays at 0.
                                        isReport = false;
                                    }
                                } else {
                                    try {
                                        // Each non-positive result lengthens the backoff. The 11th
                                        // consecutive failure resets the counter to 0, so the next
                                        // request goes out without delay.
                                        _waitFailCount++;
                                        if (_waitFailCount > 10)
                                            _waitFailCount = 0;

                                        String errMsg = json.getString("message");

                                        // Thrown only to be caught at once, so that error holds a
                                        // PushException with the server's message.
                                        throw new PushException(errCode, errMsg);
                                    } catch (Exception ex) {
                                        error = ex;
                                    }
                                }
                            }

                            // Reached for network errors, non-positive results and dispatch
                            // failures; formatError shapes the object given to onError.
                            JSONObject jsonError = formatError(isNetError, errCode, json);
                            if (isReport && _cb != null && jsonError != null)
                                _cb.onError(jsonError);

                            Log.d(_TAG, "【请求失败】" + error.getMessage());

                            // -403 stops this wait loop and, through the shared flag, the
                            // heartbeat as well.
                            if (errCode == -403)
                                _running = false;
                        } finally {
                            _isRequestOver = true;
                        }
                    }
                };

                requestThread.start();

                // Checks once a second instead of joining, so a cleared _running is noticed within
                // about a second even while the request blocks.
                while (!_isRequestOver) {
                    if (_running) {
                        Thread.sleep(1000);
                    } else {
                        try {
                            // Setting the flag before interrupting ends this inner loop at once;
                            // the outer loop then exits because _running is false.
                            _isRequestOver = true;

                            requestThread.interrupt();
                        } catch (Exception ex) {
                        }
                    }
                }

                Log.d(_TAG, "完成一次请求");
            }
        } finally {
            // Always cleared, including when the wait thread was interrupted, so the heartbeat
            // loop stops too.
            _running = false;

            Log.d(_TAG, "离开waitMessage");
        }
    }

    /**
     * Builds the onError payload. A network failure gets a new object with isNetException and a
     * fixed message. Otherwise the server's own response object is reused and tagged, with result
     * and a fixed message added only when there was no response. -403 is tagged isSessionExpired
     * and every other code isUnknownError; for example, a response with result -2 comes back with
     * isUnknownError true added.
     */
    private JSONObject formatError(boolean isNetError, int errCode, JSONObject json) {
        JSONObject result = null;

        try {
            if (isNetError) {
                result = new JSONObject();
                result.put("isNetException", true);
                result.put("message", "网络错误!");
            } else {
                // The response object itself is modified and returned.
                result = (json == null ? new JSONObject() : json);
                if (json == null) {
                    result.put("result", errCode);
                    result.put("message", "未知错误!");
                }
                if (errCode == -403) {
                    result.put("isSessionExpired", true);
                } else {
                    result.put("isUnknownError", true);
                }
            }
        } catch (JSONException | NullPointerException jex) {
        }

        return result;
    }

    /**
     * On Android O and later it creates the channel with the same string as id and name and high
     * importance before posting; creating it again with the same id is allowed. Sound and
     * vibration defaults are always added to the given flags, and when is an offset in
     * milliseconds from now. The id is a hash of a random UUID, so each call normally posts a new
     * notification instead of replacing an earlier one.
     */
    public void sendNotification(String channel, int smallIcon, String title, String message, int when, int flags) {
        NotificationManager nm = (NotificationManager) _binder.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH));
        }

        Notification n = new NotificationCompat.Builder(_binder.getApplicationContext(), channel)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(flags | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(smallIcon)
                .setLargeIcon(ImageHelper.drawableToBitmap(_binder.getResources().getDrawable(smallIcon)))
                .setWhen(System.currentTimeMillis() + when)
                .build();
        nm.notify(UtilHelper.toHash(UUID.randomUUID().toString()), n);
    }

    public static boolean isSettingSite(String url) {
        boolean isHttp = Pattern.compile("^https{0,1}:\\/\\/", Pattern.CASE_INSENSITIVE).matcher(url).find();
        if (isHttp) {
            if (StringHelper.isEmpty(RunSetting.get("web", "root.url")))
                return false;

            // The configured root is escaped so its characters match literally, and the match is
            // anchored at the start of the URL and ignores case.
            Pattern p = Pattern.compile("^" + StringHelper.regEscape(RunSetting.get("web", "root.url")), Pattern.CASE_INSENSITIVE);
            return p.matcher(url).find();
        } else {
            // A relative URL counts as belonging to the site whenever a web root is configured.
            return !StringHelper.isEmpty(RunSetting.get("web", "root.url"));
        }
    }

    /**
     * Absolute URLs pass through unchanged. Relative paths are joined to web/root.url with "/",
     * which is how every endpoint here is addressed except the push server's SyncLogin and
     * WaitMessage.
     */
    public static String getRemoteUrl(String url) {
        boolean isHttp = Pattern.compile("^https{0,1}:\\/\\/", Pattern.CASE_INSENSITIVE).matcher(url).find();
        if (isHttp) return url;
        else return UtilHelper.composePath(RunSetting.get("web", "root.url"), url, "/");
    }

    /**
     * Synchronous wrappers: they resolve the path against the web root and forward it with this
     * invoker's session type and id name, returning WebInvoker's result directly.
     */
    public String doGet(String path, Map params) throws Exception {
        return WebInvoker.doGet(false, getRemoteUrl(path), params, _type, _idName);
    }

    public String doPost(String path, Map params) throws Exception {
        return WebInvoker.doPost(false, getRemoteUrl(path), params, _type, _idName);
    }

    public String doDownload(boolean isLongWaiting, String path, Map params, String localPath) throws Exception {
        return WebInvoker.doDownload(false, isLongWaiting, getRemoteUrl(path), params, localPath, _type, _idName);
    }

    /**
     * Callback variants return nothing here and pass both callbacks on to WebInvoker, again with
     * the path resolved against the web root.
     */
    public void doGet(String path, Map params, ITextRequestCallback cb1, IBinaryRequestCallback cb2) {
        WebInvoker.doGet(false, getRemoteUrl(path), params, cb1, cb2, _type, _idName);
    }

    public void doPost(String path, Map params, ITextRequestCallback cb1, IBinaryRequestCallback cb2) {
        WebInvoker.doPost(false, getRemoteUrl(path), params, cb1, cb2, _type, _idName);
    }

    public void doDownload(boolean isLongWaiting, String path, Map params, String localPath, IDownloadRequestCallback cb) {
        WebInvoker.doDownload(false, isLongWaiting, getRemoteUrl(path), params, localPath, cb, _type, _idName);
    }
}
