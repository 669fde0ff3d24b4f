/*
 * Shows explanatory dialogs that lead the user to system settings screens for overlay drawing,
 * battery-optimization exemption and vendor background or auto-start options, then reports the
 * outcome through an IRequestResult. The static request methods share one path: call onGranted at
 * once if the state already holds; otherwise show an InfoDialog. Its OK button builds a
 * RequestHelper, gives it an IStartActivityCallback that fills in the settings intent, and calls
 * request(), which hands off to RequestActivity. The callback's onActivityResult picks onGranted
 * or onDenied, and cancelling a dialog reports a denial. getBrandName picks the vendor-specific
 * text and settings target.
 */
package com.evvemex.util;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 *@description:自启动、省电、悬浮窗等特殊权限的请求帮助类
 */
public class RequestHelper {

    /**
     * Log tag for this class, equal to its simple name.
     */
    private static final String TAG = RequestHelper.class.getSimpleName();
    /**
     * Context handed to RequestActivity.startActivity; the static methods build a fresh helper
     * with the caller's context on each OK click.
     */
    private Context _context;

    /**
     * Wrapper installed by setStartActivityCallback; it stays null until that method is called,
     * and request() passes it on as it is.
     */
    private IStartActivityCallback _callback;

    public RequestHelper(Context context){
        _context = context;
    }

    /**
     * Wraps the given callback so that onRequest and onActivityResult are forwarded to it, while
     * the wrapper's getIntent returns null whatever the given callback would return. The given
     * callback must be non-null, because the wrapper calls it directly when invoked. Returns this
     * so callers can chain straight into request().
     */
    public RequestHelper setStartActivityCallback(IStartActivityCallback callback){
        _callback = new IStartActivityCallback() {
            @Override
            public void onRequest(Intent intent) {
                callback.onRequest(intent);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                callback.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public Intent getIntent() {
                return null;
            }
        };
        return this;
    }

    /**
     * Builds an explicit intent for RequestActivity and passes it, with the request code and the
     * wrapped callback, to RequestActivity.startActivity.
     */
    public void request(int requestCode){
        Log.d(TAG, "请求用户交互处理");
        Intent intent = new Intent(_context, RequestActivity.class);
        RequestActivity.startActivity(_context, requestCode, intent, _callback);
    }

    /**
     * Uses RequestActivity.DEFAULT_REQUEST_CODE, which is the code every static method in this
     * class goes through.
     */
    public void request(){
        this.request(RequestActivity.DEFAULT_REQUEST_CODE);
    }

    /**
     * @description:获取厂商品牌名称
     */
    public static String getBrandName(){
        // The first four checks look for a vendor system app's data folder under external storage,
        // and they take precedence over Build.BRAND. Only when none of those folders exists is the
        // brand string matched by substring, so a brand such as "Samsung Electronics" yields
        // "samsung". Only the four folder-based results lead requestBackgroundRunnable to show a
        // prompt.
        if(new File(UtilHelper.composePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.huawei.systemmanager")).exists()){//华为(Android/data/com.huawei.systemmanager)
            return "huawei";
        }else if(new File(UtilHelper.composePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.miui.securitycenter")).exists()){//小米(Android/data/com.miui.securitycenter)
            return "xiaomi";
        }else if(new File(UtilHelper.composePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.vivo.safecenter")).exists()){//VIVO(Android/data/com.vivo.safecenter)
            return "vivo";
        }else if(new File(UtilHelper.composePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.coloros.backuprestore")).exists()){//OPPO(Android/data/com.coloros.backuprestore)
            return "oppo";
        }else if(Build.BRAND.toLowerCase().indexOf("google") > -1){//GOOGLE
            return "google";
        }else if(Build.BRAND.toLowerCase().indexOf("samsung") > -1){//SAMSUNG
            return "samsung";
        }else if(Build.BRAND.toLowerCase().indexOf("motorola") > -1){//MOTOROLA
            return "motorola";
        }else if(Build.BRAND.toLowerCase().indexOf("lge") > -1){//LGE
            return "lge";
        }else{
            // Any other brand is returned lowercased, which requestBackgroundRunnable treats as
            // needing no request.
            return Build.BRAND.toLowerCase();
        }
    }

    /**
     * @description:请求悬浮窗权限
     * @param context 上下文
     * @param result 权限授权结果回调
     * @param message 可选，自定提示信息
     * @param delayMilliseconds 可选，从设置页返回后延迟毫秒数才检查权限并执行result回调
     */
    public static void requestDrawOverLays(Context context, IRequestResult result, String message, int delayMilliseconds) {
        // Below Android 6.0 there is no runtime overlay check, so the else branch reports
        // onGranted straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上
            if (Settings.canDrawOverlays(context)) {//有悬浮窗权限，则直接开启下一步操作
                result.onGranted();
                return;
            }
            // The default text uses %1$s for the app name. A custom message also goes through
            // String.format, so it may use %1$s too, and a literal percent sign in it must be
            // written as %%.
            String appName = UtilHelper.getAppName(context);
            String title = LanguageSetting.getDefaultResource("系统提示", "plugin", "alert", "set.title");//系统提示
            String text;
            if (StringHelper.isEmpty(message)) {
                text = LanguageSetting
                        .getDefaultResource("需要进入悬浮窗权限设置并手动打开,不同的手机对应的操作：\n1、悬浮窗->%1$s\n2、显示在其他应用的上层->%1$s\n3、拖动至其他应用程序上面->允许拖动至其他应用程序顶部","plugin", "alert", "request.draw.overLays.message");
            } else {
                text = message;
            }
            text = String.format(text, appName);
            String okText = LanguageSetting.getDefaultResource("确定", "btn", "ok");
            // Pressing OK only starts the settings flow; the outcome is reported later from
            // onActivityResult, not from the click.
            InfoDialog dialog = new InfoDialog.Builder(context).setTitle(title).setMessage(text).setButton(okText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new RequestHelper(context).setStartActivityCallback(new IStartActivityCallback() {
                        @Override
                        public void onRequest(Intent intent) {
                            // Targets the overlay-permission settings page for this package
                            // through a package: URI.
                            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            // A positive delay gives the system time to apply the toggle before it
                            // is read again. For example, 500 posts the check to the main looper
                            // half a second later, while 0 or a negative value checks at once. The
                            // current permission state decides the outcome rather than resultCode,
                            // and a denial is reported as "cancel".
                            if (delayMilliseconds > 0) {//做延迟
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Settings.canDrawOverlays(context)) {
                                            result.onGranted();
                                        } else {
                                            result.onDenied("cancel");
                                        }
                                    }
                                }, delayMilliseconds);
                            } else {
                                if (Settings.canDrawOverlays(context)) {
                                    result.onGranted();
                                } else {
                                    result.onDenied("cancel");
                                }
                            }
                        }

                        @Override
                        public Intent getIntent() {
                            return null;
                        }
                    }).request();
                }
            }).create();
            // Cancelling the dialog never opens settings and reports a denial with its own reason,
            // distinct from the "cancel" reported after returning from settings.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.onDenied("click cancel button");
                }
            });
            dialog.show();
        }else{
            result.onGranted();return;
        }
    }

    /**
     * Follows the same dialog, settings and re-check flow as requestDrawOverLays, but for
     * battery-optimization exemption. There is no version branch here. Below Android 6.0,
     * isIgnoringBatteryOptimizations returns true whenever a PowerManager is available, so the
     * caller gets onGranted at once.
     */
    public static void requestIgnoringBatteryOptimizations(Context context, IRequestResult result, String message, int delayMilliseconds) {
        if(isIgnoringBatteryOptimizations(context)){//省电已启用，则直接开启下一步操作
            result.onGranted();
            return;
        }
        String appName = UtilHelper.getAppName(context);
        String title = LanguageSetting.getDefaultResource("系统提示", "plugin", "alert", "set.title");
        String text;
        if (StringHelper.isEmpty(message)) {
            text = LanguageSetting
                    .getDefaultResource("需要启用后台运行权限,不同的手机对应的操作：\n1、%1$s->忽略\n2、在是否停止优化电池使用量的确认对话框中，请选择允许,入口可能在：\n设置->应用->%1$s->电池->不受限制\n3、在要允许应用始终在后台运行的确认对话框中,请选择允许,入口可能在：\n1)设置->应用->%1$s->应用的电池电量->无限制\n2)设置->应用->%1$s->后台配置->无限制\n4、在要省电排外的确认对话框中,请选择排外,入口可能在：\n设置->应用程序和通知->应用程序信息->%1$s->电池例用情况->省电排外","plugin", "alert", "request.ignoring.battery.optimizations.message");
        } else {
            text = message;
        }
        text = String.format(text, appName);
        String okText = LanguageSetting.getDefaultResource("确定", "btn", "ok");
        InfoDialog dialog = new InfoDialog.Builder(context).setTitle(title).setMessage(text).setButton(okText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RequestHelper(context).setStartActivityCallback(new IStartActivityCallback() {
                    @Override
                    public void onRequest(Intent intent) {
                        // Asks the system directly to exempt this package, using
                        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with a package: URI.
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // As with overlays, the outcome is read back from PowerManager rather than
                        // from resultCode, after delayMilliseconds when it is positive.
                        if(delayMilliseconds > 0){//做延迟
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(isIgnoringBatteryOptimizations(context)){
                                        result.onGranted();
                                    }else{
                                        result.onDenied("cancel");
                                    }
                                }
                            }, delayMilliseconds);
                        }else {
                            if (isIgnoringBatteryOptimizations(context)) {
                                result.onGranted();
                            } else {
                                result.onDenied("cancel");
                            }
                        }
                    }

                    @Override
                    public Intent getIntent() {
                        return null;
                    }
                }).request();
            }
        }).create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.onDenied("click cancel button");
            }
        });
        dialog.show();
    }

    /**
     * 判断应用是否已被忽略电池优化（Android6.0以下视为已忽略）
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Returns false when no PowerManager is available and true below Android 6.0. Otherwise it
        // returns the system's answer for this package.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(powerManager != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @description:请求后台运行权限
     * @param context 上下文
     * @param result 请求结果回调
     */
    public static void requestBackgroundRunnable(Context context, IRequestResult result) {
        // Only the four brands found by getBrandName's folder checks get a prompt and a settings
        // target; every other brand ends in onGranted at once. For those four, the brand callback
        // reports onGranted whenever the user comes back from settings, without reading any state.
        // onGranted therefore means the page was shown, not that the option was switched on.
        String brand = getBrandName();
        String appName = UtilHelper.getAppName(context);
        IStartActivityCallback callback = null;
        String promptInfo = null;
        try {
            switch (brand){
                case "huawei"://华为
                    // The Huawei case opens the top-level settings screen, and the other three
                    // open this app's details page. The app name is concatenated into the default
                    // text before lookup here, instead of the %1$s placeholder used by the other
                    // request methods.
                    promptInfo = LanguageSetting.getDefaultResource("如退出"+appName+"还想继续保持后台运行,请进入对应系统页面进行设置,入口在：\n设置->应用和服务->应用启动管理->"+appName+"->手动管理->允许后台活动", "plugin", "alert", "huawei.set.message");
                    callback = new IStartActivityCallback() {
                        @Override
                        public void onRequest(Intent intent) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            result.onGranted();
                        }

                        @Override
                        public Intent getIntent() {
                            return null;
                        }
                    };
                    break;
                case "xiaomi"://小米
                    promptInfo = LanguageSetting.getDefaultResource("如退出"+appName+"还想继续保持后台运行,请进入对应系统页面进行设置,请设置自启动项：\n"+appName+"->自启动", "plugin", "alert", "xiaomi.set.message");
                    callback = new IStartActivityCallback() {
                        @Override
                        public void onRequest(Intent intent) {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            result.onGranted();
                        }

                        @Override
                        public Intent getIntent() {
                            return null;
                        }
                    };
                    break;
                case "vivo"://VIVO
                    promptInfo = LanguageSetting.getDefaultResource("如退出" + appName + "还想继续保持后台运行,请进入对应系统页面进行设置,请设置自启动项：\n" + appName + "->权限->单项权限设置->自启动", "plugin", "alert", "vivo.set.message");
                    callback = new IStartActivityCallback() {
                        @Override
                        public void onRequest(Intent intent) {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            result.onGranted();
                        }

                        @Override
                        public Intent getIntent() {
                            return null;
                        }
                    };
                    break;
                case "oppo"://OPPO
                    promptInfo = LanguageSetting.getDefaultResource("如退出" + appName + "还想继续保持后台运行,请进入对应系统页面进行设置,请设置允许完全后台行为与允许应用自启动项：\n" + appName + "->耗电管理->允许完全后台行为\n" + appName + "->耗电管理->允许应用自启动", "plugin", "alert", "oppo.set.message");
                    callback = new IStartActivityCallback() {
                        @Override
                        public void onRequest(Intent intent) {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            result.onGranted();
                        }

                        @Override
                        public Intent getIntent() {
                            return null;
                        }
                    };
                    break;
                default://其他品牌不需要请求
                    break;
            }
        }catch (Exception ex0){
            //获取提示信息失败时不请求
            promptInfo = null;
        }
        // Each case assigns promptInfo before callback, so if the text lookup throws, callback
        // stays null and the method reaches onGranted here.
        if(callback == null){//不需要请求
            result.onGranted();
            return ;
        }
        // The flag is read from a per-package preferences file opened in multi-process mode, so
        // writes from other processes of the app can be seen. When the flag is true, no dialog is
        // shown; this method only reads the flag and never writes it.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".run.info", Context.MODE_MULTI_PROCESS);
        boolean isBackgroundRunnable = sp.getBoolean("isBackgroundRunnable", false);
        Log.d(TAG,"get isBackgroundRunnable=" + isBackgroundRunnable + " ......................................................");
        if(isBackgroundRunnable){//后台运行权限已开启，直接触发这一步
            result.onGranted();
        }else{
            //检查是否申请通知权限，没申请的话则提示
            if(!PermissionHelper.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermissionHelper.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS))){//未获得通知权限（或在Android10~12上），则先请求通知权限
                // Copies into final locals so the anonymous listeners below can capture them;
                // promptInfo and callback are reassigned above and so cannot be captured directly.
                final String tmpPromptInfo = promptInfo;
                final IStartActivityCallback tmpCallback = callback;
                InfoDialog dialog = new InfoDialog.Builder(context).setTitle(LanguageSetting
                        .getDefaultResource("系统提示", "plugin", "alert", "set.title"))
                        .setMessage(LanguageSetting
                                .getDefaultResource("请设置允许通知权限,入口在：\n" + UtilHelper.getAppName(context) + "->通知->允许通知", "plugin", "alert", "request.post.notifications.message"))
                        .setButton(LanguageSetting.getDefaultResource("确定", "btn", "ok"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new RequestHelper(context).setStartActivityCallback(new IStartActivityCallback() {
                                    @Override
                                    public void onRequest(Intent intent) {
                                        // Opens this app's details page, from which the
                                        // notification settings are reached.
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                    }

                                    @Override
                                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                        // On return from settings the notification permission is
                                        // not checked again. The brand prompt follows, and its OK
                                        // launches the brand callback, which then reports
                                        // onGranted.
                                        InfoDialog dialog = new InfoDialog.Builder(context).setTitle(LanguageSetting.getDefaultResource("系统提示", "plugin", "alert", "set.title"))
                                                .setMessage(tmpPromptInfo)
                                                .setButton(LanguageSetting.getDefaultResource("确定", "btn", "ok"), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        new RequestHelper(context).setStartActivityCallback(tmpCallback).request();
                                                    }
                                                }).create();
                                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                result.onDenied("click cancel button");
                                            }
                                        });
                                        dialog.show();
                                    }

                                    @Override
                                    public Intent getIntent() {
                                        return null;
                                    }
                                }).request();
                            }
                        }).create();
                // Dismissing the notification prompt reports "click cancel button" to result, as
                // the brand prompt does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, LanguageSetting.getDefaultResource("服务请求的通知权限被拒绝!", "plugin", "alert", "service.request.permissions.denied"));
                        result.onDenied("click cancel button");
                    }
                });
                dialog.show();
            }else{//已有通知权限，直接触发请求后台运行权限
                // This branch runs when notification permission is held and the API is outside 29
                // to 32. The brand prompt is shown directly, with the same OK and cancel handling
                // as the nested one.
                final IStartActivityCallback tmpCallback = callback;
                // promptInfo is assigned here, because callback is only set after the same case
                // has assigned the text.
                InfoDialog dialog = new InfoDialog.Builder(context)
                        .setTitle(LanguageSetting.getDefaultResource("系统提示", "plugin", "alert", "set.title"))
                        .setMessage(promptInfo)
                        .setButton(LanguageSetting.getDefaultResource("确定", "btn", "ok"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new RequestHelper(context).setStartActivityCallback(tmpCallback).request();
                            }
                        }).create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.onDenied("click cancel button");
                    }
                });
                dialog.show();
            }
        }
    }
}
