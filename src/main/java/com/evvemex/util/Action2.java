/*
 * Callback contract whose apply takes two typed arguments, returning nothing.
 */
package com.evvemex.util;

public interface Action2<T1, T2> {

    public void apply(T1 param1, T2 param2);
}
