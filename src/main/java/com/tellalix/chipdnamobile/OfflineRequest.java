package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * An immutable offline request that should be performed
 */
public class OfflineRequest {
	private int sequenceNumber;
	private String dateAndTime;
	private String amount;
	private String userReference;
	private CEMOfflineRequestType type;
	private CEMOfflineRequestState state;
	private List<ChipDnaMobileErrorCode> errorCodes;

	/**
	 * The type of the offline request
	 */
	public enum CEMOfflineRequestType {
		/**
		 * An offline sale
		 */
		Sale(CCInternalOfflineRequestType.Sale),
		/**
		 * An offline sale confirmation
		 */
		SaleConf(CCInternalOfflineRequestType.SaleConf),
		/**
		 * An offline sale void
		 */
		SaleVoid(CCInternalOfflineRequestType.SaleVoid),
		/**
		 * An offline refund
		 */
		Refund(CCInternalOfflineRequestType.Refund),
		/**
		 * An offline refund confirmation
		 */
		RefundConf(CCInternalOfflineRequestType.RefundConf),
		/**
		 * An offline refund void
		 */
		RefundVoid(CCInternalOfflineRequestType.RefundVoid);

		/**
		 * Links each public type to its internal type; internalToPublic is the reverse mapping.
		 */
		final CCInternalOfflineRequestType value;
		CEMOfflineRequestType(CCInternalOfflineRequestType value) {
			this.value = value;
		}

		/**
		 * Any internal constant with no public counterpart throws RuntimeException. A null
		 * argument throws NullPointerException at the switch.
		 */
		static CEMOfflineRequestType internalToPublic(CCInternalOfflineRequestType internal) {
			switch( internal ) {
				case Sale:
					return Sale;
				case SaleConf:
					return SaleConf;
				case SaleVoid:
					return SaleVoid;
				case Refund:
					return Refund;
				case RefundConf:
					return RefundConf;
				case RefundVoid:
					return RefundVoid;
				default:
					throw new RuntimeException("Attempted to convert package private enum to public enum");
			}
		}
	}

	/**
	 * Package-private and exposed only through getState, so it stays out of the public API.
	 */
	enum CEMOfflineRequestState {
		Pending,
		Failed
	}

	/**
	 * Used by the offline queue and separate from CEMOfflineRequestType; the two enums are not
	 * mapped to each other here.
	 */
	enum OfflineRequestType {
		Unknown,
		Offline,
		Refund,
		Void,
		Conf,
		VoiceReferral,
		DeferredAuth,
		RecoveryVoid,
		DeviceEvent
	}

	/**
	 * Only reachable inside this class; any instance built this way has all fields at their
	 * defaults.
	 */
	private OfflineRequest() {}

	/**
	 * All values are stored as given, with no null checks. The errorCodes list is kept by
	 * reference, so later changes to it by the caller show through errorCodes().
	 */
	OfflineRequest(int sequence, String dateAndTime, String amount,
	String userReference,
	CEMOfflineRequestType type,
	CEMOfflineRequestState state,
	List<ChipDnaMobileErrorCode> errorCodes)
	{
		this.sequenceNumber = sequence;
		this.dateAndTime = dateAndTime;
		this.amount = amount;
		this.userReference = userReference;
		this.type = type;
		this.state = state;
		this.errorCodes = errorCodes;
	}

	int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * The date and time the request was made.
	 */
	public String dateAndTime() {
		return  dateAndTime;
	}

	/**
	 * The amount
	 */
	public String amount() {
		return amount;
	}

	/**
	 * An optional user reference
	 */
	public String userReference() {
		return userReference;
	}

	/**
	 * The type of CEM Offline Request
	 */
	public CEMOfflineRequestType type() {
		return type;
	}

	CEMOfflineRequestState getState() {
		return state;
	}

	/**
	 * A list of error codes associated with this offline request. These
	 * error codes indicate any problems that may have caused the transaction
	 * to fail. Consult the ChipDnaMobileErrorCode class for a full list of
	 * error codes.
	 *
	 * @return List
	 */
	public List<ChipDnaMobileErrorCode> errorCodes() {
		// Returns the stored list itself, not a copy.
		return errorCodes;
	}
}
