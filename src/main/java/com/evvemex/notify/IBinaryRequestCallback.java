/*
 * Request callback receiving raw bytes on success, a code on failure.
 */
package com.evvemex.notify;

public interface IBinaryRequestCallback  extends IRequestCallback{
    void onSuccess(byte[] data);
    void onFail(int resultCode,String message);
}
