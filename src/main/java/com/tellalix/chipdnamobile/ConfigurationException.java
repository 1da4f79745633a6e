package com.tellalix.chipdnamobile;

/**
 * Exception raised to report errors with configuration fetching processes 
 *
 */
class ConfigurationException extends Exception {

	private static final long serialVersionUID = -6029113795640755434L;
	private final ConfigurationErrorCode errorCode;
    
	/**
	 * No message or cause is set, so the error code is the only detail this exception carries.
	 */
	ConfigurationException(ConfigurationErrorCode errorCode) {
		this.errorCode = errorCode;
	}


	public ConfigurationErrorCode getErrorCode() {
		return errorCode;
	}

}
