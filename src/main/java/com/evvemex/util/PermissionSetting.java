/*
 * Holds a fixed table from feature keys to PermissionConfig values, each built from
 * PermissionItems whose PermissionDetail groups are tested against Build.VERSION.SDK_INT as they
 * are constructed. Because the map is a static field, those tests run once, when the class is
 * first initialized, and the stored permission lists then match the running device. Most features
 * use a single item under the function code "default"; "sys" also has a "phone" item asking for
 * READ_PHONE_STATE with no condition.
 */
package com.evvemex.util;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The class has no members besides the map, so all use goes through _global.
 */
public class PermissionSetting {

    /**
     * Double-brace initialization fills an anonymous HashMap subclass; the reference is final but
     * the map can still be changed. Example for "media": on API 34, LT 33 fails and drops the
     * storage pair, GTE 33 adds the three READ_MEDIA strings, and GTE 34 adds
     * READ_MEDIA_VISUAL_USER_SELECTED; on 32 only the two storage strings remain. "notification"
     * and "bleService" have only conditional groups, so below 33 and 34 respectively their items
     * have no permissions and isValid returns false.
     */
    public static final HashMap<String, PermissionConfig> _global = new HashMap<String, PermissionConfig>() {
        {
            //图片选择
            put("photoPicker", new PermissionConfig(
                    new PermissionItem("default", new PermissionDetail(
                            CompareMode.LT
                            , Build.VERSION_CODES.TIRAMISU
                            , Arrays.asList(
                            Manifest.permission.CAMERA
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            , new PermissionDetail(
                                    CompareMode.GTE
                                    , Build.VERSION_CODES.TIRAMISU
                                    , Arrays.asList(
                                            Manifest.permission.CAMERA))
                    )));
            //SQLITE
            put("sqlite", new PermissionConfig(
                    new PermissionItem("default", new PermissionDetail(
                            CompareMode.LT
                            , Build.VERSION_CODES.TIRAMISU
                            , Arrays.asList(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    )));
            //系统
            put("sys", new PermissionConfig(
                    new PermissionItem("default", new PermissionDetail(
                            CompareMode.LT
                            , Build.VERSION_CODES.TIRAMISU
                            , Arrays.asList(
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ), new PermissionItem("phone", new PermissionDetail(Arrays.asList(
                            Manifest.permission.READ_PHONE_STATE))
                    )));
            //BLE
            put("ble", new PermissionConfig(
                    new PermissionItem("default"
                            , new PermissionDetail(Arrays.asList(
                                    Manifest.permission.BLUETOOTH
                                    , Manifest.permission.BLUETOOTH_ADMIN
                                    , Manifest.permission.ACCESS_COARSE_LOCATION
                                    , Manifest.permission.ACCESS_FINE_LOCATION))
                            , new PermissionDetail(
                                    CompareMode.GTE
                                    , Build.VERSION_CODES.S
                                    , Arrays.asList(
                                            Manifest.permission.BLUETOOTH_SCAN
                                            , Manifest.permission.BLUETOOTH_ADVERTISE
                                            , Manifest.permission.BLUETOOTH_CONNECT)))
            ));
            //SCREEN LOCK
            put("wakelock", new PermissionConfig(new PermissionItem(
                    "default", new PermissionDetail(Arrays.asList(Manifest.permission.WAKE_LOCK)))));
            //LOCATION
            put("location", new PermissionConfig(new PermissionItem(
                    "default", new PermissionDetail(Arrays.asList(
                            Manifest.permission.ACCESS_COARSE_LOCATION
                            ,Manifest.permission.ACCESS_FINE_LOCATION
                            ,Manifest.permission.INTERNET
            )))));
            //MEDIA
            put("media", new PermissionConfig(new PermissionItem(
                    "default"
                    , new PermissionDetail(
                    CompareMode.LT
                    , Build.VERSION_CODES.TIRAMISU
                    , Arrays.asList(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    , new PermissionDetail(
                    CompareMode.GTE
                    , Build.VERSION_CODES.TIRAMISU
                    , Arrays.asList(
                            Manifest.permission.READ_MEDIA_IMAGES
                            , Manifest.permission.READ_MEDIA_AUDIO
                            , Manifest.permission.READ_MEDIA_VIDEO))
                    , new PermissionDetail(
                    CompareMode.GTE
                    , Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    , Arrays.asList(
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
            )));
            //WIFI
            put("wifi", new PermissionConfig(new PermissionItem("default", new PermissionDetail(
                    Arrays.asList(Manifest.permission.INTERNET
                            , Manifest.permission.ACCESS_NETWORK_STATE
                            , Manifest.permission.CHANGE_NETWORK_STATE
                            , Manifest.permission.ACCESS_WIFI_STATE
                            , Manifest.permission.ACCESS_COARSE_LOCATION
                            , Manifest.permission.ACCESS_FINE_LOCATION))
                    , new PermissionDetail(
                    CompareMode.GTE
                    , Build.VERSION_CODES.TIRAMISU
                    , Arrays.asList(
                    Manifest.permission.NEARBY_WIFI_DEVICES))
            )));
            //前台服务
            put("service", new PermissionConfig(new PermissionItem("default"
                    , new PermissionDetail(Arrays.asList(
                            Manifest.permission.FOREGROUND_SERVICE
                            , Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            , Manifest.permission.WAKE_LOCK))
                    , new PermissionDetail(CompareMode.GTE, Build.VERSION_CODES.TIRAMISU
                    , Arrays.asList(Manifest.permission.POST_NOTIFICATIONS))
                    , new PermissionDetail(CompareMode.GTE
                    , Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    , Arrays.asList(
                    Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE
                    , Manifest.permission.FOREGROUND_SERVICE_LOCATION))
            )));
            //忽略电量优化
            put("ignoreBattery", new PermissionConfig(new PermissionItem("default"
                    , new PermissionDetail(Arrays.asList(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            )));
            //系统通知
            put("notification", new PermissionConfig(new PermissionItem("default"
                    , new PermissionDetail(CompareMode.GTE, Build.VERSION_CODES.TIRAMISU
                    , Arrays.asList(Manifest.permission.POST_NOTIFICATIONS))
            )));
            //蓝牙服务
            put("bleService", new PermissionConfig(new PermissionItem("default"
                    , new PermissionDetail(CompareMode.GTE, Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    , Arrays.asList(
                    Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE
                    , Manifest.permission.FOREGROUND_SERVICE_LOCATION))
            )));
        }
    };
}
