/*
 * Holds four start times and one run duration for a BLE characteristic, each stored as hour,
 * minute and second bytes. format emits the fifteen bytes in field order and parse reads them back
 * in that same order. Reordering the fields in one method therefore needs the same change in the
 * other.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

/**
 * HHMMSS时间组合HHMMSS
 * 时间组合1H1M1S 时间组合2H2M2S 时间组合3H3M3S 时间组合4H4M4S 运行时H运行时M运行时S
 * {@link Second_87_Protocol}.
 *
 */
public class Second_87_Protocol extends SecondProtocol {

    public Second_87_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_87);
    }

    /**
     * Each of the four start-time groups is three raw bytes, with no range check on hours, minutes
     * or seconds.
     */
    @JsonSerializable
    private byte startHour1; //开始时间小时
    @JsonSerializable
    private byte startMinute1; //开始时间分
    @JsonSerializable
    private byte startSecond1; //开始时间秒

    @JsonSerializable
    private byte startHour2; //开始时间小时
    @JsonSerializable
    private byte startMinute2; //开始时间分
    @JsonSerializable
    private byte startSecond2; //开始时间秒

    @JsonSerializable
    private byte startHour3; //开始时间小时
    @JsonSerializable
    private byte startMinute3; //开始时间分
    @JsonSerializable
    private byte startSecond3; //开始时间秒

    @JsonSerializable
    private byte startHour4; //开始时间小时
    @JsonSerializable
    private byte startMinute4; //开始时间分
    @JsonSerializable
    private byte startSecond4; //开始时间秒

    /**
     * Run time follows the four start times and forms the last three bytes of the record.
     */
    @JsonSerializable
    private byte runHour; // 运行时间小时
    @JsonSerializable
    private byte runMinute; // 运行时间分
    @JsonSerializable
    private byte runSecond; // 运行时间秒

    @Override
    public byte[] format() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(startHour1);
        builder.append(startMinute1);
        builder.append(startSecond1);
        builder.append(startHour2);
        builder.append(startMinute2);
        builder.append(startSecond2);
        builder.append(startHour3);
        builder.append(startMinute3);
        builder.append(startSecond3);
        builder.append(startHour4);
        builder.append(startMinute4);
        builder.append(startSecond4);
        builder.append(runHour);
        builder.append(runMinute);
        builder.append(runSecond);
        return builder.toBytes();
    }

    /**
     * Fills fields one byte at a time while data remains and returns how many bytes it consumed. A
     * seven-byte array sets groups 1 and 2 plus startHour3, returns 7 and leaves the rest
     * unchanged; null data fails on data.length.
     */
    @Override
    public int parse(byte[] data) {
        int index = 0;
        if (data.length > index) this.startHour1 = data[index++];
        if (data.length > index) this.startMinute1 = data[index++];
        if (data.length > index) this.startSecond1 = data[index++];
        if (data.length > index) this.startHour2 = data[index++];
        if (data.length > index) this.startMinute2 = data[index++];
        if (data.length > index) this.startSecond2 = data[index++];
        if (data.length > index) this.startHour3 = data[index++];
        if (data.length > index) this.startMinute3 = data[index++];
        if (data.length > index) this.startSecond3 = data[index++];
        if (data.length > index) this.startHour4 = data[index++];
        if (data.length > index) this.startMinute4 = data[index++];
        if (data.length > index) this.startSecond4 = data[index++];
        // Only a full fifteen-byte array reaches the run-time fields, and any extra bytes in a
        // longer array are ignored.
        if (data.length > index) this.runHour = data[index++];
        if (data.length > index) this.runMinute = data[index++];
        if (data.length > index) this.runSecond = data[index++];
        return index;
    }
}
