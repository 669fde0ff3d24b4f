/*
 * Tracks whether the soft keyboard is shown by comparing, on each global layout, the bottom of the
 * window's visible frame with the display height. The derived open or closed state is stored, and
 * the callback runs only when the state differs from the stored one. The first layout always runs
 * it when a callback is set, because the stored state starts null.
 */
package com.evvemex.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * 监测输入法键盘界面 激活状态 变化监听类
 */
public class KeyboardStateChangeMonitor implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * 屏幕高度
     */
    int _screenHeight=0;
    /**
     * 键盘高度
     */
    int _keyboardHeight=0;
    /**
     * 当前键盘活动状态
     */
    Boolean _keyboardIsActive;
    /**
     * 状态发生变化回调函数
     */
    Action1<Boolean> _onStateChanged;
    /**
     * 要监听输入法界面的 View
     */
    View _monitorView;
    Rect _displayRect=new Rect();
    /**
     * Nothing is registered here; onGlobalLayout runs only after the caller adds this object to a
     * view tree observer.
     */
    public KeyboardStateChangeMonitor(View monitorView,Action1<Boolean> onStateChanged){
        _monitorView=monitorView;
        _onStateChanged=onStateChanged;
    }
    public int getScreenHeight(){
        // The first positive height is cached and returned from then on.
        if(_screenHeight>0){
            return _screenHeight;
        }
        WindowManager windowManager=(WindowManager)_monitorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        return _screenHeight=windowManager.getDefaultDisplay().getHeight();
    }
    public boolean getKeyboardIsActive(){
        // Before the first layout the field is null, read as not active.
        return _keyboardIsActive != null && _keyboardIsActive;
    }
    /**
     * 监听键盘界面状态
     */
    @Override
    public void onGlobalLayout(){
        //获取当前界面可视部分
        _monitorView.getWindowVisibleDisplayFrame(_displayRect);

        int screenHeight=getScreenHeight();
        int keyboardHeight = screenHeight - _displayRect.bottom;
        // Example: a screen of 2000 with a visible bottom of 1200 gives 800, which is above 400,
        // so the keyboard counts as open.
        Boolean isActive = Math.abs(keyboardHeight) > screenHeight / 5; // 如果高度差超过屏幕1/5，则认为是打开键盘

        if(isActive){
            // Kept only while open, so it holds the height of the last open keyboard.
            _keyboardHeight=keyboardHeight;
        }
        // Autoboxing goes through Boolean.valueOf, which returns the shared TRUE or FALSE, so this
        // reference comparison follows the value.
        if(_keyboardIsActive!=isActive){
            if(_onStateChanged!=null) {
                _onStateChanged.apply(isActive);
            }
        }
        _keyboardIsActive=isActive;
        Log.d("输入法", _keyboardIsActive?"激活":"关闭");
    }
}
