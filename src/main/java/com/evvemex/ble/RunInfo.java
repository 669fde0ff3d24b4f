/*
 * Tracks a device's connection flag and last activity time, and combines them into an online
 * check.
 */
package com.evvemex.ble;

public class RunInfo {
    //运行标志
    private long _timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return _timestamp;
    }

    public void updateTimestamp(long ts) {
        _timestamp = ts;
    }

    public void updateTimestamp() {
        _timestamp = System.currentTimeMillis();
    }

    //是否连接
    private boolean _connected = false;

    public boolean getConnected() {
        return _connected;
    }

    //设置连接
    public void setConnected(boolean connected) {
        _connected = connected;
    }

    //是否在线:已连接  或 timestamp 在心跳间隔(_heartMillis)内
    public boolean getIsOnline() {
        // With heartMillis 10000, a timestamp 8000 ms old counts as online and one 12000 ms old
        // does not, unless the connected flag is set.
        return _connected || (System.currentTimeMillis() - this._timestamp) <= this._heartMillis;
    }

    private int _heartMillis;

    public RunInfo(int heartMillis) {
        _heartMillis = heartMillis;
    }
}
