/*
 * Joins one or more function codes with the union of the permissions that several PermissionDetail
 * groups kept for the device. Both lists drop duplicates. A granted flag is left for the caller to
 * set. Package-level helpers give the permissions as an array and look functions up by index.
 */
package com.evvemex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionItem {

    /**
     * Starts false and changes only through setGranted.
     */
    private boolean _granted = false;
    List<String> _funcs = new ArrayList<>();
    List<String> _permissions = new ArrayList<>();

    /**
     * 创建权限项
     * @param func 功能代码
     * @param details 比较细节
     */
    public PermissionItem(String func, PermissionDetail ...details) {
        this(Arrays.asList(func), details);
    }

    /**
     * 创建权限项
     * @param lst 功能代码
     * @param details 比较细节
     */
    public PermissionItem(List<String> lst, PermissionDetail ...details) {
        // If any input is null or empty, both lists stay empty and isValid returns false.
        if (lst != null && !lst.isEmpty() && details != null && details.length > 0) {
            for (String func : lst) {
                if (!this._funcs.contains(func)) {
                    this._funcs.add(func);
                }
            }
            for (PermissionDetail detail : details) {
                for (String permission : detail.getPermissions()) {
                    if (!this._permissions.contains(permission)) {
                        this._permissions.add(permission);
                    }
                }
            }
        }
    }

    /**
     * @return 权限获取标记
     */
    public boolean getGranted() {
        return this._granted;
    }

    /**
     * 设置标记:权限获取标记
     * @param b 标记值
     */
    public void setGranted(boolean b) {
        this._granted = b;
    }

    boolean isValid() {
        return !this._funcs.isEmpty() && !this._permissions.isEmpty();
    }

    String[] getPermissions() {
        String[] arr = new String[this._permissions.size()];
        this._permissions.toArray(arr);
        return arr;
    }

    int getFuncSize() {
        return this._funcs.size();
    }

    String getFunc(int index) {
        // An out-of-range index returns null rather than throwing.
        return index > -1 && index < this._funcs.size()
                ? this._funcs.get(index) : null;
    }

    int indexOf(String func) {
        return this._funcs.indexOf(func);
    }
}
