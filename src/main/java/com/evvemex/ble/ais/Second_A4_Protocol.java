/*
 * Carries two pairs of dates as a 16-byte payload in the order t1, c1, t2, c2, where each date is
 * a year short, a month byte and a day byte. The full constructor sets all twelve fields for
 * sending, while the single-argument one leaves them zero until parse fills them. format appends
 * the fields in the same order that parse reads them. Month and day values are stored as received,
 * with no offset.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class Second_A4_Protocol extends SecondProtocol{

	@JsonSerializable
	private short tyear1;
	@JsonSerializable
	private byte tmonth1;
	@JsonSerializable
	private byte tday1;
	@JsonSerializable
	private short cyear1;
	@JsonSerializable
	private byte cmonth1;
	@JsonSerializable
	private byte cday1;
	@JsonSerializable
	private short tyear2;
	@JsonSerializable
	private byte tmonth2;
	@JsonSerializable
	private byte tday2;
	@JsonSerializable
	private short cyear2;
	@JsonSerializable
	private byte cmonth2;
	@JsonSerializable
	private byte cday2;

   public Second_A4_Protocol(BleCharacteristic characteristic) {
      super(characteristic, ProtocolType.Second_A4);
   }

   public Second_A4_Protocol(BleCharacteristic characteristic, short tyear1, byte tmonth1,
       byte tday1, short cyear1, byte cmonth1, byte cday1, short tyear2, byte tmonth2, byte tday2,
       short cyear2, byte cmonth2, byte cday2){
      super(characteristic, ProtocolType.Second_A4);
      this.tyear1 = tyear1;
      this.tmonth1 = tmonth1;
      this.tday1 = tday1;
      this.cyear1 = cyear1;
      this.cmonth1 = cmonth1;
      this.cday1 = cday1;
      this.tyear2 = tyear2;
      this.tmonth2 = tmonth2;
      this.tday2 = tday2;
      this.cyear2 = cyear2;
      this.cmonth2 = cmonth2;
      this.cday2 = cday2;
   }

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();
		bb.append(tyear1);
		bb.append(tmonth1);
		bb.append(tday1);
		bb.append(cyear1);
		bb.append(cmonth1);
		bb.append(cday1);
		bb.append(tyear2);
		bb.append(tmonth2);
		bb.append(tday2);
		bb.append(cyear2);
		bb.append(cmonth2);
		bb.append(cday2);
		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		// Each year is read big-endian from two bytes, so its check tests one byte past its start
		// index. Reading stops at the first incomplete field, and cursor counts the bytes
		// consumed. For example, a 9-byte input sets t1 and c1, leaves tyear2 unchanged because
		// byte 9 is missing, and returns 8. Fields not reached keep their earlier values.
		if(bytes.length > 1){
			tyear1 = BitConverter.getBigEndianBitConverter().toShort(bytes, 0);
			cursor = 2;
			if(bytes.length > 2){
				tmonth1 = bytes[2];
				cursor = 3;
				if(bytes.length > 3){
					tday1 = bytes[3];
					cursor = 4;
					if(bytes.length > 5){
						cyear1 = BitConverter.getBigEndianBitConverter().toShort(bytes, 4);
						cursor = 6;
						if(bytes.length > 6){
							cmonth1 = bytes[6];
							cursor = 7;
							if(bytes.length > 7){
								cday1 = bytes[7];
								cursor = 8;
								if(bytes.length > 9){
									tyear2 = BitConverter.getBigEndianBitConverter().toShort(bytes, 8);
									cursor = 10;
									if(bytes.length > 10){
										tmonth2 = bytes[10];
										cursor = 11;
										if(bytes.length > 11){
											tday2 = bytes[11];
											cursor = 12;
											if(bytes.length > 13){
												cyear2 = BitConverter.getBigEndianBitConverter().toShort(bytes, 12);
												cursor = 14;
												if(bytes.length > 14){
													cmonth2 = bytes[14];
													cursor = 15;
													if(bytes.length > 15){
														cday2 = bytes[15];
														cursor = 16;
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
