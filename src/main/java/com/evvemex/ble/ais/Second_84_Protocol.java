/*
 * Encodes and decodes a date-and-time record for a BLE characteristic: year, month, day, hour,
 * minute and second, plus a one-byte weekday mask. format writes the fields in a fixed order and
 * parse reads them back in that same order, so the two methods must be changed together.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.DateHelper;
import com.evvemex.util.JsonSerializable;

import java.util.Date;

/**
 * 时间
 * {@link Second_84_Protocol}.
 *
 */
public class Second_84_Protocol extends SecondProtocol {

    public Second_84_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_84);
    }

    /**
     * Besides copying the given values, this derives week from the same date, so at construction
     * the mask agrees with the other fields.
     */
    public Second_84_Protocol(BleCharacteristic characteristic, short year, byte month, byte day,
                              byte hour, byte minute, byte second) {
        super(characteristic, ProtocolType.Second_84);
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.week = getWeek(DateHelper.toDate(year, month, day, hour, minute, second));
    }

    @JsonSerializable
    private short year; //年
    @JsonSerializable
    private byte month; //月
    @JsonSerializable
    private byte day; //日
    @JsonSerializable
    private byte hour; //时
    @JsonSerializable
    private byte minute; //分
    @JsonSerializable
    private byte second; //秒
    @JsonSerializable
    private byte week; // 日 - 一 二 三 四 五 六 对应二进制位数 0 - 6

    /**
     * Turns the day-of-week number into a single set bit: 1 gives 1, 3 gives 4 and 7 gives 64,
     * which still fits in a byte.
     */
    public static byte getWeek(Date date) {
        return (byte)Math.pow(2, DateHelper.extractDayOfWeek(date) - 1);
    }

    @Override
    public byte[] format() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(year);
        builder.append(month);
        builder.append(day);
        builder.append(hour);
        builder.append(minute);
        builder.append(second);
        builder.append(week);
        return builder.toBytes();
    }

    /**
     * Reads each field only while bytes remain, taking year as a big-endian short from the first
     * two bytes. Fields past the end keep their old values, and the return is the count of bytes
     * consumed: five bytes fill year through hour and return 5.
     */
    @Override
    public int parse(byte[] data) {
        int index = 0;
        if (data.length > index + 1) {
            this.year = BitConverter.getBigEndianBitConverter().toShort(data, index);
            index += 2;
        }
        if (data.length > index) this.month = data[index++];
        if (data.length > index) this.day = data[index++];
        if (data.length > index) this.hour = data[index++];
        if (data.length > index) this.minute = data[index++];
        if (data.length > index) this.second = data[index++];
        if (data.length > index) this.week = data[index++];

        return index;
    }
}
