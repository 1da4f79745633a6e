package com.tellalix.chipdnamobile;

/**
 * Parameter is a key-value pair used to define configuration parameters.
 */
public class Parameter {
	/**
	 * No setters, so both values are fixed after construction; either may be null.
	 */
	private String key, value;

	/**
	 * Create a key value parameter.
	 *
	 * @param key
	 *            identifier of the parameter
	 * @param value
	 *            data associated with the given key
	 */
	public Parameter(String key, String value) {
		this.key = key;
		this.value = value;

	}

	/**
	 * Retrieve the key parameter
	 *
	 * @return Key value
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Retrieve the associated value parameter
	 *
	 * @return value associated with the given key
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Produce a user friendly string representation of the object
	 *
	 * @return String comma separated key and value
	 */
	@Override
	public String toString() {
		// Key "a" with value "b" gives "a, b", and a null part prints as "null". A comma inside
		// the key makes the split point ambiguous.
		return String.format("%1$s, %2$s", key, value);
	}
}
