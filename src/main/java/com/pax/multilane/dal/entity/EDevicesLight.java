/*
 * Gives each device whose light can be addressed a byte code from 0x01 to 0x08, returned by
 * getType.
 */
package com.pax.multilane.dal.entity;

/**
 * 设备灯光
 *
 */
public enum EDevicesLight {
	MAG((byte) 0x01),
	ICC((byte) 0x02),
	PICC((byte) 0x03),
	PASSWORD_KEYBOARD((byte) 0x04),
	FINGERPRINT((byte) 0x05),
	CAMERA((byte) 0x06),
	SCAN((byte) 0x07),
	PRINTER((byte) 0x08);

	private byte type;
	
	private EDevicesLight(byte type) {
		this.type = type;
	}
	public byte getType() {
		return type;
	}
}
