/*
 * Checked exception that carries only a message.
 */
package com.evvemex.util;

public class UtilException extends Exception {
    public UtilException(String message) {
        super(message);
    }
}
