/*
 * Callback contract whose apply takes no arguments and returns nothing.
 */
package com.evvemex.util;

public interface Action0 {

    public void apply();
}
