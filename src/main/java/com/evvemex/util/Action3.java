/*
 * Callback contract whose apply takes three typed arguments, returning nothing.
 */
package com.evvemex.util;

public interface Action3<T1, T2, T3> {

    public void apply(T1 param1, T2 param2, T3 param3);
}
