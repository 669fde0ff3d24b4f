/*
 * Android system helpers: API-level checks, a runtime permission test, opening this app's settings
 * screen, and taking a snapshot once the "sys" permission set is granted. The snapshot result or
 * failure goes to an optional ICordovaCallback.
 */
package com.evvemex.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;
import com.evvemex.util.StringHelper;
import com.evvemex.util.UtilHelper;

import java.util.ArrayList;

public class SysWrapper {
	/**
	 * True when the device runs the target API level or newer; target 23 on an API 30 device is
	 * true.
	 */
	public static boolean isAndroidTarget(int target) {
        return Build.VERSION.SDK_INT >= target;
    }
 
    public static boolean equalAndroidTarget(int target) {
        return Build.VERSION.SDK_INT == target;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install, so this returns true. The short-circuit
        // also keeps checkSelfPermission, added in API 23, from being called there.
        return (!isAndroidTarget(Build.VERSION_CODES.M)) || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void getSnapshot(final Activity activity, final ICordovaCallback callback) {
        getSnapshot(activity, callback, null);
    }

    public void openApplicationSettings(Activity activity, int resultCode) {
        openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity, resultCode);
    }

    public void openSettings(String settingsName, Activity activity, int resultCode) {
        // The package: URI aims the settings action at this app. resultCode is passed as the
        // request code.
        Intent intent = new Intent(settingsName, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, resultCode);
    }

    static String TAG = SysWrapper.class.getSimpleName();

    /**
     * An empty snapshot result counts as failure. The callback may be null, and then nothing is
     * reported.
     */
    public void getSnapshot(final Activity activity, final ICordovaCallback callback, final String markFileOrUrl) {
        Context context = activity.getBaseContext();
        new PermissionHelper(context, PermissionSetting._global.get("sys"))
                .setPermissionHandler(new PermissionHandler() {
                    @Override
                    public void onPermissionGranted(String permissionName) {
                        String result = UtilHelper.getSnapshot(activity, markFileOrUrl);
                        if (StringHelper.isEmpty(result)) {
                            if(callback != null) callback.error("获取快照失败！");
                        } else {
                            if(callback != null) callback.success(result);
                        }
                    }

                    @Override
                    public void onPermissionDenied(String permissionName, ArrayList<String> neverAskAgainPermissions) {
                        if(callback != null) callback.error("grant denied");
                        Log.d(TAG, "有权限被拒绝");
                    }
                })
                .check("default");
    }

}
