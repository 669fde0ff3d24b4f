/*
 * Checked exception that carries only a message.
 */
package com.evvemex.location;

public class LocationException extends Exception{
    public LocationException(String message) {
        super(message);
    }
}
