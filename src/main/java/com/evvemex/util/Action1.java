/*
 * Callback contract whose apply takes one argument and returns nothing.
 */
package com.evvemex.util;

public interface Action1<T> {

    public void apply(T param);
}
