package com.evvemex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * 请求权限页类<br/>
 * 参数:permissions(请求的功能项所集合的权限),func(触发的方法名),requestCode(请求号),id(回调标识)
 */
public class PermissionActivity extends AppCompatActivity {
    /**
     * The tag is AppCompatActivity's simple name, so log lines carry that name and not this class.
     */
    final static String TAG=AppCompatActivity.class.getSimpleName();
    //保存权限请求号和请求页键
    private String _id;
    //当前页类处理方法(当前请求的权限集触发处理的方法)
    private String _func;
    //处理的权限集
    private String[] _permissions;
    //在权限请求时作为标识
    private int _requestCode;
    //权限处理结果回调
    private PermissionHandler _handler;
    /**
     * Handlers cannot travel in an Intent, so they are kept here under a random id. The entry
     * stays until the result arrives, so a page recreated by a configuration change finds it too.
     * Entries whose activity never answers stay in the map.
     */
    private static HashMap<String,PermissionHandler> _requestIds=new HashMap<>();

    /**
     * 传权限给当前Activity，等待处理后回调中止的方法
     * @param context 当前请求页
     * @param intent 启动页
     * @param handler 权限处理回调
     */
    public static void startActivity(Context context, Intent intent, PermissionHandler handler){
        String id= UUID.randomUUID().toString();
        intent.putExtra("id",id);
        synchronized (_requestIds){
            _requestIds.put(id,handler);
        }
        // NEW_TASK lets this be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate to suppress the opening animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        _id=getIntent().getStringExtra("id");
        if(_id!=null){
            _handler=null;
            synchronized (_requestIds){
                if(_requestIds.containsKey(_id)){
                    _handler=_requestIds.get(_id);
                }
            }
        }
        // The default of 256 is below PERMISSION_REQUEST_CODE, so PermissionConfig decodes no item
        // from it.
        _requestCode=getIntent().getIntExtra("requestCode",PermissionConfig.ITEM_MAX_SIZE);
        _func=getIntent().getStringExtra("func");
        //配置需要请求的权限
        _permissions=getIntent().getStringArrayExtra("permissions");
        Log.d(TAG,"请求的权限集:"+UtilHelper.join(",", _permissions));
        // Recreated while the request is shown: its result comes to this page, so nothing is asked
        // again.
        if (savedInstanceState != null) {
            return;
        }
        //检查是否安卓版本是否为6.0以上,若是,请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //请求权限
            this.requestPermissions(_permissions, _requestCode);
        } else {
            // Below 6.0 the permissions are held from the install: all PERMISSION_GRANTED (0).
            onRequestPermissionsResult(_requestCode, _permissions, new int[_permissions.length]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // finish only schedules closing, so the callbacks below still run.
        finish();
        synchronized (_requestIds){
            _requestIds.remove(_id);
        }
        // Without func or permissions the handler is never called.
        if(_func!=null && _permissions!=null && _permissions.length>0) {
            ArrayList<String> deniedPermission=new ArrayList<>();
            if(grantResults.length==0){
                // An interrupted request delivers empty arrays: nothing was granted.
                deniedPermission.addAll(Arrays.asList(_permissions));
            }
            for (int i = 0; i < grantResults.length; i++) {
                // Each explicit denial is collected. grantResults lines up index by index with
                // permissions.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            if(deniedPermission.isEmpty()){
                //允许权限,并触发权限回调方法
                if(_handler!=null){
                    _handler.onPermissionGranted(_func);
                }
            }else{
                //拒绝权限
                if(_handler!=null) {
                    _handler.onPermissionDenied(_func, deniedPermission);
                }
            }
        }
    }
}
