/*
 * Enumerates the characteristic ids as ints. getUUIDStr places an id in the first group of the
 * Bluetooth base UUID, and getUUID parses that string into a UUID.
 */
package com.evvemex.ble.ais;

import java.util.UUID;

public enum ProtocolType {

    /**
     * System has value 0, so its UUID string begins with eight zero digits.
     */
    System(0),//保留
    Second_81(0x0000FF81),//  通讯密码类
    Second_82(0x0000FF82),//  读写外部flash 类 通讯需要密码
    Second_83(0x0000FF83),//  升级类 通讯需要密码
    Second_84(0x0000FF84),//  模拟唤醒类 通讯需要密码
    Second_85(0x0000FF85),//  排序提醒类 通讯需要密码
    Second_86(0x0000FF86),//  第三方授权类 通讯需要密码
    Second_87(0x0000FF87),//  预留
    Second_88(0x0000FF88),//  预留
    Second_89(0x0000FF89),//  预留
    Second_8a(0x0000FF8A),//  预留
    Second_8b(0x0000FF8B),//  预留
    Second_8c(0x0000FF8C),//  预留
    Second_8d(0x0000FF8D),//  预留
    Second_8e(0x0000FF8E),//  预留
    Second_8f(0x0000FF8F),//  预留
    Second_90(0x0000FF90),// 0x待定
    Second_91(0x0000FF91),// 0x待定
    Second_92(0x0000FF92),// 0x预留
    Second_93(0x0000FF93),// 0x预留
    Second_94(0x0000FF94),// 0x待定
    Second_95(0x0000FF95),// 0x待定
    Second_96(0x0000FF96),// 0x预留
    Second_97(0x0000FF97),// 0x预留
    Second_98(0x0000FF98),// 0x待定
    Second_99(0x0000FF99),// 0x预留
    Second_9A(0x0000FF9A),// 0x待定
    Second_9B(0x0000FF9B),// 0x预留
    Second_9C(0x0000FF9C),// 0x预留
    Second_9D(0x0000FF9D),// 0x预留
    /**
     * Second_A2 is declared between Second_9D and Second_9E, so ordinal() and values() order
     * differ from numeric order here; moving constants changes ordinals but never getValue().
     */
    Second_A2(0x0000FFA2),// 0x预留
    Second_9E(0x0000FF9E),// 0x预留
    Second_9F(0x0000FF9F),// 0x预留
    Second_A0(0x0000FFA0),// 0x预留
    Second_A1(0x0000FFA1),// 0x预留
    Second_A3(0x0000FFA3),// 0x预留
    Second_A4(0x0000FFA4),// 0x预留
    Second_A5(0x0000FFA5),// 0x预留
//第一梯队===============
    First_c1(0x0000FCC1),//DFU = 0xFCC1,
    First_c2(0x0000FCC2),//Find Device = 0xFCC2,
    First_c3(0x0000FCC3),//Voice Remote = 0xFCC3,
    First_c4(0x0000FCC4),//Gear = 0xFCC4       100-0x03   300-0x1f

    First_d1(0x0000FCD1),//Gear=0xFCD1,
    First_d2(0x0000FCD2),//Goal = 0xFCD2,
    First_d3(0x0000FCD3),//Time Format = 0xFCD3,
    First_d4(0x0000FCD4),//Temperature Format = 0xFCD4,
    First_d5(0x0000FCD5),//Language = 0xFCD5,
    First_d6(0x0000FCD6),// = 0xFCD6,
    First_d7(0x0000FCD7),//Version = 0xFCD7,
    First_d8(0x0000FCD8),//Battery = 0xFCD8,     0-100 百分比
    First_d9(0x0000FCD9),//HeartRateDataUpdate = 0xFCD9,

    First_e1(0x0000FCE1),//DateFormat = 0xFCE1,
    First_e2(0x0000FCE2),//RemindNoDisturb = 0xFCE2,
    First_e3(0x0000FCE3),//RemindInactivity = 0xFCE3,
    First_e4(0x0000FCE4),//RemindAntiLost = 0xFCE4,
    First_e5(0x0000FCE5),//RemindDrinkWater = 0xFCE5,
    First_e6(0x0000FCE6),//RemindMedicine = 0xFCE6,
    First_e7(0x0000FCE7),//RemindMeeting = 0xFCE7,
    First_e8(0x0000FCE8),//RemindWeek = 0xFCE8,

    //0x00：关闭   0x01：开（夜间心率）
    //04  04：白天心率自动监测关闭  04：白天心率自动监测打开   05：夜间心率自动监测关闭  85：夜间心率自动监测打开
    //（专注心率 夜间开 白天关
    First_e9(0x0000FCE9),//RemindAutoHeartRate = 0xFCE9,

    First_ea(0x0000FCEA), //RemindAutoBloodPressure = 0xFCEA,
    First_eb(0x0000FCEB), //RemindAutoBloodOxygen = 0xFCEB,

    First_f1(0x0000FCF1),//Music = 0xFCF1,
    First_f2(0x0000FCF2);    //中心设备采集完毕特征值 = 0xFCF2;

    /**
     * Each constant's int is fixed at declaration, and the enum has no setter.
     */
    ProtocolType(int value) {
        this._value = value;
    }
    private int _value;
    public int getValue() {
        return this._value;
    }

    public String getUUIDStr() {
        // %08x pads the value to eight lowercase hex digits; for example, First_e1 (0xFCE1) gives
        // "0000fce1-0000-1000-8000-00805f9b34fb", and Second_81 gives "0000ff81-…".
        return String.format("%08x-0000-1000-8000-00805f9b34fb", this._value);
    }

    public UUID getUUID() {
        // A new UUID is parsed from the formatted string on every call; nothing is cached.
        return UUID.fromString(this.getUUIDStr());
    }
}
