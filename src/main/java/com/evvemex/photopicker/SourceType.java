package com.evvemex.photopicker;

/**
 * 数据源类型
 * 
 * 
 */
public enum SourceType {
	PHOTOLIBRARY(0), CAMERA(1);

	private int _value;

	SourceType(int Value) {
		this._value = Value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Matches getValue; returns null for anything but 0 or 1, so callers must check.
	 */
	public static SourceType indexOf(int index) {
		for (SourceType entry : SourceType.values()) {
			if (entry.getValue() == index) {
				return entry;
			}
		}

		return null;
	}
};
