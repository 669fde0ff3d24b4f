/*
 * Two constants, BACK and FRONT, with no fields or behaviour of their own.
 */
package com.evvemex.photopicker.camare;

/**
 * The side of the phone whose camera takes the picture.
 */
public enum CameraDirection {
    BACK,
    FRONT
}
