/*
 * Receipt data for a US receipt that adds the card scheme name, a fallback swipe source and a
 * cardholder agreement, and relabels several terms. populateFields extends the parent's fields,
 * while buildLabels and buildLabelValues supply the label text. formatReceipt, getAgreementText
 * and getFieldText together decide on which copies the agreement block appears. The Parcel
 * constructor and CREATOR rebuild the object from a Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

class ElavonReceiptData extends UsReceiptData {


	private static final long serialVersionUID = 476329654493144633L;
	static String ELAVON_ID_A = "6987C6A7-28C7-DB11-8109-0014222200E5";
	static String ELAVON_ID_B = "6A87C6A7-28C7-DB11-8109-0014222200E5";
	static String ELAVON_ID_C = "39715265-23BD-4AB6-8C9E-E55628B653D3";
	static String ELAVON_ID_D = "39715265-23BD-4AB6-8C9E-E55628B653D3";

	ElavonReceiptData(TransactionDetails transactionDetails) {
		super(transactionDetails);
	}
	
	@Override
	protected void populateFields(TransactionDetails transactionDetails) {
		super.populateFields(transactionDetails);
		MerchantAccount merchant = transactionDetails.getMerchantAccount();
		// The scheme is derived from the masked PAN end and looked up among the merchant's
		// schemes; with no match, no scheme line is added.
		CardSchemeID cardSchemeID = CardSchemeID.fromCardNumber(transactionDetails.getMaskedPanEnd());
		MerchantCardScheme scheme = merchant.findCardScheme(cardSchemeID);
		if(scheme != null) {
			ReceiptField schemeField = new ReceiptField(null, scheme.getName(), ReceiptFieldInclusion.Mandatory);
			// The field has no label, so only the scheme name prints, placed after the
			// name-and-address field.
			addReceiptField("cem.receipt.card.scheme", schemeField, "cem.receipt.nameandaddress");
		}
		// Magnetic-stripe transactions sent to the host show the fallback swipe label as their
		// source; put replaces any source field the parent set.
		if(transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isSentToHost()) {
			ReceiptField transactionsourceField = new ReceiptField(null, labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory);
			fields.put("cem.receipt.transactionsource", transactionsourceField);
		}

		// The agreement is added once the card declined or the signature was verified, but never
		// when the result is Declined. It goes after the date and time.
		if(isDeclined() || transactionDetails.isSignatureVerified()) {
			boolean isDeclined = transactionDetails.getResult() == TransactionResultEnum.Declined;
			if(!isDeclined) {
				ReceiptField agreementField = new ReceiptField(null, labels.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory);
				addReceiptField("cem.receipt.agreement", agreementField, "cem.receipt.datetime");
			}
		}
	}
	
	@Override
	protected HashMap<String, String> buildLabels() {
		// Parent labels come first and these entries override matching keys, for example "SALE"
		// prints as "PURCHASE".
		HashMap<String, String> labels = super.buildLabels();
		labels.put("FSWIPE", "FALLBACK SWIPE");
		labels.put("ICC", "CHIP");
		labels.put("SALE", "PURCHASE");
		labels.put("NO CARDHOLDER VERIFICATION", "NONE");
		labels.put("PIN VERIFIED", "VERIFIED BY PIN");
		labels.put("PIN & SIGNATURE VERIFIED", "SIGN");
		labels.put("SIGNATURE VERIFIED", "SIGN");
		labels.put("ISSUER", "ONLINE");
		labels.put("CARD", "OFFLINE");
		labels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");

		
		return labels;
	}
	
	@Override
	protected ArrayList<String> buildLabelValues() {
		// The overridden values are appended after the parent's values.
		ArrayList<String> tokenList = super.buildLabelValues();
		
		tokenList.add(labels.get("FSWIPE"));
		tokenList.add(labels.get("ICC"));
		tokenList.add(labels.get("SALE"));
		tokenList.add(labels.get("NO CARDHOLDER VERIFICATION"));
		tokenList.add(labels.get("PIN VERIFIED"));
		tokenList.add(labels.get("PIN & SIGNATURE VERIFIED"));
		tokenList.add(labels.get("SIGNATURE VERIFIED"));
		tokenList.add(labels.get("AGREEMENT"));
		
		return tokenList;
	}

	@Override
	public String formatReceipt(ReceiptTextSource message, boolean forMerchant, boolean reprint) {
		// The parent always formats with reprint false; the caller's reprint flag is used only in
		// the check below.
		String agreementText = super.formatReceipt(message, forMerchant, false);
		
		// On customer copies of card-declined or signature-verified transactions whose result is
		// not Declined, and on every customer reprint, the merchant agreement block is replaced by
		// the empty customer text. Only merchant copies keep it.
		if((((isDeclined() || transactionDetails.isSignatureVerified()) && transactionDetails.getResult() != TransactionResultEnum.Declined) || reprint) && !forMerchant) {
			// Works by text search: the merchant rendering of the agreement is found in the
			// receipt and swapped for the empty customer text, so both renderings must stay
			// exactly as getAgreementText builds them.
			agreementText = agreementText.replace(getAgreementText(message, true), getAgreementText(message, false));		
		}
		
		return agreementText;
	}

	@Override
	protected String getAgreementText(ReceiptTextSource message, boolean forMerchant) {
		// Merchant form is the tab-indented agreement, three line breaks and a dotted signature
		// rule; the customer form is an empty string.
		return forMerchant ? String.format("\t%s\n\n\n.............................\n", labels.get("AGREEMENT")) : "";
	}

	@Override
	protected String getFieldText(ReceiptField field, String fieldId, ReceiptTextSource message) {
		// The agreement field always renders in merchant form, which formatReceipt relies on to
		// find and strip it from customer copies.
		if(fieldId.equals("cem.receipt.agreement")) {
			return getAgreementText(message, true);
		}
		
		return super.getFieldText(field, fieldId, message);
	}

	private ElavonReceiptData(Parcel source) {
		super(source);
	}
	public static final Parcelable.Creator<ElavonReceiptData> CREATOR = new Parcelable.Creator<ElavonReceiptData>() {
		public ElavonReceiptData createFromParcel(Parcel source) {
			return new ElavonReceiptData(source);
		}

		public ElavonReceiptData[] newArray(int size) {
			return new ElavonReceiptData[size];
		}
	};
}
