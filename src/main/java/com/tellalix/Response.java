package com.tellalix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a response message returned from the CardEaseXML Web Service API.
 * 
 */
public class Response implements Serializable {

	/**
	 * This class holds the fields parsed from one response. The instance is filled in place by
	 * parseResponseXML, so fields not present in the XML keep their constructor defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String m_paymentProviderErrorCode;
	private String m_paymentProviderErrorDescription;
	
	private String m_addressResponseData;
	private VerificationResult m_addressResult;
	private String m_amountOnlineApproved;
	private String m_acquirerResponseCode;
	private String m_authCode;
	private AuthorisationEntity m_authorisationEntity;
	private String m_cardEaseReference;
	private String m_cardHash;
	private String m_cardReference;
	private String m_cardScheme;
	private String m_cardSchemeId;
	private String m_cardSchemeAccountType;
	private ArrayList<CardToken> m_cardTokens;
	private Name m_cardHolderName;
	private String m_cscResponseData;
	private VerificationResult m_cscResult;
	private CurrencyData m_currencyData;
	private boolean m_doNotReauthorize;
	private String m_doNotReauthorizeReason;
	private boolean m_duplicate;
	private List<Error> m_errors;
	private String m_expiryDate;
	private String m_expiryDateFormat;
	private List<ExtendedProperty> m_extendedProperties;
	private Boolean m_fallforwardToContact;
	private List<CertificationAuthority> m_iccCertificationAuthorities;
	private boolean m_iccPublicKeyClearExisting;
	private String m_iccPublicKeyContent;
	private boolean m_iccPublicKeyReplaceExisting;
	private String m_iccPublicKeyType;
	private List<ICCTag> m_iccTags;
	private String m_iccType;
	private String m_issueNumber;
	private String m_localDateTime;
	private String m_localDateTimeFormat;
	private String m_transactionId;
	private Boolean m_onlinePinRequired;
	private String m_originatingIPAddressCity;
	private String m_originatingIPAddressContinent;
	private String m_originatingIPAddressContinentAlpha2;
	private String m_originatingIPAddressCountry;
	private String m_originatingIPAddressCountryAlpha2;
	private String m_originatingIPAddressCountryCode;
	private boolean m_originatingIPAddressIsBlackListed;
	private boolean m_originatingIPAddressIsKnownProxy;
	private String m_originatingIPAddressRegion;
	private String m_originatingIPAddressRegionCode;
	private String m_originatingIPAddressZipCode;
	private String m_par;
	private String m_pan;
	private FundingCard m_fundingCard;
	private ResultCode m_resultCode;
	private String m_startDate;
	private String m_startDateFormat;
	private Boolean m_3DSecureRequired;
	private String m_userReference;
	private String m_utc;
	private String m_utcFormat;
	private String m_voiceReferralTelephoneNumber;
	private String m_zipCodeResponseData;
	private VerificationResult m_zipCodeResult;
	private String m_customerVaultId;
	
	/**
	 * Initialises a new instance of the Response class.
	 */
	protected Response() {
		// The verification results, the authorisation entity and the result code start as Empty
		// rather than null. The lists start empty and the cardholder name starts with empty parts,
		// so callers can use them without null checks. m_cardTokens, m_fundingCard and
		// m_currencyData are the exceptions and stay null until parsed.
		m_addressResponseData = null;
		m_addressResult = VerificationResult.Empty;
		m_amountOnlineApproved = null;
		m_acquirerResponseCode = null;
		m_authCode = null;
		m_authorisationEntity = AuthorisationEntity.Empty;
		m_cardEaseReference = null;
		m_cardHash = null;
		m_cardReference = null;
		m_cardScheme = null;
		m_cardSchemeId = null;
		m_cardSchemeAccountType = null;
		m_cardTokens = null;
		m_cardHolderName = new Name();
		m_cscResponseData = null;
		m_cscResult = VerificationResult.Empty;
		m_currencyData = null;
		m_doNotReauthorize = false;
		m_doNotReauthorizeReason = null;
		m_duplicate = false;
		// Each getter for a list returns this instance's own list, so changes made by a caller are
		// seen by this object as well.
		m_errors = new ArrayList<Error>();
		m_expiryDate = null;
		m_expiryDateFormat = null;
		m_extendedProperties = new ArrayList<ExtendedProperty>();
		// Boxed flags start as false, not null, so their getters return null only if a later
		// assignment stores null.
		m_fallforwardToContact = false;
		m_iccCertificationAuthorities = new ArrayList<CertificationAuthority>();
		m_iccPublicKeyClearExisting = false;
		m_iccPublicKeyContent = null;
		m_iccPublicKeyReplaceExisting = false;
		m_iccPublicKeyType = null;
		m_iccTags = new ArrayList<ICCTag>();
		m_iccType = null;
		m_issueNumber = null;
		m_localDateTime = null;
		m_localDateTimeFormat = null;
		m_transactionId = null;
		m_onlinePinRequired = false;
		m_originatingIPAddressCity = null;
		m_originatingIPAddressContinent = null;
		m_originatingIPAddressContinentAlpha2 = null;
		m_originatingIPAddressCountry = null;
		m_originatingIPAddressCountryAlpha2 = null;
		m_originatingIPAddressCountryCode = null;
		m_originatingIPAddressIsBlackListed = false;
		m_originatingIPAddressIsKnownProxy = false;
		m_originatingIPAddressRegion = null;
		m_originatingIPAddressRegionCode = null;
		m_originatingIPAddressZipCode = null;
		m_par = null;
		m_pan = null;
		m_fundingCard = null;
		m_resultCode = ResultCode.Empty;
		m_startDate = null;
		m_startDateFormat = null;
		m_3DSecureRequired = false;
		m_userReference = null;
		m_utc = null;
		m_utcFormat = null;
		m_voiceReferralTelephoneNumber = null;
		m_zipCodeResponseData = null;
		m_zipCodeResult = VerificationResult.Empty;
		m_customerVaultId = null;
	}

	/**
	 * Gets the response data for the address verification result, if applicable.
	 * @return the response data for the address verification result, if applicable, otherwise null.
	 */
	public String getAddressResponseData() {
		return m_addressResponseData;
	}

	/**
	 * Gets the address verification result, or Empty if not applicable.
	 * @return the address verification result, or Empty if not applicable.
	 */
	public VerificationResult getAddressResult() {
		return m_addressResult;
	}

	/**
	 * Retrieves the value of a named attribute.
	 * @param node specifies the node to be checked for the specified attribute.
	 * @param attributeName specifies the name of the attribute.
	 * @return the attribute value, or null if not found.
	 */
	private static String getAttribute(final Node node, final String attributeName) {
		// Non-element nodes have no attribute map, and getAttributes returns null for them. This
		// lets callers pass any child node without checking its type first.
		final NamedNodeMap attributes = node.getAttributes();
		if (attributes == null || (attributes.getLength() == 0)) return null;

		final Node attribute = attributes.getNamedItem(attributeName);
		if (attribute == null) return null;

		return attribute.getNodeValue();
	}

	/**
	 * Gets the amount approved during the online authorisation request (if applicable). Note: the approved amount can differ from the requested amount, if only a part of the
	 * transaction was authorised.
	 * @return the authorised amount, if applicable, otherwise null.
	 */
	public String getAmountOnlineApproved() {
		return m_amountOnlineApproved;
	}

	/**
	 * Gets the acquirer response code for the invoked operation status, or null if not applicable.
	 * @return the acquirer response code for the invoked operation status, or null if not applicable.
	 */
	public String getAcquirerResponseCode() {
		return m_acquirerResponseCode;
	}
	
	/**
	 * Gets the authorisation code returned by the payment processor.
	 * @return the authorisation code returned by the payment processor, or null if no authorisation code is returned by the payment processor.
	 */
	public String getAuthCode() {
		return m_authCode;
	}

	/**
	 * Gets the Authorisation Entity for the transaction, or Empty if not applicable.
	 * @return the Authorisation Entity for the transaction, or Empty if not applicable.
	 */
	public AuthorisationEntity getAuthorisationEntity() {
		return m_authorisationEntity;
	}

	/**
	 * Gets the CardEase reference.
	 * @return the CardEase reference, or null if not applicable.
	 */
	public String getCardEaseReference() {
		return m_cardEaseReference;
	}

	/**
	 * Gets the card hash, if applicable.
	 * @return the card hash, if applicable, otherwise null.
	 */
	public String getCardHash() {
		return m_cardHash;
	}

	/**
	 * Gets the card reference key, which uniquely identifies this credit or debit card and can be used in future transactions, if applicable.
	 * @return the card reference key if applicable, otherwise null.
	 */
	public String getCardReference() {
		return m_cardReference;
	}

	/**
	 * Gets the card scheme, or null when it is not applicable.
	 * @return the card scheme, or null when it is not applicable.
	 */
	public String getCardScheme() {
		return m_cardScheme;
	}

	/**
	 * Gets the Card Scheme ID.
	 * @return the Card Scheme ID or a numeric card brand identifier if applicable, otherwise null.
	 */
	public String getCardSchemeId() {
		return m_cardSchemeId;
	}

	/**
	 * Gets the Card Scheme Account Type.
	 * @return the Card Scheme Account Type a card account type, applicable to cards where several accounts are linked to the card.
	 */
	public String getCardSchemeAccountType() {
		return m_cardSchemeAccountType;
	}

	/**
     * Gets the Card Token(s).
     * @return A list of card tokens, where one or more are present, or null.
     */
    public ArrayList<CardToken> getCardTokens() {
        return m_cardTokens;
    }
	
	/**
	 * Gets the cardholder name, with empty parts if no name was returned.
	 * @return the cardholder name.
	 */
	public Name getCardHolderName() {
		return m_cardHolderName;
	}

	/**
	 * Gets the response data for the CSC verification, if applicable.
	 * @return the response data for the CSC verification, if applicable, otherwise null.
	 */
	public String getCSCResponseData() {
		return m_cscResponseData;
	}

	/**
	 * Gets the Card Security Code (CSC) verification result, or Empty if not applicable.
	 * @return the CSC verification result, or Empty if not applicable.
	 */
	public VerificationResult getCSCResult() {
		return m_cscResult;
	}

	/**
	 * Gets the currency data, or null if not applicable.
	 * @return the currency data, or null if not applicable.
	 */
	public CurrencyData getCurrencyData() {
		return m_currencyData;
	}

	/**
	 * Returns TRUE if a reauthorization is not required.
	 * If this value is not set, this implies to reauthorize is permitted.
	 * @return TRUE if a reauthorization is not required.
	 */
	public boolean getDoNotReauthorize() {
		return m_doNotReauthorize;
	}

	/**
	 * Returns the reason reauthorization is not required.
	 * @return the reason reauthorization is not required.
	 */
	public String getDoNotReauthorizeReason() {
		return m_doNotReauthorizeReason;
	}

	/**
	 * Gets the duplicate flag.
	 * @return TRUE if the transaction is a duplicate, or false otherwise.
	 */
	public boolean getDuplicate() {
		return m_duplicate;
	}

	/**
	 * Gets the list of errors, or an empty list if not applicable.
	 * @return the list of errors, or an empty list if not applicable.
	 */
	public List<Error> getErrors() {
		return m_errors;
	}

	/**
	 * Gets the expiry date of the card.
	 * @return the expiry date of the card in the format specified by getExpiryDateFormat, otherwise null.
	 */
	public String getExpiryDate() {
		return m_expiryDate;
	}

	/**
	 * Gets the format of the expiry date of the card as returned by getExpiryDate.
	 * @return the format of the expiry date of the card as returned by getExpiryDate, otherwise null.
	 */
	public String getExpiryDateFormat() {
		return m_expiryDateFormat;
	}

	/**
	 * Gets the list of Extended Properties, or the empty list if not applicable.
	 * @return the list of Extended Properties, or the empty list if not applicable.
	 */
	public List<ExtendedProperty> getExtendedProperties() {
		return m_extendedProperties;
	}

	/**
	 * Gets the Fallforward To Contact flag. This indicates whether the payment can be submitted as a contact chip transaction (with the
	 * same transaction details).
	 * @return TRUE if the payment can be submitted as a contact chip transaction, or FALSE if not or if not applicable.
	 */
	public Boolean getFallfowardToContact() {
		return m_fallforwardToContact;
	}

	/**
	 * Gets the certification authorities.
	 * @return the certification authorities, or an empty list if not applicable.
	 */
	public List<CertificationAuthority> getICCCertificationAuthorities() {
		return m_iccCertificationAuthorities;
	}

	/**
	 * Gets the flag indicating whether existing ICC public keys should be cleared.
	 * @return TRUE if existing ICC public keys should be cleared, or FALSE if not.
	 */
	public boolean getICCPublicKeyClearExisting() {
		return m_iccPublicKeyClearExisting;
	}

	/**
	 * Gets the ICC public key content.
	 * @return the ICC public key content, or null if not applicable.
	 */
	public String getICCPublicKeyContent() {
		return m_iccPublicKeyContent;
	}

	/**
	 * Gets the flag indicating whether existing ICC public keys should be replaced.
	 * @return TRUE if existing ICC public keys should be replaced, or FALSE if not.
	 */
	public boolean getICCPublicKeyReplaceExisting() {
		return m_iccPublicKeyReplaceExisting;
	}

	/**
	 * Gets the ICC public key type.
	 * @return the ICC public key type, or null if not applicable.
	 */
	public String getICCPublicKeyType() {
		return m_iccPublicKeyType;
	}

	/**
	 * Gets the ICC tags, or an empty list if not applicable.
	 * @return the ICC tags, or an empty list if not applicable.
	 */
	public List<ICCTag> getICCTags() {
		return m_iccTags;
	}

	/**
	 * Gets the ICC type.
	 * @return the ICC type, or null if not applicable.
	 */
	public String getICCType() {
		return m_iccType;
	}

	/**
	 * Gets the card issue number.
	 * @return the card issue number, or null if not applicable.
	 */
	public String getIssueNumber() {
		return m_issueNumber;
	}

	/**
	 * Gets the local date and time of the response message, or null if not applicable.
	 * @return the local date and time of the response message, or null if not applicable.
	 */
	public String getLocalDateTime() {
		return m_localDateTime;
	}

	/**
	 * Gets the format of the local date and time value, or null if not applicable.
	 * @return the format of the local date and time value, or null if not applicable.
	 */
	public String getLocalDateTimeFormat() {
		return m_localDateTimeFormat;
	}

	/**
	 * Returns the unique gateway transaction ID assigned by CardEase to the transaction.
	 * @return the unique gateway transaction ID assigned by CardEase to the transaction.
	 */
	public String getTransactionId() {
		return m_transactionId;
	}

	/**
	 * Gets the originating IP address city, or null if not applicable.
	 * @return the originating IP address city, or null if not applicable.
	 */
	public String getOriginatingIPAddressCity() {
		return m_originatingIPAddressCity;
	}

	/**
	 * Gets the originating IP address continent, or null if not applicable.
	 * @return the originating IP address continent, or null if not applicable.
	 */
	public String getOriginatingIPAddressContinent() {
		return m_originatingIPAddressContinent;
	}

	/**
	 * Gets the originating IP address two-digit continent abbreviation, or null if not applicable.
	 * @return the originating IP address two-digit continent abbreviation, or null if not applicable.
	 */
	public String getOriginatingIPAddressContinentAlpha2() {
		return m_originatingIPAddressContinentAlpha2;
	}

	/**
	 * Gets the originating IP address country, or null if not applicable.
	 * @return the originating IP address country, or null if not applicable.
	 */
	public String getOriginatingIPAddressCountry() {
		return m_originatingIPAddressCountry;
	}

	/**
	 * Gets the originating IP address two-digit country abbreviation, if possible
	 * @return the originating IP address two-digit country abbreviation, if determined by the response message, otherwise null.
	 */
	public String getOriginatingIPAddressCountryAlpha2() {
		return m_originatingIPAddressCountryAlpha2;
	}

	/**
	 * Gets the originating IP address country code, if possible.
	 * @return the originating IP address country code, if determined by the response message, otherwise null.
	 */
	public String getOriginatingIPAddressCountryCode() {
		return m_originatingIPAddressCountryCode;
	}

	/**
	 * Gets the originating IP address black listed flag. This indicates whether the IP address can be found on the black list.
	 * @return TRUE if the IP address is black listed, or FALSE if it is not.
	 */
	public boolean getOriginatingIPAddressIsBlackListed() {
		return m_originatingIPAddressIsBlackListed;
	}

	/**
	 * Gets the originating IP address known proxy flag.
	 * @return TRUE if the IP address is a known proxy, or FALSE if not.
	 */
	public boolean getOriginatingIPAddressIsKnownProxy() {
		return m_originatingIPAddressIsKnownProxy;
	}

	/**
	 * Gets the originating IP address region, or null if not applicable.
	 * @return the originating IP address region, or null if not applicable.
	 */
	public String getOriginatingIPAddressRegion() {
		return m_originatingIPAddressRegion;
	}

	/**
	 * Gets the originating IP address region code, or null if not applicable.
	 * @return the originating IP address region code, or null if not applicable.
	 */
	public String getOriginatingIPAddressRegionCode() {
		return m_originatingIPAddressRegionCode;
	}

	/**
	 * Gets the originating IP address ZIP code, or null if not applicable.
	 * @return the originating IP address ZIP code, or null if not applicable.
	 */
	public String getOriginatingIPAddressZipCode() {
		return m_originatingIPAddressZipCode;
	}

	/**
     * The card PAR (Payment Account Reference).
     * @return a string, if applicable, otherwise null.
     */
	public String getPAR() {
        return m_par;
    }

	/**
     * The card PAN as returned in the response.
     * @return a string, if applicable, otherwise null.
     */
	public String getPAN() {
        return m_pan;
    }

	/**
     * Gets the Funding Card information.
     * @return Funding Card information, or null.
     */
    public FundingCard getFundingCard() {
        return m_fundingCard;
    }
	
	/**
	 * Gets the result code.
	 * @return the result code.
	 */
	public ResultCode getResultCode() {
		return m_resultCode;
	}

	/**
	 * Gets the start date of the card.
	 * @return the start date of the card in the format specified by getStartDateFormat, or null if not applicable.
	 */
	public String getStartDate() {
		return m_startDate;
	}

	/**
	 * Gets the format of the start date of the card, as returned by getStartDate, or null if not applicable.
	 * @return the format of the start date of the card, as returned by getStartDate, or null if not applicable.
	 */
	public String getStartDateFormat() {
		return m_startDateFormat;
	}

	/**
	 * Retrieves the TEXT node value of the specified node, if present.
	 * @param node specifies the node to be checked for the TEXT content.
	 * @return the node's TEXT content, or null if not present.
	 */
	private static String getTextContent(final Node node) {
		// Only direct children of type TEXT_NODE are read, and only the first one. For a leaf
		// element such as <AuthCode>123</AuthCode>, the result is "123". For an element with child
		// elements, it is whatever whitespace comes before the first child. CDATA sections have
		// their own node type and are never returned. An element with no children gives null, not
		// "".
		final NodeList children = node.getChildNodes();
		if (children == null || (children.getLength() == 0)) return null;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) return child.getNodeValue();
		}
		return null;
	}

	/**
	 * Gets the Online Pin Required flag.
	 * @return TRUE if an online PIN is required, or FALSE if not.
	 */
	public Boolean getOnlinePinRequired() {
		return m_onlinePinRequired;
	}

	/**
	 * Gets the Three D Secure Required flag.
	 * @return TRUE meaning the request requires a three D Secure result in order to proceed, or FALSE if not.
	 */
	public Boolean getThreeDSecureRequired() {
		return m_3DSecureRequired;
	}

	/**
	 * Gets the user reference or ECR number.
	 * @return the user reference or ECR number, if applicable, otherwise null.
	 */
	public String getUserReference() {
		return m_userReference;
	}

	/**
	 * Gets the UTC date and time of the response, or null if not applicable.
	 * @return the UTC date and time of the response, or null if not applicable.
	 */
	public String getUTC() {
		return m_utc;
	}

	/**
	 * Gets the format of the UTC date and time value, or null if not applicable.
	 * @return the format of the UTC date and time value, or null if not applicable.
	 */
	public String getUTCFormat() {
		return m_utcFormat;
	}

	/**
	 * Gets the Voice Referral telephone number, or null if not applicable, or not specified in the request.
	 * @return the Voice Referral telephone number, or null if not applicable, or not specified in the request.
	 */
	public String getVoiceReferralTelephoneNumber() {
		return m_voiceReferralTelephoneNumber;
	}

	/**
	 * Gets the response data for the ZIP code verification, if applicable.
	 * @return the response data for the ZIP code verification, if applicable, otherwise null.
	 */
	public String getZipCodeResponseData() {
		return m_zipCodeResponseData;
	}

	/**
	 * Gets the ZIP code verification result, or Empty if not applicable.
	 * @return the ZIP code verification result, or Empty if not applicable.
	 */
	public VerificationResult getZipCodeResult() {
		return m_zipCodeResult;
	}
	
	/**
     * Gets the payment provider error code where result code is
     * PaymentProviderError.
     * 
     * @return the Error code string.
     */
    public String getPaymentProviderErrorCode() {
        return m_paymentProviderErrorCode;
    }

    /**
     * Gets the payment provider error description where result code is
     * PaymentProviderError.
     * 
     * @return the Error description string.
     */
    public String getPaymentProviderErrorDescription() {
        return m_paymentProviderErrorDescription;
    }
    
    /**
     * Gets the customer vault ID.
     * 
     * @return the customer vault ID.
     */
    public String getCustomerVaultId() {
        return m_customerVaultId;
    }	

	/**
	 * Parses an AdditionalVerification element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param root the root element of a parsed XML response.
	 */
	private void parseAdditionalVerfication(final Element root) {
		final NodeList additionalVerificationNodes = root.getElementsByTagName("AdditionalVerification");
		if (additionalVerificationNodes == null || (additionalVerificationNodes.getLength() == 0)) return;

		// Only the first AdditionalVerification element is read. The raw attribute is stored
		// beside each parsed result and is null when absent.
		final NodeList children = additionalVerificationNodes.item(0).getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			final String nodeName = child.getNodeName().toUpperCase();

			if (nodeName.equals("ADDRESS")) {
				m_addressResult = VerificationResult.parse(getTextContent(child));
				m_addressResponseData = getAttribute(child, "raw");
			} else if (nodeName.equals("ZIP")) {
				m_zipCodeResult = VerificationResult.parse(getTextContent(child));
				m_zipCodeResponseData = getAttribute(child, "raw");
			} else if (nodeName.equals("CSC")) {
				m_cscResult = VerificationResult.parse(getTextContent(child));
				m_cscResponseData = getAttribute(child, "raw");
			}
		}
	}

	/**
	 * Parses a CardDetails element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param root the root element of a parsed XML response.
	 */
	private void parseCardDetails(final Element root) {
		final NodeList cardDetailsNodes = root.getElementsByTagName("CardDetails");
		if (cardDetailsNodes == null || (cardDetailsNodes.getLength() == 0)) return;

		final NodeList children = cardDetailsNodes.item(0).getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			final String nodeName = child.getNodeName().toUpperCase();

			// Child names are compared in upper case, so CardReference, cardreference and
			// CARDREFERENCE are all accepted. Text nodes are named "#text" and match no branch.
			if (nodeName.equals("CARDREFERENCE")) {
				m_cardReference = getTextContent(child);
			} else if (nodeName.equals("CARDHASH")) {
                m_cardHash = getTextContent(child);
			} else if (nodeName.equals("PAN")) {
			    m_pan = getTextContent(child);
            } else if (nodeName.equals("PAR")) {
                m_par = getTextContent(child);
            } else if (nodeName.equals("EXPIRYDATE")) {
				// The format attribute and the value are read separately, so either one can be
				// null when the other is present.
				m_expiryDateFormat = getAttribute(child, "format");
				m_expiryDate = getTextContent(child);
			} else if (nodeName.equals("STARTDATE")) {
				m_startDateFormat = getAttribute(child, "format");
				m_startDate = getTextContent(child);
			} else if (nodeName.equals("ISSUENUMBER")) {
				m_issueNumber = getTextContent(child);
			} else if (nodeName.equals("CARDSCHEME")) {
				final NodeList cardSchemeChildren = child.getChildNodes();
				// A CardScheme with no child nodes is skipped entirely, so its id and accountType
				// attributes are not read in that case.
				if (cardSchemeChildren == null || (cardSchemeChildren.getLength() == 0)) continue;
				
				final String schemeId = getAttribute(child, "id");
    	        // An empty or missing attribute leaves the earlier value in place, null after
    	        // construction, rather than storing "".
    	        if (schemeId != null && !schemeId.isEmpty()) {
    	        	m_cardSchemeId = schemeId;
                }
    	        
    	        final String schemeAccountType = getAttribute(child, "accountType");
    	        if (schemeAccountType != null && !schemeAccountType.isEmpty()) {
    	        	m_cardSchemeAccountType = schemeAccountType;
                }

				// If several Description children are present, the last one wins.
				for (int j = 0; j < cardSchemeChildren.getLength(); ++j) {
					final Node cardSchemeChild = cardSchemeChildren.item(j);
					if (!cardSchemeChild.getNodeName().toUpperCase().equals("DESCRIPTION")) continue;

					m_cardScheme = getTextContent(cardSchemeChild);
				}
			}	else if (nodeName.equals("CONTACT")) {
				parseContactFields(child);
			} else if (nodeName.equals("ICC")) {
			    parseICCTags(child);
            } else if (nodeName.equals("FUNDINGCARD")) {
                parseFundingCard(child);
            } else if (nodeName.equals("CARDTOKENS")) {
                NodeList cardTokenChildren = child.getChildNodes();
                // The list is replaced each time a CardTokens element is met. m_cardTokens is null
                // when there is no such element, and an empty list when the element is present but
                // has no children.
                m_cardTokens = new ArrayList<CardToken>();
                
                // Every child node, including whitespace text between token elements, is passed
                // on. parseCardToken returns null only for a null node, so text nodes also become
                // tokens, with null alg and kid.
                for (int j = 0; j < cardTokenChildren.getLength(); ++j) {
                	final Node cardTokenChild = cardTokenChildren.item(j);
                	CardToken cardToken = parseCardToken(cardTokenChild);
                	if (cardToken != null) {
                		m_cardTokens.add(cardToken);
                	}
                }
            }
		}
	}
	
	/**
	 * Builds a card token from the alg and kid attributes and the text of a token node.
	 * @param node the token node, may be null.
	 * @return the card token, or null if the node is null.
	 */
	private CardToken parseCardToken(Node node) {
	    if (node == null) {
	        return null;
	    }
	    
	    String cardTokenAlg = getAttribute(node, "alg");
	    String cardTokenKid = getAttribute(node, "kid");
	    String cardTokenValue = getTextContent(node);

	    return new CardToken(cardTokenAlg, cardTokenKid, cardTokenValue);
	}
	
	/**
	 * Parses a FundingCard element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param cardDetailsChild the FundingCard node of the CardDetails element.
	 */
    private void parseFundingCard(Node cardDetailsChild) {
        NodeList fundingCardChildren = cardDetailsChild.getChildNodes();
        if (fundingCardChildren == null || (fundingCardChildren.getLength() == 0)) return;

        // The locals start as "" so that the isEmpty checks below can tell which parts were never
        // supplied.
        String cardReference = "";
        String cardHash = "";
        String pan = "";
        String expiryDate = "";
        String expiryDateFormat = ""; 
        ArrayList<CardToken> cardTokens = null;

        for (int i = 0; i < fundingCardChildren.getLength(); ++i) {
            final Node node = fundingCardChildren.item(i);
            final String nodeName = node.getNodeName().toUpperCase();

            if (nodeName.equals("CARDREFERENCE")) {
                cardReference = getTextContent(node);
            } else if (nodeName.equals("CARDHASH")) {
                cardHash = getTextContent(node);
            } else if (nodeName.equals("PAN")) {
                pan = getTextContent(node);
            } else if (nodeName.equals("EXPIRYDATE")) {
                expiryDateFormat = getAttribute(node, "format");
                expiryDate = getTextContent(node);
            } else if (nodeName.equals("CARDTOKENS")) {
                NodeList cardTokenChildren = node.getChildNodes();
                cardTokens = new ArrayList<CardToken>();
                
                for (int j = 0; j < cardTokenChildren.getLength(); ++j) {
                	final Node cardTokenChild = cardTokenChildren.item(j);
                	CardToken cardToken = parseCardToken(cardTokenChild);
                	if (cardToken != null) {
                		cardTokens.add(cardToken);
                	}
                }
            }	
        }

        // A FundingCard is built only when all five values are non-empty; otherwise m_fundingCard
        // keeps its previous value, null from the constructor. The token list may still be null
        // here when no CardTokens child was present.
        if (cardReference != null && !cardReference.isEmpty() && cardHash != null && !cardHash.isEmpty() && pan != null && !pan.isEmpty()
                && expiryDate != null && !expiryDate.isEmpty() && expiryDateFormat != null && !expiryDateFormat.isEmpty()) {
        	m_fundingCard = new FundingCard(cardReference, cardHash, pan, expiryDate, expiryDateFormat, cardTokens);
        }
    }

    
	/**
	 * Parses a CertificationAuthority element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param child the CertificationAuthority node of the ICCPublicKeys element.
	 */
	private void parseCertificationAuthority(final Node child) {
		final String description = getAttribute(child, "description");
		final String rid = getAttribute(child, "rid");

		// The authority is added to the list before its keys are parsed. parsePublicKey then adds
		// keys to this same object, so the list entry reflects them.
		final CertificationAuthority certificationAuthority = new CertificationAuthority(description, rid);
		m_iccCertificationAuthorities.add(certificationAuthority);

		final NodeList children = child.getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node grandChild = children.item(i);
			final String nodeName = grandChild.getNodeName().toUpperCase();
			if (nodeName.equals("PUBLICKEY")) parsePublicKey(grandChild, certificationAuthority);
		}
	}
	
	/**
	 * Parses an ExtendedPropertyList element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param node the ExtendedPropertyList node of the TransactionDetails element.
	 */
	private void parseExtendedPropertyList(Node node) {
		final NodeList children = node.getChildNodes();
		if (children == null || (children.getLength() == 0)) return;
		
		// Each child node becomes one ExtendedProperty, whatever its name. getAttribute returns
		// null for nodes that carry no attributes, such as text nodes.
		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			
			String id = getAttribute(child, "id");
			String value = getTextContent(child);
			
			m_extendedProperties.add(new ExtendedProperty(id, value));
		}
	}

	/**
	 * Parses ICCPublicKeys elements of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param root the root element of a parsed XML response.
	 */
	private void parseICCPublicKeys(final Element root) {
		final NodeList iccPublicKeysNodes = root.getElementsByTagName("ICCPublicKeys");
		if (iccPublicKeysNodes == null || (iccPublicKeysNodes.getLength() == 0)) return;

		// Only the first ICCPublicKeys element is read; any further ones are ignored.
		m_iccPublicKeyType = getAttribute(iccPublicKeysNodes.item(0), "type");
		m_iccPublicKeyContent = getAttribute(iccPublicKeysNodes.item(0), "content");
		// Boolean.valueOf(null) is false, so a missing clearexisting or replaceexisting attribute
		// reads as false.
		m_iccPublicKeyClearExisting = Boolean.valueOf(getAttribute(iccPublicKeysNodes.item(0), "clearexisting"));
		m_iccPublicKeyReplaceExisting = Boolean.valueOf(getAttribute(iccPublicKeysNodes.item(0), "replaceexisting"));

		final NodeList children = iccPublicKeysNodes.item(0).getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			if (child.getNodeName().toUpperCase().equals("CERTIFICATIONAUTHORITY")) parseCertificationAuthority(child);
		}
	}

	/**
	 * Parses a Contact element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param cardDetailsChild the Contact node of the CardDetails element.
	 */
	private void parseContactFields(Node cardDetailsChild) {
		// Every Name child of Contact is read in turn, so later Name elements overwrite parts set
		// by earlier ones. Parts a later Name omits keep their earlier values.
		for (int j = 0; j < cardDetailsChild.getChildNodes().getLength(); ++j) {
			final Node nameChild = cardDetailsChild.getChildNodes().item(j);
			if (!nameChild.getNodeName().toUpperCase().equals("NAME")) continue;

			for (int k = 0; k < nameChild.getChildNodes().getLength(); ++k) {
				final Node valueChild = nameChild.getChildNodes().item(k);
				final String nodeName = valueChild.getNodeName().toUpperCase();

				if (nodeName.equals("TITLE")) {
					// Unlike the helper above, the DOM getTextContent joins the text of all
					// descendants and returns "" for an empty element, so these name parts are
					// never null when the element is present.
					m_cardHolderName.setTitle(valueChild.getTextContent());
				} else if (nodeName.equals("FIRSTNAME")) {
					m_cardHolderName.setFirstName(valueChild.getTextContent());
				} else if (nodeName.equals("INITIALS")) {
					m_cardHolderName.setInitials(valueChild.getTextContent());
				} else if (nodeName.equals("LASTNAME")) {
					m_cardHolderName.setLastName(valueChild.getTextContent());
				}
			}
		}
	}

	/**
	 * Parses an ICC element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param cardDetailsChild the ICC node of the CardDetails element.
	 */
	private void parseICCTags(Node cardDetailsChild) {
		// The ICC type attribute is read even when the element has no children.
		m_iccType = getAttribute(cardDetailsChild, "type");

		NodeList children = cardDetailsChild.getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		// Every child node becomes an ICCTag without a name check. A tag without a type attribute
		// uses the two-argument constructor, so ICCTagValueType.parse never receives null here.
		for (int j = 0; j < children.getLength(); ++j) {
			final Node child = children.item(j);

			final String tagId = getAttribute(child, "tagid");
			final String type = getAttribute(child, "type");
			final String value = getTextContent(child);

			if (type == null) m_iccTags.add(new ICCTag(tagId, value));
			else m_iccTags.add(new ICCTag(tagId, ICCTagValueType.parse(type), value));
		}
	}

	/**
	 * Parses a PublicKey element of a parsed XML response and adds the resulting public key to the given certification authority.
	 * @param root the PublicKey node.
	 * @param certificationAuthority the certification authority the public key belongs to.
	 */
	private static void parsePublicKey(final Node root, final CertificationAuthority certificationAuthority) {
		final String index = getAttribute(root, "index");
		final String hash = getAttribute(root, "hash");
		final String hashAlgorithm = getAttribute(root, "hashalgorithm");

		// The key is attached before its fields are filled in. The setters below change the object
		// that the authority already holds.
		final PublicKey publicKey = new PublicKey(index, hash, hashAlgorithm);
		certificationAuthority.addPublicKey(publicKey);

		final NodeList children = root.getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);

			final String nodeName = child.getNodeName().toUpperCase();
			if (nodeName.equals("ALGORITHM")) {
				publicKey.setAlgorithm(getTextContent(child));
			} else if (nodeName.equals("MODULUS")) {
				publicKey.setModulus(getTextContent(child));
			} else if (nodeName.equals("EXPONENT")) {
				publicKey.setExponent(getTextContent(child));
			} else if (nodeName.equals("VALIDFROM")) {
				publicKey.setValidFromDate(getTextContent(child));
				publicKey.setValidFromDateFormat(getAttribute(child, "format"));
			} else if (nodeName.equals("VALIDTO")) {
				publicKey.setValidToDate(getTextContent(child));
				publicKey.setValidToDateFormat(getAttribute(child, "format"));
			}
		}
	}

	/**
	 * Parses an XML response and updates this instance's member variables to reflect the parsed data.
	 * @param responseXML the XML response to be parsed.
	 */
	protected void parseResponseXML(final String responseXML) throws CardEaseXMLResponseException {
		// The declared encoding is used only when find() locates this pattern in the text, which
		// holds for a response that carries an XML declaration. DOTALL lets the trailing
		// ".*" run across line breaks. When it matches, the string is re-encoded in the declared
		// charset so the bytes the parser decodes agree with the declaration.
		final Pattern charsetPattern = Pattern.compile("<[?]xml version=\"1.0\" encoding=\"(.*?)\".*[?]>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE); 
		final Matcher charsetMatcher = charsetPattern.matcher(responseXML);

		ByteArrayInputStream inputStream;

		if (charsetMatcher.find()) {
		    try {
                inputStream = new ByteArrayInputStream(responseXML.getBytes(charsetMatcher.group(1)));
            } catch (UnsupportedEncodingException e) {
                // A charset name that Java does not know ends parsing here, before any field of
                // this instance has been changed.
                throw new CardEaseXMLResponseException("Unsupported encoding found in XML", e);
            }
		} else {
		    // Without a usable declaration, the platform default charset encodes the text. The
		    // parser then reads the bytes by its own rules, so non-ASCII characters may decode
		    // differently on different platforms.
		    inputStream = new ByteArrayInputStream(responseXML.getBytes());
		}
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are never needed in a response, so they are not resolved
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		// With expansion off, declared entities stay as EntityReference nodes. The getTextContent
		// helper below reads only direct TEXT children, so text supplied by such a reference does
		// not reach any field.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new CardEaseXMLResponseException("Unable to parse XML due to configuration problem", e);
		}

		final Document document;
		try {
			document = builder.parse(inputStream);
		} catch (SAXException e) {
			throw new CardEaseXMLResponseException("Unable to parse XML", e);
		} catch (IOException e) {
			throw new CardEaseXMLResponseException("Unable to read XML", e);
		}

		final Element root = document.getDocumentElement();
		// A parsed document always has a document element, so this check only guards the null
		// case. An XML error has already been turned into an exception above.
		if (root == null) throw new CardEaseXMLResponseException("Response not found");

		// Each parse step fills its own fields, so their order does not change the result. Each
		// step finds its element with getElementsByTagName, which matches the exact,
		// case-sensitive tag name anywhere below the root and takes only the first match in
		// document order. Only the child names inside these sections are compared in upper case,
		// so the section tags themselves must match exactly.
		parseTransactionDetails(root);
		parseResult(root);
		parseCardDetails(root);
		parseAdditionalVerfication(root);
		parseICCPublicKeys(root);
	}

	/**
	 * Parses a Result element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param root the root element of a parsed XML response.
	 */
	private void parseResult(final Element root) {
		// Only the first Result element is read; later ones are ignored.
		final NodeList resultNodes = root.getElementsByTagName("Result");
		if (resultNodes == null || (resultNodes.getLength() == 0)) return;

		final String duplicate = getAttribute(resultNodes.item(0), "duplicate");
		// The attribute is applied only when present, so a missing attribute keeps the default
		// false. Boolean.valueOf gives true only for "true" in any letter case; every other value
		// gives false.
		if (duplicate != null) m_duplicate = Boolean.valueOf(duplicate);

		final NodeList children = resultNodes.item(0).getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);

			final String nodeName = child.getNodeName().toUpperCase();
			if (nodeName.equals("LOCALRESULT")) {
				// Only the text of LocalResult is passed to ResultCode.parse; a LocalResult with
				// no text passes null.
				m_resultCode = ResultCode.parse(getTextContent(child));
			} else if (nodeName.equals("AUTHORISATIONENTITY")) {
				m_authorisationEntity = AuthorisationEntity.parse(getTextContent(child));
			} else if (nodeName.equals("AMOUNTONLINEAPPROVED")) {
				m_amountOnlineApproved = getTextContent(child);
			} else if (nodeName.equals("AUTHCODE")) {
				m_authCode = getTextContent(child);
			} else if (nodeName.equals("FALLFORWARDTOCONTACT")) {
				final String fallfowardToContact = getTextContent(child);
				// The flag is changed only when the element has text; otherwise it keeps its
				// default of false. These Boolean fields therefore never hold null.
				if (fallfowardToContact != null) m_fallforwardToContact = Boolean.valueOf(fallfowardToContact);
			} else if (nodeName.equals("ONLINEPINREQUIRED")) {
				final String onlinePinRequired = getTextContent(child);
				if (onlinePinRequired != null) m_onlinePinRequired = Boolean.valueOf(onlinePinRequired);
			} else if (nodeName.equals("THREEDSECUREREQUIRED")) {
				final String threeDSecureRequired = getTextContent(child);
				if (threeDSecureRequired != null) m_3DSecureRequired = Boolean.valueOf(threeDSecureRequired);
			} else if (nodeName.equals("DONOTREAUTHORIZE")) {
				final String doNotReauthorize = getTextContent(child);
				if (doNotReauthorize != null) {
					// The reason is read only when the element has text, so a reason on an empty
					// DoNotReauthorize element is ignored.
					m_doNotReauthorize = Boolean.parseBoolean(doNotReauthorize);
					String reason = getAttribute(child, "reason");
					if (reason != null) {
						m_doNotReauthorizeReason = reason;
					}
				}
			} else if (nodeName.equals("REFERRALTELEPHONENUMBER")) {
				m_voiceReferralTelephoneNumber = getTextContent(child);
			} else if (nodeName.equals("ERRORS")) {
				final NodeList errors = child.getChildNodes();
				// An Errors element with no children is skipped, and Result children after it are
				// still read.
				if (errors == null || (errors.getLength() == 0)) continue;

				// Every child node becomes an Error. ErrorCode.parse receives null for a node that
				// has no code attribute, such as a whitespace text node.
				for (int j = 0; j < errors.getLength(); ++j) {
					final Node error = errors.item(j);
					final String code = getAttribute(error, "code");
					final String text = getTextContent(error);
					m_errors.add(new Error(ErrorCode.parse(code), text));
				}
			} else if (nodeName.equals("ACQUIRERRESPONSECODE")) {
				m_acquirerResponseCode = getTextContent(child);
			} else if (nodeName.equals("PAYMENTPROVIDERERROR")) {
			    // The code comes from an attribute and the description from the element text, so
			    // either can be null on its own.
			    m_paymentProviderErrorCode = getAttribute(child, "code");
			    m_paymentProviderErrorDescription = getTextContent(child);
			}
		}
	}

	/**
	 * Parses a TransactionDetails element of a parsed XML response and updates this instance's member variables to reflect the parsed data.
	 * @param parsed the root element of a parsed XML response.
	 */
	private void parseTransactionDetails(final Element parsed) {
		// Only the first TransactionDetails element is read.
		final NodeList transactionDetails = parsed.getElementsByTagName("TransactionDetails");
		if (transactionDetails == null || (transactionDetails.getLength() == 0)) return;

		final NodeList children = transactionDetails.item(0).getChildNodes();
		if (children == null || (children.getLength() == 0)) return;

		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			final String nodeName = child.getNodeName().toUpperCase();

			if (nodeName.equals("REFERENCE")) {
				m_userReference = getTextContent(child);
			} else if (nodeName.equals("CARDEASEREFERENCE")) {
				m_cardEaseReference = getTextContent(child);
			} else if (nodeName.equals("GWTRANSACTIONID")) {
				m_transactionId = getTextContent(child);
			} else if (nodeName.equals("LOCALDATETIME")) {
				// The format attribute is stored separately from the value and stays null when
				// absent.
				m_localDateTimeFormat = getAttribute(child, "format");
				m_localDateTime = getTextContent(child);
			} else if (nodeName.equals("UTC")) {
				m_utcFormat = getAttribute(child, "format");
				m_utc = getTextContent(child);
			} else if (nodeName.equals("EXTENDEDPROPERTYLIST")) {
                parseExtendedPropertyList(child);
			} else if (nodeName.equals("GEOIP")) {
				final NodeList geoip = child.getChildNodes();
				// A missing attribute gives false, since Boolean.valueOf(null) is false. The
				// attribute names are matched case-sensitively, unlike the child element names
				// below.
				m_originatingIPAddressIsBlackListed = Boolean.valueOf(getAttribute(child, "IsBlackListed"));
				m_originatingIPAddressIsKnownProxy = Boolean.valueOf(getAttribute(child, "IsKnownProxy"));
				for (int j = 0; j < geoip.getLength(); ++j) {
					final Node series = geoip.item(j);
					final String seriesName = series.getNodeName().toUpperCase();
					if (seriesName.equals("CITY")) {
						m_originatingIPAddressCity = getTextContent(series);
					} else if (seriesName.equals("CONTINENT")) {
						m_originatingIPAddressContinent = getTextContent(series);
						// Continent, country and region take both their text and their code
						// attributes from the same element.
						m_originatingIPAddressContinentAlpha2 = getAttribute(series, "alpha2");
					} else if (seriesName.equals("COUNTRY")) {
						m_originatingIPAddressCountry = getTextContent(series);
						m_originatingIPAddressCountryAlpha2 = getAttribute(series, "alpha2");
						m_originatingIPAddressCountryCode = getAttribute(series, "code");
					} else if (seriesName.equals("REGION")) {
						m_originatingIPAddressRegion = getTextContent(series);
						m_originatingIPAddressRegionCode = getAttribute(series, "code");
					} else if (seriesName.equals("ZIPCODE")) {
						m_originatingIPAddressZipCode = getTextContent(series);
					}
				}
			} else if (nodeName.equals("CURRENCYDATA")) {
				final String currencyCode = getAttribute(child, "currencyCode");
				final String currencySymbol = getAttribute(child, "currencySymbol");
				final String currencyAlpha = getAttribute(child, "currencyAlpha");
				// Integer.valueOf throws NumberFormatException when currencyExponent is missing or
				// not a whole number. That exception is unchecked, so it leaves parseResponseXML
				// as is rather than as CardEaseXMLResponseException, and fields set by earlier
				// steps keep their parsed values.
				final int currencyExponent = Integer.valueOf(getAttribute(child, "currencyExponent"));
				m_currencyData = new CurrencyData(currencyCode, currencySymbol, currencyAlpha, currencyExponent);
			} else if (nodeName.equals("GWCUSTOMERVAULTID")) {
                m_customerVaultId = getTextContent(child);
			}
		}
	}

	/** 
	 * Returns a String representation of this Response instance.
	 * @return a String representation of this Response instance.
	 */
	@Override
	public String toString() {
		// Lines are separated with the platform line separator, so the output differs between
		// operating systems.
		final String nL = System.getProperty("line.separator");

		final StringBuilder buffer = new StringBuilder();
		buffer.append("RESPONSE:");
		buffer.append(nL);
		buffer.append("AddressResponseData: ");
		buffer.append(m_addressResponseData);
		buffer.append(nL);
		buffer.append("AddressResult: ");
		buffer.append(m_addressResult);
		buffer.append(nL);
		buffer.append("AmountOnlineApproved: ");
		buffer.append(m_amountOnlineApproved);
		buffer.append(nL);
		buffer.append("AuthCode: ");
		buffer.append(m_authCode);
		buffer.append(nL);
		buffer.append("AuthorisationEntity: ");
		buffer.append(m_authorisationEntity);
		buffer.append(nL);
		buffer.append("CardEaseReference: ");
		buffer.append(m_cardEaseReference);
		buffer.append(nL);
	    buffer.append("CardHash: ");
        buffer.append(m_cardHash);
        buffer.append(nL);
		buffer.append("CardReference: ");
		buffer.append(m_cardReference);
		buffer.append(nL);
		buffer.append("CardScheme: ");
		buffer.append(m_cardScheme);
		buffer.append(nL);
		buffer.append("CardSchemeId: ");
		buffer.append(m_cardSchemeId);
		buffer.append(nL);
		buffer.append("CardSchemeAccountType: ");
		buffer.append(m_cardSchemeAccountType);
		buffer.append(nL);
		buffer.append("CSCResponseData: ");
		buffer.append(m_cscResponseData);
		buffer.append(nL);
		buffer.append("CSCResult: ");
		buffer.append(m_cscResult);
		buffer.append(nL);
		// CurrencyData is printed only when present; every other field is printed even when null,
		// and shows as "null".
		if (m_currencyData != null) {
			buffer.append("CurrencyData: ");
			buffer.append(m_currencyData);
			buffer.append(nL);
		}
		buffer.append("DoNotReauthorize: ");
		buffer.append(m_doNotReauthorize);
		buffer.append(nL);
		buffer.append("DoNotReauthorizeReason: ");
		buffer.append(m_doNotReauthorizeReason);
		buffer.append(nL);
		buffer.append("Duplicate: ");
		buffer.append(m_duplicate);
		buffer.append(nL);
		buffer.append("Errors: ");
		buffer.append(m_errors);
		buffer.append(nL);
		buffer.append("ExpiryDate: ");
		buffer.append(m_expiryDate);
		buffer.append(nL);
		buffer.append("ExpiryDateFormat: ");
		buffer.append(m_expiryDateFormat);
        buffer.append(nL);
        buffer.append("ExtendedProperties: ");
        buffer.append(m_extendedProperties);
		buffer.append(nL);
		buffer.append("FallforwardToContact: ");
		buffer.append(m_fallforwardToContact);
		buffer.append(nL);
		buffer.append("ICCCertificationAuthorities: ");
		buffer.append(m_iccCertificationAuthorities);
		buffer.append(nL);
		buffer.append("ICCPublicKeyClearExisting: ");
		buffer.append(m_iccPublicKeyClearExisting);
		buffer.append(nL);
		buffer.append("ICCPublicKeyContent: ");
		buffer.append(m_iccPublicKeyContent);
		buffer.append(nL);
		buffer.append("ICCPublicKeyReplaceExisting: ");
		buffer.append(m_iccPublicKeyReplaceExisting);
		buffer.append(nL);
		buffer.append("ICCPublicKeyType: ");
		buffer.append(m_iccPublicKeyType);
		buffer.append(nL);
		buffer.append("ICCTags: ");
		buffer.append(m_iccTags);
		buffer.append(nL);
		buffer.append("ICCType: ");
		buffer.append(m_iccType);
		buffer.append(nL);
		buffer.append("IssueNumber: ");
		buffer.append(m_issueNumber);
		buffer.append(nL);
		buffer.append("LocalDateTime: ");
		buffer.append(m_localDateTime);
		buffer.append(nL);
		buffer.append("LocalDateTimeFormat: ");
		buffer.append(m_localDateTimeFormat);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressCity: ");
		buffer.append(m_originatingIPAddressCity);
		buffer.append(nL);
		buffer.append("OnlinePinRequired: ");
		buffer.append(m_onlinePinRequired);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressContinent: ");
		buffer.append(m_originatingIPAddressContinent);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressContinentAlpha2: ");
		buffer.append(m_originatingIPAddressContinentAlpha2);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressCountry: ");
		buffer.append(m_originatingIPAddressCountry);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressCountryAlpha2: ");
		buffer.append(m_originatingIPAddressCountryAlpha2);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressCountryCode: ");
		buffer.append(m_originatingIPAddressCountryCode);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressIsBlackListed: ");
		buffer.append(m_originatingIPAddressIsBlackListed);
		buffer.append(nL);
		buffer.append("OriginatingIPAddressIsKnownProxy: ");
		buffer.append(m_originatingIPAddressIsKnownProxy);
		buffer.append(nL);
        buffer.append("OriginatingIPAddressRegion: ");
        buffer.append(m_originatingIPAddressRegion);
        buffer.append(nL);
        buffer.append("OriginatingIPAddressRegionCode: ");
        buffer.append(m_originatingIPAddressRegionCode);
        buffer.append(nL);
        buffer.append("OriginatingIPAddressZipCode: ");
        buffer.append(m_originatingIPAddressZipCode);
		buffer.append(nL);
		buffer.append("PAR: ");
		buffer.append(m_par);
		buffer.append(nL);
		buffer.append("PAN: ");
		buffer.append(m_pan);
		buffer.append(nL);
		buffer.append("Funding Card: ");
		buffer.append(m_fundingCard);
		buffer.append(nL);
		buffer.append("ResultCode: ");
		buffer.append(m_resultCode);
		buffer.append(nL);
		buffer.append("StartDate: ");
		buffer.append(m_startDate);
		buffer.append(nL);
		buffer.append("StartDateFormat: ");
		buffer.append(m_startDateFormat);
        buffer.append(nL);
        buffer.append("UserReference: ");
        buffer.append(m_userReference);
        buffer.append(nL);
        buffer.append("UTC: ");
		buffer.append(m_utc);
		buffer.append(nL);
		buffer.append("UTCFormat: ");
		buffer.append(m_utcFormat);
		buffer.append(nL);
		buffer.append("VoiceReferralTelephoneNumber: ");
		buffer.append(m_voiceReferralTelephoneNumber);
		buffer.append(nL);
		buffer.append("ZipCodeResponseData: ");
		buffer.append(m_zipCodeResponseData);
		buffer.append(nL);
		buffer.append("ZipCodeResult: ");
		buffer.append(m_zipCodeResult);
		buffer.append(nL);
		
		return buffer.toString();
	}
}
