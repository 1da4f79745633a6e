/*
 * Declares the value types for a card transaction request and its receipt, along with a receiver
 * listener whose callbacks return at once without acting. WorldPayData holds the request fields
 * and ReceiptData the result fields. Each nested enum supplies the allowed codes for one or more
 * of their fields, and each object starts from the defaults in its field initializers. No state is
 * shared between instances and no call order is needed, since the nested classes hold only public
 * fields and the listener methods do nothing.
 */
package com.zallatia.device;

import java.util.Date;

/**
 * Every OnReceiverListener callback below returns immediately, so any event delivered to an
 * instance of this class is ignored.
 */
public class WorldPay implements OnReceiverListener{

	/**
	 * ENTRY_METHOD_UNKNOWN is what ReceiptData.entryMethod holds until a caller assigns the actual
	 * entry method.
	 */
	public static enum ENTRY_METHOD {
		ENTRY_METHOD_UNKNOWN, ENTRY_METHOD_SWIPE, ENTRY_METHOD_CONTACT, ENTRY_METHOD_CTLS
	}

	/**
	 * ReceiptData.cvm starts as CVM_TYPE_UNKNOWN, which is distinct from CVM_TYPE_NO_CVM.
	 */
	public static enum CVM_TYPE {
		CVM_TYPE_UNKNOWN, CVM_TYPE_NO_CVM, CVM_TYPE_SIGNATURE
	}

	/**
	 * A new receipt reads as not approved, with empty text fields and UNKNOWN entry and CVM
	 * values, until a caller fills it in; nothing checks that the fields agree with each other.
	 */
	public static class ReceiptData {
		public boolean isApproved = false;
		public String result = "";
		public String transID = "";
		public ENTRY_METHOD entryMethod = ENTRY_METHOD.ENTRY_METHOD_UNKNOWN;
		public String card = "";
		public String account = "";
		public String transType = "";
		/**
		 * The time is captured when the ReceiptData is constructed, not when a result arrives, so
		 * a receipt built early keeps its creation time unless dateTime is reassigned.
		 */
		public Date dateTime = new Date(System.currentTimeMillis());
		public String amount = "";
		public String aid = "";
		public String iad = "";
		public String authCode = "";
		public String cert = "";
		public String name = "";
		public CVM_TYPE cvm = CVM_TYPE.CVM_TYPE_UNKNOWN;
		/**
		 * TRANSACTION_TYPE has no unknown member, so saleType defaults to SALE, and a receipt for
		 * a void or return shows SALE unless it is set explicitly.
		 */
		public TRANSACTION_TYPE saleType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
		public String authReversal = "";
		public String tokenSubstitute = "";
	}

	public static enum MARKET_CODE {
		MARKET_CODE_DEFAULT,
		MARKET_CODE_AUTO_RENTAL,
		MARKET_CODE_DIRECT_MARKETING,
		MARKET_CODE_ECOMMERCE,
		MARKET_CODE_FOOD_RESTAURANT,
		MARKET_CODE_HOTEL_LODGING,
		MARKET_CODE_PETROLEUM,
		MARKET_CODE_RETAIL,
		MARKET_CODE_QSR,
		MARKET_CODE_GROCERY,
	}

	/**
	 * WorldPayData.transactionType and ReceiptData.saleType both use this enum, so adding or
	 * removing a constant affects both request and receipt.
	 */
	public static enum TRANSACTION_TYPE {
		TRANSACTION_TYPE_SALE,
		TRANSACTION_TYPE_PRE_AUTH,
		TRANSACTION_TYPE_COMPLETION,
		TRANSACTION_TYPE_VOID,
		TRANSACTION_TYPE_RETURN,
		TRANSACTION_TYPE_CREDIT,
		TRANSACTION_TYPE_QUICK_CHIP_START,
		TRANSACTION_TYPE_QUICK_CHIP_FINISH,
		TRANSACTION_TYPE_REVERSAL_FULL,
		TRANSACTION_TYPE_REVERSAL_PARTIAL,
	}

	public static enum TERMINAL_TYPE {
		TERMINAL_TYPE_UNKNOWN,
		TERMINAL_TYPE_POINT_OF_SALE,
		TERMINAL_TYPE_ECOMMERCE,
		TERMINAL_TYPE_MOTO,
		TERMINAL_TYPE_FUEL_PUMP,
		TERMINAL_TYPE_ATM,
		TERMINAL_TYPE_VOICE,
	}

	public static enum TERMINAL_CAPABILITY_CODE {
		TERMINAL_CAPABILITY_CODE_DEFAULT,
		TERMINAL_CAPABILITY_CODE_UNKNOWN,
		TERMINAL_CAPABILITY_CODE_NO_TERMINAL,
		TERMINAL_CAPABILITY_CODE_MAGSRIPE_READER,
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_MAGSTRIPE_READER,
		TERMINAL_CAPABILITY_CODE_KEY_ENTERED,
		TERMINAL_CAPABILITY_CODE_CHIP_READER,
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER,
	}

	public static enum TERMINAL_ENVIRONMENT_CODE_TYPE {
		TERMINAL_ENVIRONMENT_CODE_DEFAULT,
		TERMINAL_ENVIRONMENT_CODE_NO_TERMINAL,
		TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED,
		TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED,
		TERMINAL_ENVIRONMENT_CODE_REMOTE_ATTENDED,
		TERMINAL_ENVIRONMENT_CODE_REMOTE_UNATTENDED,
		TERMINAL_ENVIRONMENT_CODE_ECOMMERCE,
	}

	public static enum CARD_PRESENT_CODE {
		CARD_PRESENT_CODE_DEFAULT,
		CARD_PRESENT_CODE_UNKNOWN,
		CARD_PRESENT_CODE_PRESENT,
		CARD_PRESENT_CODE_NOT_PRESENT,
	}

	public static enum CARD_HOLDER_PRESENT_CODE {
		CARD_HOLDER_PRESENT_CODE_DEFAULT,
		CARD_HOLDER_PRESENT_CODE_UNKNOWN,
		CARD_HOLDER_PRESENT_CODE_PRESENT,
		CARD_HOLDER_PRESENT_CODE_NOT_PRESENT,
		CARD_HOLDER_PRESENT_CODE_MAIL_ORDER,
		CARD_HOLDER_PRESENT_CODE_PHONE_ORDER,
		CARD_HOLDER_PRESENT_CODE_STANDING_AUTH,
		CARD_HOLDER_PRESENT_CODE_ECOMMERCE,
	}
	public static enum CARD_INPUT_CODE {
		CARD_INPUT_CODE_DEFAULT,
		CARD_INPUT_CODE_UNKNOWN,
		CARD_INPUT_CODE_MAGSTRIPE_READ,
		CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ,
		CARD_INPUT_CODE_MANUAL_KEYED,
		CARD_INPUT_CODE_MANUAL_KEYED_MAGSTRIPE_FAILURE,
		CARD_INPUT_CODE_CHIP_READ,
		CARD_INPUT_CODE_CONTACTLESS_CHIP_READ,
		CARD_INPUT_CODE_MANUAL_KEYED_CHIP_READ_FAILURE,
		CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE,
		CARD_INPUT_CODE_MAGSTRIPE_READ_NON_TECHNICAL_FALLBACK,
	}

	/**
	 * With its defaults, a request describes a retail sale at a local unattended point of sale
	 * with a contactless chip reader, card and cardholder present, and chip input. No field is
	 * validated, so the related codes stay consistent only if callers change them together.
	 */
	public static class WorldPayData {
		public MARKET_CODE marketCode = MARKET_CODE.MARKET_CODE_RETAIL;
		public String referenceNumber = "";
		public String ticketNumber = "";
		/**
		 * terminalID defaults to "01" rather than empty.
		 */
		public String terminalID = "01";
		public String amount = "";
		public String cardData = "";
		public String accountID = "";
		public String accountToken = "";
		public String acceptorID = "";
		public TERMINAL_ENVIRONMENT_CODE_TYPE terminalEnvironmentCode = TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED;
		public TERMINAL_TYPE terminalType = TERMINAL_TYPE.TERMINAL_TYPE_POINT_OF_SALE;
		public TERMINAL_CAPABILITY_CODE terminalCapabilityCode = TERMINAL_CAPABILITY_CODE.TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER;
		public CARD_PRESENT_CODE cardPresentCode = CARD_PRESENT_CODE.CARD_PRESENT_CODE_PRESENT;
		public CARD_HOLDER_PRESENT_CODE cardHolderPresent = CARD_HOLDER_PRESENT_CODE.CARD_HOLDER_PRESENT_CODE_PRESENT;
		public CARD_INPUT_CODE cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;
		/**
		 * The adjustment amounts start as "0.00" text, while amount and authAmount start as empty
		 * strings, so a request whose amount is never set carries an empty amount.
		 */
		public String originalAmount = "0.00";
		public String transactionID = "";
		public String salesTax = "0.00";
		public String tip = "0.00";
		public String cashBack = "0.00";
		public TRANSACTION_TYPE transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
		public boolean isTest = false;
		public boolean msrOnly = false;
		/**
		 * timeout is a plain int defaulting to 30; no unit or range is enforced here.
		 */
		public int timeout = 30;
		public boolean duplicateCheckDisable = false;
		public boolean duplicateOverride = false;
		public boolean enableCTLS = false;
		public boolean declinePartial = false;
		public String emvData = "";
		public String emvDataKSN = "";
		public String emvDataTrack2 = "";
		public String emvDataTrack1 = "";
		public String additionalTags = "";
		public String authAmount = "";
		public boolean storeTransaction = false;
		public String storagePassword = "";
		public String storageMemo = "";
		public String license = "";
		public String authReversal = "";
		public String tokenSubstitute = "";
		public String paymentAccountID = "";
		public String paymentAccountReferenceNumber = "";
		public boolean storeOnHostNetworkError = false;
	}

	/**
	 * Discards its arguments and returns; the explicit return has no effect in a void method.
	 */
	@Override
	public void LoadXMLConfigFailureInfo(int sectionNum, String errorLog) {
		return;
	}

	@Override
	public void ICCNotifyInfo(byte[] tableResult, String cardLog) {
		return;
	}

	@Override
	public void autoConfigProgress(int progressValue) {
		return;
	}

	/**
	 * The collected configuration is not stored, so nothing here keeps the auto-configuration
	 * result.
	 */
	@Override
	public void autoConfigCompleted(StructConfigParameters collectConfig) {
		return;
	}

	@Override
	public void msgBatteryLow() {
		return;
	}

	@Override
	public void msgAudioVolumeAjustFailed() {
		return;
	}

	@Override
	public void msgToConnectDevice() {
		return;
	}

	/**
	 * The RKI result string is dropped like every other callback argument in this class.
	 */
	@Override
	public void msgRKICompleted(String result) {
		return;
	}
}
