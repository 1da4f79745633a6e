package com.tellalix.chipdnamobile;

/**
 * A set of keys used to look up the configuration descriptors
 */
class ConfigKeys {
	/**
	 * The parent node
	 */
	final static String PCI_P2PE_CONFIG = "PciP2PEConfig",

			/**
			 * The payment application
			 */
			PAYMENT_APPLICATION = "PaymentApplication",

			/**
			 * The version entity
			 */
			VERSION = "Version",

			/**
			 * The serial number
			 */
			SERIAL_NUMBER = "SerialNumber",

			/**
			 * The firmware details
			 */
			FIRMWARE = "Firmware",

			/**
			 * The file information
			 */
			FILE = "File";
}
