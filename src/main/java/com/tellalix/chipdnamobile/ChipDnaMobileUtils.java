/*
 * Static helpers that check user input, convert hex and TLV data, parse dates, durations and card
 * track expiry, gather parameter errors for transactions, and convert signature images. There are
 * two validation styles: isValid* methods return a boolean, while validate* and checkOperatorPin
 * return nothing and throw TransactionException or IllegalArgumentException whose code or message
 * names the first rule that failed. Amount checks form a chain: isValidAmount calls
 * validateAmount, which calls validateAmountWithDefaults, which calls validateAmountLimits with
 * limits from ChipDnaMobileProperties.getInstance(). The class keeps no state of its own; apart
 * from those properties, only validateUserReference reads shared state, through the
 * ChipDnaDatabase instance. Small predicates such as isDigitsOnly and isPrintableAscii are reused
 * by the larger validators.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.TransactionErrorCode.*;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChipDnaMobileUtils {

	/**
	 * The private constructor stops anyone creating an instance; every member of the class is
	 * static.
	 */
	private ChipDnaMobileUtils() {
	}

	/**
	 * Accepts an optional leading plus sign followed by one or more ASCII digits and nothing else,
	 * so "+441234" passes while "0123 456" and "12-34" fail; null and empty return false before
	 * the regex runs.
	 */
	public static boolean isValidPhoneNumber(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		return number.matches("^\\+?\\d+$");
	}

	public static boolean isValidEmailAddress(String address) {
		if (address == null) {
			return false;
		}
		if (address.length() == 0) {
			return false;
		}
		if (address.matches("[\\x00-\\x1F\\x7F-\\xFF]")) {
			return false;
		}

		// Requires exactly one '@', with 1 to 64 non-'@' characters before it and 1 to 255 after
		// it, so the split below always yields exactly two parts.
		if (!address.matches("^[^@]{1,64}@[^@]{1,255}$")) {
			return false;
		}

		final String[] parts = address.split("@");

		// Validate local part
		final String[] localParts = parts[0].split("\\.");
		// Each dot-separated piece of the local part must be a run of the listed atom characters
		// or a double-quoted string with no inner quotes; "john.doe" passes and "john doe" fails
		// on the space.
		for (final String part : localParts) {
			if (!part.matches("^(([A-Za-z0-9!#$%&'*+\\/=?^_`{|}~-]+)|(\"[^\"]+\"))$")) {
				return false;
			}
		}

		// Validate domain part
		if (!parts[1].matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$")
				&& !parts[1].matches("^\\[(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}\\]$")) {
			// Reached only when the domain is neither four dotted numbers from 0 to 255 nor the
			// same four numbers in square brackets; those two forms skip the label checks. Any
			// other domain needs at least two labels, each 1 to 63 letters, digits or hyphens that
			// neither start nor end with a hyphen, so "ab.cd" passes while "ab" and "-a.cd" fail.
			final String[] domainParts = parts[1].split("\\.");
			if (domainParts.length < 2) {
				return false;
			}
			for (final String part : domainParts) {
				if (!part.matches("^(([A-Za-z0-9][A-Za-z0-9-]{0,61}[A-Za-z0-9])|([A-Za-z0-9]))$")) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Rejects lengths outside 8 to 255 before any pattern runs. The password must not be null,
	 * because length() is called on it first.
	 */
	public static boolean isValidPassword(String password) {
		if (password.length() < 8)
			return false;
		else if (password.length() > 255)
			return false;

		Pattern pattern;
		Matcher matcher;

		final String UpperPattern = "[A-Z]";
		final String LowerPattern = "[a-z]";
		// This is a regex character class, so the leading '-' is literal; characters outside it,
		// such as '@' or '[', count toward none of the four classes.
		final String SpecialPattern = "[-!$£%^&*()_+| ~=`{}:\";'<>?,.\\/\\¬#]";
		final String DigitPattern = "[0-9]";
		// Counts how many of the four classes (upper, lower, special, digit) occur at least once.
		// find() searches anywhere, so one matching character is enough: "Password1" scores 3 and
		// passes, while "password1" scores 2 and fails.
		int countValidCharacter = 0;

		pattern = Pattern.compile(UpperPattern);
		matcher = pattern.matcher(password);
		if (matcher.find())
			countValidCharacter++;

		pattern = Pattern.compile(LowerPattern);
		matcher = pattern.matcher(password);
		if (matcher.find())
			countValidCharacter++;

		pattern = Pattern.compile(SpecialPattern);
		matcher = pattern.matcher(password);
		if (matcher.find())
			countValidCharacter++;

		pattern = Pattern.compile(DigitPattern);
		matcher = pattern.matcher(password);
		if (matcher.find())
			countValidCharacter++;

		if (countValidCharacter >= 3)
			return true;
		return false;
	}


	/*
	 * Get bytes from string representing hex data
	 */
	static byte[] hexToBytes(String hexStr) {
		// Reads two characters for each output byte, so the length must be even; "0A1f" becomes
		// the bytes 0x0A and 0x1F. With an odd length, chars[i + 1] runs past the end and the call
		// throws.
		final int len = hexStr.length();
		final byte[] result = new byte[len / 2];
		final char[] chars = hexStr.toCharArray();
		for (int i = 0, j = 0; i < len; i += 2, j++) {
			result[j] = (byte) hexPairToByte(chars[i], chars[i + 1]);
		}
		return result;
	}


	/*
	 * Helper method to convert 2 hex bytes to an integer
	 */
	private static int hexPairToByte(char firstHex, char secondHex) {
		// Each character is reduced to its unsigned ASCII code, which combineNibbles turns into a
		// digit value; for '4' and 'F' those codes are 52 and 70.
		final int firstNibble = unsignedByte((byte) firstHex);
		final int secondNibble = unsignedByte((byte) secondHex);
		return combineNibbles(firstNibble, secondNibble);
	}

	/*
	 * Convert bytes to string of ASCII chars
	 */
	private static String bytesToString(byte[] bytes) {
		// Each byte becomes one char by a plain cast, so the result has one character per byte;
		// hexToString("48656C6C6F") gives "Hello".
		final StringBuffer str = new StringBuffer();
		for (int n = 0; n < bytes.length; n++) {
			str.append((char) bytes[n]);
		}
		return str.toString();
	}

	/*
	 * Get an ASCII string from a Hex string
	 */
	static String hexToString(String hexStr) {
		return bytesToString(hexToBytes(hexStr));
	}

	/*
	 * Build a string in TLV format containing the tags and values specified in a map
	 */
	static String buildTlv(HashMap<String, String> map) {

		// Every exception in this block is swallowed and an empty string is returned. That covers
		// the one thrown for an empty map and a NullPointerException from a null map or a null
		// value.
		try {
			if (map.isEmpty()) {
				throw new Exception("Empty TLV HashMap");
			} else {
				// Entries come out in HashMap iteration order, not in insertion order, so callers
				// cannot rely on the order of tags in the result.
				Iterator<String> it = map.keySet().iterator();
				String result = "";
				while (it.hasNext()) {

					final String tag = it.next();
					// The length field counts bytes in the value, which is its hex character count
					// divided by two, written in hex; a 12-character value gives 6, which becomes
					// "06" after the padding below.
					final int length = map.get(tag).length() / 2;
					String lengthString = Integer.toHexString(length);

					//prepend a zero to a single digit length
					if (Integer.toHexString(length).length() == 1) {
						// Adding the int 0 to a String concatenates, so "6" becomes "06";
						// two-digit lengths such as "1a" are left alone and uppercased at the end.
						lengthString = 0 + lengthString;
					}

					// Example: tag "9f02" with value "000000001000" appends "9f0206000000001000",
					// which the final toUpperCase turns into "9F0206000000001000".
					result += tag + lengthString + map.get(tag);

				}
				return result.toUpperCase();
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Adds "." and the suffix at the end of a file name: "a.log" becomes "a.log.uploaded".
	 */
	static String appendToFileName(String fileName, String suffix) {
		return fileName + "." + suffix;
	}

	/**
	 * Puts the text, between dots, before the last extension: "a.log" becomes "a.archived.log"
	 * (the logger finds archived files by ".archived."); a name without a dot gets it at the end.
	 */
	static String insertBeforeExtension(String fileName, String text) {
		// Uses the last dot, so "a.b.log" becomes "a.b.archived.log". A dot at index 0, as in
		// ".log", counts as no dot, giving ".log.archived".
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) return fileName + "." + text;
		return fileName.substring(0, dot) + "." + text + fileName.substring(dot);
	}

	/**
	 * Prepends the padding character until totalLength is reached, so ("42", '0', 5) gives
	 * "00042"; a string that is already that long or longer comes back unchanged and is never cut.
	 */
	static String padLeft(String stringToPad, char paddingChar, int totalLength) {
		StringBuffer paddedString = new StringBuffer(stringToPad);
		while (paddedString.length() < totalLength) {
			paddedString.insert(0, paddingChar);
		}
		return paddedString.toString();
	}

	/**
	 * Turns the exception-based check into a boolean, using the global properties with both the
	 * minimum and maximum checks on; any TransactionException or IllegalArgumentException gives
	 * false.
	 */
	public static boolean isValidAmount(String amountString) {
		boolean isValid;
		try {
			ChipDnaMobileUtils.validateAmount(amountString);
			isValid = true;
		} catch (IllegalArgumentException | TransactionException ex) {
			isValid = false;
		}
		return isValid;
	}


	/**
	 * Calls {@link #validateAmountWithDefaults(String, boolean, boolean)} with both checks enabled.
	 */
	static void validateAmount(String amountString) throws TransactionException {
		validateAmountWithDefaults(amountString, true, true);
	}

	/**
	 * Validates an amount string against the minimum and maximum of the given properties.
	 * A maximum of <code>0</code> disables the maximum check.
	 *
	 * @param amountString The amount string.
	 * @param applyMin Whether to apply the minimum check.
	 * @param applyMax Whether to apply the maximum check.
	 * @param chipDnaMobileProperties Validation properties.
	 * @throws TransactionException The amount is missing or not valid.
	 */
	static void validateAmountLimits(String amountString, boolean applyMin, boolean applyMax, ChipDnaMobileProperties chipDnaMobileProperties) throws TransactionException {
		// Null and empty both report AmountMissing. The checks run in order, so the first one that
		// fails decides the error code.
		if (amountString == null) {
			throw new TransactionException(TransactionErrorCode.AmountMissing);
		}
		if (amountString.length() == 0) {
			throw new TransactionException(TransactionErrorCode.AmountMissing);
		}
		long amount;
		try {
			// The text must be a whole number that fits in a long: "10.00" and "abc" fail here
			// with AmountInvalid, while "-5" parses and is left to the minimum check.
			amount = Long.parseLong(amountString);
		}
		catch (NumberFormatException ex) {
			throw new TransactionException(TransactionErrorCode.AmountInvalid);
		}
		// When the minimum check is on, zero and negative amounts are always too small, whatever
		// minimum is configured; with a minimum of 100, "99" fails and "100" passes.
		if (applyMin && (amount <= 0 || amount < chipDnaMobileProperties.getMinimumAmount())) {
			throw new TransactionException(TransactionErrorCode.AmountTooSmall);
		}
		// The maximum applies only when it is positive: with a maximum of 5000, "5001" fails with
		// AmountTooLarge, while a maximum of 0 lets any size through.
		if (applyMax && (chipDnaMobileProperties.getMaximumAmount() > 0 && amount > chipDnaMobileProperties.getMaximumAmount())) {
			throw new TransactionException(TransactionErrorCode.AmountTooLarge);
		}
	}

	/**
	 * Calls {@link #validateAmountLimits(String, boolean, boolean, ChipDnaMobileProperties)} with properties obtained from {@link com.tellalix.chipdnamobile.ChipDnaMobileProperties#getInstance()}.
	 */
	static void validateAmountWithDefaults(String amountString, boolean applyMin, boolean applyMax) throws TransactionException {
		validateAmountLimits(amountString, applyMin, applyMax, ChipDnaMobileProperties.getInstance());
	}

	/**
	 * Null, empty, non-numeric input and values above 9,999,999 all report the same
	 * TaxAmountInvalid code, so a caller cannot tell these cases apart.
	 */
	static void validateTaxAmount(String amountString) throws TransactionException {
		if (amountString == null || amountString.length() == 0) {
			throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
		} else {
			long amount;
			try {
				amount = Long.parseLong(amountString);
			} catch (NumberFormatException e) {
				throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
			}
			if ((amount > 9999999L)) {
				throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
			}
		}
	}

	static void validateUserReference(String userReference) throws TransactionException, ChipDnaMobileException {
		// The checks run from cheapest to costliest: presence, at most 50 characters, nothing
		// trim() would remove at either end, printable ASCII, and only then the database lookup.
		if (userReference == null || userReference.length() == 0) {
			throw new TransactionException(TransactionErrorCode.UserReferenceMissing);
		}
		if (userReference.length() > 50) {
			throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
		}
		if (!userReference.equals(userReference.trim())) {
			throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
		}
		if (!ChipDnaMobileUtils.isPrintableAscii(userReference)) {
			throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
		} else {
			// A reference can be reused only when its earlier transaction was declined; any other
			// stored result gives UserReferenceDuplicate. This lookup reads the shared
			// ChipDnaDatabase instance.
			final TransactionRegisterEntry transaction = ChipDnaDatabase.getInstance().getTransactionByUserReference(userReference);
			if (transaction != null && transaction.getResult() != TransactionRegisterEntry.TransactionResult.Declined) {
				throw new TransactionException(TransactionErrorCode.UserReferenceDuplicate);
			}
		}
	}

	/**
	 * Applies the same format rules as a user reference (1 to 50 characters, nothing trimmable at
	 * either end, printable ASCII) but does no duplicate lookup, and every failure reports
	 * PONumberInvalid.
	 */
	static void validatePoNumber(String poNumber) throws TransactionException {
		if (poNumber == null || poNumber.length() == 0) {
			throw new TransactionException(TransactionErrorCode.PONumberInvalid);
		}
		if (poNumber.length() > 50) {
			throw new TransactionException(TransactionErrorCode.PONumberInvalid);
		}
		if (!poNumber.equals(poNumber.trim())) {
			throw new TransactionException(TransactionErrorCode.PONumberInvalid);
		}
		if (!ChipDnaMobileUtils.isPrintableAscii(poNumber)) {
			throw new TransactionException(TransactionErrorCode.PONumberInvalid);
		}
	}

	public static boolean isValidReference(String values) {
		// Unlike validatePoNumber, this treats null and empty as valid; only a non-null value is
		// held to the length, trim and printable-ASCII rules.
		boolean validValues = true;

		if (values != null) {
			//reference: max 50 character and trimmed
			if (!(values.length() <= 50)) {
				validValues = false;
			} else if (!values.equals(values.trim())) {
				validValues = false;
			} else if (!isPrintableAscii(values)) {
				validValues = false;
			}
		}

		return validValues;
	}

	/*
	 * Checks that a terminal ID consists of exactly 8 digits.
	 */
	public static boolean isValidTerminalID(String terminalID) {
		// The non-short-circuit & means isDigitsOnly always runs as well. terminalID must not be
		// null, because length() is called on it.
		boolean terminalIDIsValid = true;

		//Code and Terminal ID is valid
		if (terminalID.length() == 8 & ChipDnaMobileUtils.isDigitsOnly(terminalID)) {

		} else {
			terminalIDIsValid = false;
		}

		return terminalIDIsValid;
	}

	/*
	 * Checks that a transaction key of 1 to 20 chars is valid. Numeric keys other than 16 digits long must pass the
	 * Luhn check, other keys must be printable ASCII.
	 */
	public static boolean isValidTransactionKey(String transactionKey) {
		boolean transactionKeyIsValid = true;

		//Code length and Transaction Key is valid
		if (transactionKey.length() >= 1 & transactionKey.length() <= 20) {

			// A 16-digit numeric key is accepted without the Luhn check, while numeric keys of any
			// other length up to 20 must pass it: "79927398713" passes and "79927398710" fails.
			if (isDigitsOnly(transactionKey)) {

				if (transactionKey.length() != 16) {
					if (!ChipDnaMobileUtils.isLuhnValid(transactionKey)) {
						transactionKeyIsValid = false;
					}
				}
			} else if (!ChipDnaMobileUtils.isPrintableAscii(transactionKey)) {
				transactionKeyIsValid = false;
			}
		} else {
			transactionKeyIsValid = false;
		}

		return transactionKeyIsValid;
	}

	/*
	 * Checks that a 32 chars API key is valid
	 */
	public static boolean isValidApiKey(String apiKey) {
		// Needs exactly 32 characters, each between space and tilde; the content is not checked
		// any further.
		boolean apiKeyIsValid = true;

		//API key length and content are valid
		if (apiKey.length() == 32) {

			if (!ChipDnaMobileUtils.isPrintableAscii(apiKey)) {
				apiKeyIsValid = false;
			}
		} else {
			apiKeyIsValid = false;
		}

		return apiKeyIsValid;
	}

	/**
	 * Determines if a USB device represents a Miura product.
	 */
	public static boolean isUsbMiuraDevice(UsbDevice usbDevice) {
		return DeviceModelDetector.isMiuraUsbDevice(usbDevice);
	}

	/**
	 * Checks whether given text contains only printable ASCII (range from 32 to 126)
	 *
	 * @param text The text which has to be checked
	 * @return true - only printable ASCII, otherwise - false
	 */
	static boolean isPrintableAscii(String text) {
		// Null and empty text both return true, so a caller that needs a value must check for it
		// separately, as validateUserReference does.
		final int minPrintableAsciiDecimal = 32;
		final int maxPrintableAsciiDecimal = 126;
		if (text != null) {
			for (int i = 0, m = text.length(); i < m; i++) {
				char c = text.charAt(i);
				if (c < minPrintableAsciiDecimal || c > maxPrintableAsciiDecimal) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if reported model string is in the list of supported devices
	 *
	 * @param model The device model string
	 * @return true - supported model, otherwise - false
	 */
	static boolean isSupportedModel(String model) {

		// String.matches needs the whole string to match and (?i) ignores case, so "m021" and
		// "bluepad-50 ctls" pass but "M0210" does not.
		return model != null
				&& model.matches("(?i)(M02[01]|BluePad-50(\\sCtls)?|CHB2[029]|CHB30|VP3350)");
	}

	/**
	 * Checks whether given text contains only lower alphabet from english (range from a to z)
	 *
	 * @param text The text which has to be checked
	 * @return true - only lower alphabet, otherwise - false
	 */
	static boolean isLowerAlpha(String text) {
		// As in isPrintableAscii, null and empty return true; only ASCII 'a' to 'z' pass, so
		// uppercase and accented letters fail.
		final char minLowercaseLetterDecimal = 'a';
		final char maxLowercaseLetterDecimal = 'z';
		if (text != null) {
			for (int i = 0, m = text.length(); i < m; i++) {
				char c = text.charAt(i);
				if (c < minLowercaseLetterDecimal || c > maxLowercaseLetterDecimal) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether given text contains only digits (range from 0 to 9)
	 *
	 * @param text The text which has to be checked
	 * @return true - only digits, otherwise - false
	 */
	static boolean isDigitsOnly(String text) {
		// Null and empty return true, so validatePinFormat and isValidDays check the length or
		// emptiness themselves before relying on this.
		final char minNumDecimal = '0';
		final char maxNumDecimal = '9';
		if (text != null) {
			for (int i = 0, m = text.length(); i < m; i++) {
				char c = text.charAt(i);
				if (c < minNumDecimal || c > maxNumDecimal) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether given text contains only digits (range from 0 to 9) and a decimal point (.)
	 *
	 * @param text The text which has to be checked
	 * @return true - only digits and decimal point, otherwise - false
	 */
	static boolean isDecimalNumeric(String text) {
		// Dots are accepted anywhere and any number of times, so "1.2.3" and "." both return true;
		// null and empty also return true.
		final char minNumDecimal = '0';
		final char maxNumDecimal = '9';
		if (text != null) {
			for (int i = 0, m = text.length(); i < m; i++) {
				char c = text.charAt(i);
				if (c < minNumDecimal || c > maxNumDecimal) {

					if (c != '.') {
						return false;
					}
				}
			}
		}
		return true;
	}

	static boolean isLuhnValid(String cardNumber) {
		if (cardNumber == null) {
			return false;
		}

		//Loop through each digit (including the check-digits)

		int tot = 0;
		// Walks from the rightmost digit; altSwitch doubles every second digit, starting with the
		// one left of the check digit, and a doubled value above 9 loses 9 (8 becomes 16, then 7).
		// For "79927398713" the undoubled digits sum to 42 and the doubled ones to 28, 70 in all,
		// so the number is valid.
		boolean altSwitch = false;
		for (int i = (cardNumber.length() - 1); i >= 0; i--) {
			try {
				int currentDigit = Integer.parseInt(cardNumber.substring(i, i + 1));

				//If the switch is true, double the digit; if the result is > 9, subtract 9
				if (altSwitch) {
					currentDigit *= 2;
					if (currentDigit > 9) {
						currentDigit = currentDigit - 9;
					}
				}

				//add the sum of the digits to the total
				tot += currentDigit;

				//Switch the alternate check switch
				altSwitch = !altSwitch;

			} catch (Exception e) {
				// Any non-digit character makes parseInt throw, which returns false. An empty
				// string skips the loop and gives true, because 0 % 10 is 0.
				return false;
			}
		}

		//If mod 10 is zero, the check-digits are valid
		return (tot % 10 == 0);

	}

	/**
	 * Only uppercase 'A' to 'F' count as hex letters, so "0a" fails even though hexToBytes would
	 * accept it; odd lengths fail, and null and empty return true.
	 */
	static boolean isHexString(String text) {
		if (text != null) {
			if (text.length() % 2 != 0)
				return false;
			final char minNumDecimal = '0';
			final char maxNumDecimal = '9';
			final char minAlphaHexDecimal = 'A';
			final char maxAlphaHexDecimal = 'F';
			for (int i = 0, m = text.length(); i < m; i++) {
				char c = text.charAt(i);
				if ((c < minNumDecimal || c > maxNumDecimal) &&
						(c < minAlphaHexDecimal || c > maxAlphaHexDecimal)) {
					return false;
				}
			}
		}
		return true;
	}

	static String trimTrailingF(String data) {
		int dataLength = data.length();
		// Strip trailing F padding, keeping at least 4 characters
		final Pattern isEmpty = Pattern.compile("[fF]");

		// location is the number of characters to keep; it steps left past each trailing f or F
		// but never below 4. So "1234FFFF" becomes "1234", "12FFFF" becomes "12FF", and input of
		// four characters or fewer comes back unchanged. data must not be null.
		int location = dataLength;
		while (location > 4) {
			if (isEmpty.matcher(data.subSequence(location - 1, location)).matches())
				location--;
			else
				break;
		}
		return data.substring(0, location);
	}

	static void validatePinFormat(String pin, String callingMethod) {
		// Each failure throws IllegalArgumentException naming callingMethod. The checks run in the
		// order null, empty, length 4, digits, so "12a4" passes the length check and fails on its
		// characters.
		if (pin == null) {
			throw new IllegalArgumentException("ChipDnaMobile::" + callingMethod + " operator PIN cannot be null.");
		}
		if (pin.length() == 0) {
			throw new IllegalArgumentException("ChipDnaMobile::" + callingMethod + " operator PIN cannot be empty.");
		}
		if (pin.length() != 4) {
			throw new IllegalArgumentException("ChipDnaMobile::" + callingMethod + " operator PIN must be 4 characters long.");
		}
		if (!isDigitsOnly(pin)) {
			throw new IllegalArgumentException("ChipDnaMobile::" + callingMethod + " operator PIN contains illegal characters");
		}
	}

	static void checkOperatorPin(String enteredPin, String correctPin) throws TransactionException {
		// The comparison is exact and case-sensitive, and a match returns at once. On a mismatch
		// the calling thread sleeps; an interrupt ends the wait early, but OperatorPinIncorrect is
		// still thrown. enteredPin must not be null.
		if (!enteredPin.equals(correctPin)) {
			//Wait 3 seconds before reporting an incorrect PIN
			try {
				TimeUnit.SECONDS.sleep(3);
			} catch (InterruptedException ignored) {

			}
			throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
		}
	}

	static void validateAuthCode(String authCode) {
		// Accepts 1 to 6 characters that Character.isLetterOrDigit allows, which includes
		// non-ASCII letters and digits; "A1B2C3" passes and "AB-12" fails on the hyphen.
		if (authCode == null) {
			throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode "
					+ "cannot be null.");
		}

		if (authCode.length() == 0) {
			throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode "
					+ "cannot be empty.");
		}

		if (authCode.length() > 6) {
			throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode "
					+ "cannot be longer than 6 characters.");
		}

		if (!allLettersOrDigits(authCode)) {
			throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode "
					+ "contains illegal characters");
		}
	}

	private static boolean allLettersOrDigits(String str) {
		for (int i = 0; i < str.length(); ++i) {
			if (!Character.isLetterOrDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	static int toMinorUnits(String majorUnits, int minorExponent) {
		// Multiplies the decimal text by the factor AmountCalculator.minorUnitFactor gives for the
		// exponent. intValue drops any fraction toward zero and keeps only the low 32 bits of a
		// result too large for int. Text that BigDecimal cannot parse throws
		// NumberFormatException.
		return new BigDecimal(majorUnits).multiply(
				new BigDecimal(AmountCalculator.minorUnitFactor(minorExponent))).intValue();
	}

	static void validateCardDates(String expiryDate, String startDate) throws TransactionException {
		// parseExpiryDate returns the first moment of the month for a YYMM value and midnight of
		// the day for YYMMDD; both are then moved to a cut-off before being compared with the
		// device clock.
		Date cardExpiry = parseExpiryDate(expiryDate);
		Date deviceDate = Calendar.getInstance(Locale.getDefault()).getTime(); // Device Now

		Calendar expiryCal = Calendar.getInstance();
		expiryCal.setTime(cardExpiry);

		// For YYMM the cut-off lands at 00:00 on the month's last day (one month on, one day
		// back); for YYMMDD it is one second before the next midnight.
		if (expiryDate.length() == 4) { // Short-Date (YYMM)
			expiryCal.add(Calendar.MONTH, 1); // Show as expired through all of end-date's month
			expiryCal.add(Calendar.DATE, -1); // Step back to last day
		} else { // Long-Date (YYMMDD)
			expiryCal.add(Calendar.DATE, 1); // Show as expired through all end-date
			expiryCal.add(Calendar.SECOND, -1); // Step back to last prior second
		}

		if (deviceDate.compareTo(expiryCal.getTime()) > 0 // Device Now > Card Expiry
				|| expiryCal.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR) > 50) { // Expiry too far in the future to be real.
			throw new TransactionException(TransactionErrorCode.ExpiredCard);
		}

		// A null start date skips this block. A start date that cannot be parsed gives
		// StartDateInvalid, and one still in the future gives PreValidCard. The start date is
		// compared as parsed, from the first moment of its month or day.
		if (startDate != null) { // Apply start date validation
			Date cardValid = parseExpiryDate(startDate);

			if (cardValid == null) {
				throw new TransactionException(TransactionErrorCode.StartDateInvalid);
			}

			if (deviceDate.compareTo(cardValid) < 0) { // Device Now < Card Valid From
				throw new TransactionException(TransactionErrorCode.PreValidCard);
			}
		}
	}

	static Date parseExpiryDate(String expiryDate) {
		// The pattern is yyMMdd unless the input has exactly four characters, in which case yyMM
		// is used; text that cannot be parsed gives null rather than an exception.
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMdd", Locale.getDefault());
		Calendar century = Calendar.getInstance(Locale.getDefault());
		// Day 0 of the current month in the year 2000 rolls back to the last day of the previous
		// month, so the hundred-year window for two-digit years starts at, or just before, the
		// start of 2000.
		century.set(2000, century.get(Calendar.MONTH), 0, 0, 0, 0);

		if (expiryDate.length() == 4) {
			fmt.applyPattern("yyMM"); // Short Date
		}

		fmt.set2DigitYearStart(century.getTime());

		try {
			return fmt.parse(expiryDate);
		} catch (ParseException e) {
			return null;
		}
	}

	// Extracts the 4 characters following the track separator ('=' or 'D')
	static String extractExpiry(String track) {
		if (track == null) { return null; }

		// The first '=' wins; only when there is none is the first 'D' or 'd' used. The four
		// characters after the separator are taken as YYMM, so "12=3456xx" gives "3456". At least
		// four characters must follow the separator, or substring throws
		// StringIndexOutOfBoundsException.
		int separator = track.indexOf("=");

		if (separator == -1) {
			separator = track.toUpperCase().indexOf("D");
		}

		if (separator == -1) {
			return null;
		}

		return track.substring(separator + 1, separator + 5); // yymm
	}

	static Date getTrackExpiryDate(String track) {
		// Gives null either when no separator is found or when the four characters do not parse as
		// YYMM.
		String expiry = extractExpiry(track);

		if (expiry == null) { return null; }

		return parseExpiryDate(expiry); // if null, an invalid track.
	}

	static boolean isNotStartingWith2Or6( String s ){
		// Null and strings of at most two characters always return true, even "2" or "60"; longer
		// strings return false only when they start with '2' or '6'.
		if( s == null || s.length() <= 2 ){
			return true;
		} else {
			return s.charAt(0) != '2' && s.charAt(0) != '6';
		}
	}

	/* Transform XML into data structure by swapping XML character entities with literal characters */
	static String unescapeXml(String xml) {
		StringBuilder sb = new StringBuilder(xml.length());
		// Characters are copied one by one and only the five listed entities are replaced, so
		// numeric references such as "&#60;" are copied unchanged.
		for (int i = 0, l = xml.length(); i < l; i++) {
			char c = xml.charAt(i);
			if (c == '&') {
				// Each branch adds the entity length minus one to i, because the loop's own
				// increment skips the last character. This is a single pass, so "&amp;lt;" becomes
				// "&lt;", not "<".
				if (xml.startsWith("&amp;", i)) {
					sb.append('&');
					i += 4;
				} else if (xml.startsWith("&apos;", i)) {
					sb.append('\'');
					i += 5;
				} else if (xml.startsWith("&quot;", i)) {
					sb.append('"');
					i += 5;
				} else if (xml.startsWith("&lt;", i)) {
					sb.append('<');
					i += 3;
				} else if (xml.startsWith("&gt;", i)) {
					sb.append('>');
					i += 3;
				} else {
					// Not a known entity, keep the ampersand as it is
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static Currency findCurrencyForMethod(
			String currencyChar,
			Map<PaymentMethod,ArrayList<Currency>> returnedCurrencies,
			PaymentMethod method) {

		// A null map gives null. A method with no entry passes null on, and findCurrencyByCode
		// turns that into null too.
		if (returnedCurrencies == null) { return null; }

		return findCurrencyByCode(currencyChar, returnedCurrencies.get(method));
	}

	static Currency findCurrencyByCode(String currencyCode, ArrayList<Currency> currencies) {
		// Returns the first currency whose character code equals the given code ignoring case, so
		// "usd" finds "USD"; null or empty input on either side gives null. Each listed currency's
		// getCharCode must not be null.
		if (currencyCode == null || currencyCode.isEmpty() || currencies == null || currencies.isEmpty()) { return null; }

		// Look for matching currency
		for (Currency c : currencies) {
			if (c.getCharCode().equalsIgnoreCase(currencyCode)) {
				return c;
			}
		}

		return null;
	}

	static int parseDurationSeconds(String input) throws ChipDnaMobileFormatException {

		try {
			// Null fails at once. A one-character input passes this guard only if it is a digit,
			// so "7" means 7 seconds and "m" fails. An empty string passes the guard, because
			// isDigitsOnly returns true for it, but charAt(-1) then throws and the catch below
			// wraps that too.
			if (input == null || (input.length() < 2 && !isDigitsOnly(input))) {
				throw new ChipDnaMobileFormatException();
			}

			char lastCharacter = input.toLowerCase(Locale.US).charAt(input.length() - 1);
			// A trailing s, m, h or d, in either case, is cut off before parsing; without one, the
			// whole text is parsed as seconds. So "90" gives 90, "5m" 300, "2H" 7200 and "1d"
			// 86400.
			int value = (lastCharacter == 'm' || lastCharacter == 'h' || lastCharacter == 'd' || lastCharacter == 's')
					? Integer.parseInt(input.substring(0, input.length() - 1))
					: Integer.parseInt(input);

			switch(lastCharacter) {
				case 'm':
					return value * 60;
				case 'h':
					return value * 60 * 60;
				case 'd':
					return value * 60 * 60 * 24;
				case 's':
				default:
					return value;
			}
		} catch (Exception ex) {
			// Every failure is rethrown as ChipDnaMobileFormatException with the cause attached.
			// That includes the exception thrown above and NumberFormatException for text such as
			// "5x" or "m5".
			throw new ChipDnaMobileFormatException(ex);
		}
	}

	public static String getErrorsString(ArrayList<AbstractChipDnaMobileErrorCode> errors){

		// A comma follows each error string, including the last, so two errors A and B give
		// "A,B,"; null or empty input gives an empty string.
		String errorsString = "";
		if(errors != null && !errors.isEmpty()){
			for (AbstractChipDnaMobileErrorCode e : errors){
				errorsString += e.getErrorString() + ",";
			}

		}
		return errorsString;
	}


	/**
	 * Process a Signature from a Bitmap and make it ready to use in a transaction.
	 *
	 * @param signatureImageBm The Bitmap of the signature
	 * @return A PNG string of the signature, ready to pass into a transaction
	 */
	public static String getSignaturePngStringFromBitmap(Bitmap signatureImageBm) throws ChipDnaMobileException {
		// Any exception from building or encoding the Signature reaches the caller unchanged,
		// unlike processSignatureImage, which converts IllegalArgumentException.
		final Signature signature = new Signature(signatureImageBm);
		return signature.encodeToString();
	}

	/**
	 * Process a Signature from a Bitmap and make it ready to use in a transaction.
	 *
	 * @param signatureImageBm The Bitmap of the signature
	 * @return A PNG bitmap of the signature, ready to pass into a transaction
	 */
	public static Bitmap processSignatureImage(Bitmap signatureImageBm) throws ChipDnaMobileException {
		final Signature signature;

		try {
			signature = new Signature(signatureImageBm);
			return signature.toBitmap();
		}
		catch (IllegalArgumentException ex) {
			// Only IllegalArgumentException is mapped to ProvidedSignatureInvalidFormat, with the
			// original kept as the cause; other exceptions pass through as they are.
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat, ex);
		}
	}

	/**
	 * Process a Signature from a PNG string and make it ready to use in a transaction
	 *
	 * @param signatureImageBm The PNG string of the signature
	 * @return A PNG bitmap of the signature, ready to pass into a transaction
	 */
	public static Bitmap getBitmapFromPngString(String signatureImageBm) throws ChipDnaMobileException {
		return Signature.decodeBitmap(signatureImageBm);
	}

	static ArrayList<String> collectMerchantFieldErrors(Parameters parameters) {
		ArrayList<String> errors = new ArrayList<>();

		for (Parameter p : parameters.toList()) {
			// Matches any key that contains this text, not only keys that start with it. A value
			// counts as an error when it is null or longer than 255 characters.
			if (p.getKey().contains("MERCHANT_DEFINED_FIELD_")) {
				if (p.getValue() == null || p.getValue().length() > 255) {
					try {
						TransactionErrorCode transactionErrorCode = null;
						// The field number is the fourth underscore-separated token:
						// "MERCHANT_DEFINED_FIELD_07" splits into MERCHANT, DEFINED, FIELD, 07 and
						// maps to MerchantDefinedField07Invalid. Numbers outside 1 to 20 add
						// nothing. A key with extra text in front, such as
						// "X_MERCHANT_DEFINED_FIELD_3", puts FIELD at index 3; parseInt fails and
						// the empty catch skips the key.
						switch (Integer.parseInt(p.getKey().split("_")[3].trim())) {
							case 1:
								transactionErrorCode = MerchantDefinedField01Invalid;
								break;
							case 2:
								transactionErrorCode = MerchantDefinedField02Invalid;
								break;
							case 3:
								transactionErrorCode = MerchantDefinedField03Invalid;
								break;
							case 4:
								transactionErrorCode = MerchantDefinedField04Invalid;
								break;
							case 5:
								transactionErrorCode = MerchantDefinedField05Invalid;
								break;
							case 6:
								transactionErrorCode = MerchantDefinedField06Invalid;
								break;
							case 7:
								transactionErrorCode = MerchantDefinedField07Invalid;
								break;
							case 8:
								transactionErrorCode = MerchantDefinedField08Invalid;
								break;
							case 9:
								transactionErrorCode = MerchantDefinedField09Invalid;
								break;
							case 10:
								transactionErrorCode = MerchantDefinedField10Invalid;
								break;
							case 11:
								transactionErrorCode = MerchantDefinedField11Invalid;
								break;
							case 12:
								transactionErrorCode = MerchantDefinedField12Invalid;
								break;
							case 13:
								transactionErrorCode = MerchantDefinedField13Invalid;
								break;
							case 14:
								transactionErrorCode = MerchantDefinedField14Invalid;
								break;
							case 15:
								transactionErrorCode = MerchantDefinedField15Invalid;
								break;
							case 16:
								transactionErrorCode = MerchantDefinedField16Invalid;
								break;
							case 17:
								transactionErrorCode = MerchantDefinedField17Invalid;
								break;
							case 18:
								transactionErrorCode = MerchantDefinedField18Invalid;
								break;
							case 19:
								transactionErrorCode = MerchantDefinedField19Invalid;
								break;
							case 20:
								transactionErrorCode = MerchantDefinedField20Invalid;
								break;
						}

						if (transactionErrorCode != null) {
							errors.add(transactionErrorCode.getErrorString());
						}
					}
					catch (Exception ignored) {}
				}
			}
		}

		return errors;
	}

	static Parameters addErrorDescription(Parameters transactionRestParameters, Collection<AbstractChipDnaMobileErrorCode> errorCodes) {
		if (errorCodes != null && !errorCodes.isEmpty()) {
			String errorDescription = null;
			for (AbstractChipDnaMobileErrorCode codes : errorCodes) {
				// Each code is compared by its error string, ignoring case, with the listed
				// gateway, configuration and field codes. When several match, the last one in the
				// collection's iteration order supplies the description.
				if (TransactionErrorCode.GatewayRejectedTransaction.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.GatewayProcessError.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.GatewayGeneralError.getErrorString().equalsIgnoreCase(codes.getErrorString())

						|| ConfigurationErrorCode.DeviceRegistrationFailed.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.MerchantConfigurationError.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.MissingField.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.InvalidField.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.InvalidHTTPMethod.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.AccessDenied.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.DeviceConfiguration.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.UnexpectedField.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.DataTypeError.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.ParseError.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.ServerError.getErrorString().equalsIgnoreCase(codes.getErrorString())
						|| ChipDnaMobileErrorCode.GeneralError.getErrorString().equalsIgnoreCase(codes.getErrorString())) {
					errorDescription = codes.getErrorDescription();
				}
			}

			// The Parameters object passed in is changed in place and also returned; with no
			// match, a null description, or null or empty codes, it comes back untouched.
			if (errorDescription != null) {
				transactionRestParameters.add("ERROR_DESCRIPTION", errorDescription);
			}
		}
		return transactionRestParameters;
	}

	static boolean isOutOfRange(Date checkDate, Date startIn, Date endIn, Date startEx, Date endEx) {
		boolean outOfRange = false;
		// Returns true only when checkDate lies within startIn to endIn inclusive and, if an
		// exclusion window startEx to endEx is given, falls outside it. A null checkDate, startIn
		// or endIn gives false, and so does a null for just one of startEx and endEx.
		if (startIn != null && endIn != null && checkDate != null) {
			boolean inRange = checkDate.getTime() >= startIn.getTime() && checkDate.getTime() <= endIn.getTime();

			if (startEx == null && endEx == null) {
				if (inRange) {
					outOfRange = true;
				}
			} else if (startEx != null && endEx != null) {
				// Example: a range of 1 to 10 with an exclusion of 4 to 6 gives true for 2 and 8,
				// and false for 5 and 12.
				if (inRange && (checkDate.getTime() < startEx.getTime() || checkDate.getTime() > endEx.getTime())) {
					outOfRange = true;
				}
			}
		}

		return outOfRange;
	}

	static String insertDomainPart(String refString, String toInsert) {
		// The new label goes in before the last dot-separated label, or at the end when there is
		// no dot: ("a.b.c", "x") gives "a.b.x.c" and ("host", "x") gives "host.x".
		ArrayList<String> domainParts = new ArrayList<>(Arrays.asList(refString.split("\\.")));

		if (domainParts.size() == 1) domainParts.add(toInsert);
		else domainParts.add(domainParts.size() - 1, toInsert);

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < domainParts.size(); i++) {
			if (i == 0) {
				out.append(domainParts.get(i));
			} else {
				out.append(String.format(".%s", domainParts.get(i)));
			}
		}

		return out.toString();
	}

	static ArrayList<String> collectBillingErrors(Parameters parameters) {
		ArrayList<String> errors = new ArrayList<>();

		for (Parameter p : parameters.toList()) {
			// Every key containing "BILLING_" is examined, but only the nine exact names below,
			// compared ignoring case, map to an error code; a bad value under any other such key
			// is ignored. A value is bad when it is null or longer than 255 characters.
			if (p.getKey().contains("BILLING_")) {
				if (p.getValue() == null || p.getValue().length() > 255) {
					TransactionErrorCode transactionErrorCode = null;
					if ("BILLING_ADDRESS_1".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingAddress1Invalid;
					}
					if ("BILLING_ADDRESS_2".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingAddress2Invalid;
					}
					if ("BILLING_CITY".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingCityInvalid;
					}
					if ("BILLING_STATE".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingStateInvalid;
					}
					if ("BILLING_ZIP_CODE".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingZipCodeInvalid;
					}
					if ("BILLING_POSTAL_CODE".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingPostalCodeInvalid;
					}
					if ("BILLING_COUNTRY".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingCountryInvalid;
					}
					if ("BILLING_EMAIL_ADDRESS".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingEmailIAddressInvalid;
					}
					if ("BILLING_PHONE_NUMBER".equalsIgnoreCase(p.getKey())) {
						transactionErrorCode = BillingPhoneNumberInvalid;
					}
					if (transactionErrorCode != null) {
						errors.add(transactionErrorCode.getErrorString());
					}
				}
			}
		}

		// Zip code and postal code must not disagree when both are given.

		if (parameters.containsKey("BILLING_ZIP_CODE")
				&& parameters.containsKey("BILLING_POSTAL_CODE")
				&& !parameters.getValue("BILLING_ZIP_CODE").equalsIgnoreCase(parameters.getValue("BILLING_POSTAL_CODE"))) {
			// This check runs even when each value is valid on its own: a zip code of "12345" with
			// a postal code of "12345-6789" adds AmbiguousBillingInformation, while values that
			// differ only in case do not.
			errors.add(TransactionErrorCode.AmbiguousBillingInformation.getErrorString());
		}

		return errors;
	}

	static boolean hasMatchingApplication(ArrayList<TerminalConfigurationApplication> applications, TerminalConfigurationApplication e) {
		// Only the first application whose name matches, ignoring case, is checked, and the result
		// is whether its tags equal those of e; later entries with the same name are never
		// examined. No name match gives false.
		for (TerminalConfigurationApplication application : applications) {
			if (e.getName().equalsIgnoreCase(application.getName())) {
				return  e.getTags().equals(application.getTags());
			}
		}
		return false;
	}

	static boolean containsApplicationName(ArrayList<TerminalConfigurationApplication> applications, String name) {
		for (TerminalConfigurationApplication application : applications) {
			// name must not be null, because equalsIgnoreCase is called on it; an application
			// whose name is null simply does not match.
			if (name.equalsIgnoreCase(application.getName())) {
				return true;
			}
		}
		return false;
	}

	static boolean isValidDays(String days) {
		boolean isValid = false;

		// Needs digits only, then a value from 1 to 30 inclusive: "7" and "030" pass, "0" and "31"
		// fail, and null or empty return false without any parsing.
		if (days != null && !days.isEmpty() && isDigitsOnly(days)) {
			int numDays = Integer.parseInt(days);

			if (numDays >= 1 && numDays <= 30) {
				isValid = true;
			}
		}

		return isValid;
	}

	static String numericToAlpha2(String numericCountry) {
		if (numericCountry == null) {
			return null;
		}
		int key;
		try {
			// parseInt accepts leading zeros and a sign, so "040" and "40" find the same entry;
			// text that is not a whole number gives null.
			key = Integer.parseInt(numericCountry);
		} catch (NumberFormatException e) {
			return null;
		}
		// The table is rebuilt on every call and holds only the entries put below; any other
		// number, such as 999, gives null.
		Map<Integer, String> numericToAlpha2 = new HashMap<>();
		numericToAlpha2.put(4, "AF");
		numericToAlpha2.put(8, "AL");
		numericToAlpha2.put(12, "DZ");
		numericToAlpha2.put(16, "AS");
		numericToAlpha2.put(20, "AD");
		numericToAlpha2.put(24, "AO");
		numericToAlpha2.put(28, "AG");
		numericToAlpha2.put(31, "AZ");
		numericToAlpha2.put(32, "AR");
		numericToAlpha2.put(36, "AU");
		numericToAlpha2.put(40, "AT");
		numericToAlpha2.put(44, "BS");
		numericToAlpha2.put(48, "BH");
		numericToAlpha2.put(50, "BD");
		numericToAlpha2.put(51, "AM");
		numericToAlpha2.put(52, "BB");
		numericToAlpha2.put(56, "BE");
		numericToAlpha2.put(60, "BM");
		numericToAlpha2.put(64, "BT");
		numericToAlpha2.put(68, "BO");
		numericToAlpha2.put(70, "BA");
		numericToAlpha2.put(72, "BW");
		numericToAlpha2.put(76, "BR");
		numericToAlpha2.put(84, "BZ");
		numericToAlpha2.put(90, "SB");
		numericToAlpha2.put(92, "VG");
		numericToAlpha2.put(96, "BN");
		numericToAlpha2.put(100, "BG");
		numericToAlpha2.put(104, "MM");
		numericToAlpha2.put(108, "BI");
		numericToAlpha2.put(112, "BY");
		numericToAlpha2.put(116, "KH");
		numericToAlpha2.put(120, "CM");
		numericToAlpha2.put(124, "CA");
		numericToAlpha2.put(132, "CV");
		numericToAlpha2.put(136, "KY");
		numericToAlpha2.put(140, "CF");
		numericToAlpha2.put(144, "LK");
		numericToAlpha2.put(148, "TD");
		numericToAlpha2.put(152, "CL");
		numericToAlpha2.put(156, "CN");
		numericToAlpha2.put(170, "CO");
		numericToAlpha2.put(174, "KM");
		numericToAlpha2.put(175, "YT");
		numericToAlpha2.put(178, "CG");
		numericToAlpha2.put(180, "CD");
		numericToAlpha2.put(184, "CK");
		numericToAlpha2.put(188, "CR");
		numericToAlpha2.put(191, "HR");
		numericToAlpha2.put(192, "CU");
		numericToAlpha2.put(196, "CY");
		numericToAlpha2.put(203, "CZ");
		numericToAlpha2.put(204, "BJ");
		numericToAlpha2.put(208, "DK");
		numericToAlpha2.put(212, "DM");
		numericToAlpha2.put(214, "DO");
		numericToAlpha2.put(218, "EC");
		numericToAlpha2.put(222, "SV");
		numericToAlpha2.put(226, "GQ");
		numericToAlpha2.put(231, "ET");
		numericToAlpha2.put(233, "EE");
		numericToAlpha2.put(234, "FO");
		numericToAlpha2.put(238, "FK");
		numericToAlpha2.put(242, "FJ");
		numericToAlpha2.put(246, "FI");
		numericToAlpha2.put(250, "FR");
		numericToAlpha2.put(262, "DJ");
		numericToAlpha2.put(266, "GA");
		numericToAlpha2.put(268, "GE");
		numericToAlpha2.put(270, "GM");
		numericToAlpha2.put(275, "PS");
		numericToAlpha2.put(276, "DE");
		numericToAlpha2.put(288, "GH");
		numericToAlpha2.put(292, "GI");
		numericToAlpha2.put(296, "KI");
		numericToAlpha2.put(300, "GR");
		numericToAlpha2.put(304, "GL");
		numericToAlpha2.put(308, "GD");
		numericToAlpha2.put(312, "GP");
		numericToAlpha2.put(316, "GU");
		numericToAlpha2.put(320, "GT");
		numericToAlpha2.put(324, "GN");
		numericToAlpha2.put(328, "GY");
		numericToAlpha2.put(332, "HT");
		numericToAlpha2.put(336, "VA");
		numericToAlpha2.put(340, "HN");
		numericToAlpha2.put(344, "HK");
		numericToAlpha2.put(348, "HU");
		numericToAlpha2.put(352, "IS");
		numericToAlpha2.put(356, "IN");
		numericToAlpha2.put(360, "ID");
		numericToAlpha2.put(364, "IR");
		numericToAlpha2.put(368, "IQ");
		numericToAlpha2.put(372, "IE");
		numericToAlpha2.put(376, "IL");
		numericToAlpha2.put(380, "IT");
		numericToAlpha2.put(384, "CI");
		numericToAlpha2.put(388, "JM");
		numericToAlpha2.put(392, "JP");
		numericToAlpha2.put(400, "JO");
		numericToAlpha2.put(404, "KE");
		numericToAlpha2.put(408, "KP");
		numericToAlpha2.put(410, "KR");
		numericToAlpha2.put(414, "KW");
		numericToAlpha2.put(417, "KG");
		numericToAlpha2.put(422, "LB");
		numericToAlpha2.put(428, "LV");
		numericToAlpha2.put(440, "LT");
		numericToAlpha2.put(442, "LU");
		numericToAlpha2.put(446, "MO");
		numericToAlpha2.put(450, "MG");
		numericToAlpha2.put(454, "MW");
		numericToAlpha2.put(458, "MY");
		numericToAlpha2.put(462, "MV");
		numericToAlpha2.put(466, "ML");
		numericToAlpha2.put(470, "MT");
		numericToAlpha2.put(480, "MU");
		numericToAlpha2.put(484, "MX");
		numericToAlpha2.put(492, "MC");
		numericToAlpha2.put(496, "MN");
		numericToAlpha2.put(498, "MD");
		numericToAlpha2.put(504, "MA");
		numericToAlpha2.put(508, "MZ");
		numericToAlpha2.put(512, "OM");
		numericToAlpha2.put(516, "NA");
		numericToAlpha2.put(524, "NP");
		numericToAlpha2.put(528, "NL");
		numericToAlpha2.put(554, "NZ");
		numericToAlpha2.put(558, "NI");
		numericToAlpha2.put(566, "NG");
		numericToAlpha2.put(578, "NO");
		numericToAlpha2.put(586, "PK");
		numericToAlpha2.put(591, "PA");
		numericToAlpha2.put(598, "PG");
		numericToAlpha2.put(600, "PY");
		numericToAlpha2.put(604, "PE");
		numericToAlpha2.put(608, "PH");
		numericToAlpha2.put(616, "PL");
		numericToAlpha2.put(620, "PT");
		numericToAlpha2.put(634, "QA");
		numericToAlpha2.put(642, "RO");
		numericToAlpha2.put(643, "RU");
		numericToAlpha2.put(682, "SA");
		numericToAlpha2.put(702, "SG");
		numericToAlpha2.put(710, "ZA");
		numericToAlpha2.put(724, "ES");
		numericToAlpha2.put(752, "SE");
		numericToAlpha2.put(756, "CH");
		numericToAlpha2.put(764, "TH");
		numericToAlpha2.put(784, "AE");
		numericToAlpha2.put(792, "TR");
		numericToAlpha2.put(804, "UA");
		numericToAlpha2.put(818, "EG");
		numericToAlpha2.put(826, "GB");
		numericToAlpha2.put(840, "US");
		numericToAlpha2.put(858, "UY");
		numericToAlpha2.put(860, "UZ");
		numericToAlpha2.put(887, "YE");
		numericToAlpha2.put(894, "ZM");

		return numericToAlpha2.get(key);
	}

	private static int unsignedByte(byte b) {
		// Masking with 255 drops the sign extension, so each byte maps to 0 to 255; for ASCII
		// input this is just the character code.
		return b & 255;
	}

	private static int combineNibbles(int firstNible, int secondNible) {
		// Values above 16 are read as ASCII codes: '0' to '9' (48 to 57) lose 48, 'A' to 'F' (65
		// to 70) lose 55, and 'a' to 'f' (97 to 102) lose 87, each giving 0 to 15. When both
		// values are 16 or less, they are used as given.
		if (firstNible > 16 || secondNible > 16) {
			if (firstNible > 47 && firstNible < 58) {
				firstNible -= 48;
			} else if (firstNible > 64 && firstNible < 71) {
				firstNible -= 55;
			} else if (firstNible > 96 && firstNible < 103) {
				firstNible -= 87;
			}
			if (secondNible > 47 && secondNible < 58) {
				secondNible -= 48;
			} else if (secondNible > 64 && secondNible < 71) {
				secondNible -= 55;
			} else if (secondNible > 96 && secondNible < 103) {
				secondNible -= 87;
			}
		}
		// A character outside those ranges keeps a value above 16, and the pair then yields 1.
		// Otherwise the first value becomes the high nibble: '4' and 'F' give 4 and 15, and (4 <<
		// 4) | 15 is 0x4F, which is 79.
		if (firstNible > 16 || secondNible > 16) {
			return 1;
		}
		return (firstNible << 4) | secondNible;
	}
}
