package com.evvemex.util;

import android.content.Intent;

/**
 * appy launches the intent; requestCode is the caller's key for matching the result.
 */
public interface ICordovaStartActivity {
    //启动Activiyt
    void appy(Intent intent,int requestCode);
}
