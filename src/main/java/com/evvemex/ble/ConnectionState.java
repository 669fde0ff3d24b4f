/*
 * Connection phases, each with an integer code. No constant uses 4, and FAILED is -1.
 */
package com.evvemex.ble;

public enum ConnectionState {
    IDLE(0),//空闲状态
    CONNECT_GATT(1), //服务连接
    DISCOVER_SERVICES(2),//扫描服务
    READ_CHARACTERISTIC(3), //读取特征值
    FAILED(-1),//连接失败
    SUCCEEDED(5);//连接成功

    private int _value;

    public int getValue() {
        return _value;
    }

    /**
     * Linear scan over values(); a code that matches no constant, such as 4, maps to IDLE.
     */
    public static ConnectionState indexOf(int value) {
        for (ConnectionState item :
                ConnectionState.values()) {
            if (item.getValue() == value)
                return item;
        }
        return IDLE;
    }

    ConnectionState(int value) {
        this._value = value;

    }
}
