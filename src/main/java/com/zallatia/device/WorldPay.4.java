/*
 * Builds credit-card request XML from a WorldPayData, posts it over HTTPS to one of four hosts,
 * and reindents the reply; it also ends a transaction by notifying the registered WorldpayListener
 * and handing the device's receiver listener back. Instance fields hold one transaction's state:
 * the listener, the device listener it displaced, the request data and the card data.
 * endTransaction clears these, along with the static inTransaction flag. Quick-chip start data
 * outlives that reset in static fields. postToWorldPay sends whatever request text it is given
 * through postXMLData, then passes the reply through PrettyXml, so every failure on that path
 * reaches the caller as an empty string.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WorldPay implements OnReceiverListener{	
	
	/**
	 * Receipt fields handed to WPCallback; the constructor gives every String field "" rather than
	 * null, stamps dateTime with the creation time, and starts the enums at unknown entry method,
	 * unknown CVM and a plain sale.
	 */
	public static class ReceiptData
	{
		public ReceiptData()
		{
			isApproved = false;	
			result = "";
			transID = "";
			entryMethod = ENTRY_METHOD.ENTRY_METHOD_UNKNOWN;
			card = "";
			account = "";	
			transType = "";
			dateTime = new Date(System.currentTimeMillis());
			amount = "";
			aid = "";
			iad = "";
			authCode = "";
			cert = "";
			name = "";
			cvm = CVM_TYPE.CVM_TYPE_UNKNOWN;
			saleType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
			authReversal = "";
			tokenSubstitute = "";			
		}
		
		public boolean isApproved;
		public String result;	
		public String transID;	
		public ENTRY_METHOD entryMethod;
		public String card;	
		public String account;	
		public String transType;
		public Date dateTime;
		public String amount;
		public String aid;	
		public String iad;
		public String authCode;
		public String cert;
		public String name;
		public CVM_TYPE cvm;
		public TRANSACTION_TYPE saleType;
		public String authReversal;
		public String tokenSubstitute;
	}	
	
	/**
	 * worldPayXML compares these values rather than sending them: the sale and both quick-chip
	 * types produce a CreditCardSale element, and every other type produces
	 * CreditCardAuthorization.
	 */
	public enum TRANSACTION_TYPE
	{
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
	};
	
	/**
	 * worldPayXML writes the ordinal of the chosen constant as the MarketCode value, so inserting
	 * or reordering constants changes the number sent; MARKET_CODE_ECOMMERCE is sent as 3.
	 */
	public enum MARKET_CODE
	{
		MARKET_CODE_DEFAULT,			
		MARKET_CODE_AUTO_RENTAL,
		MARKET_CODE_DIRECT_MARKETING,
		MARKET_CODE_ECOMMERCE,
		MARKET_CODE_FOOD_RESTAURANT,
		MARKET_CODE_HOTEL_LODGING,
		MARKET_CODE_PETROLEUM,
		MARKET_CODE_RETAIL,
		MARKET_CODE_QSR,
		MARKET_CODE_GROCERY
	};
	
	/**
	 * Sent by ordinal as TerminalType; the e-commerce path forces TERMINAL_TYPE_ECOMMERCE, which
	 * goes out as 2, so constant order must stay fixed.
	 */
	public enum TERMINAL_TYPE
	{
		TERMINAL_TYPE_UNKNOWN,	
		TERMINAL_TYPE_POINT_OF_SALE,
		TERMINAL_TYPE_ECOMMERCE,
		TERMINAL_TYPE_MOTO,
		TERMINAL_TYPE_FUEL_PUMP,
		TERMINAL_TYPE_ATM,
		TERMINAL_TYPE_VOICE
	};
	
	/**
	 * Sent by ordinal as TerminalCapabilityCode; the e-commerce path forces KEY_ENTERED, which
	 * goes out as 5.
	 */
	public enum TERMINAL_CAPABILITY_CODE
	{	
		TERMINAL_CAPABILITY_CODE_DEFAULT,	
		TERMINAL_CAPABILITY_CODE_UNKNOWN,
		TERMINAL_CAPABILITY_CODE_NO_TERMINAL,
		TERMINAL_CAPABILITY_CODE_MAGSRIPE_READER,	
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_MAGSTRIPE_READER,	
		TERMINAL_CAPABILITY_CODE_KEY_ENTERED,	
		TERMINAL_CAPABILITY_CODE_CHIP_READER,	
		TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER
	};
	
	/**
	 * Sent by ordinal as TerminalEnvironmentCode: e-commerce sends 6, a contactless read sends
	 * LOCAL_ATTENDED (2), and otherwise the caller's value is sent.
	 */
	public enum TERMINAL_ENVIRONMENT_CODE_TYPE
	{	
		TERMINAL_ENVIRONMENT_CODE_DEFAULT,	
		TERMINAL_ENVIRONMENT_CODE_NO_TERMINAL,
		TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED,
		TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED,	
		TERMINAL_ENVIRONMENT_CODE_REMOTE_ATTENDED,	
		TERMINAL_ENVIRONMENT_CODE_REMOTE_UNATTENDED,	
		TERMINAL_ENVIRONMENT_CODE_ECOMMERCE
	};
	
	/**
	 * Sent by ordinal as CardholderPresentCode; the e-commerce path forces the last constant,
	 * which goes out as 7.
	 */
	public enum CARD_HOLDER_PRESENT_CODE
	{		
		CARD_HOLDER_PRESENT_CODE_DEFAULT,		
		CARD_HOLDER_PRESENT_CODE_UNKNOWN,
		CARD_HOLDER_PRESENT_CODE_PRESENT,
		CARD_HOLDER_PRESENT_CODE_NOT_PRESENT,
		CARD_HOLDER_PRESENT_CODE_MAIL_ORDER,
		CARD_HOLDER_PRESENT_CODE_PHONE_ORDER,		
		CARD_HOLDER_PRESENT_CODE_STANDING_AUTH,
		CARD_HOLDER_PRESENT_CODE_ECOMMERCE		
	};		
	
	/**
	 * Static, so the flag is shared by every instance; endTransaction clears it before the
	 * listener is called.
	 */
	public static boolean inTransaction = false;
	/**
	 * Both listeners live only for one transaction; endTransaction puts originalCallback back into
	 * device.m_recListener and then nulls both fields.
	 */
	WorldpayListener myCallback = null;
	OnReceiverListener originalCallback = null;
	IDT_Device device = null;
	WorldPayData currentData  = null;	
	/**
	 * When set, endTransaction builds no ReceiptData and the listener gets null instead.
	 */
	boolean _requestOnly = false;
	/**
	 * Selects the contactless application ID and name, forces the local-attended environment code
	 * and, unless track data or e-commerce wins, the contactless-chip input code.
	 */
	boolean isCTLS = false;
	int transactionType = 0;
	IDTEMVData firstACData = null;
	IDTEMVData currentTransactionData = null;
	/**
	 * Static so that captured quick-chip start data outlives the per-transaction reset in
	 * endTransaction.
	 */
	static WorldPayData qcData = null;
	static IDTEMVData qcCard = null;
	
	/**
	 * Finishes the current transaction: it decides whether to build a receipt, calls both listener
	 * methods with the same result and codes, then restores the device listener and drops all
	 * per-transaction state.
	 */
	private void endTransaction(String result, int errorCode, int retCode, IDTEMVData card)
	{
		// For these two error codes the early path skips receipt building and quick-chip capture;
		// the listener gets a null receipt. If no listener is registered, the method returns
		// without changing any state, inTransaction included.
		if(errorCode == 61096 || errorCode == 3159)
		{			
			if(myCallback != null)
			{
				UMLog.i("endTransaction", "Reset callbacks 1");
				inTransaction = false;
				
				myCallback.WorldPayCallback(result, errorCode, retCode);
				myCallback.WPCallback(result, errorCode, retCode, card,null);
				
				// Restoring the device listener after the callbacks means the listener still runs
				// while this object receives device events.
				device.m_recListener = originalCallback;
				originalCallback = null;
				myCallback = null;
				currentData = null;				
				currentTransactionData = null;
				firstACData = null;				
			}
			
			return;			
		}
		
		// Works on a local copy, so the cases below suppress the receipt for this call without
		// changing the _requestOnly field.
		boolean requestOnly = _requestOnly;
		
		// A quick-chip start produces no receipt: the request data and card are kept in the static
		// fields, and the listener sees the fixed text below in place of the host result.
		if(currentData != null && currentData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START)
		{			
			qcData = currentData;
			qcCard = card;
			
			result  = "QUICKCHIP DATA CAPTURED";
			requestOnly = true;
		}
		
		// A result beginning with this text also suppresses the receipt, whatever _requestOnly
		// holds.
		if(result.startsWith("Transaction Record Stored"))
		{
			requestOnly = true;
		}
		
		inTransaction = false;
		
		if(myCallback != null)
		{
			UMLog.i("endTransaction", "Reset callbacks 2");
			ReceiptData rData = null;
			// The receipt is built from the card and result text before the listener runs, so both
			// callbacks get the final result string.
			if (!requestOnly && errorCode != 3159) {
				rData = ReceiptCTLS(card, result);
			}
			myCallback.WorldPayCallback(result, errorCode, retCode);
			myCallback.WPCallback(result, errorCode, retCode, card, rData);
			device.m_recListener = originalCallback;
			originalCallback = null;
			myCallback = null;
			currentData = null;		
			currentTransactionData = null;
			firstACData = null;		
		}
		
	}
	
	/**
	 * Parses the reply as DOM and writes it back out indented in UTF-8; an empty string, markup
	 * that does not parse, or any transformer failure returns "", so callers cannot tell a bad
	 * reply from no reply.
	 */
	private String PrettyXml(String xml) 
	{		
	    try 
	    {
	        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setValidating(false);
	        // Refuse DOCTYPE declarations so the response cannot pull in external entities
	        try
	        {
	            // Parsers without this feature throw, which is ignored so parsing continues with
	            // the factory defaults.
	            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
	        catch (ParserConfigurationException pce)
	        {
	        }
	        final DocumentBuilder builder = factory.newDocumentBuilder();
	        final Document document = builder.parse(new InputSource(new StringReader(xml)));
	        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        final StringWriter out = new StringWriter();
	        transformer.transform(new DOMSource(document), new StreamResult(out));
	        return  out.toString();	       
	    } 
	    catch (Exception e) 
	    {
	        return "";
	    }			
	}
	
	/**
	 * Only the contactless flag picks the ID; contact and magstripe requests share the first
	 * value.
	 */
	private String applicationID()
	{
		String id = "11654";
		
		if(isCTLS)
		{
			id = "11655";
		}		
		
		return id;
	}
	
	/**
	 * Returns "" for null data; otherwise it fills in the request and also changes the caller's
	 * object. Null fields become "", missing reference, ticket and terminal IDs are generated, and
	 * e-commerce requests overwrite several of its codes. Reusing the same object therefore sends
	 * the generated numbers again. device must be set, since the kernel version is read from it.
	 */
	public String worldPayXML(WorldPayData data)
	{
		String ret = "";
		
		if(data == null)
		{
			return ret;
		}
		
		if(data.ticketNumber == null)
			data.ticketNumber = "";
		if(data.referenceNumber == null)
			data.referenceNumber = "";
		if(data.cardData == null)
			data.cardData = "";
		if(data.emvData == null)
			data.emvData = "";
		if(data.terminalID == null)
			data.terminalID = "";
		if(data.amount == null)
			data.amount = "";
		if(data.accountID == null)
			data.accountID = "";
		if(data.accountToken == null)
			data.accountToken = "";
		if(data.acceptorID == null)
			data.acceptorID = "";
		
		StringBuilder sb = new StringBuilder();
		
		// This condition must match the closing-tag choice near the end, or the root element will
		// not be closed.
		if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE ||
			data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH ||
			data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START)
		{
			sb.append("<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">\r\n");		
		}
		else
		{
			sb.append("<CreditCardAuthorization xmlns=\"https://transaction.elementexpress.com\">\r\n");
		}
		
		sb.append("    <Credentials>\r\n        <AccountID>");
		sb.append(data.accountID);
		sb.append("</AccountID>\r\n        <AccountToken>");
		sb.append(data.accountToken);		
		sb.append("</AccountToken>\r\n        <AcceptorID>");
		sb.append(data.acceptorID);
		sb.append("</AcceptorID>\r\n    </Credentials>\r\n    <Application>\r\n        <ApplicationID>");
		sb.append(applicationID());
		sb.append("</ApplicationID>\r\n");
		
		if(isCTLS)
		{
			sb.append("        <ApplicationName>" + "ID Tech CTLS Certification" +"</ApplicationName>\r\n");
		}
		else
		{
			sb.append("        <ApplicationName>" + "ID Tech Common L2" + "</ApplicationName>\r\n");
		}
		
		sb.append("        <ApplicationVersion>1.00</ApplicationVersion>\r\n     </Application>\r\n");
		
		// A stored payment account is submitted as an e-commerce transaction
		boolean eCommerce = false;		

		// A non-empty payment account ID replaces the Card block completely and switches the rest
		// of the request to e-commerce values.
		if(data.paymentAccountID != null && data.paymentAccountID.length() > 0)
		{
			eCommerce = true;
			sb.append("    <PaymentAccount>\r\n");
			sb.append("        <PaymentAccountID>" + data.paymentAccountID + "</PaymentAccountID>\r\n");
			sb.append("        <PaymentAccountType>0</PaymentAccountType>\r\n");

			if(data.paymentAccountReferenceNumber != null && data.paymentAccountReferenceNumber.length() > 0)
			{
				sb.append("        <PaymentAccountReferenceNumber>" + data.paymentAccountReferenceNumber + "</PaymentAccountReferenceNumber>");
			}
			
			sb.append("    </PaymentAccount>\r\n");
		}
		else
		{
			sb.append("    <Card>\r\n");
			
			// Track data takes precedence over EMV data, and EMV data over magstripe data; if all
			// three are empty, an empty Card element is sent.
			if(data.emvDataTrack1 != null && data.emvDataTrack1.length() > 0)
			{
				sb.append("        <EncryptedTrack2Data>");
				sb.append(data.emvDataTrack1);
				sb.append("</EncryptedTrack2Data>\r\n");
				sb.append("        <CardDataKeySerialNumber>");
				sb.append(data.emvDataKSN);
				sb.append("</CardDataKeySerialNumber>\r\n        <EncryptedFormat>0</EncryptedFormat>\r\n");
			}			
			else if(data.emvData != null && data.emvData.length() > 0)
			{
				sb.append("        <EMVData>");
				sb.append(data.emvData);
				sb.append("</EMVData>\r\n");
				sb.append("        <EMVDataKeySerialNumber>");
				sb.append(data.emvDataKSN);
				sb.append("</EMVDataKeySerialNumber>\r\n        <EncryptedEMVFormat>1</EncryptedEMVFormat>\r\n");
				sb.append("        <EncryptedEMVData>");
				sb.append(data.emvDataTrack2);
				sb.append("</EncryptedEMVData>\r\n");
			}
			else if(data.cardData != null && data.cardData.length() > 0)
			{
				sb.append("        <MagneprintData>");
				sb.append(data.cardData);
				sb.append("</MagneprintData>\r\n        <EncryptedFormat>4</EncryptedFormat>\r\n");
			}
			
			sb.append("    </Card>\r\n");
		}
		
		sb.append("    <Transaction>\r\n        <TransactionAmount>");
		sb.append(data.amount);
		sb.append("</TransactionAmount>\r\n        <ReferenceNumber>");		
		
		if(data.referenceNumber == null || data.referenceNumber.length() == 0)
		{
			Random r = new Random();
			
			// Each part ranges from 0 to 99999998, and the concatenation is not zero-padded, so
			// lengths vary; for example, 42 and 1234567 give "421234567".
			int a = r.nextInt(99999999);
			int b = r.nextInt(99999999);
			
			data.referenceNumber = String.valueOf(a) + String.valueOf(b);
		}
		
		sb.append(data.referenceNumber);
		sb.append("</ReferenceNumber>\r\n        <TicketNumber>");
		
		if(data.ticketNumber == null || data.ticketNumber.length() == 0)
		{
			Random ran = new Random();
			// Yields 0 to 999998 as an unpadded decimal string.
			data.ticketNumber = String.valueOf(ran.nextInt(999999));
		}
		
		sb.append(data.ticketNumber);
		sb.append("</TicketNumber>\r\n        <MarketCode>");
		
		if(eCommerce)
		{
			data.marketCode = MARKET_CODE.MARKET_CODE_ECOMMERCE;
		}
		
		// The field is used without a null check, so marketCode, and likewise the terminal,
		// environment, card-present, input and cardholder codes below, must be non-null on the
		// non-e-commerce path.
		sb.append(data.marketCode.ordinal());
		sb.append("</MarketCode>\r\n");	
		
		// The flag is the inverse of the field: declinePartial = true sends 0, and false sends 1.
		if(data.declinePartial)
		{
			sb.append("        <PartialApprovedFlag>0</PartialApprovedFlag>\r\n");
		}
		else
		{
			sb.append("        <PartialApprovedFlag>1</PartialApprovedFlag>\r\n");
		}
		
		// E-commerce always sends both duplicate flags; otherwise each flag is sent only when its
		// field is true, and left out when false.
		if(data.duplicateCheckDisable || eCommerce)
		{
			sb.append("        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
		}
		
		if(data.duplicateOverride || eCommerce)
		{
			sb.append("        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
		}
		
		sb.append("        <PaymentType>0</PaymentType>\r\n");	
		
		if(eCommerce)
		{
			sb.append("        <SubmissionType>2</SubmissionType>\r\n");
		}
		else
		{
			sb.append("        <SubmissionType>0</SubmissionType>\r\n");
		}
		
		sb.append("        <NetworkTransactionID></NetworkTransactionID>\r\n    </Transaction>\r\n    <Terminal>\r\n        <TerminalID>");
		
		if(data.terminalID == null || data.terminalID.length() == 0)
		{
			data.terminalID = "0001";
		}
		
		sb.append(data.terminalID);
		sb.append("</TerminalID>\r\n        <TerminalType>");
		
		if(eCommerce)
		{
			data.terminalType = TERMINAL_TYPE.TERMINAL_TYPE_ECOMMERCE;
		}
		
		sb.append(data.terminalType.ordinal());
		sb.append("</TerminalType>\r\n        <TerminalCapabilityCode>");
		
		if(eCommerce)
		{
			data.terminalCapabilityCode = TERMINAL_CAPABILITY_CODE.TERMINAL_CAPABILITY_CODE_KEY_ENTERED;
		}
		
		sb.append(data.terminalCapabilityCode.ordinal());
		sb.append("</TerminalCapabilityCode>\r\n        <TerminalEnvironmentCode>");
		
		if(eCommerce)
		{
			sb.append(TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_ECOMMERCE.ordinal());
		}
		else if(isCTLS)
		{
			sb.append(TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED.ordinal());
		}
		else
		{
			sb.append(data.terminalEnvironmentCode.ordinal());
		}		
		
		sb.append("</TerminalEnvironmentCode>\r\n        <CardPresentCode>");		
		sb.append(data.cardPresentCode.ordinal());
		sb.append("</CardPresentCode>\r\n        <CVVPresenceCode>0</CVVPresenceCode>\r\n        <CardInputCode>");
		
		// Precedence: e-commerce is manual keyed, track data is a contactless magstripe read, and
		// the contactless flag is a contactless chip read; only after those does the caller's
		// cardInputCode count.
		if(eCommerce)
		{
			sb.append(CARD_INPUT_CODE.CARD_INPUT_CODE_MANUAL_KEYED.ordinal());
		}
		else if(data.emvDataTrack1 != null && data.emvDataTrack1.length() > 0)
		{
			sb.append(CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ.ordinal());
		}
		else if(isCTLS)
		{		
			sb.append(CARD_INPUT_CODE.CARD_INPUT_CODE_CONTACTLESS_CHIP_READ.ordinal());		
		}
		else
		{
			sb.append(data.cardInputCode.ordinal());
		}
		
		sb.append("</CardInputCode>\r\n        <CardholderPresentCode>");
		
		if(eCommerce)
		{
			data.cardHolderPresent = CARD_HOLDER_PRESENT_CODE.CARD_HOLDER_PRESENT_CODE_ECOMMERCE;
		}
		
		sb.append(data.cardHolderPresent.ordinal());
		sb.append("</CardholderPresentCode>\r\n");
		
		if(eCommerce)
		{
			sb.append("        <MotoECICode>7</MotoECICode>\r\n");
		}
		else
		{
			sb.append("        <MotoECICode>1</MotoECICode>\r\n");
		}		
		
		StringBuilder sb2 = new StringBuilder();
		
		// A non-zero return leaves the version empty, so the request is still built, with an empty
		// TerminalEMVKernelVersion element.
		int ret2 = device.emv_getEMVKernelVersion(sb2);
		
		
		UMLog.i("worldPayXML", "sb2 = " + sb2.toString());
		
		String kernelVer1 = "";
		
		if(ret2 == 0)
		{
			kernelVer1 = sb2.toString();				
		}
		
		UMLog.i("worldPayXML", "kernelVer1 = " + kernelVer1);
		
		String kernelVer2 = "";
		
		if(kernelVer1 != null)
		{
			kernelVer2 = kernelVer1;
		}
		
		// Keep the part from the digit before the first '.' on, prefixed with "V"
		if(kernelVer2.length() > 0)
		{
			int pos = kernelVer2.indexOf('.');
			
			// Requiring pos > 0 keeps substring(pos-1) in range. For example, "Kernel 1.00.037"
			// has its first '.' at index 8, so the text from index 7 gives "V1.00.037". A version
			// with no '.' or a leading '.' passes through unchanged.
			if(pos > 0)
			{
				kernelVer2 = "V" + kernelVer2.substring(pos-1);		
			}
		}
		
		UMLog.i("worldPayXML", "kernelVer2 = " + kernelVer2);
		
		sb.append("        <TerminalEMVKernelVersion>");
		sb.append(kernelVer2);
		sb.append("</TerminalEMVKernelVersion>\r\n        <TerminalModel>VP3300</TerminalModel>\r\n        <TerminalPinCapability>2</TerminalPinCapability>\r\n");		
		
		sb.append("    </Terminal>\r\n    <ExtendedParameters></ExtendedParameters>\r\n");
		
		if(data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE ||
				data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH ||
				data.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START)
			{
				sb.append("</CreditCardSale>\r\n");		
			}
			else
			{
				sb.append("</CreditCardAuthorization>\r\n");
			}
		
		ret = sb.toString();		
		return ret;
	}
	
	/**
	 * Sends the request unchanged and returns the reindented reply, or "" on any failure; timeout
	 * is used as milliseconds for both connecting and reading.
	 */
	public String postToWorldPay(boolean cert, String request, int timeout, boolean useSSL)
	{	
		// cert = true selects the certification hosts
		// useSSL = true selects the services host instead of the transaction host
		
		String response = "";
		String url = "";
		
		if(cert)
		{
			if(useSSL)
			{
				url = "https://certservices.elementexpress.com";
			}
			else
			{
				url = "https://certtransaction.elementexpress.com";				
			}
		}
		else
		{
			if(useSSL)
			{
				url = "https://services.elementexpress.com";
			}
			else
			{
				url = "https://transaction.elementexpress.com";
			}
		}
		
		// A failed post returns "", which PrettyXml also turns into "", so the caller sees the
		// same empty result for both failures.
		response = postXMLData(url, request, timeout);
		
		response = PrettyXml(response);
		
		return response;
	}
	
	/**
	 * POSTs the request encoded as UTF-8 with text/xml headers, then reads the whole reply in
	 * 2048-byte chunks and decodes it with the platform default charset. Any exception is logged
	 * and gives "", and the finally block always closes both streams and disconnects.
	 */
	private String postXMLData(String url, String request, int timeout)
	{			
		HttpURLConnection con = null;
		InputStream is = null;		
		OutputStream os = null;
		String response = "";
		UMLog.i("postXMLData", "url: " + url);
		
		try
		{
			UMLog.i("postXMLData", "Open HttpURLConnection");
			
			con = (HttpURLConnection) (new URL(url).openConnection());
			
			UMLog.i("postXMLData", "Set Timeout");
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			
			UMLog.i("postXMLData", "setDoOutput and Post");
			con.setDoOutput(true);
			con.setUseCaches(true);
			con.setRequestMethod("POST");
			
			
			UMLog.i("postXMLData", "setRequestProperty");
			con.setRequestProperty("Accept", "text/xml");
			con.setRequestProperty("Content-Type", "text/xml");
			
			
			UMLog.i("postXMLData", "getOutputStream");
			os = con.getOutputStream();
			
			UMLog.i("postXMLData", "getBytes and write");
			os.write(request.getBytes("UTF-8"));
			os.flush();
			// The body has to be fully written and closed before getInputStream, because that call
			// sends the request and waits for the reply.
			os.close();
			
			UMLog.i("postXMLData", "getInputStream and read");
			is = con.getInputStream();
			byte[] b = new byte[2048];
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			
			int read;
			while ((read = is.read(b)) != -1)
			{
				sb.write(b, 0, read);
			}
			
			is.close();
			response = sb.toString();
			
			UMLog.i("postXMLData", "response: " + response);
		}
		catch(Exception e)
		{
			UMLog.i("postXMLData exception", "response: " + null);
			UMLog.i("Exception Info", e.getMessage());
			UMLog.i("Exception Info", e.toString());
			response = "";
		}
		finally
		{
			try { if(os != null) os.close(); } catch(Exception e) {}
			try { if(is != null) is.close(); } catch(Exception e) {}
			if(con != null) con.disconnect();
		}
		return response;
	}
	
	/**
	 * Returns -1 when the URL is empty, when any step throws, or when the reply is empty.
	 * Otherwise it returns 1 if the reply contains the success token and 0 if it does not. No
	 * request body is written, so the POST is sent empty.
	 */
	private int checkLicense(String url, int timeout)
	{	
		int ret = -1;		
		HttpURLConnection con;
		InputStream is;		
		String response = "";		
		
		if(url.length() <= 0)
			return ret;
		
		try
		{
			con = (HttpURLConnection) (new URL(url).openConnection());
			
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			
			con.setDoOutput(true);
			con.setUseCaches(true);
			con.setRequestMethod("POST");
			
			con.setRequestProperty("Accept", "text/xml");
			con.setRequestProperty("Content-Type", "text/xml");
			
			is = con.getInputStream();
			byte[] b = new byte[2048];
			StringBuilder sb = new StringBuilder();
			
			int read;
			while ((read = is.read(b)) != -1)
			{
				// Each chunk is decoded separately with the platform default charset before being
				// appended.
				sb.append(new String(b, 0, read));
			}
			
			is.close();
			response = sb.toString();
			
			UMLog.i("checkLicense", "response: " + response);
			
			if(response.length() > 0)
			{		
				ret = response.contains("RETURN_CODE_DO_SUCCESS") ? 1 : 0;
			}			
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
}
