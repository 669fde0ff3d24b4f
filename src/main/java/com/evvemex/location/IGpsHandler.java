/*
 * Receives each converted fix pushed by LocationProvider.
 */
package com.evvemex.location;

public interface IGpsHandler {
    void onReceive(Gps gps);
}
