/*
 * Request callback receiving text on success, a code on failure.
 */
package com.evvemex.notify;

public interface ITextRequestCallback extends IRequestCallback{
    void onSuccess(String text);
    void onFail(int resultCode,String message);
}
