/*
 * Sends and reads a single debugType byte: format emits exactly that byte, and parse copies the
 * first input byte into it.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class Second_9F_Protocol extends SecondProtocol{
	@JsonSerializable
    private byte debugType;
	public Second_9F_Protocol(BleCharacteristic characteristic) {
		super(characteristic, ProtocolType.Second_9F);
	}

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();
		bb.append(debugType);
	
		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		// Empty input leaves debugType unchanged and returns 0.
		if(bytes.length>0){
			debugType = bytes[cursor];
            cursor=1;
		}
		return cursor;
	}
}
