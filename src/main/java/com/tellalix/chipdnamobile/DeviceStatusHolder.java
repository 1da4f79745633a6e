package com.tellalix.chipdnamobile;

/**
 * Holds a device status together with an enabled flag and a message
 */
class DeviceStatusHolder {

	private DeviceStatus status;

	private String message;

	/**
	 * Defaults to false; status and message stay null until set.
	 */
	private boolean enabled;

	public DeviceStatus getStatus() {
		return status;
	}

	public void setStatus(DeviceStatus status) {
		this.status = status;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


}
