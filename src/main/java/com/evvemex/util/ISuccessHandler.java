/*
 * Callback that receives a success value of any type through onHandle.
 */
package com.evvemex.util;

public interface ISuccessHandler {

    void onHandle(Object value);
}
