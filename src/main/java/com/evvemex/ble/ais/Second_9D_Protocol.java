/*
 * Converts a start and end timestamp between "yyyy-MM-dd HH:mm:ss" strings and a 14-byte payload
 * made of two 7-byte records. format parses each string through DateHelper and uses the current
 * time when parsing gives null. Each record holds the year as a big-endian short, followed by
 * month, day, hour, minute and second bytes. parse reads the same layout back and rewrites both
 * strings only when all 14 bytes are present.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.DateHelper;
import com.evvemex.util.JsonSerializable;

import java.util.Date;

public class Second_9D_Protocol extends SecondProtocol{
    @JsonSerializable
	public String startTime;
    @JsonSerializable
	public String endTime;
	
	public Second_9D_Protocol(BleCharacteristic characteristic) {
		super(characteristic, ProtocolType.Second_9D);
	}

	@Override
	public byte[] format() {
		ByteBuilder bb = new ByteBuilder();
		BitConverter bc = BitConverter.getBigEndianBitConverter();
		Date s = DateHelper.parseDateTime(startTime);
		if(s==null ){
		   s = new Date();
		}
		bb.append(bc.getBytes( (short)DateHelper.extractYear(s) ));
		// Date.getMonth is zero-based (January is 0) and is sent as is; getDate runs 1..31, so the
		// day goes out zero-based, e.g. the 15th is sent as 14.
		bb.append( (byte)s.getMonth() );
		bb.append( (byte)(s.getDate()-1) );
		bb.append( (byte)s.getHours() );
		bb.append( (byte)s.getMinutes() );
		bb.append( (byte)s.getSeconds() );
		
		Date e = DateHelper.parseDateTime(endTime);
		if(e==null ){
			e = new Date();
		}
		bb.append(bc.getBytes( (short)DateHelper.extractYear(e) ));
		bb.append( (byte)e.getMonth() );
		bb.append( (byte)(e.getDate()-1) );
		bb.append( (byte)e.getHours() );
		bb.append( (byte)e.getMinutes() );
		bb.append( (byte)e.getSeconds() );

		return bb.toBytes();
	}

	@Override
	public int parse(byte[] bytes) {
		int cursor = 0;
		BitConverter bc = BitConverter.getBigEndianBitConverter();
		// Each nested check advances cursor only past complete fields, so short input returns the
		// bytes consumed and leaves startTime and endTime unchanged; 9 bytes, for example, stop at
		// cursor 9 after the second year.
		if(bytes.length>1){
			short year1 = bc.toShort(bytes, 0);
		    cursor = 2;
		    if(bytes.length>2) {
				byte month1 = bytes[2];
				cursor = 3;
				if(bytes.length > 3) {
					// Adds back the 1 that format subtracts from the day.
					int day1 = 1+bytes[3];
					cursor = 4;
					if(bytes.length > 4){
						byte hour1 = bytes[4];
						cursor = 5;
						if( bytes.length>5 ){
							byte minute1 = bytes[5];
							cursor = 6;
							if( bytes.length>6 ){
							   byte second1 = bytes[6];
								cursor = 7;
								// The second year needs both bytes 7 and 8, hence the test for
								// more than 8 bytes.
								if(bytes.length>8){
									short year2 = bc.toShort(bytes, 7);
									cursor = 9;
									if( bytes.length>9 ){
										byte month2 = bytes[9];
										cursor = 10;
										if( bytes.length>10 ){
											int day2 = 1+bytes[10];
											cursor = 11;
											if(bytes.length>11){
												byte hour2 = bytes[11];
												cursor=12;
												if( bytes.length>12 ){
													byte minute2 = bytes[12];
													cursor = 13;
													if( bytes.length>13 ){
														byte second2 = bytes[13];
														cursor =14;
														
														startTime = DateHelper.doFormatDate(DateHelper.toDate(year1, month1, day1, hour1, minute1, second1),"yyyy-MM-dd HH:mm:ss");
														endTime = DateHelper.doFormatDate(DateHelper.toDate(year2, month2, day2, hour2, minute2, second2),"yyyy-MM-dd HH:mm:ss");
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
