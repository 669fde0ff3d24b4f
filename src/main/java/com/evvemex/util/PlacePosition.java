/*
 * Five placement codes, each tied to a byte value that indexOf maps back.
 */
package com.evvemex.util;

public enum PlacePosition {

    ppCenterCenter((byte)0),
    ppLeftTop((byte)1),
    ppRightTop((byte)2),
    ppLeftBottom((byte)3),
    ppRightBottom((byte)4)
    ;

    @SuppressWarnings("FieldCanBeLocal")
    private byte _value = 0;

    PlacePosition(byte value) {
        this._value = value;
    }

    public byte getValue() {
        return this._value;
    }

    /**
     * Linear scan; a byte outside 0 to 4 returns null.
     */
    public static PlacePosition indexOf(byte value) {
        for (PlacePosition pp : PlacePosition.values()) {
            if (pp.getValue() == value) {
                return pp;
            }
        }
        return null;
    }
}
