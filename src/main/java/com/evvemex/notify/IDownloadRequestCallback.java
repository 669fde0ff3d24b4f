/*
 * Request callback receiving a file path on success, a code on failure.
 */
package com.evvemex.notify;

public interface IDownloadRequestCallback extends IRequestCallback {
    void onSuccess(String filePath);
    void onFail(int resultCode,String message);
}
