/*
 * Device category codes 0 through 13, stored as bytes.
 */
package com.evvemex.ble;

//设备类型范围
public enum DeviceScope {
    None((byte) 0),
    CSEquipment((byte) 1),
    CSTarget((byte) 2),
    AIS((byte) 3),
    VICTOR((byte) 4),
    GENKINNO((byte) 5),
    DEHUMIDIFIER((byte) 6),
    OXIMETER((byte) 7),
    DSP((byte) 8),
    BLOODSUGAR((byte) 9),
    SMARTMATTRESS((byte) 10),
    PLATFORM((byte) 11),
    CGM((byte) 12),
    FRONT((byte) 13);

    private byte _value;

    public byte getValue() {
        return _value;
    }

    DeviceScope(byte value) {
        this._value = value;
    }

    /**
     * Linear scan over values(): indexOf((byte) 7) returns OXIMETER, while a code with no
     * constant, such as (byte) 20, falls back to None.
     */
    public static DeviceScope indexOf(byte value) {
        for (DeviceScope item :
                DeviceScope.values()) {
            if (item.getValue() == value)
                return item;
        }
        return None;
    }
}
