/*
 * Holds a state code and an error message for the 9E protocol type; format yields null and parse
 * returns 0 without reading bytes or setting either field.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

public class Second_9E_Fail_Protocol extends SecondProtocol{
    @JsonSerializable
    short state;
    @JsonSerializable
    String errMsg;
	public Second_9E_Fail_Protocol(BleCharacteristic characteristic) {
		super(characteristic, ProtocolType.Second_9E);
	}

	@Override
	public byte[] format() {
		return null;
	}

	@Override
	public int parse(byte[] bytes) {
		return 0;
	}

}
