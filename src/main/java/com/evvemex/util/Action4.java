/*
 * Callback contract whose apply takes four typed arguments, returning nothing.
 */
package com.evvemex.util;

public interface Action4<T1, T2, T3, T4> {

    public void apply(T1 param1, T2 param2, T3 param3, T4 param4);
}
