/*
 * Maps the three keyboard types to the int codes 0 to 2, with the combined physical-and-virtual
 * type as 0.
 */
package com.pax.multilane.dal.entity;

public enum EKeyboardType {
	
	/** 
	 * PHYSICAL_VIRTUAL
	 */
	PHYSICAL_VIRTUAL(0x00),
	
	/** 
	 * PHYSICAL 
	 */
	PHYSICAL(0x01),
	
	/** 
	 * VIRTUAL
	 */
	VIRTUAL(0x02);

	private final int type;

	EKeyboardType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
