/*
 * Connects card reader callbacks to an online payment gateway. It stands in as the device's
 * receiver listener and reshapes each EMV result. It then ends the transaction locally, hands work
 * to handler runnables, or builds an XML request from currentData and posts it. Disconnects and
 * most timeouts put originalCallback back into device.m_recListener and clear currentData, both
 * callbacks and the static inTransaction flag. msrToKB turns framed magstripe bytes into a mixed
 * hex and text string.
 */
package com.zallatia.device;
import android.os.Handler;

import com.zallatia.device.audiojack.UMLog;

/*
 This class is how the SDK interacts with an online gateway.
 WorldPay is used as a sample gateway.
 */

public class WorldPay implements OnReceiverListener {

	/*
	 Private versions of the IDTech SDK callback
	 */

	private Handler handler = null;

	/**
	 * When true, the gateway reply handed to endTransaction is prefixed with the pretty-printed
	 * request XML.
	 */
	public boolean returnRequest = false;

	WorldpayListener myCallback = null;
	/**
	 * Listener the device had before this object took over; disconnect and timeout write it back
	 * into device.m_recListener.
	 */
	OnReceiverListener originalCallback = null;

	IDT_Device device = null;



	/**
	 * Static, so the flag is shared by every instance; deviceDisconnected and timeout clear it.
	 */
	static public boolean inTransaction = false;

	/**
	 * While set, timeout does not forward the error code to originalCallback.
	 */
	static public boolean hasVAS = false;

	WorldPayData currentData = null;

	boolean _requestOnly = false;
	/**
	 * Filled in emvTransactionData from raw track data or from tag DFEE23, then passed to
	 * createQCKB.
	 */
	byte[] msrData = null;

	/**
	 * Together with isNEO, sends a result online whenever its unencrypted tags are present,
	 * whatever the result code.
	 */
	boolean goOnline = false;

	boolean isNEO = false;

	boolean isCTLS = false;

	/**
	 * Only read by timeout, where the value 3 with error 61091 keeps the transaction state alive.
	 */
	int transactionType = 0;

	public enum CARD_INPUT_CODE{
	  CARD_INPUT_CODE_DEFAULT ,               //Default
	  CARD_INPUT_CODE_UNKNOWN ,               //Unknown
	  CARD_INPUT_CODE_MAGSTRIPE_READ ,         //Magstripe read
	  CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ ,  //Contactless Magstripe read
	  CARD_INPUT_CODE_MANUAL_KEYED ,            //Manual Keyed
	  CARD_INPUT_CODE_MANUAL_KEYED_MAGSTRIPE_FAILURE ,   //Manual Keyed Magstripe Failure
	  CARD_INPUT_CODE_CHIP_READ ,               //EMV Contact Chip Read
	  CARD_INPUT_CODE_CONTACTLESS_CHIP_READ ,      //EMV Contactless Chip Read
	  CARD_INPUT_CODE_MANUAL_KEYED_CHIP_READ_FAILURE ,  //Manual Keyed/EMV Contact Chip Read Failure
	  CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE ,//Magstripe Read/EMV Contact Chip Read Failure/EMV Contactless Chip Read Failure
	  CARD_INPUT_CODE_MAGSTRIPE_READ_NON_TECHNICAL_FALLBACK//Magstripe Fallback Read
	}

	public enum TRANSACTION_TYPE{
		TRANSACTION_TYPE_SALE,
		TRANSACTION_TYPE_PRE_AUTH,
		TRANSACTION_TYPE_COMPLETION,
		TRANSACTION_TYPE_VOID,
		TRANSACTION_TYPE_RETURN,
		TRANSACTION_TYPE_CREDIT,
		TRANSACTION_TYPE_QUICK_CHIP_START,
		TRANSACTION_TYPE_QUICK_CHIP_FINISH,
		TRANSACTION_TYPE_REVERSAL_FULL,
		TRANSACTION_TYPE_REVERSAL_PARTIAL
	}

	/**
	 * Wraps a hex string as 02, a two-byte length with the low byte first, the data, LRC, SUM and
	 * 03. For "AABBCC" the size is 3, so the length field is 03 then 00.
	 */
	public byte[] makeCommand(String data) {

		String SUM = getSUM(data);
		String LRC = getLRC(data);
		// Size counts bytes, so the input must be an even-length hex string; above 32767 bytes the
		// short cast wraps.
		short size = (short) (data.length() / 2);
		byte[] lenBytes = new byte[]{(byte) (size & 0xff), (byte) ((size >> 8) & 0xff)};
		String lenString = Common.getHexStringFromBytes(lenBytes);
		String fullCommand = "";
		// Data that already starts with this prefix is converted to bytes without any framing.
		if (data.startsWith("5669564f")) {
			fullCommand = data;
		} else {
			fullCommand = "02" + lenString + data + LRC + SUM + "03";
		}
		byte[] command = Common.getByteArray(fullCommand);

		return command;
	}

	/**
	 * Returns "" for null or empty input. Input not starting with 0x02 is framed first, and framed
	 * data under 20 bytes comes back as plain hex.
	 */
	public String msrToKB(byte[] msrData){

		if (msrData == null || msrData.length == 0) {
			return "";
		}
		UMLog.i("msrToKB",Common.getHexStringFromBytes(msrData));
		byte[] msrKBData = msrData[0] != 0x02 ? makeCommand(Common.getHexStringFromBytes(msrData)) : msrData;
		if (msrKBData.length >= 20) {
			// Offset 3 is the first byte after 02 and the two length bytes.
			int index = 3; // PREI Flags
			int lengthVand = 0;

			// With flag 0xC0, the lengths at index+3 and index+4 are always added. Otherwise bits
			// 0 to 2 of byte index+5 pick the lengths at index+2 to index+4; bits 0x03 with
			// lengths 10 and 20 give 30.
			if (msrKBData[index] == (byte) 0xc0) {
				lengthVand += msrKBData[index + 3] & 0xff;
				lengthVand += msrKBData[index + 4] & 0xff;
			} else {
				if ((msrKBData[index + 5] & 0x1) == 0x1) {
					lengthVand += msrKBData[index + 2] & 0xff;
				}
				if ((msrKBData[index + 5] & 0x2) == 0x2) {
					lengthVand += msrKBData[index + 3] & 0xff;
				}
				if ((msrKBData[index + 5] & 0x4) == 0x4) {
					lengthVand += msrKBData[index + 4] & 0xff;
				}
			}

			boolean sredPresent = (msrKBData[index + 1] & (byte) 0x40) == 0x40;
			// With bit 0x40 of index+1 set, the header is the byte at index+7 plus 11, so a value
			// of 5 gives 16; otherwise it is 10 bytes.
			int headerLength = (sredPresent) ? (msrKBData[index + 7] & 0xff) + 8 + 3 : 10;

			// Lengths that run past the buffer make the split impossible, so the whole frame is
			// returned as hex.
			if (headerLength + lengthVand > msrKBData.length) {
				return Common.getHexStringFromBytes(msrKBData);
			}

			byte[] header = new byte[headerLength];
			byte[] maskedVand = new byte[lengthVand];
			byte[] trailer = new byte[msrKBData.length - lengthVand - headerLength];

			// Copy the header
			System.arraycopy(msrKBData, 0, header, 0, header.length);

			// Copy of the track data.
			System.arraycopy(msrKBData, header.length, maskedVand, 0, maskedVand.length);

			// Copy of the remaining data.
			System.arraycopy(msrKBData, header.length + maskedVand.length, trailer, 0, trailer.length);

			// Track data is kept as text, the rest as hex
			String kbData = Common.getHexStringFromBytes(header) +
							new String(maskedVand) +
							Common.getHexStringFromBytes(trailer);

			// Uppercasing also changes the track characters taken as text.
			kbData = kbData.toUpperCase();
			return kbData;
		} else {
			return Common.getHexStringFromBytes(msrKBData);
		}
	}

	WorldPayData _data = null;

	IDTEMVData firstACData = null;


	IDTEMVData currentTransactionData = null;

	@Override
	public void emvTransactionData(final IDTEMVData emv_cardData) {
		if (emv_cardData == null) {
			return;
		}else{

			// Move tag FFF2 to 9F1E
			if (emv_cardData.unencryptedTags != null) {
				// FFF2 is renamed 9F1E in both tag maps, overwriting any 9F1E already there.
				if (emv_cardData.unencryptedTags.size() > 0) {
					if (emv_cardData.unencryptedTags.containsKey("FFF2")) {
						byte[] tag = emv_cardData.unencryptedTags.get("FFF2");
						emv_cardData.unencryptedTags.put("9F1E", tag);
						emv_cardData.unencryptedTags.remove("FFF2");
					}
				}
			}
			if (emv_cardData.msr_cardData != null) {
				if (emv_cardData.msr_cardData.unencryptedTags != null) {
					if (emv_cardData.msr_cardData.unencryptedTags.size() > 0) {
						if (emv_cardData.msr_cardData.unencryptedTags.containsKey("FFF2")) {
							byte[] tag = emv_cardData.msr_cardData.unencryptedTags.get("FFF2");
							emv_cardData.msr_cardData.unencryptedTags.put("9F1E", tag);
							emv_cardData.msr_cardData.unencryptedTags.remove("FFF2");
						}
					}
				}
			}
			// Replace FFF2 in the track data with 9F1E
			if (emv_cardData.msr_cardData != null) {
				if (emv_cardData.msr_cardData.cardData != null) {
					if (emv_cardData.msr_cardData.cardData.length > 0) {
						String rawTrackData = Common.getHexStringFromBytes(emv_cardData.msr_cardData.cardData).toUpperCase();
						// Only the first "FFF2" that starts on a byte boundary is changed, and it is
						// overwritten in place with 9F 1E.
						int offset = rawTrackData.indexOf("FFF2");
						// A match at an odd hex offset straddles two bytes and is skipped. In
						// "0FFF20" the match at 1 is odd, and the search from 2 finds none.
						while (offset != -1 && offset % 2 != 0) {
							offset = rawTrackData.indexOf("FFF2", offset + 1);
						}
						if (offset != -1) {
							// Halving the character offset gives the byte index in cardData.
							offset = offset / 2;
							emv_cardData.msr_cardData.cardData[offset] = (byte) 0x9F;
							emv_cardData.msr_cardData.cardData[offset + 1] = (byte) 0x1E;
						}
					}
				}
			}
		}
		// Stored before any early return, so it holds every non-null result, including stopped
		// ones.
		currentTransactionData = emv_cardData;
		String approveRef;

		/**
		 * Check if transaction is via CTLS.
		 */
		if(emv_cardData.cardType == 1){
			isCTLS = true;
		}

		/* Send message to caller for display. */
		sendMessage("CARD READ OK");
		if(emv_cardData.unencryptedTags != null){
			if(emv_cardData.unencryptedTags.size()>0){
				byte[] ffee1f = null;
				if(emv_cardData.unencryptedTags.containsKey("FFEE1F")){
					ffee1f = emv_cardData.unencryptedTags.get("FFEE1F");
				}
				byte[] dfee02 = null;
				if(emv_cardData.unencryptedTags.containsKey("DFEE02")){
					dfee02 = emv_cardData.unencryptedTags.get("DFEE02");
				}
				byte[] terminalCapabilities = null;
				if(emv_cardData.unencryptedTags.containsKey("9F10")){
					terminalCapabilities = emv_cardData.unencryptedTags.get("9F10");
				}


				boolean self_test = false;
				String reason = "";
				// The first byte of FFEE1F decides whether to stop, and 0x00 needs a fourth byte
				// of 0x04. Values of 3 bytes or fewer never stop.
				if(ffee1f != null){
					if (ffee1f.length > 3) {
						if(ffee1f[0] == 0x20) {
							self_test = true;
							reason = "CARD NOT SUPPORTED";
						}
						if(ffee1f[0] == 0x00){
							if(ffee1f[3] == 0x04){
								self_test = true;
								reason = "CARD NOT SUPPORTED";
							}
						}
						if(ffee1f[0] == 0x42) {
							self_test = true;
							reason = "DECLINE OFFLINE";
						}
						if(ffee1f[0] == 0x27) {
							self_test = true;
							reason = "NOT SUPPORTED";
						}
					}
				}


				// Ends with codes 10 and 65535 before anything is posted or forwarded.
				if(self_test) {
					{endTransaction(reason, 10, 65535, emv_cardData);}
					return;
				}
			}
		}



		// Contactless data with encrypted tags is forced to result 9, which takes the online path
		// below.
		if(isCTLS){
			if( emv_cardData.encryptedTags != null){
				if( emv_cardData.encryptedTags.size() > 0){
					emv_cardData.result = 9;
				}
			}
		}

		// Results 4 and 16 hand off to runnables on handler, so handler must be assigned before
		// such a result arrives.
		if (emv_cardData.result == 4) {
			firstACData = emv_cardData;
			handler.post(doCompletion);
			return;

		}else if(emv_cardData.result == 16) {
			handler.post(doAuthentication);
			return;
		}
		 // On this path currentData must already be set, because its fields are written without a
		 // null check.
		 if(((goOnline || isNEO) && emv_cardData != null && emv_cardData.unencryptedTags != null) ||
				emv_cardData.result == 7 ||
				emv_cardData.result == 9) {
			 /* Store the record and/or send it to the Payment server */

			 currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 // interruption is ignored
			 }
			 // Result 7 marks fallback and copies raw track data longer than 20 bytes, dropping
			 // its first 4 bytes.
			 if(emv_cardData.result == 7){
			 	currentData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE;
			 	if(emv_cardData.msr_cardData != null){
				 	if(emv_cardData.msr_cardData.rawTrackData != null){
						if(emv_cardData.msr_cardData.rawTrackData.length > 20){
							msrData = new byte[emv_cardData.msr_cardData.rawTrackData.length -4];
							System.arraycopy(emv_cardData.msr_cardData.rawTrackData, 4, msrData, 0, msrData.length);

						}
				 	}
			 	}
			 }
			
			 if( emv_cardData != null){
				 if (emv_cardData.unencryptedTags != null) {
					 // DFEE23, when present, replaces any track data copied above.
					 if (emv_cardData.unencryptedTags.containsKey("DFEE23")) {
						 msrData = emv_cardData.unencryptedTags.get("DFEE23"); //original MSR track data
					 }
				 }
			 }
			 int fallbackType = emv_cardData.result;
			 
			 // The card data string goes into currentData, and the whole record is then rendered
			 // as the XML request.
			 String message = createQCKB(msrData, emv_cardData);
			 
			 currentData.cardData = message;
			 
			 message = worldPayXML(currentData);
			 
			 // A stored record ends the transaction here without contacting the gateway.
			 if (storeXMLRecord(_data, message)) {
				 endTransaction("Transaction Record Stored", 0, 0, emv_cardData);
				 return;
			 }
			 // In request-only mode or for a quick chip start, the XML itself is the result.
			 if (_requestOnly || currentData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START) {
				 endTransaction(message, 0, 0, emv_cardData);
			 } else {
				 approveRef = postToWorldPay(currentData.isTest, message, 20000, false);
				 if (returnRequest)//for problem solving
				 {
					 approveRef = PrettyXml(message) + "\r\n\r\n" + approveRef;
				 }
				 if(isNEO){
					 // The approval display on NEO depends only on this exact text appearing in
					 // the reply.
					 if(approveRef.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")){
						 device.ctls_displayOnlineAuthResult(true, null);
					 }else{
						 device.ctls_displayOnlineAuthResult(false, null);
					 }
				 }
				 endTransaction(approveRef, 0, 0, emv_cardData);

			 }
		}else{
			 // Any other result is forwarded unchanged and then ended with its own code and error
			 // text.
			 if(originalCallback != null) {
				 originalCallback.emvTransactionData(emv_cardData);
			 }
			 endTransaction(getErrorString(emv_cardData.result),emv_cardData.result, 0, emv_cardData);
		 }
	}

	@Override
	public void deviceConnected() {
		UMLog.i("deviceConnected", "callback");
		if(originalCallback != null) {
			originalCallback.deviceConnected();
		}
	}

	@Override
	public void deviceDisconnected() {
		UMLog.i("deviceDisconnected", "callback");
		inTransaction = false;
		if(originalCallback != null) {
			originalCallback.deviceDisconnected();
		}
		UMLog.i("deviceDisconnected", "Reset callbacks");
		inTransaction = false;
		currentData = null;
		// Restored even when originalCallback is null, unlike in timeout.
		device.m_recListener = originalCallback;
		originalCallback = null;
		myCallback = null;
	}

	@Override
	public void timeout(int errorCode) {
		UMLog.i("timeout","errorCode " + errorCode + " hasVAS " + hasVAS);
		if(originalCallback != null && !hasVAS) {
			originalCallback.timeout(errorCode);
		}

		// Only transaction type 3 with error 61091 keeps the callbacks and currentData; every
		// other timeout resets them.
		if (transactionType == 3 && errorCode == 61091) {
		} else {
			UMLog.i("timeout", "Reset callbacks");
			inTransaction = false;
			currentData = null;
			if(originalCallback != null) {
				device.m_recListener = originalCallback;
			}
			originalCallback = null;
			myCallback = null;
		}
	}

	@Override
	public void dataInOutMonitor(byte[] data, boolean isIncoming) {
		// Only logs the direction; the data itself is not used.
		UMLog.i("dataInOutMonitor","isIncoming " + isIncoming);
	}

}
