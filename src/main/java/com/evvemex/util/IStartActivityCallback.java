/*
 * Lets a caller supply an Intent, hear of the request, and receive the activity's result.
 */
package com.evvemex.util;

import android.content.Intent;

public interface IStartActivityCallback {
    /**
     * 请求
     */
    void onRequest(Intent intent);

    /**
     * 得到命令任务
     */
    Intent getIntent();

    /**
     * 结果
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
