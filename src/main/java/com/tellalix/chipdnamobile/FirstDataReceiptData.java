/*
 * Receipt data built on the US offline-decline receipt. It adds a fallback swipe source, a
 * cardholder agreement, a placeholder TSI line on contactless receipts, a merchant number line and
 * a fixed set of printed ICC tags. buildLabels and buildLabelValues replace label text, and
 * getSignatureLine builds the signature block. formatReceipt strips that block again for declined
 * and consumer-device-verified receipts. The Parcel constructor and CREATOR restore the object
 * from a Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class FirstDataReceiptData extends UsOfflineDeclineReceiptData {


	private static final long serialVersionUID = -3882330160986365417L;
	static String FIRST_DATA_ID_A = "6687C6A7-28C7-DB11-8109-0014222200E5";
	static String FIRST_DATA_ID_B = "6687C6A7-28C7-DB11-8109-0014222200E5";
	static String FIRST_DATA_ID_C = "1AF484AB-C489-4989-B3E2-593813EAC63E";
	static String FIRST_DATA_ID_D = "1AF484AB-C489-4989-B3E2-593813EAC63E";
	
	FirstDataReceiptData(TransactionDetails transactionDetails) {
		super(transactionDetails);
	}
	
	@Override
	protected void populateFields(TransactionDetails transactionDetails) {
		super.populateFields(transactionDetails);
		

		// Magnetic-stripe transactions sent to the host show the fallback swipe label; put
		// replaces any source field the parent set.
		if(transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isSentToHost()) {
			ReceiptField transactionsourceField = new ReceiptField(null, labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory);
			fields.put("cem.receipt.transactionsource", transactionsourceField);
		}
		
		if(isDeclined() || transactionDetails.isSignatureVerified()) {
			boolean isDeclined = transactionDetails.getResult() == TransactionResultEnum.Declined;
			if(!isDeclined) {
				ReceiptField agreementField = new ReceiptField(null, labels.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory);
				// Placed after the date and time; it is skipped when the result is Declined, even
				// for a declined card.
				addReceiptField("cem.receipt.agreement", agreementField, "cem.receipt.datetime");
			}
		}
		

		ProcessTypeEnum processType = transactionDetails.getProcessType();
		// Contactless receipts without tag "0X9B" get a "TSI" line reading N/A, stored under
		// cem.receipt.tsn.
		if((processType == ProcessTypeEnum.CONTACTLESS || processType == ProcessTypeEnum.CONTACTLESS_VISA)
				&& iccTags.get("0X9B") == null) {
			String afterCode = "cem.receipt.authmode";
			
			// Position depends on which tags exist: after iad when "0X9F10" is present, else after
			// tvr when "0X95" is present, else after authmode; for example, "0X95" without
			// "0X9F10" puts it after the tvr line.
			if(iccTags.get("0X9F10") != null) {
				afterCode = "cem.receipt.iad";
			} else if(iccTags.get("0X95") != null) {
				afterCode = "cem.receipt.tvr";
			}
		
			ReceiptField tsiField = new ReceiptField("TSI", "N/A", ReceiptFieldInclusion.Mandatory);
			
			addReceiptField("cem.receipt.tsn", tsiField, afterCode);
		}
		
	}

	@Override
	protected void addMerchantNumber(TransactionDetails transactionDetails) {
		// The merchant line is added only for a non-empty number. It is appended at the end of
		// fieldOrder rather than after another field.
		if(transactionDetails.getMerchantAccountCode() != null && !transactionDetails.getMerchantAccountCode().isEmpty()) {
			StringBuffer merchantNumber = new StringBuffer(transactionDetails.getMerchantAccountCode());
			ReceiptField merchantField = new ReceiptField("Merchant", merchantNumber.toString(), ReceiptFieldInclusion.Mandatory);
			fields.put("cem.receipt.merchantnumber", merchantField);
			fieldOrder.add("cem.receipt.merchantnumber");
		}
	}

	@Override
	protected HashMap<String, String> buildLabels() {
		// Parent labels come first; these entries win for matching keys.
		HashMap<String, String> labels = super.buildLabels();
		labels.put("PIN VERIFIED", "VERIFIED BY PIN");
		labels.put("PIN & SIGNATURE VERIFIED", "VERIFIED BY PIN AND SIGNATURE");
		labels.put("ICC", "CHIP READ");
		labels.put("SWIPE", "SWIPED");
		labels.put("FSWIPE", "FSWIPE");
		labels.put("NO CARDHOLDER VERIFICATION", "NO CVM");
		labels.put("SALE", "PURCHASE");
		labels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");
		// getSignatureLine looks the prompt up by this key, so the key must stay in step with it.
		labels.put("Please sign below", "CARDHOLDER SIGNATURE");
		return labels;
	}
	
	@Override
	protected ArrayList<String> buildLabelValues() {
		ArrayList<String> tokenList = super.buildLabelValues();
		
		// Appended after the parent's values, including the signature prompt label.
		tokenList.add(labels.get("PIN VERIFIED"));
		tokenList.add(labels.get("PIN & SIGNATURE VERIFIED"));
		tokenList.add(labels.get("ICC"));
		tokenList.add(labels.get("SWIPE"));
		tokenList.add(labels.get("FSWIPE"));
		tokenList.add(labels.get("NO CARDHOLDER VERIFICATION"));
		tokenList.add(labels.get("SALE"));
		tokenList.add(labels.get("Please sign below"));
		tokenList.add(labels.get("AGREEMENT"));
		
		return tokenList;
	}

	@Override
	public String formatReceipt(ReceiptTextSource message, boolean forMerchant, boolean reprint) {
		String receipt = super.formatReceipt(message, forMerchant, reprint);
		
		// Declined receipts that are not reprints, and receipts verified on the consumer's device,
		// lose the signature block.
		// getSignatureLine ignores forMerchant, so the removed text matches on both copies.
		if ((isDeclined() && !reprint) || transactionDetails.isConsumerDeviceVerified()) {
			getSignatureLine(message, forMerchant);
			receipt = receipt.replace(getSignatureLine(message, false), "");
		}
		
		return receipt;
	}

	@Override
	protected String getSignatureLine(ReceiptTextSource message, boolean forMerchant) {  
		String signatureScreenText = null;
		// Picks the "Please sign below" label when labelValues contains it, otherwise the
		// message's signature text, and falls back to the label when both give null.
		if(labelValues.contains(labels.get("Please sign below"))) {
			signatureScreenText = labels.get("Please sign below");
		}else if(message != null) {
			signatureScreenText = message.getSignatureText();
		}
		
		if(signatureScreenText == null) {
			signatureScreenText = labels.get("Please sign below");
		}
		
		// Five line breaks, a dotted rule, then the prompt upper-cased in the default locale;
		// formatReceipt must produce the same string to remove it.
		return String.format("\n\n\n\n\n.............................\n%s", signatureScreenText.toUpperCase(Locale.getDefault()));		
	}
	
	@Override
	protected ArrayList<String> getTagIdsToPrint() {
		// Returns this fixed list in this order instead of extending the parent's list.
		ArrayList<String> tagKeys = new ArrayList<>();
		tagKeys.add("0X50");
		tagKeys.add("0X5F2A");
		tagKeys.add("0X5F34");
		tagKeys.add("0X82");
		tagKeys.add("0X95");
		tagKeys.add("0X9A");
		tagKeys.add("0X9C");
		tagKeys.add("0X9F21");
		tagKeys.add("0X9F02");
		tagKeys.add("0X9F03");
		tagKeys.add("0X9F07");
		tagKeys.add("0X9F0D");
		tagKeys.add("0X9F0E");
		tagKeys.add("0X9F0F");
		tagKeys.add("0X9F12");
		tagKeys.add("0X9F1A");
		tagKeys.add("0X9F26");
		tagKeys.add("0X9F27");
		tagKeys.add("0X9F34");
		tagKeys.add("0X9F36");
		tagKeys.add("0X9F37");
		return tagKeys;
	}

	private FirstDataReceiptData(Parcel source) {
		super(source);
	}
	public static final Parcelable.Creator<FirstDataReceiptData> CREATOR = new Parcelable.Creator<FirstDataReceiptData>() {
		public FirstDataReceiptData createFromParcel(Parcel source) {
			return new FirstDataReceiptData(source);
		}

		public FirstDataReceiptData[] newArray(int size) {
			return new FirstDataReceiptData[size];
		}
	};
}
