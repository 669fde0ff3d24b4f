/*
 * Declares JSON-annotated data, completed and total fields for the 9E protocol type, but format
 * returns null and parse returns 0 without reading bytes or setting any field.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

import org.json.JSONArray;

public class Second_9E_Extend_Protocol extends SecondProtocol{
	
	@JsonSerializable
	public JSONArray data;
	@JsonSerializable
	public int completed;
	@JsonSerializable
	public int total;
	public Second_9E_Extend_Protocol(BleCharacteristic characteristic) {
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
