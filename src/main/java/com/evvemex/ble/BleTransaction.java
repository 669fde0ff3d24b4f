/*
 * Data record for one queued Bluetooth operation: the wrapper, target characteristic, operation
 * type, payload and callback, plus a random id, retry counters, a finished flag and a start time.
 * All fields are public and are meant to be read and updated by the code that runs the queue.
 */
package com.evvemex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evvemex.util.ICordovaCallback;

import java.util.Date;
import java.util.UUID;

public class BleTransaction {
    public final static String _TAG = "BleTransaction";

    public BleWrapper _wrapper;//需要使用的类
    /**
     * 事务类型
     */
    public BluetoothLETransactionType _transactionType;
    /**
     * 当前需要操作的特征值
     */
    public BluetoothGattCharacteristic _characteristic;

    /**
     * WRITE事务时值为需要写入的数据
     */
    public byte[] _data;
    public ICordovaCallback _callback;
    public String _id;
    /**
     * 事务执行次数
     */
    public int _failRetryCount;
    /**
     * 事务超时次数
     */
    public int _timeoutRetryCount;

    /**
     * 标记事务是否完成
     */
    public boolean _transactionFinished;
    //事务开始时间
    public Date _transactionStartDate;

    /**
     * 蓝牙操作类型
     */
    public enum BluetoothLETransactionType {
        /**
         * Every operation except GET_RSSI comes in an asynchronous and a synchronous variant.
         */
        GET_RSSI, //获取RSSI
        READ_ASYNC, //异步读数据
        READ_SYNC,//同步读数据
        WRITE_ASYNC,//异步写数据
        WRITE_SYNC,//同步写数据
        ENABLE_NOTIFICATION_ASYNC,//异步启用接收通知
        ENABLE_NOTIFICATION_SYNC,//同步启用接收通知
        DISABLE_NOTIFICATION_ASYNC,//异步禁用接收通知
        DISABLE_NOTIFICATION_SYNC,//同步禁用接收通知
        ENABLE_INDICATION_ASYNC,//异步启用接收提示
        ENABLE_INDICATION_SYNC,//同步启用接收提示
        DISABLE_INDICATION_ASYNC,//异步禁用接收提示
        DISABLE_INDICATION_SYNC//同步禁用接收提示
    }


    /**
     * _transactionFinished and _transactionStartDate are not set here, so they start as false and
     * null until the transaction is run.
     */
    public BleTransaction(
            BleWrapper wrapper, BluetoothGattCharacteristic characteristic
            , BluetoothLETransactionType type, byte[] data, ICordovaCallback callback) {
        this._wrapper = wrapper;
        // A random UUID string gives each transaction a distinct id, even when type,
        // characteristic and data repeat.
        this._id = UUID.randomUUID().toString();
        this._characteristic = characteristic;
        this._transactionType = type;
        this._data = data;
        // Both retry counters start at zero for every new transaction.
        this._failRetryCount = 0;
        this._timeoutRetryCount = 0;
        this._callback = callback;
    }


}
