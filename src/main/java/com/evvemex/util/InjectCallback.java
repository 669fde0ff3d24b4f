/*
 * Receives activity-result, resume and destroy events, each through its own method.
 */
package com.evvemex.util;

import android.content.Intent;

/**
 * InjectActivity回调接口
 */
public interface InjectCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onDestroy();
}
