/*
 * Holds one DRL record's contactless limits and options. The key and label are fixed at
 * construction, and parse fills in the other fields from a Drl XML element. parse walks the
 * element and hands each start tag to readTag, which looks at the tag's name attribute to decide
 * which field the text sets.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DrlRecord {
	
	private String key;
	private String label;
	private Integer cvmLimit;
	private Integer transactionLimit;
	private Integer terminalFloorLimit;
	private ZeroCheckOptionMode zeroCheckMode;
	private byte[] ttq;
	private boolean statusCheck;

	/**
	 * The limits, the zero-check mode and the TTQ stay null, and statusCheck stays false, until
	 * parse reads matching tags.
	 */
	public DrlRecord(String key, String label) {
		this.key = key;
		this.label = label;		
	}
	
	/**
	 * Returns false if the parser is not on a Drl start tag or if reading fails. Fields set before
	 * a failure keep their new values.
	 */
	boolean parse(XmlPullParser xpp) {
		// parse and read tags
		try {
			int eventType = xpp.getEventType();
			
			if (!xpp.getName().equalsIgnoreCase("Drl")) return false;
			
			while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("Drl"))) {
				// process the starting and opening tags
				if (eventType == XmlPullParser.START_TAG) {
					readTag(xpp);
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	
	public String getKey() {
		return key;
	}
	public String getLabel() {
		return label;
	}
	public Integer getCvmLimit() {
		return cvmLimit;
	}
	public Integer getTransactionLimit() {
		return transactionLimit;
	}
	public Integer getTerminalFloorLimit() {
		return terminalFloorLimit;
	}
	public ZeroCheckOptionMode getZeroCheckMode() {
		return zeroCheckMode;
	}
	
	public byte[] getTtq() {
		return ttq;
	}
	
	public boolean isStatusCheck() {
		return statusCheck;
	}
	
	
	HashMap<String, String> attributesOf(XmlPullParser xpp) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			result.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return result;
	}
	
	void readTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		// Elements with no attributes, including the enclosing Drl element, are skipped.
		if (xpp.getAttributeCount() > 0) {
			HashMap<String, String> attributes = attributesOf(xpp);
			if (xpp.getName().equalsIgnoreCase("Tag")) {
				String name = attributes.get(AttributeNames.NAME);
				
				// Each check is a separate if, and nextText runs only in the branch whose name
				// matches, so every Tag consumes its text once.
				if (name.equalsIgnoreCase(TagNames.CVM_LIMIT)) {
					cvmLimit = Integer.parseInt(xpp.nextText());
				}
				if (name.equalsIgnoreCase(TagNames.TXN_LIMIT)) {
					transactionLimit = Integer.parseInt(xpp.nextText());
				}
				if (name.equalsIgnoreCase(TagNames.TERMINAL_FLOOR_LIMIT)) {
					terminalFloorLimit = Integer.parseInt(xpp.nextText());
				}
				if (name.equalsIgnoreCase(TagNames.ZERO_CHECK)) {
					String zeroCheck = xpp.nextText();
					// Only "1" and "2" are mapped, so any other text leaves the previous mode,
					// which is null if none was set before.
					switch (zeroCheck) {
						case "1":
							zeroCheckMode = ZeroCheckOptionMode.ONLINEREQUIRED;
							break;
						case "2":
							zeroCheckMode = ZeroCheckOptionMode.NOTALLOWED;
							break;
					}
				}
				if (name.equalsIgnoreCase(TagNames.STATUS_CHECK)) {
					// Any text other than "1" sets the flag to false.
					statusCheck = "1".equalsIgnoreCase(xpp.nextText());
				}
				if (name.equalsIgnoreCase(TagNames.TTQ)) {
					String ttq = xpp.nextText();
					// Make sure that we have an even length string before trying to parse it.
					if (ttq.length()%2 != 0) {
						// For example, "ABC" becomes "0ABC", which divides evenly into
						// two-character pairs.
						ttq = ChipDnaMobileUtils.padLeft(ttq, '0', ttq.length() + 1);
					}
					this.ttq = TlvCodec.hexToBytes(ttq);
				}

			}
		}
	}
	
	private class TagNames {
		private static final String CVM_LIMIT = "CvmLimit";
		private static final String TXN_LIMIT = "TxnLimit";
		private static final String TERMINAL_FLOOR_LIMIT = "TerminalFloorLimit";
		private static final String TTQ = "TTQ";
		private static final String STATUS_CHECK = "StatusCheck";
		private static final String ZERO_CHECK = "ZeroCheck";
	}
	
	private class AttributeNames {
		private static final String NAME = "name";
	}
	
	/**
	 * The byte values match the "1" and "2" texts that readTag maps to these constants.
	 */
	public enum ZeroCheckOptionMode {
		ONLINEREQUIRED((byte)0x01),
		NOTALLOWED((byte)0x02);
		
		private byte mode;
		
		ZeroCheckOptionMode(byte mode) {
			this.mode = mode;					
		}

		public byte getMode() {
			return mode;
		}
	}
}
