/*
 * Carries a single totalRecords count as a 4-byte big-endian int in both directions.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class Second_A2_Protocol extends SecondProtocol{
	
	@JsonSerializable
	int totalRecords;
	
	public Second_A2_Protocol(BleCharacteristic characteristic) {
		super(characteristic, ProtocolType.Second_A2);
	}

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();
		bb.append( BitConverter.getBigEndianBitConverter().getBytes(totalRecords) );
		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		// Fewer than four bytes leave totalRecords unchanged and return 0; otherwise bytes 0..3
		// are read and 4 is returned.
		if(bytes.length>3){
			totalRecords = BitConverter.getBigEndianBitConverter().toInt(bytes, 0);
			cursor = 4;
		}
		return cursor;
	}

}
