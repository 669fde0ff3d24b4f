/*
 * Packs a zone byte, a 4-byte big-endian timestamp and two 20-bit values, infiltrate and run, into
 * a 10-byte payload. The two values share one byte for their top nibbles and then take two bytes
 * each for their low 16 bits.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

public class Second_A3_Protocol extends SecondProtocol{

	@JsonSerializable
	byte zone;
	@JsonSerializable
	int timestamp;
	@JsonSerializable
	int infiltrate;
	@JsonSerializable
	int run;

   public Second_A3_Protocol(BleCharacteristic characteristic) {
      super(characteristic, ProtocolType.Second_A3);
   }

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();
		BitConverter bc = BitConverter.getBigEndianBitConverter();
		byte[] array1 = null;
		byte[] array2 = null;

		bb.append(zone);
		bb.append( bc.getBytes(timestamp) );
		// For infiltrate 0x12345, array1 is 00 01 23 45, so 23 45 go to bufs[1..2] and the nibble
		// 1 goes to the top of bufs[0].
		byte[] bufs = new byte[5];
		array1 = bc.getBytes(infiltrate);
		System.arraycopy(array1, 2, bufs, 1, 2);
		array2 = bc.getBytes(run);
		System.arraycopy(array2, 2, bufs, 3, 2);
		// first byte packs the third byte of infiltrate (high nibble) and of run (low nibble)
		bufs[0] = (byte) ((array1[1]<<4) | array2[1]);
		bb.append(bufs);

		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		BitConverter bc = BitConverter.getBigEndianBitConverter();
		// Cursor counts the complete sections read: 1 for the zone alone, 5 once the timestamp is
		// present, and 10 once both packed values are present.
		if(bytes.length>0){
			zone = bytes[0];
			if(bytes.length>4) {
				timestamp = bc.toInt(bytes, 1);
				if(bytes.length>9) {
					byte[] bufs = new byte[4];
					System.arraycopy(bytes, 6, bufs, 2, 2);
					// Rebuilds a big-endian int as 00, nibble, low bytes, e.g. 00 01 23 45 gives
					// 0x12345.
					bufs[1] = (byte)((bytes[5]>>4) & 0x0F);
					infiltrate = bc.toInt(bufs);

					Arrays.fill(bufs, (byte)0);
					System.arraycopy(bytes, 8, bufs, 2, 2);
					bufs[1] = (byte)(bytes[5] & 0x0F);
					run = bc.toInt(bufs);

					cursor = 10;
				}else{
					cursor = 5;
				}
			}else{
				cursor = 1;
			}

		}
		return cursor;
	}

}
