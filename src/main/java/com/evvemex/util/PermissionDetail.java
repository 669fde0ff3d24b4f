/*
 * Builds one group of permission strings whose inclusion depends on the running device's API
 * level. Each constructor hands off to the six-argument one, which compares Build.VERSION.SDK_INT
 * against up to two (mode, sdk) conditions. If the combined result holds, the given strings are
 * copied into the list without duplicates; otherwise the list stays empty. All work happens once,
 * in the constructor, and getPermissions only returns the result.
 */
package com.evvemex.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限比较
 */
public class PermissionDetail {

    /**
     * Filled only by the constructor, with duplicates skipped and first-seen order kept; it is
     * empty when the conditions fail or the input list is empty.
     */
    private List<String> _permissions = new ArrayList<>();

    /**
     * 创建权限细节
     * @param list 权限串集合
     */
    public PermissionDetail(List<String> list) {
        // CompareMode.NONE with sdk 0 disables the condition, so the strings always apply.
        this(CompareMode.NONE, 0, list);
    }

    /**
     * 创建权限细节
     * @param cmpMode 比较模式
     * @param cmpSdk 比较的SDK
     * @param list 权限串集合
     */
    public PermissionDetail(CompareMode cmpMode, int cmpSdk, List<String> list) {
        // The second group is disabled, so isAnd has no effect and only the first comparison
        // decides.
        this(cmpMode, cmpSdk, CompareMode.NONE, 0, true, list);
    }

    /**
     * 创建权限细节
     * @param cmpMode1 比较模式(第一组)
     * @param cmpSdk1 比较的SDK(第一组)
     * @param cmpMode2 比较模式(第二组)
     * @param cmpSdk2 比较的SDK(第二组)
     * @param isAnd 第一组SDK和第二组SDK 是否使用"并"的关系
     * @param list 权限串集合
     */
    public PermissionDetail(CompareMode cmpMode1, int cmpSdk1
            , CompareMode cmpMode2, int cmpSdk2, boolean isAnd, List<String> list) {
        if (!list.isEmpty()) {
            // A group counts only with a real mode and a positive sdk, so (LT, 0) is ignored like
            // NONE.
            final boolean hasFstCmp = cmpMode1 != CompareMode.NONE && cmpSdk1 > 0;
            final boolean hasSndCmp = cmpMode2 != CompareMode.NONE && cmpSdk2 > 0;
            boolean bFstCmpResult = false;
            boolean bSndCmpResult = false;
            // 没有任何比较条件时权限始终生效
            boolean bEffective = true;
            if (hasFstCmp) {
                switch (cmpMode1) {
                    case GT:
                        // Example: on SDK_INT 33, (LT, 33) gives false and drops the list, while
                        // (GTE, 33) gives true and keeps it.
                        bFstCmpResult = Build.VERSION.SDK_INT > cmpSdk1;
                        break;
                    case GTE:
                        bFstCmpResult = Build.VERSION.SDK_INT >= cmpSdk1;
                        break;
                    case EQ:
                        bFstCmpResult = Build.VERSION.SDK_INT == cmpSdk1;
                        break;
                    case LT:
                        bFstCmpResult = Build.VERSION.SDK_INT < cmpSdk1;
                        break;
                    case LTE:
                        bFstCmpResult = Build.VERSION.SDK_INT <= cmpSdk1;
                        break;
                }
            }
            if (hasSndCmp) {
                switch (cmpMode2) {
                    case GT:
                        bSndCmpResult = Build.VERSION.SDK_INT > cmpSdk2;
                        break;
                    case GTE:
                        bSndCmpResult = Build.VERSION.SDK_INT >= cmpSdk2;
                        break;
                    case EQ:
                        bSndCmpResult = Build.VERSION.SDK_INT == cmpSdk2;
                        break;
                    case LT:
                        bSndCmpResult = Build.VERSION.SDK_INT < cmpSdk2;
                        break;
                    case LTE:
                        bSndCmpResult = Build.VERSION.SDK_INT <= cmpSdk2;
                        break;
                }
            }
            // Example: (GTE, 26) and (LT, 33) with isAnd true on SDK_INT 30 gives true and false;
            // with isAnd false, (LT, 26) or (GT, 33) on 30 gives false.
            if (hasFstCmp && hasSndCmp) {
                bEffective = isAnd ? bFstCmpResult && bSndCmpResult : bFstCmpResult || bSndCmpResult;
            } else if (hasFstCmp) {
                bEffective = bFstCmpResult;
            } else if (hasSndCmp) {
                bEffective = bSndCmpResult;
            }
            if (bEffective) {
                for (String perm : list) {
                    if (!this._permissions.contains(perm)) {
                        this._permissions.add(perm);
                    }
                }
            }
        }
    }

    /**
     * @return 当前模块权限集(已去重复)
     */
    public List<String> getPermissions() {
        // Returns the internal list itself, so a caller's edits change this object's contents.
        return this._permissions;
    }
}
