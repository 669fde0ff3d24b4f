/*
 * Maps the three picture output forms to fixed integer codes; indexOf returns null for an unknown
 * code.
 */
package com.evvemex.photopicker;

/**
 * 输出类型
 * 
 * 
 */
public enum DestinationType {
	DATA_URL(0), FILE_URI(1), FILE_PATH(2);

	private int _value;

	DestinationType(int Value) {
		this._value = Value;
	}

	public int getValue() {
		return _value;
	}

	public static DestinationType indexOf(int index) {
		for (DestinationType entry : DestinationType.values()) {
			if (entry.getValue() == index) {
				return entry;
			}
		}

		return null;
	}
};
