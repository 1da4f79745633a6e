package com.pax.multilane.dal.entity;

/**
 * Codes repeat: ON and GREEN_ON share 0x01, and OFF and GREEN_OFF share 0x00, so a byte alone
 * cannot name the constant.
 */
public enum ELedMode {
	/**
	 * led on
	 */
	ON((byte) 0x01),
	/**
	 * led off
	 */
	OFF((byte) 0x00),
	
	/**
	 * green led on 
	 */
	GREEN_ON((byte) 0x01),
	
	/**
	 * green led off
	 */
	GREEN_OFF((byte) 0x00),
	
	/**
	 * red led on 
	 */
	RED_ON((byte) 0x11),
	
	/**
	 * red led off
	 */
	RED_OFF((byte) 0x10);
	
	private final byte mode;

	ELedMode(byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}
}
