/*
 * Gives the fixed and random keyboard layouts the byte codes 0x00 and 0x01, read through getMode.
 */
package com.pax.multilane.dal.entity;

public enum EKeyboardLayoutMode {
	
	/** 
	 * 固定位置 
	 */
	FIXED_SEQUENCE((byte)0x00),
	
	/** 
	 * 随机位置 
	 */
	RANDOM_SEQUENCE((byte)0x01);

	private final byte mode;

	EKeyboardLayoutMode(byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}
}
