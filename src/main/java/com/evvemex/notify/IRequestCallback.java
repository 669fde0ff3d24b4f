/*
 * Start and completion hooks that the typed request callbacks extend.
 */
package com.evvemex.notify;

public interface IRequestCallback {
    void onStart();
    void onCompleted();
}
