/*
 * Lists the session kinds: three named platforms and a custom option.
 */
package com.evvemex.util;

public enum SessionType {
    PHP,
    ASPNET,
    JAVA,
    CUSTOM
}
