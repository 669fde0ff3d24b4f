/*
 * Maps named functions to the permission sets they need and to numeric request codes that can be
 * decoded back. Each item in the ordered list groups functions that share one permission set and
 * one granted flag. A code encodes the item's position and the function's position inside it, and
 * the int-based methods decode it the same way. Lookups by name scan items in order, and union
 * merges configs into the first config's items.
 */
package com.evvemex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限调度构件配置
 */
public class PermissionConfig {
    /**
     * Base added to every encoded request code; codes below it decode to nothing.
     */
    public final static int PERMISSION_REQUEST_CODE=3000;
    /**
     * Width of each item's code range: item i owns codes 3000+256*i through 3000+256*i+255, so a
     * function index of 256 or more would decode as the next item.
     */
    public final static int ITEM_MAX_SIZE=256;
    //权限调度
    private List<PermissionItem> _items=new ArrayList<>();

    /**
     * Items that fail isValid are dropped, so positions, and the codes derived from them, count
     * only the kept items in their given order.
     */
    public PermissionConfig(List<PermissionItem> items){
        for (PermissionItem item:items){
            if(item.isValid()) {
                _items.add(item);
            }
        }
    }

    public PermissionConfig(PermissionItem... items){
        for (PermissionItem item:items){
            if(item.isValid()) {
                _items.add(item);
            }
        }
    }

    /**
     * 获取指定方法的下标以便生成 requestCode
     * @param func 触发的方法名
     * @return 返回 权限号
     */
    public int getRequestCode(String func){
        // A null func and an unknown func both give -1, which no decoding method accepts because
        // it is below the base.
        if(func==null){
            return -1;
        }
        //判断方法所在的下标
        for(int i=0;i<_items.size();i++){
            PermissionItem item=_items.get(i);
            int funcIndex=item.indexOf(func);
            // Example: a func at index 2 in item 1 gives 256*1+3000+2 = 3258.
            if(funcIndex>-1){
                //按权限配置序号生成权限号
                return ITEM_MAX_SIZE*i+PERMISSION_REQUEST_CODE+funcIndex;
            }
        }
        return -1;
    }

    /**
     * 获取指定方法所需的权限集
     * @param func : 触发的方法
     * @return 返回权限集
     */
    public String[] getRequestPermissions(String func){
        if(func==null){
            return null;
        }
        //判断方法所在的下标
        for(int i=0;i<_items.size();i++){
            PermissionItem item=_items.get(i);
            int funcIndex=item.indexOf(func);
            if(funcIndex>-1){
                return item.getPermissions();
            }
        }
        // An unknown func gives an empty array, while a null func gives null.
        return new String[0];
    }

    /**
     * 通过 requestCode 获取所需权限
     * @param requestCode : 权限号
     * @return 返回权限集
     */
    public String[] getRequestPermissions(int requestCode){
        if(requestCode>=PermissionConfig.PERMISSION_REQUEST_CODE){
            // Decoding reverses the encoding: 3258-3000 = 258, 258/256 gives item 1, and 258%256
            // gives function 2.
            int num=requestCode-PermissionConfig.PERMISSION_REQUEST_CODE;
            int i=num/PermissionConfig.ITEM_MAX_SIZE;
            int funcIndex=num%PermissionConfig.ITEM_MAX_SIZE;
            if(i>-1 && i<_items.size()){
                PermissionItem item=_items.get(i);
                // A function index past the item's function count gives null even when the item
                // exists.
                if(funcIndex>-1 && funcIndex<item.getFuncSize()) {
                    return item.getPermissions();
                }
            }
        }
        return null;
    }

    /**
     * 获取 requestCode 对应的触发方法名
     * @param requestCode : 权限号
     * @return 返回方法名
     */
    public String getRequestFunc(int requestCode){
        // Codes below 3000 or past the last item give null.
        if(requestCode>=PermissionConfig.PERMISSION_REQUEST_CODE){
            int num=requestCode-PermissionConfig.PERMISSION_REQUEST_CODE;
            int i=num/PermissionConfig.ITEM_MAX_SIZE;
            int funcIndex=num%PermissionConfig.ITEM_MAX_SIZE;
            if(i>-1 && i<_items.size()){
                PermissionItem item=_items.get(i);
                return item.getFunc(funcIndex);
            }
        }
        return null;
    }

    /**
     * 获取指定方法所需的权限是否被拥有
     * @param func : 触发的方法
     * @return 返回是否拥有权限
     */
    public boolean isGranted(String func){
        if(func==null){
            return false;
        }
        //判断方法所在的下标
        for(int i=0;i<_items.size();i++){
            PermissionItem item=_items.get(i);
            int funcIndex=item.indexOf(func);
            if(funcIndex>-1){
                // The first item containing func answers. The flag belongs to the item, so all of
                // its functions share it.
                return item.getGranted();
            }
        }
        return false;
    }

    /**
     * 获取指定方法所需的权限是否被拥有
     * @param requestCode : 权限号
     * @return 返回是否拥有权限
     */
    public boolean isGranted(int requestCode){
        if(requestCode>=PermissionConfig.PERMISSION_REQUEST_CODE){
            int num=requestCode-PermissionConfig.PERMISSION_REQUEST_CODE;
            int i=num/PermissionConfig.ITEM_MAX_SIZE;
            int funcIndex=num%PermissionConfig.ITEM_MAX_SIZE;
            if(i>-1 && i<_items.size()){
                PermissionItem item=_items.get(i);
                if(funcIndex>-1 && funcIndex<item.getFuncSize()) {
                    return item.getGranted();
                }
            }
        }
        // Unknown or out-of-range codes read as not granted.
        return false;
    }
    /**
     * 将 request item 置于 permission 授权
     * @param func : 触发的方法
     */
    public void setGranted(String func){
        if(func==null){
            return;
        }
        //判断方法所在的下标
        for(int i=0;i<_items.size();i++){
            PermissionItem item=_items.get(i);
            int funcIndex=item.indexOf(func);
            // The loop does not stop at a match, so every item containing func is marked granted,
            // along with all the other functions in those items.
            if(funcIndex>-1){
                item.setGranted(true);
            }
        }
    }

    /**
     * 将 request item 置于 permission 授权
     * @param requestCode : 权限号
     */
    public void setGranted(int requestCode){
        if(requestCode>=PermissionConfig.PERMISSION_REQUEST_CODE){
            int num=requestCode-PermissionConfig.PERMISSION_REQUEST_CODE;
            int i=num/PermissionConfig.ITEM_MAX_SIZE;
            int funcIndex=num%PermissionConfig.ITEM_MAX_SIZE;
            if(i>-1 && i<_items.size()){
                PermissionItem item=_items.get(i);
                if(funcIndex>-1 && funcIndex<item.getFuncSize()) {
                    item.setGranted(true);
                }
            }
        }
    }

    /**
     * 将 PermissionConfig 集进行合并
     * @param configs
     * @return
     */
    public static PermissionConfig union(PermissionConfig... configs){
        // An incoming item joins the first result item that shares any function with it, adding
        // only the functions and permissions that item lacks. Otherwise it is appended as it is,
        // and an item from a later config can then merge into it.
        if(configs.length>0) {
            // Items are shared, not copied. Merging adds funcs and permissions into the first
            // config's own items, so the inputs are modified.
            PermissionConfig result = new PermissionConfig(configs[0]._items);
            //按权限配置集子项检测是否存在
            for (int i = 1; i < configs.length; i++) {
                //按子项存在方法是否存在与 i 下方法集对应子项相同则合并权限,否则加入
                for (int j = 0; j < configs[i]._items.size(); j++) {
                    // Reset for each incoming item; it stays false when the result has no items or
                    // none of them share a function.
                    boolean isExists = false;
                    for (int k = 0; k < result._items.size(); k++) {
                        //判断方法是否存在于对应的子项独中
                        isExists = result._items.get(k)._funcs.stream().anyMatch(configs[i]._items.get(j)._funcs::contains);
                        if (isExists) {
                            //合并方法与权限
                            // Each once; added funcs go after, so the item's earlier codes stay.
                            PermissionItem item = result._items.get(k);
                            configs[i]._items.get(j)._funcs.stream().filter(f -> !item._funcs.contains(f)).forEach(item._funcs::add);
                            configs[i]._items.get(j)._permissions.stream().filter(p -> !item._permissions.contains(p)).forEach(item._permissions::add);
                            break;
                        }
                    }
                    //若当前项相对结构集不存在则直接加入结构集
                    if (!isExists) {
                        result._items.add(configs[i]._items.get(j));
                    }
                }
            }
            return result;
        }
        // With no configs, an empty config with no items is returned.
        return new PermissionConfig();
    }
}
