/*
 * Maps PICC removal modes to byte codes and back again.
 */
package com.pax.multilane.dal.entity;

public enum EPiccRemoveMode {
	/**
	 * HALT mode
	 */
	HALT((byte) 0x48),
	/**
	 * REMOVE mode
	 */
	REMOVE((byte) 0x52),
	/**
	 * EMV mode
	 */
	EMV((byte) 0x45);

	private byte piccRemoveMode;

	EPiccRemoveMode(byte piccRemoveMode) {
		this.piccRemoveMode = piccRemoveMode;
	}

	public byte getPiccRemoveMode() {
		return piccRemoveMode;
	}
	
	/**
	 * Linear scan over values(); returns null when no mode carries the given byte.
	 */
	public static EPiccRemoveMode getEnumByByte(byte value) {
		for(EPiccRemoveMode mode : values()) {
			if(mode.getPiccRemoveMode() == value) {
				return mode;
			}
		}
		return null;
	}
}
