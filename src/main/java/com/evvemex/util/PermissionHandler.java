package com.evvemex.util;

import java.util.ArrayList;

/**
 * Receives the outcome of a permission request for one function string.
 */
public interface PermissionHandler {

    /**
     * 权限通过后触发
     * @param func 功能串
     */
    void onPermissionGranted(String func);

    /**
     * 权限拒绝后触发
     * @param func 功能串
     * @param denyPermissions 拒绝通过的权限
     */
    void onPermissionDenied(String func, ArrayList<String> denyPermissions);
}
