package com.evvemex.util;

import android.content.Intent;

/**
 * apply launches the intent; requestCode is the caller's key for matching the result.
 */
public interface ICordovaStartActivity {
    //启动Activiyt
    void apply(Intent intent,int requestCode);
}
