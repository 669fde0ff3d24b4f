/*
 * Callback that receives an error as a string through onHandle.
 */
package com.evvemex.util;

public interface IErrorHandler {

    void onHandle(String error);
}
