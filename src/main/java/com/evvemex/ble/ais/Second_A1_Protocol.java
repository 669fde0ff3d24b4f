/*
 * Encodes four hour/minute/second triples, numbered 5 to 8, as a flat 12-byte payload with one
 * byte per field in that order. format writes all twelve fields, and parse reads them back by
 * position.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class Second_A1_Protocol extends SecondProtocol{

	/**
	 * Values are raw bytes, with no range check on either path.
	 */
	@JsonSerializable
	private byte hour5;
	@JsonSerializable
	private byte minute5;
	@JsonSerializable
	private byte second5;
	@JsonSerializable
	private byte hour6;
	@JsonSerializable
	private byte minute6;
	@JsonSerializable
	private byte second6;
	@JsonSerializable
	private byte hour7;
	@JsonSerializable
	private byte minute7;
	@JsonSerializable
	private byte second7;
	@JsonSerializable
	private byte hour8;
	@JsonSerializable
	private byte minute8;
	@JsonSerializable
	private byte second8;

   public Second_A1_Protocol(BleCharacteristic characteristic) {
      super(characteristic, ProtocolType.Second_A1);
   }

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();

		bb.append(hour5);
		bb.append(minute5);
		bb.append(second5);
		bb.append(hour6);
		bb.append(minute6);
		bb.append(second6);
		bb.append(hour7);
		bb.append(minute7);
		bb.append(second7);
		bb.append(hour8);
		bb.append(minute8);
		bb.append(second8);
		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		// Fields are filled strictly in order, and reading stops at the end of the input, so
		// cursor equals the number of bytes consumed. For a 7-byte input, hour5 through hour7 are
		// set, the remaining fields keep their earlier values, and 7 is returned. Bytes beyond the
		// twelfth are ignored.
		if(bytes.length>0){
			hour5 = bytes[0];
			cursor = 1;
			if(bytes.length>1) {
				minute5 = bytes[1];
				cursor = 2;
				if (bytes.length > 2) {
					second5 = bytes[2];
					cursor = 3;
					if (bytes.length > 3) {
						hour6 = bytes[3];
						cursor = 4;
						if (bytes.length > 4) {
							minute6 = bytes[4];
							cursor = 5;
							if (bytes.length > 5) {
								second6 = bytes[5];
								cursor = 6;
								if (bytes.length > 6) {
									hour7 = bytes[6];
									cursor = 7;
									if (bytes.length > 7) {
										minute7 = bytes[7];
										cursor = 8;
										if (bytes.length > 8) {
											second7 = bytes[8];
											cursor = 9;
											if (bytes.length > 9) {
												hour8 = bytes[9];
												cursor = 10;
												if (bytes.length > 10) {
													minute8 = bytes[10];
													cursor = 11;
													if (bytes.length > 11) {
														second8 = bytes[11];
														cursor = 12;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return cursor;
	}

}
