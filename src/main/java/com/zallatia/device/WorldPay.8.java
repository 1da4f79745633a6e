/*
 * Turns a numeric status code from the reader and its SDK into a fixed English message through one
 * static switch, so callers can log or show a readable reason next to a raw code. The lookup holds
 * no state and does no I/O; each call maps its argument to a string literal. Codes the switch does
 * not list, including every negative value and every value above 0xFFFF, come back as an empty
 * string rather than null, so the result can go straight into concatenation.
 */
package com.zallatia.device;

/**
 * In the code shown, the class has no fields and its method is static, so getErrorString can be
 * called on the class without creating an instance.
 */
public class WorldPay implements OnReceiverListener
{
	/**
	 * Returns the descriptive text for an error code.
	 * @param errCode the error code
	 * @return the text for the code, or an empty string if the code is unknown
	 */
	public static String getErrorString(int errCode) {
		// The switch tests the raw int with no masking or range check, so a code must match a case
		// label exactly: 0x0D08 and 3336 are the same label, while 0x10D08 matches nothing and
		// falls to default. Java rejects two case labels with the same value at compile time, so a
		// new code must use a value not already present. The reverse does not hold: several codes
		// share identical text, such as "Timeout" for 0x0C08, 0x0D08, 0x0F0D and 0x8100, so a
		// message cannot be turned back into a single code.
		switch (errCode) {
			// Codes 0 through 92 are written in decimal and run without gaps. The largest of them,
			// 92, is below the smallest hexadecimal label, 0x0100 (256), so the two ranges never
			// collide. Code 0 reads as a task starting, not as a finished result.
			case 0: return "no error, beginning task";
			case 1: return "no response from reader";
			case 2: return "invalid response data";
			case 3: return "time out for task or CMD";
			case 4: return "wrong parameter";
			// Codes 5 to 7, 9, 23, 26, 35, 38 and 41 to 43 all report that the SDK is already busy
			// with a named kind of task, so their text tells the caller which task is in the way.
			case 5: return "SDK is doing MSR or ICC task";
			case 6: return "SDK is doing PINPad task";
			case 7: return "SDK is doing CTLS task";
			case 8: return "Firmware return timeout value";
			// A nonzero code is not always a failure. This one, 28, 50, 57 and 90 describe
			// completed work, so a caller that decides success from the code must check specific
			// values rather than test for zero.
			case 9: return "SDK is doing Other task";
			case 10: return "err response or data";
			case 11: return "no reader attached";
			case 12: return "mono audio is enabled";
			case 13: return "did connection";
			case 14: return "audio volume is too low";
			case 15: return "task or CMD be canceled";
			case 16: return "UF wrong string format";
			case 17: return "UF file not found";
			case 18: return "UF wrong file format";
			case 19: return "Attempt to contact online host failed";
			case 20: return "Attempt to perform RKI failed";
			case 21: return "Missing DLL.  Cannot access device.";
			case 22: return "Firmware Block Transfer Successful";
			case 23: return "SDK is doing Firmware Update task";
			case 24: return "Applying the firmware update downloaded to memory";
			case 25: return "No Data Available";
			case 26: return "SDK Busy doing file transfer task";
			case 27: return "Applying the file transfer";
			case 28: return "File Transfer Successful";
			case 29: return "Not enough space available on drive";
			case 30: return "Entering Bootload Mode";
			case 31: return "Starting Firmware Update";
			case 32: return "PCI File Mismatch";
			case 33: return "Incorrect FW File Block Size";
			case 34: return "Device is busy finalizing transaction.";
			case 35: return "The SDK Busy doing RKI update";
			case 36: return "Bad MSR Swipe";
			case 37: return "Financial card not allowed";
			case 38: return "SDK Busy waiting for input event";
			case 39: return "Unsupported Command";
			case 40: return "Erasing SPI VP8800";
			case 41: return "SDK is doing EMV task";
			case 42: return "SDK is doing Camera task";
			case 43: return "SDK is doing ViVO Config task";
			case 44: return "SDK is starting VIVO Config task";
			case 45: return "SDK is finishing ViVO Config task";
			case 46: return "ViVO Config task failed";
			case 47: return "ViVO Config Message";
			case 48: return "Failed to change ViVO Config mode";
			case 49: return "VivoConfig updated was cancelled";
			case 50: return "ViVO Config Verify Success";
			case 51: return "ViVO Vonfig Verify failure";
			// Codes 65 to 79 each name one firmware component whose download failed, so the code
			// alone shows which part of a multi-part update stopped. Codes 80 to 82 then report on
			// the sequence as a whole.
			case 52: return "Command is invalid when accessing a device in remote mode";
			case 53: return "Remote command execution class not found";
			case 54: return "Remote command execution method not found";
			case 55: return "Remote command execution failed";
			case 56: return "SDK is finishing writing ViVO Config task with warning";
			case 57: return "ViVO Config Verify Success with warning";
			case 58: return "ViVOconfig Started, Hash value correct";
			case 59: return "ViVOconfig Started, Hash value incorrect";
			case 60: return "ViVOconfig failed, Hash value incorrect";
			case 61: return "ViVOconfig started, Hash value incorrect but was repaired";
			case 62: return "ViVOconfig failed, file version not compatible with this SDK. Use newer SDK";
			case 63: return "ViVOconfig failed, error reading or parsing .json format";
			case 64: return "ViVOconfig failed, firmware version does not match";
			case 65: return "Failed downloading FW Bootloader A";
			case 66: return "Failed downloading FW Bootloader B";
			case 67: return "Failed downloading FW K81";
			case 68: return "Failed downloading FW 1050";
			case 69: return "Failed downloading FW Contact Kernel";
			// Codes 83 to 87 report file verify outcomes that parallel the hash, firmware-match,
			// version and format results of codes 59 to 64. Their texts differ, so a log line
			// shows which of the two sets raised it.
			case 70: return "Failed downloading FW Contactless Kernel AMEX";
			case 71: return "Failed downloading FW Contactless Kernel Apple Pay VAS";
			case 72: return "Failed downloading FW Contactless Kernel CUP";
			case 73: return "Failed downloading FW Contactless Kernel DPASS";
			case 74: return "Failed downloading FW Contactless Kernel INTERAC";
			case 75: return "Failed downloading FW Contactless Kernel JCB";
			case 76: return "Failed downloading FW Contactless Kernel MCHIP";
			case 77: return "Failed downloading FW Contactless Kernel PPSE";
			// Codes 91 and 92 set an install order: bootloader A before B, and B before any other
			// update. A caller seeing either one must send the missing piece first rather than
			// repeat the same request.
			case 78: return "Failed downloading FW Contactless Kernel SmartTap";
			case 79: return "Failed downloading FW Contactless Kernel VCPS";
			case 80: return "Multiple FW Update Sequence Complete";
			case 81: return "Multiple FW Update Sequence Starting Next Update";
			case 82: return "Unable to compelte multi-fw update";
			case 83: return "VC File Verify Hash Failure";
			case 84: return "VC File Verify Hash Repaired";
			case 85: return "VC File Verify Firmware Mismatch";
			case 86: return "VC File Verify File Version Incorrect";
			case 87: return "VC File Verify File Format Error";
			case 88: return "SDK is finishing ViVO Config Reading Task";
			case 89: return "ViVO Config read config task failed";
			case 90: return "Success, but wait for device to reboot";
			case 91: return "Bootloader A must be loaded before Bootloader B can be installed";
			case 92: return "Bootloader B must be loaded before other updates can be installed";
			// From here on the labels are hexadecimal and grouped by their high byte; 0x0100 is
			// decimal 256. The high byte does not always match one subsystem, as the 0x8200 and
			// 0x8300 entries further down show.
			case 0x0100: return "Log is full";
			case 0x0300: return "Key Type(TDES) of Session Key is not same as the related Master Key.";
			case 0x0400: return "Related Key was not loaded.";
			case 0x0410: return "Non-SRED Device need Load Manufacture Key and Firmware Key.";
			case 0x0500: return "Key Same.";
			case 0x0501: return "Key is all zero";
			case 0x0502: return "TR-31 format error";
			case 0x0700: return "No BDK of Pairing MSR Key.";
			case 0x0701: return "Have BDK of Pairing MSR Key, Not Pairing with MSR (No PAN Encryption Key)";
			case 0x0702: return "PAN is Error Key.";
			case 0x0703: return "Pairing Failed";
			case 0x0704: return "MSR Pairing Key Other Error";
			case 0x0705: return "No Internal MSR PAN (or Internal MSR PAN is erased timeout)";
			// The 0x08xx block covers PIN pad input. 0x0801 (cancel on the keypad) and 0x0802
			// (cancel by an external command) let a caller tell which side ended the entry.
			case 0x0800: return "Invalid Pinpad Data Received";
			case 0x0801: return "Key Pad Cancel";
			case 0x0802: return "External Command Cancel";
			case 0x0803: return "Invalid Input Parameters";
			case 0x0804: return "PAN Error";
			case 0x0805: return "PIN DUKPT Key is absent";
			case 0x0806: return "PIN DUKPT Key is exhausted";
			case 0x0807: return "Display Error Message";
			case 0x080C: return "Not Allowed";
			// The 0x0Cxx and 0x0Dxx blocks both describe framing and command errors in overlapping
			// wording. Compare 0x0C04 with 0x0D02, or 0x0C06 with 0x0D04. Similar text therefore
			// does not mean the same code.
			case 0x0C01: return "Incorrect Frame Tag";
			case 0x0C02: return "Incorrect Frame Type";
			case 0x0C03: return "Unknown Frame Type";
			case 0x0C04: return "Unknown Command";
			case 0x0C05: return "Unknown Sub-Command";
			case 0x0C06: return "CRC Error";
			case 0x0C07: return "Failed";
			case 0x0C08: return "Timeout";
			case 0x0C0A: return "Incorrect Parameter";
			case 0x0C0B: return "Command Not Supported";
			case 0x0C0C: return "Sub-Command Not Supported";
			case 0x0C0D: return "Parameter Not Supported / Status Abort Command";
			case 0x0C0F: return "Sub-Command Not Allowed";
			case 0x0C57: return "No Payment Occurred (VAS transaction)";
			// The 0x0Dxx block is the largest and mixes errors with requests and outcomes. These
			// entries are instructions for the next step rather than failures, described at the
			// labels below.
			case 0x0D00: return "This Key had been loaded.";
			case 0x0D01: return "Incorrect Header Tag";
			case 0x0D02: return "Unknown Command";
			case 0x0D03: return "Unknown Sub-Command";
			case 0x0D04: return "CRC Error in Frame";
			case 0x0D05: return "Incorrect Parameter";
			case 0x0D06: return "Parameter Not Supported";
			case 0x0D07: return "Mal-formatted Data";
			case 0x0D08: return "Timeout";
			case 0x0D0A: return "Failed / NACK";
			case 0x0D0B: return "Command not Allowed (Passthough Mode May Be On)";
			case 0x0D0C: return "Sub-Command not Allowed";
			case 0x0D0D: return "Buffer Overflow (Data Length too large for reader buffer)";
			case 0x0D0E: return "User Interface Event";
			case 0x0D0F: return "Decryption Error";
			case 0x0D11: return "Communication type not supported, VT-1, burst, etc.";
			case 0x0D12: return "Secure interface is not functional or is in an intermediate state.";
			case 0x0D13: return "Data field is not mod 8";
			case 0x0D14: return "Pad 0x80 not found where expected";
			case 0x0D15: return "Specified key type is invalid";
			case 0x0D16: return "Busy - device, resource or system is busy";
			case 0x0D17: return "Hash code problem";
			case 0x0D18: return "Could not store the key into the SAM(InstallKey)";
			case 0x0D19: return "Frame is too large";
			case 0x0D1A: return "Unit powered up in authentication state but POS must resend the InitSecureComm command";
			case 0x0D1B: return "The EEPROM may not be initialized because SecCommInterface does not make sense";
			case 0x0D1C: return "Problem encoding APDU";
			// Texts tagged "(ILM)" together with "(Key Mgr)" or "(ViVOcomm)" carry two meanings in
			// one code. The method returns both halves as one string because it receives only the
			// number, not which module raised it.
			case 0x0D20: return "Unsupported Index(ILM) SAM Transceiver error – problem communicating with the SAM(Key Mgr)";
			case 0x0D21: return "Unexpected Sequence Counter in multiple frames for single bitmap(ILM) Length error in data returned from the SAM(Key Mgr)";
			case 0x0D22: return "Improper bit map(ILM)";
			case 0x0D23: return "Request Online Authorization (Contactless Only)";
			case 0x0D24: return "ViVOCard3 raw data read successful";
			case 0x0D25: return "Message index not available(ILM) ViVOcomm activate transaction card type(ViVOcomm)";
			case 0x0D26: return "Version Information Mismatch(ILM)";
			case 0x0D27: return "Not sending commands in correct index message index(ILM)";
			case 0x0D28: return "Time out or next expected message not received(ILM)";
			case 0x0D29: return "ILM languages not available for viewing(ILM)";
			case 0x0D2A: return "Other language not supported(ILM)";
			case 0x0D2B: return "Device Not Ready";
			case 0x0D2C: return "The 8341 operation was exited by the Cancel Transaction command";
			case 0x0D2D: return "The 8341 operation was exited by the user pressing the cancel key";
			// 0x0D23 and 0x0D30 both ask for online authorization, one for contactless and one for
			// contact. 0x0D31 and 0x0D32 ask for a cardholder verification step, and 0x0D33 to
			// 0x0D36 say which follow-up messages are needed.
			case 0x0D30: return "Request Online Authorization (Contact Only)";
			case 0x0D31: return "Request Online PIN (for Cardholder Verification Method -CVM)";
			case 0x0D32: return "Request Signature (for Cardholder Verification Method - CVM)";
			case 0x0D33: return "Advice Required";
			case 0x0D34: return "Reversal Required";
			case 0x0D35: return "Advice and Reversal Required";
			case 0x0D36: return "No Advice or Reversal Required (Declined)";
			// 0x0D39 and 0x0D44 both return "Reserved". Because they are listed, those values give
			// non-empty text instead of falling to default.
			case 0x0D39: return "Reserved";
			// 0x0D3A to 0x0D3D name both the interface being left and the one to fall back to, so
			// a caller can pick the next card-entry method from the code alone.
			case 0x0D3A: return "Fallback from Contact (ICC) to Magstripe";
			case 0x0D3B: return "Fallback from Contactless to Contact";
			case 0x0D3C: return "Fallback from Contactless to Magstripe";
			case 0x0D3D: return "Fallback from Contactless to Other Interface";
			case 0x0D41: return "Unknown Error from SAM";
			case 0x0D42: return "Invalid data detected by SAM";
			case 0x0D43: return "Incomplete data detected by SAM";
			case 0x0D44: return "Reserved";
			case 0x0D45: return "Invalid key hash algorithm";
			case 0x0D46: return "Invalid key encryption algorithm";
			case 0x0D47: return "Invalid modulus length";
			case 0x0D48: return "Invalid exponent";
			case 0x0D49: return "Key already exists";
			case 0x0D4A: return "No space for new RID";
			case 0x0D4B: return "Key not found";
			case 0x0D4C: return "Crypto not responding";
			case 0x0D4D: return "Crypto communication error";
			case 0x0D4E: return "Module-specific error for Key Manager";
			case 0x0D4F: return "All key slots are full (maximum number of keys has been installed)";
			case 0x0D50: return "Key data is bad or corrupt";
			case 0x0D51: return "Keys out of sync between contactless and contact interfaces (use this command on one interface at a time)";
			case 0x0D55: return "Illegal duplicate data set";
			case 0x0D56: return "Indication to fail the transaction to Pass Through Mode";
			case 0x0D57: return "No payment transaction occurred. The response is loyalty only.";
			case 0x0D59: return "Start Transaction successful. Perform Authentication..";
			case 0x0D60: return "Data does not exist";
			case 0x0D61: return "Data Full";
			case 0x0D62: return "Write Flash Error";
			case 0x0D63: return "OK and Have Next Command";
			case 0x0D64: return "One Kernel was or some Kernels were disabled for absent or self-test error";
			case 0x0D70: return "Antenna Error";
			case 0x0D80: return "Use another card";
			case 0x0D81: return "Insert or swipe card";
			case 0x0D90: return "Data encryption Key does not exist";
			case 0x0D91: return "Account DUKPT Key KSN exausted";
			case 0x0D92: return "MAC DUKPT Key does not exist (if enable MAC verification)";
			case 0x0D93: return "MAC DUKPT Key KSN exhausted (if enable MAC verification)";
			case 0x0D94: return "No DEK / Desjardins Data Key / TransArmor RSA Cert";
			case 0x0D95: return "Encryption Switch is Off";
			case 0x0DA0: return "The screen or object already exists";
			case 0x0DA1: return "The SD card does NOT exist";
			case 0x0DA2: return "Error decoding QR code";
			case 0x0DA3: return "Error code for card insertion";
			case 0x0DA4: return "Error code for card insertion before sending a transaction command (for products with motors)";
			case 0x0DA5: return "LCD control is rejected, due to LCD is not in working state";
			case 0x0E00: return "Base Time was loaded.";
			case 0x0E01: return "Unable to go online";
			case 0x0E02: return "Technical Issue";
			case 0x0E03: return "Declined";
			case 0x0E04: return "Issuer Referral transaction";
			// Most 0x0Fxx EMV outcome texts come back again, with an "EMV:" prefix, under 0xff01
			// to 0xff0b, and 0x0F02 matches 0xff00 word for word. A caller that maps outcomes to
			// actions must handle both forms of the code.
			case 0x0F00: return "Encryption Or Decryption Failed.";
			case 0x0F01: return "Decline the online transaction";
			case 0x0F02: return "Request to go online";
			case 0x0F03: return "Transaction is terminated";
			case 0x0F05: return "Application was not selected by kernel or ICC format error or ICC missing data error";
			case 0x0F07: return "ICC didn't accept transaction";
			case 0x0F0A: return "Application may fallback to magstripe technology";
			case 0x0F0C: return "Transaction was cancelled";
			case 0x0F0D: return "Timeout";
			case 0x0F0F: return "Other EMV Error";
			case 0x0F10: return "Accept the offline transaction";
			case 0x0F11: return "Decline the offline transaction";
			case 0x0F21: return "ICC detected tah the conditions of use are not satisfied";
			case 0x0F22: return "No app were found on card matching terminal configuration";
			case 0x0F23: return "Terminal file does not exist";
			case 0x0F24: return "CAPK file does not exist";
			case 0x0F25: return "CRL Entry does not exist";
			// 0x0FFE and 0x0FFF describe return codes for blocking being turned off and for a
			// command that does not apply to the selected device, rather than a reader fault.
			case 0x0FFE: return "Return code when blocking is disabled";
			case 0x0FFF: return "Return code when command is not applicable on the selected device";
			// 0x1000 is a battery warning, not a failure. 0x1001 to 0x1003 and 0x2001 use
			// constant-style names instead of sentences.
			case 0x1000: return "Battery Low Warning (It is High Priority Response while Battery is Low.)";
			case 0x1001: return "INVALID ARG";
			case 0x1002: return "FILE_OPEN_FAILED";
			case 0x1003: return "FILE OPERATION_FAILED";
			// 0x1800 and 0x1900 tell apart a cancel sent as a command and a cancel key press while
			// PIN, numeric or amount entry is waiting.
			case 0x1800: return "Send “Cancel Command” after send “Get Encrypted PIN” &”Get Numeric “& “Get Amount”";
			case 0x1900: return "Press “Cancel” key after send “Get Encrypted PIN” &”Get Numeric “& “Get Amount”";
			case 0x1C01: return "RKI could not retrieve device serial number";
			case 0x1C02: return "RKI could not retrieve device firmware version";
			case 0x1C03: return "RKI failed on Step 1: Authenticate a RKI with Server";
			case 0x1C04: return "RKI failed on Step 2: Initiate  RKI with Server";
			case 0x1C05: return "RKI failed on Step 3: Request Key Pair";
			case 0x2001: return "MEMORY_NOT_ENOUGH";
			// The trailing decimals in this block follow from the high byte. 0x21 is 33, and 33 ×
			// 256 = 8448. Each later label adds one, up to 0x2117 = 8471.
			case 0x2100: return "Remote Server Unknown Error";                  // 8448
			// 0x2101 reports success even though it sits in a block that is mostly busy and error
			// states.
			case 0x2101: return "Remote Server Success";                         // 8449
			case 0x2102: return "Remote Server Busy With Command";                 // 8450
			case 0x2103: return "Remote Server Busy With Workflow";                // 8451
			case 0x2104: return "Remote Server Busy With FW Update";                // 8452
			case 0x2105: return "Remote Server Busy With RKI";                     // 8453
			case 0x2106: return " Remote Server Busy With Transaction";             // 8454
			case 0x2107: return "Remote Server No Response";                      // 8455
			case 0x2108: return "Remote Server Device Not Specified";               // 8456
			case 0x2109: return "Remote Server Device Not Available";               // 8457
			case 0x210a: return "Remote Server Incorrect Parameters";               // 8458
			case 0x210b: return "Remote Server App Not Found";                      // 8459
			case 0x210c: return "Remote Server App Already Exists";                 // 8460
			case 0x210d: return "Remote Server App Not Subscribed";                 // 8461
			case 0x210e: return "Remote Server App Not Client";                     // 8462
			case 0x210f: return "Remote Server No Host.";                                // 8463
			case 0x2110: return "Remote Server Setting App State to Existing App State."; // 8464
			case 0x2111: return "Remote Server Changing App State While Exclusive Lock ON. Must set state APP_STATE_EXCLUSIVE_LOCK_OFF."; // 8465
			case 0x2112: return "Remote Server Busy With  Configuration.";             // 8466
			// 0x2113 is the state in which more packets are still expected. 0x2114 to 0x2117 then
			// reject a partial packet for its content, its type, its start position or its total
			// size.
			case 0x2113: return "Remote Server awaiting more data";             // 8467
			case 0x2114: return "Partial data packet send without valid data";         // 8468
			case 0x2115: return "Partial data packet must be either type String or Byte[]";         // 8469
			case 0x2116: return "Partial data packet send with wrong start position";  // 8470
			case 0x2117: return "Partial data packet send with wrong total size";      // 8471
			// The 0x24xx block follows a key update from its start (0x2402) to completion (0x240a,
			// or 0x240b when more keys remain). The codes in between name the command that failed,
			// and 0x240e to 0x2411 cover the symmetric variant. The trailing decimals use the same
			// rule: 0x2400 = 9216, so 0x240d = 9216 + 13 = 9229.
			case 0x2400: return "Cannot retrieve device serial number in RKI update";
			case 0x2401: return "Cannot retrieve device certificates in RKI update";
			case 0x2402: return "Starting RKI Update Process";
			case 0x2403: return "Cannot retrieve key device group in RKI update";
			case 0x2404: return "PEDI Command failed in RKI Update";
			case 0x2405: return "Invalid RSA Signature in RKI Update";
			case 0x2406: return "PEDK Command failed in RKI Update";
			case 0x2407: return "PEDK Command failed setting keys in RKI Update";
			case 0x2408: return "PEDV Command failed in RKI Update";
			case 0x2409: return "PEDV Command failed verifying keys in RKI Update";
			case 0x240a: return "Completed RKI Update Process";
			case 0x240b: return "Completed RKI Update Process. More keys available.";
			case 0x240c: return "Error ending secure task.";
			case 0x240d: return "Unknown Failure.";                                            /* 9229 */
			case 0x240e: return "Failed on device key request, symmetric RKI.";               /* 9230 */
			case 0x240f: return "Failed to get keys from the server, symmetric RKI.";         /* 9231 */
			case 0x2410: return "Failed on device to set key, symmetric RKI.";                /* 9232 */
			case 0x2411: return "Failed to validate key with server, symmetric RKI.";         /* 9233 */
			case 0x2412: return "Error starting secure task.";         /* 9234 */
			// The 0x2Cxx and 0x2Dxx entries describe a contact card that is missing, not seated or
			// not supported.
			case 0x2C02: return "No Microprocessor ICC seated";
			case 0x2C06: return "no card seated to request ATR";
			case 0x2D01: return "Card Not Supported,";
			case 0x2D03: return "Card Not Supported, wants CRC";
			case 0x3000: return "Security Chip is deactivation & Device is In Removal Legally State.";
			case 0x3002: return "SMARTCARD_FAIL";
			case 0x3003: return "SMARTCARD_INIT_FAILED";
			case 0x3004: return "FALLBACK_SITUATION";
			case 0x3005: return "SMARTCARD_ABSENT";
			case 0x3006: return "SMARTCARD_TIMEOUT";
			case 0x3010: return "Master Chip was Activated.";
			case 0x30FF: return "Security Chip is not connect";
			case 0x3101: return "Security Chip is activation &  Device is In Removal Legally State.";
			// The 0x50xx labels are hexadecimal, so the label after 0x5009 is 0x5010. Values
			// 0x500A to 0x500F (20490 to 20495) match no case and return an empty string. The same
			// gap follows 0x5019 and 0x5029.
			case 0x5001: return "EMV_PARSING_TAGS_FAILED";
			case 0x5002: return "EMV_DUPLICATE_CARD_DATA_ELEMENT";
			case 0x5003: return "EMV_DATA_FORMAT_INCORRECT";
			case 0x5004: return "EMV_NO_TERM_APP";
			case 0x5005: return "EMV_NO_MATCHING_APP";
			case 0x5006: return "EMV_MISSING_MANDATORY_OBJECT";
			case 0x5007: return "EMV_APP_SELECTION_RETRY";
			case 0x5008: return "EMV_GET_AMOUNT_ERROR";
			case 0x5009: return "EMV_CARD_REJECTED";
			case 0x5010: return "EMV_AIP_NOT_RECEIVED";
			case 0x5011: return "EMV_AFL_NOT_RECEIVED";
			case 0x5012: return "EMV_AFL_LEN_OUT_OF_RANGE";
			case 0x5013: return "EMV_SFI_OUT_OF_RANGE";
			case 0x5014: return "EMV_AFL_INCORRECT";
			case 0x5015: return "EMV_EXP_DATE_INCORRECT";
			case 0x5016: return "EMV_EFF_DATE_INCORRECT";
			case 0x5017: return "EMV_ISS_COD_TBL_OUT_OF_RANGE";
			case 0x5018: return "EMV_CRYPTOGRAM_TYPE_INCORRECT";
			case 0x5019: return "EMV_PSE_NOT_SUPPORTED_BY_CARD";
			case 0x5020: return "EMV_USER_SELECTED_LANGUAGE";
			case 0x5021: return "EMV_SERVICE_NOT_ALLOWED";
			case 0x5022: return "EMV_NO_TAG_FOUND";
			case 0x5023: return "EMV_CARD_BLOCKED";
			case 0x5024: return "EMV_LEN_INCORRECT";
			case 0x5025: return "CARD_COM_ERROR";
			case 0x5026: return "EMV_TSC_NOT_INCREASED";
			case 0x5027: return "EMV_HASH_INCORRECT";
			case 0x5028: return "EMV_NO_ARC";
			case 0x5029: return "EMV_INVALID_ARC";
			// Each text from 0x5030 to 0x5036 carries two meanings, one for an EMV transaction and
			// one for firmware. The method returns both because it gets the code without its
			// context. 0x5033 has no case and yields an empty string.
			case 0x5030: return "If EMV transaction, terminated because no online comm. Otherwise Firmware error Timeout Workstate 1";
			case 0x5031: return "If EMV transaction, terminated because trans type incorrect. Otherwise Firmware error Timeout Workstate 2";
			case 0x5032: return "If EMV transaction, terminated because no app support. Otherwise Firmware Data Error";
			case 0x5034: return "If EMV transaction, terminated because Language not selected. Otherwise Firmware error Application Version Error";
			case 0x5035: return "If EMV transaction, terminated because Terminal Data Missing. Otherwise Firmware Flash Error";
			case 0x5036: return "IF EMV transaction, terminated because Blocked AID encountered. Otherwise Firmware Check value error";
			case 0x5037: return "RETURN_CODE_FW_DEVICE_NAME_ERROR";
			case 0x5038: return "RETURN_CODE_FW_ENCRYPTION_MODE_ERROR";
			case 0x5039: return "RETURN_CODE_FW_FIRMWARE_ADDRESS_ERROR";
			// The 0x55xx block covers admin key and key-block checks. The trailing decimals follow
			// the same rule: 0x5500 = 21760, so 0x5530 = 21760 + 48 = 21808.
			case 0x5500: return "No Admin DUKPT Key.";
			case 0x5501: return "Admin  DUKPT Key STOP.";
			case 0x5502: return "Admin DUKPT Key KSN is Error.";
			case 0x5503: return "Get Authentication Code1 Failed.";
			case 0x5504: return "Validate Authentication Code Error.";
			case 0x5505: return "Encrypt or Decrypt data failed.";
			case 0x5506: return "Not Support the New Key Type.";
			case 0x5507: return "New Key Index is Error.";
			case 0x5508: return "Step Error.";
			case 0x5509: return "KSN Error";
			case 0x550a: return "MAC Error.";
			case 0x550b: return "Key Usage Error.";
			case 0x550c: return "Mode Of Use Error.";
			case 0x550f: return "Other Error.";																	// 21775
			case 0x5530: return "Key Number Error";                                       // 21808
			case 0x5531: return "Key Block length error";                                 // 21809
			case 0x5532: return "Key Length Error";                                       // 21810
			case 0x5533: return "HMAC checking error";                                    // 21811
			// 0x6000 covers config save or read failures. 0x6001 to 0x6008 are failures in
			// choosing a cardholder verification method.
			case 0x6000: return "Save or Config Failed / Or Read Config Error.";
			case 0x6001: return "CVM_TYPE_UNKNOWN";
			case 0x6002: return "CVM_AIP_NOT_SUPPORTED";
			case 0x6003: return "CVM_TAG_8E_MISSING";
			case 0x6004: return "CVM_TAG_8E_FORMAT_ERROR";
			case 0x6005: return "CVM_CODE_IS_NOT_SUPPORTED";
			case 0x6006: return "CVM_COND_CODE_IS_NOT_SUPPORTED";
			case 0x6007: return "NO_MORE_CVM";
			case 0x6008: return "PIN_BYPASSED_BEFORE";
			case 0x6200: return "No Serial Number.";
			// 0x6900 to 0x6C00 describe a rejected command in order of the part that failed: the
			// task ID, then the command, then the parameter value, then its length.
			case 0x6900: return "Invalid Command - Protocol is right, but task ID is invalid.";
			case 0x690D: return "Command not supported on reader without ICC support";
			case 0x6A00: return "Unsupported Command - Protocol and task ID are right, but command is invalid.";
			case 0x6A01: return "Unsupported Command – Protocol and task ID are right, but command is invalid – In this State";
			case 0x6A02: return "Unsupported Command - Protocol and task ID are right, but command is invalid - for disable";
			case 0x6B00: return "Unknown parameter in command - Protocol task ID and command are right, but parameter is invalid.";
			case 0x6C00: return "Unknown parameter in command – Protocol task ID and command are right, but length is out of the requirement.";
			case 0x6D00: return "Beeper Control Error.";
			case 0x6D01: return "LED Control Error.";
			case 0x6D10: return "ICC Reading Function Disabled (Do Not Support ICC related reading characteristics commands).";
			case 0x6D11: return "MSR Reading Function Disabled (Do Not Support MSR related reading characteristics commands)";
			case 0x7001: return "PK_BUFFER_SIZE_TOO_BIG";
			case 0x7002: return "PK_FILE_WRITE_ERROR";
			case 0x7003: return "PK_HASH_ERROR";
			// In the 0x75xx self-test block, texts marked "De - active Device" report that the
			// device was deactivated, unlike the other self-test results in the block.
			case 0x7200: return "Device is suspend (MKSK suspend or press password suspend).";
			case 0x7300: return "PIN DUKPT is STOP (21 bit 1).";
			case 0x7400: return "Device is Busy.";
			case 0x7500: return "FW Self-Test Failed(De - active Device)";
			case 0x7501: return "TTK Self -Test – No MTK Key or No Key";
			case 0x7502: return "TTK Self -Test – MTK Key Stop or Key Stop";
			case 0x7503: return "TTK Self -Test – No EMV L2 Configuration Data";
			case 0x7504: return "TTK Self -Test – EMV L2 Configuration Check Value Failed (De - active Device)";
			case 0x7505: return "TTK Self -Test – Future Key Check Value Failed(De - active Device)";
			case 0x7506: return "TTK Self -Test – MTK Key Update Error";
			case 0x7510: return "TTK Self-Test – MTK Key manage error";
			case 0x7511: return "TTK Self-Test – No EMV L2 Configuration Data – Terminal Data";
			case 0x7512: return "TTK Self-Test – No EMV L2 Configuration Data – Application Data";
			case 0x7513: return "TTK Self-Test – No EMV L2 Configuration Data – CA Public Key";
			case 0x7514: return "TTK Self-Test – No EMV L2 Configuration Data – CRL";
			case 0x7515: return "TTK Self-Test – Error EMV L2 Configuration Data";
			case 0x7516: return "TTK Self-Test – Future Key Check Value Failed(De - active Device)";
			case 0x7600: return "Device is in Transparent Transmission mode";
			// 0x7FF0 to 0x7FF3 pair one HTTP failure with the authorize call and with each server
			// step, matching the step numbers used in 0x81xx to 0x83xx.
			case 0x7FF0: return "Server returned a HTTP error condition on Authorize";
			case 0x7FF1: return "Server returned a HTTP error condition on Step 1";
			case 0x7FF2: return "Server returned a HTTP error condition on Step 2";
			case 0x7FF3: return "Server returned a HTTP error condition on Step 3";
			// In 0x8101 to 0x8304 the step number of key injection sits in the second hex digit:
			// 0x8101 to 0x8107 are step 1, 0x8201 to 0x8207 step 2 and 0x8301 to 0x8304 step 3.
			// The round values 0x8200 and 0x8300 describe card and swipe errors instead, so the
			// step cannot be read from the digit alone.
			case 0x8001: return "Authorization: Cannot initialize RKI; no customer/ key information found";
			case 0x8002: return "GET_ONLINE_PIN";
			case 0x8100: return "Timeout";
			case 0x8101: return "Step 1: No key injection established";
			case 0x8102: return "Step 1: Failed to encrypt challenge";
			case 0x8103: return "Step 1: challenge length is incorrect";
			case 0x8104: return "Step 1: Incorrect challenge data";
			case 0x8105: return "Step 1: Response length incorrect";
			case 0x8106: return "Step 1: Firmware responded NAK for Step 1";
			case 0x8107: return "Step 1: Admin key not found fdor Step 1";
			case 0x8200: return "invalid TS character received - Wrong operation step";
			case 0x8201: return "Step 2: Customer key id could not be found in the DB";
			case 0x8202: return "Step 2: Key Slot does not exist";
			case 0x8203: return "Step 2: Could not get the future KSI from the server";
			case 0x8204: return "Step 2: Could not get TR31 data block";
			case 0x8205: return "Step 2: TR31 block length is incorrect";
			case 0x8206: return "Step 2: Incorrect challenge data";
			case 0x8207: return "Step 2: Firmware responded NAK for Step 2";
			case 0x8300: return "Decode MSR Error";
			case 0x8301: return "Step 3: No key injection record found";
			case 0x8302: return "Step 3: Remote Key Injection failed(NAK)";
			case 0x8303: return "Step 3: Incorrect response form";
			case 0x8304: return "Step 3: Firmware responded NAK for Step 3";
			// 0x8400 to 0x8510 are swipe reader conditions: the reader not answering, no swipe, or
			// a card that is not financial.
			case 0x8400: return "TriMagII no Response";
			case 0x8500: return "No Swipe MSR Card";
			case 0x8510: return "No Financial Card";
			// 0x8600 to 0x8C00 report problems with a contact card's answer to reset, such as
			// out-of-range bytes, length or checksum.
			case 0x8600: return "Unsupported F, D, or combination of F and D";
			case 0x8700: return "protocol not supported EMV TD1 out of range";
			case 0x8800: return "power not at proper level";
			case 0x8900: return "ATR length too long";
			case 0x8B01: return "EMV invalid TA1 byte value";
			case 0x8B02: return "EMV TB1 required";
			case 0x8B03: return "EMV Unsupported TB1 only 00 allowed";
			case 0x8B04: return "EMV Card Error, invalid BWI or CWI";
			case 0x8B06: return "EMV TB2 not allowed in ATR";
			case 0x8B07: return "EMV TC2 out of range";
			case 0x8B08: return "EMV TC2 out of range"; // seems to be a duplicate of above...
			case 0x8B09: return "per EMV96 TA3 must be > 0xF";
			case 0x8B10: return "ICC error on power-up";
			case 0x8B11: return "EMV T=1 then TB3 required";
			case 0x8B12: return "Card Error, invalid BWI or CWI";
			case 0x8B13: return "Card Error, invalid BWI or CWI";                // duplicate of above?
			case 0x8B17: return "EMV TC1/TB3 conflict*";
			case 0x8B20: return "EMV TD2 out of range must be T=1";
			case 0x8C00: return "TCK error";
			// The 0x90xx block uses the same decimal rule: 0x9000 = 36864, so 0x9044 = 36864 + 68
			// = 36932.
			case 0x9031: return "Unknown command";
			case 0x9032: return "Wrong parameter (such as the length of the command is incorrect)";
			case 0x9038: return "Wait (the command couldn’t be finished in BWT)";
			case 0x9039: return "Busy (a previously command has not been finished)";
			case 0x903A: return "Number of retries over limit";
			case 0x9040: return "Invalid Manufacturing system data";
			case 0x9041: return "Not authenticated";
			case 0x9042: return "Invalid Master DUKPT Key";
			case 0x9043: return "Invalid MAC Key";
			case 0x9044: return "Reserved for future use";                    // 36932
			case 0x9045: return "Reserved for future use";                    // 36933
			case 0x9046: return "Invalid DATA DUKPT Key";                     // 36934
			case 0x9047: return "Invalid PIN Pairing DUKPT Key";              // 36935
			case 0x9048: return "Invalid DATA Pairing DUKPT Key";             // 36936
			case 0x9049: return "No nonce generated";                           // 36937
			case 0x904a: return "Not ready";
			case 0x904b: return "not MAC Data";
			case 0x9050: return "Invalid Certificate";
			case 0x9051: return "Duplicate key detected";
			case 0x9052: return "AT checks failed";                           // 36946
			case 0x9053: return "TR34 checks failed";
			case 0x9054: return "TR31 checks failed";
			case 0x9055: return "MAC checks failed";
			case 0x9056: return "Firmware download failed";
			case 0x9057: return "LCL - KEK exists";
			case 0x9060: return "Log is full";
			case 0x9061: return "Removal sensor unengaged";
			case 0x9062: return "Any hardware problems";                        // 36962
			case 0x9070: return "ICC communication timeout";
			case 0x9071: return "ICC data error (such check sum error)";
			case 0x9072: return "Smart Card not powered up";                    // 36978
			// 0x9949 states a required call order: getVersion must run before anything that needs
			// the GUID, or this code results.
			case 0x9949: return "No GUID available.  Perform getVersion first.";
			case 0x9950: return "MAC Calculation unsuccessful. Check BDK value.";
			case 0xA304: return "connector has no voltage setting";
			case 0xA305: return "ICC error on power-up invalid (SBLK(IFSD) exchange";
			// 0xBBE0 to 0xBBEE come from one card module, and 0xBBE0 within them is success.
			// 0xBBE7, 0xBBEB and 0xBBEF have no case and return an empty string.
			case 0xBBE0: return "CM100 Success";
			case 0xBBE1: return "CM100 Parameter Error";
			case 0xBBE2: return "CM100 Low Output Buffer";
			case 0xBBE3: return "CM100 Card Not Found";
			case 0xBBE4: return "CM100 Collision Card Exists";
			case 0xBBE5: return "CM100 Too Many Cards Exist";
			case 0xBBE6: return "CM100 Saved Data Does Not Exist";
			case 0xBBE8: return "CM100 No Data Available";
			case 0xBBE9: return "CM100 Invalid CID Returned";
			case 0xBBEA: return "CM100 Invalid Card Exists";
			case 0xBBEC: return "CM100 Command Unsupported";
			case 0xBBED: return "CM100 Error In Command Process";
			case 0xBBEE: return "CM100 Invalid Command";
			// 0xD000 to 0xD205 cover stored data, RID and index lookups, limits and hashes.
			case 0xD000: return "Data not exist";
			case 0xD001: return "Data access error";
			case 0xD100: return "RID not exist";
			case 0xD101: return "RID existed";
			case 0xD102: return "Index not exist";
			case 0xD200: return "Maximum exceeded";
			case 0xD201: return "Hash error";
			case 0xD205: return "System Busy";
			case 0xE100: return "Can not enter sleep mode";
			case 0xE200: return "File has existed";
			case 0xE300: return "File has not existed";
			case 0xE301: return "ICC error after session start";
			case 0xE313: return "IO line low -- Card error after session start";
			case 0xE400: return "Open File Error";
			case 0xE500: return "SmartCard Error";
			case 0xE600: return "Get MSR Card data is error";
			case 0xE700: return "Command time out";
			case 0xE800: return "File read or write is error";
			case 0xE900: return "Active 1850 error!";
			case 0xEA00: return "Load bootloader error";
			case 0xEB00: return "Picture is not exist";
			// 0xEEA8 to 0xEEAA describe which kind of card or combined result was read rather than
			// an error.
			case 0xEEA8: return "Mifare Card.";
			case 0xEEA9: return "VAS and Payment.";
			case 0xEEAA: return "Payment OK VAS Fail.";
			case 0xEF00: return "Protocol Error- STX or ETX or check error.";
			// 0xF002 has the same text as 0x9070, another case where one message stands for two
			// codes.
			case 0xF002: return "ICC communication timeout";
			case 0xF003: return "ICC communication Error";
			case 0xF005: return "ICC Encrypted C - APDU Data Structure Length Error Or Format Error.";
			case 0xF00F: return "ICC Card Seated and Highest Priority, disable MSR work request";
			// The 0xF2xx block reports missing or full configuration tables. The limits in the
			// texts are 16 AIDs, 96 CA keys and 30 CRL entries.
			case 0xF200: return "No AID or No Application Data";
			case 0xF201: return "No Terminal Data";
			case 0xF202: return "Wrong TLV format";
			case 0xF203: return "AID list is full, maxim is 16";
			case 0xF204: return "No any CA Key";
			case 0xF205: return "No CA Key  RID";
			case 0xF206: return "No CA Key  Index";
			case 0xF207: return "CA Key  list is full, maxim is 96";
			case 0xF208: return "Wrong CA Key hash";
			case 0xF209: return "Wrong Transaction Command Format";
			case 0xF20A: return "Unexpected Command";
			case 0xF20B: return "No CRL";
			case 0xF20C: return "CRL list is full, maxim is 30";
			case 0xF20D: return "No amount, other amount and transaction type in Transaction Command";
			case 0xF20E: return "Wrong CA Hash and Encryption algorithm";
			case 0xF20F: return "No Financial Card";
			case 0xF210: return "In Encrypt Result state, TLV total Length is greater than Max Length";
			case 0xF211: return "ICC L2 is not in idle state.";
			case 0xF212: return "Transaction Type Error.";
			case 0xF213: return "Major Config Error for Set Terminal Data.";
			// Lowercase hex digits give the same values as uppercase, so 0xff00 is 65280 and
			// 0xff0b is 65291. 0xff03 has no 0x0Fxx counterpart.
			case 0xff00: return "Request to go online";
			case 0xff01: return "EMV: Accept the offline transaction";
			case 0xff02: return "EMV: Decline the offline transaction";
			case 0xff03: return "EMV: Accept the online transaction";
			case 0xff04: return "EMV: Decline the online transaction";
			case 0xff05: return "EMV: Application may fallback to magstripe technology";
			case 0xff06: return "EMV: ICC detected tah the conditions of use are not satisfied";
			case 0xff07: return "EMV: ICC didn't accept transaction";
			case 0xff08: return "EMV: Transaction was cancelled";
			case 0xff09: return "EMV: Application was not selected by kernel or ICC format error or ICC missing data error";
			case 0xff0a: return "EMV: Transaction is terminated";
			case 0xff0b: return "EMV: Other EMV Error";
			// 0xFFFF (65535) is the largest label, so any higher int, or any negative one such as
			// -1, falls to default. A 16-bit short holding -1 has to be widened without sign
			// (value & 0xFFFF) to reach this case.
			case 0xFFFF: return "NO RESPONSE";
			// The empty string, not null, marks an unknown code, so callers can test isEmpty() and
			// fall back to printing the number. For example, 93 and 0x5033 both land here.
			default: return "";
		}
	}
}
