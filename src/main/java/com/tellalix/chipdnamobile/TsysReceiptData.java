/*
 * Customizes the inherited receipt by overriding the base class's hooks. buildLabels replaces
 * label texts and picks a card payment type, and buildLabelValues appends more source labels.
 * getTagIdsToPrint lists the chip tag ids to print, and populateFields adds, overrides and hides
 * fields after the base has filled them. formatReceipt post-processes the base output to drop the
 * signature line in some cases, and CREATOR rebuilds instances from an Android Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

class TsysReceiptData extends UsOfflineDeclineReceiptData {
	static String primaryReceiptId = "B8EF70D6-E2BE-421E-8B33-769FF742D5A2";
	static String secondaryReceiptId = "5A0026D0-969F-418D-A7AF-0B6C71D84AEE";
	/**
	 * These statics are not final, so reassigning receiptId or altReceiptId changes them for every
	 * instance; they start as the primary and secondary ids respectively.
	 */
	static String receiptId = primaryReceiptId;
	static String altReceiptId = secondaryReceiptId;
	
	private static final String separator = "\n\n";
	
	private static final long serialVersionUID = 7153097561048130352L;

	@Override
	protected HashMap<String, String> buildLabels() {
		HashMap<String, String> replacements = super.buildLabels();
		
		replacements.put("SWIPE", "SWIPE READ - MAG STRIPE");
		replacements.put("FSWIPE", "FALLBACK SWIPE");
		replacements.put("SIGNATURE VERIFIED", "SIGN");
		replacements.put("ICC", "CHIP READ - CONTACT");
		replacements.put("NO CARDHOLDER VERIFICATION", "NO SIGNATURE REQUIRED");
		replacements.put("CONTACTLESS", "CHIP READ - CONTACTLESS");
		replacements.put("VISA CONTACTLESS", "CHIP READ - CONTACTLESS");
		replacements.put("Please retain for your records", "Retain this copy for statement verification.");
		// Maps the separator to itself, so the description field added in populateFields can fetch
		// it with labels.get like any other label.
		replacements.put(this.separator, this.separator);
		
		String transType = transactionDetails.getCustomerReference();
		
		// CREDIT CARD needs a non-empty reference and either a VP-family or ID TECH PIN pad or the
		// reference "credit" in any case. An empty reference always gives DEBIT CARD, even on such a pad.
		ChipDnaMobileProperties.PINPadType pinPadType = ChipDnaMobileProperties.getInstance().getFileStoreKey();
		if (!transType.isEmpty() &&
		    (pinPadType == ChipDnaMobileProperties.PINPadType.VP || pinPadType == ChipDnaMobileProperties.PINPadType.IdTech ||
		     transType.equalsIgnoreCase("credit"))) {
			replacements.put("PAYMENT_TYPE", "CREDIT CARD");
		} else {
			replacements.put("PAYMENT_TYPE", "DEBIT CARD");
		}
		
		return replacements;
	}
	
	
	private TsysReceiptData(Parcel in) {
		super(in);
	}


	TsysReceiptData(TransactionDetails transactionDetails) {
		super(transactionDetails);
	}

	
	@Override
	protected ArrayList<String> buildLabelValues() {
		// Appends after the base values, in this order; a key that has no entry gives null from
		// labels.get, and that null is added to the list too.
		ArrayList<String> transactionSourceLabels = super.buildLabelValues();
		
		transactionSourceLabels.add(labels.get("SWIPE"));
		transactionSourceLabels.add(labels.get("FSWIPE"));
		transactionSourceLabels.add(labels.get("SIGNATURE VERIFIED"));
		transactionSourceLabels.add(labels.get("NO CARDHOLDER VERIFICATION"));
		transactionSourceLabels.add(labels.get("SALE"));
		transactionSourceLabels.add(labels.get("ICC"));
		
		return transactionSourceLabels;
	}

	
	@Override
	protected ArrayList<String> getTagIdsToPrint() {
		// Builds a fresh list on every call, 23 ids in this fixed order, each written with an
		// upper-case "0X" prefix.
		ArrayList<String> tagIds = new ArrayList<String>();
		
		tagIds.add("0X50");
		tagIds.add("0X5A");
		tagIds.add("0X5F2A");
		tagIds.add("0X5F34");
		tagIds.add("0X82");
		tagIds.add("0X95");
		tagIds.add("0X9A");
		tagIds.add("0X9C");
		tagIds.add("0X9F21");
		tagIds.add("0X9F02");
		tagIds.add("0X9F03");
		tagIds.add("0X9F07");
		tagIds.add("0X9F0D");
		tagIds.add("0X9F0E");
		tagIds.add("0X9F0F");
		tagIds.add("0X9F10");
		tagIds.add("0X9F12");
		tagIds.add("0X9F1A");
		tagIds.add("0X9F26");
		tagIds.add("0X9F27");
		tagIds.add("0X9F34");
		tagIds.add("0X9F36");
		tagIds.add("0X9F37");
		
		return tagIds;
	}
	
	
	@Override
	public String formatReceipt(ReceiptTextSource source, boolean includeLabel, boolean includeSecondaryInfo) {
		String formatedLine = super.formatReceipt(source, includeLabel, includeSecondaryInfo);
		
		// && binds before ||, so the label is stripped from every transaction verified on the
		// consumer's device, and from declined ones only when secondary info is excluded.
		// replaceAll reads the label as a regular expression.
		if (isDeclined() && !includeSecondaryInfo || transactionDetails.isConsumerDeviceVerified()) {
			formatedLine = formatedLine.replaceAll(getSignatureLine(source, false),"");
		}
		
		return formatedLine;
	}
	
	
	@Override
	protected void populateFields(TransactionDetails transactionDetails) {
		// The base fills the fields first, so the put below replaces its transaction source entry
		// rather than being overwritten by it.
		super.populateFields(transactionDetails);
		
		// Only a MAG transaction that was sent to the host has its source label replaced with the
		// fallback-swipe text; other MAG transactions keep the base label.
		if (transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isSentToHost())
		{
			fields.put("cem.receipt.transactionsource", new ReceiptField(null, labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory));
		}

		addReceiptField("cem.receipt.description", new ReceiptField("DESCRIPTION", labels.get(this.separator), ReceiptFieldInclusion.Mandatory),
				"cem.receipt.authcode");

		addReceiptField("cem.receipt.ac.batchnum", new ReceiptField("REC#", transactionDetails.getPosReference(), ReceiptFieldInclusion.Mandatory),
				"cem.receipt.cereference");

		Vector<ICCTag> iccTags = transactionDetails.getIccTags();
		if (!iccTags.isEmpty())
		{
			for (ICCTag t : iccTags)
			{
				if (t.getID().equalsIgnoreCase("0x9f36"))
				{
					// Locale.US makes the uppercasing independent of the device's default locale,
					// so for example "9f" becomes "9F" on any device.
					addReceiptField("cem.receipt.atc", new ReceiptField("ATC", t.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory),
							"cem.receipt.ac");
				}

				if (t.getID().equalsIgnoreCase("0x9f26"))
				{
					addReceiptField("cem.receipt.ac", new ReceiptField("AC", t.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory),
							"cem.receipt.iad");
				}
			}
		}
		
		// Uses the same empty-reference guard as buildLabels: an empty reference gets the DEBIT
		// CARD label there, but then this field is not added here at all.
		if (!transactionDetails.getCustomerReference().isEmpty())
		{
			addReceiptField("cem.receipt.transaction.type", new ReceiptField(null, labels.get("PAYMENT_TYPE"), ReceiptFieldInclusion.Mandatory),
					"cem.receipt.transactionsource");
		}
		
		// The hiding comes last, after every field this method adds or replaces.
		hideField("cem.receipt.terminalid");
		hideField("cem.receipt.transactionavailableofflinespendingamount");
		hideField("cem.receipt.authmode");
	}

	/**
	 * Android's Parcelable convention looks up this static field; createFromParcel goes through
	 * the private Parcel constructor, which leaves all the reading to the base class.
	 */
	public static final Parcelable.Creator<TsysReceiptData> CREATOR = new Parcelable.Creator<TsysReceiptData>() {
		@Override
		public TsysReceiptData createFromParcel(Parcel data) {
			return new TsysReceiptData(data);
	    }

		
		@Override
		public TsysReceiptData[] newArray(int size) {
			return new TsysReceiptData[size];
	    }
	};
}
