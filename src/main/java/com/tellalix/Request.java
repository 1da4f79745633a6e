package com.tellalix;

import android.os.Build;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents the data necessary for a CardEaseXML transaction.
 */
public class Request
{
    /**
     * A null field or an empty list means the matching XML element or attribute is left out of the
     * request.
     */
    private String m_cardEaseXMLVersion;
    private RequestType m_requestType;
    private String m_subType;
    private boolean m_autoConfirm;
    private boolean m_allowMultipleConfirms;
    private String m_offlineDateTime;
    private String m_offlineDateTimeFormat;
    private String m_originatingIPAddress;
    private String m_userReference;
    private String m_batchReference;
    private String m_cardEaseReference;
    private String m_transactionId;
    private String m_amount;
    private String m_amountOther;
    private String m_amountTip;
    private String m_amountOtherTransactionFee;
    private AmountUnit m_amountUnit;
    private AmountType m_amountType;
    private String m_authCode;
    private VoidReason m_voidReason;
    private String m_terminalID;
    private List<ExtendedProperty> m_extendedProperties;
    private List<PhoneNumber> m_invoicePhoneNumbers;
    private List<EmailAddress> m_invoiceEmailAddresses;
    private Name m_invoiceName;
    private Address m_invoiceAddress;
    private List<PhoneNumber> m_deliveryPhoneNumbers;
    private List<EmailAddress> m_deliveryEmailAddresses;
    private Name m_deliveryName;
    private Address m_deliveryAddress;
    private HashMap<String, String> m_merchantDefinedFields;
    private BillingInformation m_billingInformation;
    private PurchaseLevel2Data m_purchaseLevel2Data;
    private TerminalCapabilities m_terminalCapabilities;
    private List<Product> m_products;
    private String m_softwareName;
    private String m_softwareVersion;
    private String m_machineReference;
    private String m_platformName;
    private String m_platformVersion;
    private boolean m_contactless;
    private List<ICCTag> m_iccTags;
    private String m_iccType;
    private boolean m_iccFallback;
    private String m_track1;
    private String m_track2;
    private String m_track3;
    private String m_transactionKey;
    private List<FeatureToken> m_featureTokens;
    private String m_cardHash;
    private String m_cardReference;
    private String m_pan;
    private String m_manualType;
    private String m_encryptedPanKeyEntryData;
    private String m_expiryDate;
    private String m_expiryDateFormat;
    private String m_startDate;
    private String m_startDateFormat;
    private String m_issueNumber;
    private String m_address;
    private String m_zipCode;
    private String m_csc;
    private Address m_cardHolderAddress;
    private List<EmailAddress> m_cardHolderEmailAddresses;
    private Name m_cardHolderName;
    private List<PhoneNumber> m_cardHolderPhoneNumbers;
    private DCC m_dcc;
    private VoiceReferralResult m_voiceReferralResult;
    private String m_currencyCode;
    private String m_customerVaultCommand;
    private String m_customerVaultId;
    private String m_merchantProcessorId;
    private String m_laneId;
    private boolean m_debtRepayment;
    private ThreeDSecureCardHolderEnrolled m_3DSecureCardHolderEnrolled;
    private String m_3DSecureDirectoryServerTransactionId;
    private String m_3DSecureServerTransactionId;
    private String m_3DSecureECI;
    private String m_3DSecureIAV;
    private String m_3DSecureIAVAlgorithm;
    private IAVFormat m_3DSecureIAVFormat;
    private ThreeDSecureTransactionStatus m_3DSecureTransactionStatus;
    private String m_3DSecureVersion;
    private String m_3DSecureXID;
    private XIDFormat m_3DSecureXIDFormat;
    private Boolean m_omniSale;
    private List<TransactionLink> m_transactionLinks;
    private PointOfInteraction m_pointOfInteraction;
    private String m_apiKey;
    private String m_posGuid;
    private String m_certificationIdentifier;
    private CredentialOnFile m_credentialOnFile;
    private String m_applicationId;

    /**
     * Constructor for the Request base object.
     */
    public Request()
    {
        m_cardEaseXMLVersion = "1.5.0";
        m_requestType = RequestType.Auth;
        m_terminalID = null;
        m_invoiceEmailAddresses = new ArrayList<EmailAddress>();
        m_invoicePhoneNumbers = new ArrayList<PhoneNumber>();
        m_invoiceName = new Name();
        m_invoiceAddress = new Address();
        m_deliveryEmailAddresses = new ArrayList<EmailAddress>();
        m_deliveryPhoneNumbers = new ArrayList<PhoneNumber>();
        m_deliveryName = new Name();
        m_deliveryAddress = new Address();
        m_products = new ArrayList<Product>();
        m_softwareName = null;
        m_softwareVersion = null;
        m_autoConfirm = false;
        // Multiple confirmations are allowed by default. The attribute is only sent for Conf
        // requests once this is turned off.
        m_allowMultipleConfirms = true;
        m_track1 = null;
        m_track2 = null;
        m_track3 = null;
        m_cardHash = null;
        m_cardReference = null;
        m_contactless = false;
        m_iccFallback = false;
        m_offlineDateTimeFormat = "ddMMyy HHmmss";
        m_dcc = new DCC();
        m_debtRepayment = false;
        m_platformName = "Android";
        m_platformVersion = Build.VERSION.RELEASE;

        // Minor is the default unit and writes no unit attribute. Only Major adds unit="major".
        m_amountUnit = AmountUnit.Minor;
        m_amountType = AmountType.Unknown;
        m_zipCode = null;
        m_cardHolderAddress = new Address();
        m_csc = null;
        m_expiryDate = null;
        // "yyMM" stands for two-digit year followed by two-digit month. The same default is used
        // for the start date.
        m_expiryDateFormat = "yyMM";
        m_iccType = "EMV";
        m_manualType = "cnp";
        m_startDate = null;
        m_startDateFormat = "yyMM";
        m_cardHolderEmailAddresses = new ArrayList<EmailAddress>();
        m_cardHolderPhoneNumbers = new ArrayList<PhoneNumber>();
        m_cardHolderName = new Name();

        // Empty is the "not set" value for these 3-D Secure enums. While both stay Empty, no
        // ThreeDSecure element is written.
        m_3DSecureCardHolderEnrolled = ThreeDSecureCardHolderEnrolled.Empty;
        m_3DSecureECI = null;
        m_3DSecureIAV = null;
        m_3DSecureIAVAlgorithm = null;
        // The IAV and XID formats start non-null, because they are written unconditionally
        // whenever an IAV or XID is present.
        m_3DSecureIAVFormat = IAVFormat.Base64;
        m_3DSecureTransactionStatus = ThreeDSecureTransactionStatus.Empty;
        m_3DSecureXID = null;
        m_3DSecureXIDFormat = XIDFormat.Ascii;

        m_address = null;
        m_authCode = null;
        m_batchReference = null;
        m_cardEaseReference = null;
        m_featureTokens = new ArrayList<FeatureToken>();
        m_extendedProperties = new ArrayList<ExtendedProperty>();
        m_iccTags = new ArrayList<ICCTag>();
        m_issueNumber = null;
        m_transactionKey = null;
        // These start null rather than as empty collections. The XML code checks them for null
        // before use.
        m_merchantDefinedFields = null;
        m_purchaseLevel2Data = null;
        m_currencyCode = null;
        m_billingInformation = null;
        m_customerVaultCommand = null;
        m_customerVaultId = null;
        m_merchantProcessorId = null;
        m_laneId = null;
        m_subType = null;
        m_machineReference = null;
        m_terminalCapabilities = null;
        m_voidReason = VoidReason.Empty;
        m_voiceReferralResult = VoiceReferralResult.Empty;
        m_userReference = null;
        m_originatingIPAddress = null;
        m_offlineDateTime = null;
        m_transactionId = null;
        m_amount = null;
        m_amountOther = null;
        m_amountOtherTransactionFee = null;
        m_amountTip = null;
        // OmniSale is a boxed Boolean that starts false, and the attribute is written only when it
        // is true.
        m_omniSale = false;
        m_transactionLinks = null;
        m_pointOfInteraction = null;
        m_apiKey = null;
        m_posGuid = null;
        m_certificationIdentifier = null;
        m_credentialOnFile = null;
        m_applicationId = null;
    }

    public CredentialOnFile getCredentialOnFile() {
        return m_credentialOnFile;
    }


    /**
     * Sets the credential on file properties
     * @param m_credentialOnFile Credential on file
     */
    public void setCredentialOnFile(CredentialOnFile m_credentialOnFile) {
        this.m_credentialOnFile = m_credentialOnFile;
    }

    /**
     * This method adds an EmailAddress object to the list of email addresses for the cardholder.
     * @param emailAddress EmailAddress object
     */
    public void addCardHolderEmailAddress(EmailAddress emailAddress)
    {
        // The list setters accept null, so each add method recreates the list when needed.
        // Duplicates are kept, and insertion order becomes the 1-based id order in the XML.
        if(m_cardHolderEmailAddresses == null)
        {
            m_cardHolderEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_cardHolderEmailAddresses.add(emailAddress);
    }

    /**
     * This method adds a PhoneNumber object to the list of phone numbers for the cardholder.
     * @param phoneNumber PhoneNumber object
     */
    public void addCardHolderPhoneNumber(PhoneNumber phoneNumber)
    {
        if (m_cardHolderPhoneNumbers == null) {
            m_cardHolderPhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_cardHolderPhoneNumbers.add(phoneNumber);
    }

    /**
     * This method adds an EmailAddress object to the list of email addresses for the delivery address.
     * @param emailAddress EmailAddress object
     */
    public void addDeliveryEmailAddress(EmailAddress emailAddress)
    {
        if (m_deliveryEmailAddresses == null) {
            m_deliveryEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_deliveryEmailAddresses.add(emailAddress);
    }

    /**
     * This method adds an PhoneNumber object to the list of phone numbers for the delivery address.
     * @param phoneNumber PhoneNumber object
     */
    public void addDeliveryPhoneNumber(PhoneNumber phoneNumber)
    {
        if (m_deliveryPhoneNumbers == null) {
            m_deliveryPhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_deliveryPhoneNumbers.add(phoneNumber);

    }

    /**
     * This method adds an ExtendedProperty object to the list of extended properties for the request.
     * @param extendedProperty ExtendedProperty object
     */
    public void addExtendedProperty(ExtendedProperty extendedProperty)
    {
        if(m_extendedProperties == null) {
            m_extendedProperties = new ArrayList<ExtendedProperty>();
        }
        m_extendedProperties.add(extendedProperty);
    }

    /**
     * This method adds an FeatureToken object to the list of feature tokens for the request.
     * @param featureToken FeatureToken object
     */
    public void addFeatureToken(FeatureToken featureToken)
    {
        if(m_featureTokens == null) {
            m_featureTokens = new ArrayList<FeatureToken>();
        }
        m_featureTokens.add(featureToken);
    }

    /**
     * This method adds an ICCTag object to the list of ICC tags for the request.
     * @param iccTag ICCTag object
     */
    public void addICCTag(ICCTag iccTag)
    {
        // Null tags can be added here and are later skipped when the XML is written.
        if(m_iccTags == null) {
            m_iccTags = new ArrayList<ICCTag>();
        }
        m_iccTags.add(iccTag);
    }

    /**
     *  This method adds an EmailAddress object to the list of email addresses for the invoice address.
     * @param emailAddress EmailAddress object
     */
    public void addInvoiceEmailAddress(EmailAddress emailAddress)
    {
        if(m_invoiceEmailAddresses == null) {
            m_invoiceEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_invoiceEmailAddresses.add(emailAddress);
    }

    /**
     *  This method adds a PhoneNumber object to the list of phone numbers for the invoice address.
     * @param phoneNumber PhoneNumber object
     */
    public void addInvoicePhoneNumber(PhoneNumber phoneNumber)
    {
        if(m_invoicePhoneNumbers == null) {
            m_invoicePhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_invoicePhoneNumbers.add(phoneNumber);
    }

    /**
     * This method adds a Product object to the list of products for the request.
     * @param product Product object
     */
    public void addProduct(Product product)
    {
        if (m_products == null) {
            m_products = new ArrayList<Product>();
        }
        m_products.add(product);
    }

    /**
     *  This method writes the CardEaseXML request for this object
     *  with the XMLWriter
     * @param writer XMLWriter object to generate the final xml from
     * @throws CardEaseXMLRequestException If the XML for the request cannot be written.
     */
    protected void generateRequestXml(XMLWriter writer) throws CardEaseXMLRequestException {
		// Element order follows the sequence of the write calls. Moving a block moves its element
		// in the output, so the order of the blocks below matters.
		try
		{

			// The root Request element always carries type="CardEaseXML". The version attribute
			// appears only while m_cardEaseXMLVersion is non-null, and the constructor sets it to
			// "1.5.0".
			writer.writeStartDocument(true);

			writer.writeStartElement("Request");
            writer.writeAttributeString("type", "CardEaseXML");

            if (m_cardEaseXMLVersion != null)
            {
                writer.writeAttributeString("version", m_cardEaseXMLVersion);
            }

			writer.writeStartElement("TransactionDetails");

			//Write the transaction details
			writer.writeStartElement("MessageType");

            // autoconfirm="true" goes out for every request type when set. The check below adds an
            // explicit "false" only for DeferredAuth and Offline, so the attribute is never
            // written twice.
            if(m_autoConfirm) {
                writer.writeAttributeString("autoconfirm", "true");
            }

            if(m_omniSale)
            {
                writer.writeAttributeString("omniSale", "true");
            }

            // For these two types, leaving autoconfirm unset writes an explicit "false". Every
            // other type omits the attribute when it is false.
            if(m_requestType == RequestType.DeferredAuth || m_requestType == RequestType.Offline)
            {
                if(!m_autoConfirm)
                {
                    writer.writeAttributeString("autoconfirm", "false");
                }
            }

            // allowMultipleConfirm is only sent on Conf requests, and only in its non-default
            // "false" form. The setting has no effect on other request types.
            if(m_requestType == RequestType.Conf)
            {
                if (!m_allowMultipleConfirms) {
                    writer.writeAttributeString("allowMultipleConfirm", "false");
                }
            }

            if (m_subType != null)
            {
                writer.writeAttributeString("subtype", m_subType);
            }
			// The message type text is the request type's toString, written after all MessageType
			// attributes.
			writer.writeString(m_requestType.toString());
			writer.writeEndElement();

            // The format attribute is sent only together with an offline date/time. The
            // constructor supplies the "ddMMyy HHmmss" pattern, meaning day, month, two-digit
            // year, then time.
            if (m_offlineDateTime != null)
            {
                writer.writeStartElement("OfflineDateTime");

                if (m_offlineDateTimeFormat != null)
                {
                    writer.writeAttributeString("format", m_offlineDateTimeFormat);
                }

                writer.writeString(m_offlineDateTime);
                writer.writeEndElement();
            }

            if (m_originatingIPAddress != null)
            {
                writer.writeElementString("OriginatingIP", m_originatingIPAddress);
            }

            if (m_userReference != null) {
                writer.writeElementString("Reference", m_userReference);
            }

            // A non-null but empty list still writes an empty TransactionLinks element. A null
            // list writes nothing.
            if(m_transactionLinks != null)
            {
                writer.writeStartElement("TransactionLinks");
                if(m_transactionLinks.size() > 0)
                {
                    for(int i = 0; i < m_transactionLinks.size(); i++)
                    {
                        // Links missing either the GUID or the type are skipped without error. The
                        // remaining links keep their list order.
                        if(m_transactionLinks.get(i).getGuid() != null &&
                                m_transactionLinks.get(i).getTransactionLinkType() != null)
                        {
                            writer.writeStartElement("Link");
                            writer.writeAttributeString("type", m_transactionLinks.get(i).getTransactionLinkType().toString());
                            writer.writeString(m_transactionLinks.get(i).getGuid());
                            writer.writeEndElement();
                        }
                    }
                }
                writer.writeEndElement();
            }

			// && binds tighter than ||, so this reads as "address non-empty, or any emails, or a
			// non-empty name, or any phone numbers". Any one of these is enough to open Delivery.
			if (m_deliveryAddress != null
                    && !m_deliveryAddress.isEmpty()
                    || (m_deliveryEmailAddresses != null && m_deliveryEmailAddresses.size() != 0)
			        ||  (m_deliveryName!= null && !m_deliveryName.isEmpty())
                    ||  (m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0))
			{
				writer.writeStartElement("Delivery");


				if (m_deliveryAddress != null && !m_deliveryAddress.isEmpty()) {
					writer.writeStartElement("Address");
					writer.writeAttributeString("format", "standard");

					if (m_deliveryAddress.getRecipient() != null) {
						List<String> recipientList = m_deliveryAddress.getRecipient();
						for (int i = 0; i < recipientList.size(); i++) {
							writer.writeStartElement("Recipient");
							// Recipient, Line, EmailAddress, PhoneNumber and Product ids are
							// 1-based positions in their list. For example, the third line gets id
							// "3".
							writer.writeAttributeString("id", Integer.toString(i + 1));

							writer.writeString(recipientList.get(i).toString());
							writer.writeEndElement();
						}
					}

					if (m_deliveryAddress.getLines() != null) {
						List<String> addressLine = m_deliveryAddress.getLines();
						for (int i = 0; i < addressLine.size(); i++) {
							writer.writeStartElement("Line");
							writer.writeAttributeString("id", Integer.toString(i + 1));
							writer.writeString(addressLine.get(i).toString());
							writer.writeEndElement();
						}
					}
					if (m_deliveryAddress.getCity() != null) {
						writer.writeElementString("City", m_deliveryAddress.getCity());
					}
					if (m_deliveryAddress.getState() != null) {
						writer.writeElementString("State", m_deliveryAddress.getState());
					}
					if (m_deliveryAddress.getZipCode() != null) {
						writer.writeElementString("ZipCode", m_deliveryAddress.getZipCode());
					}
					if (m_deliveryAddress.getCountry() != null) {
						writer.writeElementString("Country", m_deliveryAddress.getCountry());
					}
					writer.writeEndElement();
				}

                // Contact is opened only when it will have at least one child. This avoids an
                // empty Contact when only the address is set.
                if((m_deliveryName!= null && !m_deliveryName.isEmpty()) ||
                        (m_deliveryEmailAddresses != null && m_deliveryEmailAddresses.size() != 0) ||
                        (m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0))
                {
                    writer.writeStartElement("Contact");

                    if (m_deliveryEmailAddresses != null && m_deliveryEmailAddresses.size() != 0)
                    {
                        writer.writeStartElement("EmailAddressList");

                        for (int i = 0; i < m_deliveryEmailAddresses.size(); i++)
                        {
                            EmailAddress emailAddress = m_deliveryEmailAddresses.get(i);
                            writer.writeStartElement("EmailAddress");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            // Each EmailAddress and PhoneNumber needs a non-null type, because its
                            // toString is written as the type attribute.
                            writer.writeAttributeString("type", emailAddress.getType().toString());
                            writer.writeString(emailAddress.getAddress());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }

                    if (m_deliveryName != null && !m_deliveryName.isEmpty())
                    {
                        writer.writeStartElement("Name");

                        if (m_deliveryName.getTitle() != null)
                        {
                            writer.writeElementString("Title", m_deliveryName.getTitle());
                        }

                        if (m_deliveryName.getFirstName() != null)
                        {
                            writer.writeElementString("FirstName", m_deliveryName.getFirstName());
                        }

                        if (m_deliveryName.getInitials() != null)
                        {
                            writer.writeElementString("Initials", m_deliveryName.getInitials());
                        }

                        if (m_deliveryName.getLastName() != null)
                        {
                            writer.writeElementString("LastName", m_deliveryName.getLastName());
                        }

                        writer.writeEndElement();
                    }

                    if (m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0)
                    {
                        writer.writeStartElement("PhoneNumberList");

                        for (int i = 0; i < m_deliveryPhoneNumbers.size(); i++)
                        {
                            PhoneNumber phoneNumber = m_deliveryPhoneNumbers.get(i);
                            writer.writeStartElement("PhoneNumber");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            writer.writeAttributeString("type", phoneNumber.getType().toString());
                            writer.writeString(phoneNumber.getNumber());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }

				writer.writeEndElement();
			}


			// An extended property's name is sent as its id. Duplicate names are written as
			// separate elements in list order.
			if (m_extendedProperties != null && m_extendedProperties.size() != 0) {
				writer.writeStartElement("ExtendedPropertyList");
				for (ExtendedProperty property : m_extendedProperties) {
					writer.writeStartElement("ExtendedProperty");
					writer.writeAttributeString("id", property.getName());
					writer.writeString(property.getValue());
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}

            // Entries with null values are skipped. Keys are translated through
            // MerchantDefinedFieldsKeys.getXmlId. The order of the fields follows HashMap
            // iteration and is not fixed.
            if (m_merchantDefinedFields != null && m_merchantDefinedFields.size() > 0)
            {
                writer.writeStartElement("MerchantDefinedFields");
                for (String key : m_merchantDefinedFields.keySet())
                {
                    if (m_merchantDefinedFields.get(key) != null)
                    {
                        writer.writeStartElement("Field");
                        writer.writeAttributeString("id", MerchantDefinedFieldsKeys.getXmlId(key));
                        writer.writeString(m_merchantDefinedFields.get(key));
                        writer.writeEndElement();
                    }
                }
                writer.writeEndElement();
            }


			// The grouping differs from the Delivery check, but the result is the same: any
			// non-empty part of the invoice opens Invoice.
			if (m_invoiceAddress != null
                && !m_invoiceAddress.isEmpty()
		        || (m_invoiceEmailAddresses != null && m_invoiceEmailAddresses.size() != 0
		        || (m_invoiceName!= null && !m_invoiceName.isEmpty())
                || (m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0)))
			{
				writer.writeStartElement("Invoice");

				if (m_invoiceAddress != null && !m_invoiceAddress.isEmpty()) {
					writer.writeStartElement("Address");
					writer.writeAttributeString("format", "standard");

					if (m_invoiceAddress.getRecipient() != null) {
						List<String> addressRecipient = m_invoiceAddress.getRecipient();
						for (int i = 0; i < addressRecipient.size(); i++) {
							writer.writeStartElement("Recipient");
							writer.writeAttributeString("id", Integer.toString(i + 1));

							writer.writeString(addressRecipient.get(i).toString());
							writer.writeEndElement();
						}
					}

					if (m_invoiceAddress.getLines() != null) {
						List<String> addressLine = m_invoiceAddress.getLines();
						for (int i = 0; i < addressLine.size(); i++) {
							writer.writeStartElement("Line");
							writer.writeAttributeString("id", Integer.toString(i + 1));
							writer.writeString(addressLine.get(i).toString());
							writer.writeEndElement();
						}
					}
					if (m_invoiceAddress.getCity() != null) {
						writer.writeElementString("City", m_invoiceAddress.getCity());
					}
					if (m_invoiceAddress.getState() != null) {
						writer.writeElementString("State", m_invoiceAddress.getState());
					}
					if (m_invoiceAddress.getZipCode() != null) {
						writer.writeElementString("ZipCode", m_invoiceAddress.getZipCode());
					}
					if (m_invoiceAddress.getCountry() != null) {
						writer.writeElementString("Country", m_invoiceAddress.getCountry());
					}
					writer.writeEndElement();
				}

				if((m_invoiceName!= null && !m_invoiceName.isEmpty())||
                        (m_invoiceEmailAddresses != null && m_invoiceEmailAddresses.size() != 0) ||
                        (m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0))
                {
                    writer.writeStartElement("Contact");
                    if (m_invoiceEmailAddresses != null && m_invoiceEmailAddresses.size() != 0)
                    {
                        writer.writeStartElement("EmailAddressList");

                        for (int i = 0; i < m_invoiceEmailAddresses.size(); i++)
                        {
                            EmailAddress emailAddress = m_invoiceEmailAddresses.get(i);
                            writer.writeStartElement("EmailAddress");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            writer.writeAttributeString("type", emailAddress.getType().toString());
                            writer.writeString(emailAddress.getAddress());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }

                    if (m_invoiceName != null && !m_invoiceName.isEmpty())
                    {
						writer.writeStartElement("Name");

						if (m_invoiceName.getTitle() != null) {
							writer.writeElementString("Title", m_invoiceName.getTitle());
						}
						if (m_invoiceName.getFirstName() != null) {
							writer.writeElementString("FirstName", m_invoiceName.getFirstName());
						}
						if (m_invoiceName.getInitials() != null) {
							writer.writeElementString("Initials", m_invoiceName.getInitials());
						}
						if (m_invoiceName.getLastName() != null) {
							writer.writeElementString("LastName", m_invoiceName.getLastName());
						}

						writer.writeEndElement();
                    }

                    if (m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0)
                    {
                        writer.writeStartElement("PhoneNumberList");

                        for (int i = 0; i < m_invoicePhoneNumbers.size(); i++)
                        {
                            PhoneNumber phoneNumber = m_invoicePhoneNumbers.get(i);
                            writer.writeStartElement("PhoneNumber");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            writer.writeAttributeString("type", phoneNumber.getType().toString());
                            writer.writeString(phoneNumber.getNumber());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
				writer.writeEndElement();
			}

			if (m_products != null && m_products.size() != 0) {
				writer.writeStartElement("ProductList");
				for (int i = 0; i < m_products.size(); i++) {
					writer.writeStartElement("Product");
					writer.writeAttributeString("id", Integer.toString(i + 1));
					Product product = m_products.get(i);
					if (product.getAmount() != null) {
						writer.writeStartElement("Amount");
						// Product amounts follow the same convention as the request amount: only
						// Major writes a unit attribute.
						if (product.getAmountUnit() == AmountUnit.Major) {
							writer.writeAttributeString("unit", "major");
						}
						writer.writeString(product.getAmount());
						writer.writeEndElement();
					}
					if (product.getCategory() != null) {
						writer.writeElementString("Category", product.getCategory());
					}
					if (product.getCode() != null) {
						writer.writeElementString("Code", product.getCode());
					}
					if (product.getDescription() != null) {
						writer.writeElementString("Description", product.getDescription());
					}
					if (product.getCurrencyCode() != null) {
						writer.writeElementString("CurrencyCode", product.getCurrencyCode());
					}
					if (product.getName() != null) {
						writer.writeElementString("Name", product.getName());
					}
					if (product.getQuantity() != null) {
						writer.writeElementString("Quantity", product.getQuantity());
					}

					if (product.getRisk() != null) {
						writer.writeElementString("Risk", product.getRisk().toString());
					}

					if (product.getType() != null) {
						writer.writeElementString("Type", product.getType());
					}
					writer.writeEndElement();
				}

				writer.writeEndElement();
			}

            if (m_batchReference != null)
            {
                writer.writeElementString("BatchReference", m_batchReference);
            }

            if (m_cardEaseReference != null)
            {
                writer.writeElementString("CardEaseReference", m_cardEaseReference);
            }

            // other, otherTransactionFee and tip are attributes of Amount. They are dropped
            // entirely when m_amount is null, even if they were set.
            if(m_amount != null) {
                writer.writeStartElement("Amount");
                if(m_amountUnit == AmountUnit.Major) {
                    writer.writeAttributeString("unit", "major");
                }
                // Unknown is the constructor default and means no type attribute. Minor is the
                // default unit and, likewise, writes no unit attribute.
                if(m_amountType != AmountType.Unknown) {
                    writer.writeAttributeString("type", m_amountType.toString());
                }
                if(m_amountOther != null) {
                    writer.writeAttributeString("other", m_amountOther);
                }
                if(m_amountOtherTransactionFee != null) {
                    writer.writeAttributeString("otherTransactionFee", m_amountOtherTransactionFee);
                }
                if(m_amountTip != null) {
                    writer.writeAttributeString("tip", m_amountTip);
                }
                writer.writeString(m_amount);
                writer.writeEndElement(); //Amount
            }

            // Level2Data is written as soon as the object is set. If both PONumber and TaxAmount
            // are null or empty, the element is empty.
            if (m_purchaseLevel2Data != null) {
                writer.writeStartElement("Level2Data");

                if(m_purchaseLevel2Data.getPONumber() != null && !m_purchaseLevel2Data.getPONumber().isEmpty()) {
                    writer.writeElementString("PONumber", m_purchaseLevel2Data.getPONumber());
                }
                if(m_purchaseLevel2Data.getTaxAmount() != null && !m_purchaseLevel2Data.getTaxAmount().isEmpty())
                    writer.writeElementString("TaxAmount", m_purchaseLevel2Data.getTaxAmount());
                writer.writeEndElement(); //Level2Data
            }

            if (m_currencyCode != null)
            {
                writer.writeElementString("CurrencyCode", m_currencyCode);
            }

            if (m_customerVaultCommand != null)
            {
                writer.writeElementString("GwCustomerVault", m_customerVaultCommand);
            }

            if (m_customerVaultId != null)
            {
                writer.writeElementString("GwCustomerVaultId", m_customerVaultId);
            }

            if (m_merchantProcessorId != null)
            {
                writer.writeElementString("MerchantProcessorId", m_merchantProcessorId);
            }

            // DebtRepayment is only written when true, so its text is always "true".
            if (m_debtRepayment) {
                writer.writeStartElement("DebtRepayment");
                writer.writeString(Boolean.toString(getDebtRepayment()));
                writer.writeEndElement();
            }

            if (this.m_billingInformation != null)
            {
                writer.writeStartElement("BillingDetails");

                // The Address block is opened only if some field is non-empty. Inside it, fields
                // are checked only for null, so an empty string is still written once another
                // field qualifies.
                if ((m_billingInformation.getLine1() != null && !m_billingInformation.getLine1().isEmpty())
                || (m_billingInformation.getLine2() != null && !m_billingInformation.getLine2().isEmpty())
                || (m_billingInformation.getCity()!= null && !m_billingInformation.getCity().isEmpty())
                || (m_billingInformation.getState() != null && !m_billingInformation.getState().isEmpty())
                || (m_billingInformation.getZipCode() != null && !m_billingInformation.getZipCode().isEmpty())
                || (m_billingInformation.getCountry() != null && !m_billingInformation.getCountry().isEmpty()))
                {
                    writer.writeStartElement("Address");

                    if (m_billingInformation.getLine1() != null)
                    {
                        writer.writeStartElement("Line");
                        writer.writeAttributeString("id", Integer.toString(1));
                        writer.writeString(m_billingInformation.getLine1());
                        writer.writeEndElement();
                    }

                    if (m_billingInformation.getLine2() != null)
                    {
                        writer.writeStartElement("Line");
                        writer.writeAttributeString("id", Integer.toString(2));
                        writer.writeString(m_billingInformation.getLine2());
                        writer.writeEndElement();
                    }

                    if (m_billingInformation.getCity() != null)
                    {
                        writer.writeElementString("City", m_billingInformation.getCity());
                    }

                    if (m_billingInformation.getState() != null)
                    {
                        writer.writeElementString("State", m_billingInformation.getState());
                    }

                    if (m_billingInformation.getZipCode() != null)
                    {
                        writer.writeElementString("ZipCode", m_billingInformation.getZipCode());
                    }

                    if (m_billingInformation.getCountry() != null)
                    {
                        writer.writeElementString("Country", m_billingInformation.getCountry());
                    }
                    writer.writeEndElement();
                }

                // Email and telephone go directly under BillingDetails, outside Address. When they
                // are missing, BillingDetails can be left empty.
                if (m_billingInformation.getEmailAddress() != null) {
                    writer.writeElementString("Email", m_billingInformation.getEmailAddress());
                }

                if (m_billingInformation.getTelephoneNumber() != null) {
                    writer.writeElementString("TelephoneNumber", m_billingInformation.getTelephoneNumber());
                }

                writer.writeEndElement();
            }

            // DCC is written only when a DCC amount is set. CurrencyCode, ExchangeRate and
            // MarginRate are then written unconditionally, so they need to be set together with
            // the amount.
            if (m_dcc != null && m_dcc.getAmount() != null) {
                writer.writeStartElement("DCC");
                writer.writeElementString("CurrencyCode", m_dcc.getCurrencyCode());

                writer.writeStartElement("Amount");

                if (m_dcc.getAmountUnit() == AmountUnit.Major) {
                    writer.writeAttributeString("unit", "major");
                }

                if(m_dcc.getAmountOther() != null){
                    writer.writeAttributeString("other", m_dcc.getAmountOther());
                }

                if(m_dcc.getAmountOtherTransactionFee() != null) {
                    writer.writeAttributeString("otherTransactionFee", m_dcc.getAmountOtherTransactionFee());
                }

                if(m_dcc.getAmountTip() != null) {
                    writer.writeAttributeString("tip", m_dcc.getAmountTip());
                }

                writer.writeString(m_dcc.getAmount());
                writer.writeEndElement();

                writer.writeElementString("ExchangeRate", m_dcc.getExchangeRate());
                writer.writeElementString("MarginRate", m_dcc.getMarginRate());

                if (m_dcc.getCommissionAmount() != null) {
                    writer.writeStartElement("CommissionAmount");

                    // The commission unit comes from its own getter, separate from the DCC amount
                    // unit.
                    if (m_dcc.getCommisssionAmountUnit() == AmountUnit.Major) {
                        writer.writeAttributeString("unit", "major");
                    }

                    writer.writeString(m_dcc.getCommissionAmount());
                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            // VoiceReferralResult is written only for VoiceReferralNotification, and it is written
            // even when it still holds the Empty default.
            if(m_requestType == RequestType.VoiceReferralNotification) {
                writer.writeElementString("VoiceReferralResult", m_voiceReferralResult.toString());
            }

            // An auth code set on any other request type is silently left out.
            if (m_requestType == RequestType.VoiceReferralNotification || m_requestType == RequestType.Offline || m_requestType == RequestType.DeferredAuth) {
                if (m_authCode != null) {
                    writer.writeElementString("AuthCode", m_authCode);
                }
            }

            if (m_voidReason != VoidReason.Empty) {
                writer.writeElementString("VoidReason", m_voidReason.toString());
            }

            if (m_transactionId != null) {
                writer.writeElementString("GwTransactionId", m_transactionId);
            }

			// Every element from here on belongs to TerminalDetails, which is always written even
			// when none of its optional fields are set.
			writer.writeEndElement(); // TransactionDetails

			//Terminal details
			writer.writeStartElement("TerminalDetails");

            // The constructor fills the platform name with "Android" and the version from the
            // device's Build.VERSION.RELEASE. Setting the name to null drops the version as well.
            if(m_platformName!= null) {
                writer.writeStartElement("Platform");

                if (m_platformVersion != null) {
                    writer.writeAttributeString("version", m_platformVersion);
                }
                writer.writeString(m_platformName);
                writer.writeEndElement();
            }
            if (m_terminalID != null) {
                writer.writeElementString("TerminalID", m_terminalID);
            }

			if (m_transactionKey != null) {
				writer.writeElementString("TransactionKey", m_transactionKey);
			}

            if (m_machineReference != null) {
                writer.writeElementString("MachineReference", m_machineReference);
            }

            // A software version without a software name is never sent.
            if (m_softwareName != null) {
                writer.writeStartElement("Software");
                if (m_softwareVersion != null) {
                    writer.writeAttributeString("version", m_softwareVersion);
                }
                writer.writeString(m_softwareName);
                writer.writeEndElement();
            }

			if (m_featureTokens != null && m_featureTokens.size() != 0) {
				writer.writeStartElement("FeatureTokens");

				for (FeatureToken featureToken : m_featureTokens) {
					writer.writeElementString("Token", featureToken.getValue());
				}

				writer.writeEndElement();
			}

            if(m_pointOfInteraction != null) {
                writer.writeStartElement("POI");

                if(m_pointOfInteraction.getMake() != null)
                    writer.writeAttributeString("make", m_pointOfInteraction.getMake());
                if(m_pointOfInteraction.getModel() != null)
                    writer.writeAttributeString("model", m_pointOfInteraction.getModel());
                if(m_pointOfInteraction.getSerialNumber() != null)
                    writer.writeAttributeString("serialNumber", m_pointOfInteraction.getSerialNumber());
                if(m_pointOfInteraction.getFirmwareName() != null)
                    writer.writeAttributeString("firmwareName", m_pointOfInteraction.getFirmwareName());
                if(m_pointOfInteraction.getFirmwareVersion() != null)
                    writer.writeAttributeString("firmwareVersion", m_pointOfInteraction.getFirmwareVersion());
                writer.writeEndElement();
            }

            if(m_apiKey != null) {
                writer.writeElementString("ApiKey", m_apiKey);
            }

            if(m_laneId != null) {
                writer.writeElementString("LaneId", m_laneId);
            }

            if(m_posGuid != null) {
                writer.writeElementString("PosGuid", m_posGuid);
            }
            if(m_applicationId != null) {
                writer.writeElementString("ApplicationId", m_applicationId);
            }

            // Component is always written, with the SDK name and version from Client, and it
            // cannot be switched off.
            writer.writeStartElement("Component");
            writer.writeAttributeString("version", Client.getCardEaseXMLSDKVersion());
            writer.writeString(Client.getCardEaseXMLSDKName());
            writer.writeEndElement();
            // Terminal properties must be written before TerminalDetails is closed on the next
            // line, because they are its child.
            parseTerminalProperties(writer);

			writer.writeEndElement();

            // CardDetails is opened only when isCardDetailsNodeNeeded finds a card-related value.
            // Some of its triggers, such as contactless alone or ICC fallback alone, produce a
            // CardDetails element with no card source child.
            if (isCardDetailsNodeNeeded()) {

				//Card details
				writer.writeStartElement("CardDetails");

				//ICC Details
				if (m_iccTags != null && m_iccTags.size() != 0) {
					writer.writeStartElement("ICC");
					if (m_contactless) {
						writer.writeAttributeString("contactless", "true");
					}

					// The constructor sets this to "EMV". A null type set by a caller is written
					// here unchecked.
					writer.writeAttributeString("type", m_iccType);

					for (ICCTag iccTag : m_iccTags) {
						// Null entries are skipped, so a list holding only nulls still writes an
						// empty ICC element.
						if (iccTag == null) {
							//Skip
							continue;
						}

						writer.writeStartElement("ICCTag");
						writer.writeAttributeString("tagid", iccTag.getID());
						// Only String-typed tags carry a type attribute. Any other type is sent
						// with the value alone.
						if (iccTag.getType() == ICCTagValueType.String) {
							writer.writeAttributeString("type", "string");
						}
						writer.writeString(iccTag.getValue());
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				//Card Swipe details
				else if (m_track2 != null) {
					// The CAT branch is chosen only by track 2. Track 1 or track 3 without track 2
					// makes CardDetails needed but writes no swipe data.
					writer.writeStartElement("CAT");
					if (m_contactless) {
						writer.writeAttributeString("contactless", "true");
					}
					// The fallback flag is written only on swipe data. An ICC or manual request
					// ignores m_iccFallback.
					if (m_iccFallback) {
						writer.writeAttributeString("fallback", "true");
					}
					if (m_track1 != null) {
						writer.writeElementString("Track1", m_track1);
					}
					if (m_track2 != null) {
						writer.writeElementString("Track2", m_track2);
					}
					if (m_track3 != null) {
						writer.writeElementString("Track3", m_track3);
					}
					writer.writeEndElement();
				}
                // Encrypted Pan Manual details
                else if (m_encryptedPanKeyEntryData != null) {
                    // The encrypted branch always sends type "cnp", whatever m_manualType holds.
                    // It also leaves out card reference, hash, dates and issue number even when
                    // they are set.
                    writer.writeStartElement("Manual");
                    writer.writeAttributeString("type", "cnp");
                    writer.writeElementString("EncryptedData", m_encryptedPanKeyEntryData);
                    writer.writeEndElement();
                }
				//Manual details
				else if (m_pan != null || m_cardReference != null) {
					// Manual is written only when a PAN or a card reference is present. A card
					// hash, expiry date or issue number on its own does not produce this element.
					writer.writeStartElement("Manual");

					// The constructor sets this to "cnp". The type attribute is dropped only when
					// a caller sets it to null.
					if (m_manualType != null) {
						writer.writeAttributeString("type", m_manualType);
					}

					if (m_cardReference != null) {
						writer.writeElementString("CardReference", m_cardReference);
					}

					if (m_cardHash != null) {
						writer.writeElementString("CardHash", m_cardHash);
					}

					if (m_pan != null) {
						writer.writeElementString("PAN", m_pan);
					}

					if (m_expiryDate != null) {
						writer.writeStartElement("ExpiryDate");
						if (m_expiryDateFormat != null) {
							writer.writeAttributeString("format", m_expiryDateFormat);
						}
						writer.writeString(m_expiryDate);
						writer.writeEndElement();
					}

					if (m_startDate != null) {
						writer.writeStartElement("StartDate");
						if (m_startDateFormat != null) {
							writer.writeAttributeString("format", m_startDateFormat);
						}
						writer.writeString(m_startDate);
						writer.writeEndElement();
					}

					if (m_issueNumber != null) {
						writer.writeElementString("IssueNumber", m_issueNumber);
					}

					writer.writeEndElement(); //Manual
				}

				//Additional verification
				if (m_address != null || m_csc != null || m_zipCode != null) {
					writer.writeStartElement("AdditionalVerification");

					if (m_address != null) {
						writer.writeElementString("Address", m_address);
					}

					if (m_csc != null) {
						writer.writeElementString("CSC", m_csc);
					}

					if (m_zipCode != null) {
						writer.writeElementString("Zip", m_zipCode);
					}

					writer.writeEndElement();
				}

				if (m_cardHolderAddress != null && !m_cardHolderAddress.isEmpty()) {
					writer.writeStartElement("Address");
					writer.writeAttributeString("format", "standard");

					if (m_cardHolderAddress.getRecipient() != null) {
						List<String> cardHolderaddressRecipient = m_cardHolderAddress.getRecipient();
						for (int i = 0; i < cardHolderaddressRecipient.size(); i++) {
							writer.writeStartElement("Recipient");
							writer.writeAttributeString("id", Integer.toString(i + 1));

							writer.writeString(cardHolderaddressRecipient.get(i).toString());
							writer.writeEndElement();
						}
					}

					if (m_cardHolderAddress.getLines() != null) {
						List<String> cardHolderAddressLine = m_cardHolderAddress.getLines();
						for (int i = 0; i < cardHolderAddressLine.size(); i++) {
							writer.writeStartElement("Line");
							writer.writeAttributeString("id", Integer.toString(i + 1));
							writer.writeString(cardHolderAddressLine.get(i).toString());
							writer.writeEndElement();
						}
					}
					if (m_cardHolderAddress.getCity() != null) {
						writer.writeElementString("City", m_cardHolderAddress.getCity());
					}
					if (m_cardHolderAddress.getState() != null) {
						writer.writeElementString("State", m_cardHolderAddress.getState());
					}
					if (m_cardHolderAddress.getZipCode() != null) {
						writer.writeElementString("ZipCode", m_cardHolderAddress.getZipCode());
					}
					if (m_cardHolderAddress.getCountry() != null) {
						writer.writeElementString("Country", m_cardHolderAddress.getCountry());
					}
					writer.writeEndElement();
				}

                if ((m_cardHolderEmailAddresses != null && m_cardHolderEmailAddresses.size() != 0)
                || (m_cardHolderName!= null && !m_cardHolderName.isEmpty())
                || (m_cardHolderPhoneNumbers != null && m_cardHolderPhoneNumbers.size() != 0)) {
                    writer.writeStartElement("Contact");

                    if (m_cardHolderEmailAddresses != null && m_cardHolderEmailAddresses.size() != 0)
                    {
                        writer.writeStartElement("EmailAddressList");

                        for (int i = 0; i < m_cardHolderEmailAddresses.size(); i++)
                        {
                            EmailAddress emailAddress = m_cardHolderEmailAddresses.get(i);
                            writer.writeStartElement("EmailAddress");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            writer.writeAttributeString("type", emailAddress.getType().toString());
                            writer.writeString(emailAddress.getAddress());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }

                    if (m_cardHolderName != null && !m_cardHolderName.isEmpty())
                    {
						writer.writeStartElement("Name");

						if (m_cardHolderName.getTitle() != null) {
							writer.writeElementString("Title", m_cardHolderName.getTitle());
						}
						if (m_cardHolderName.getFirstName() != null) {
							writer.writeElementString("FirstName", m_cardHolderName.getFirstName());
						}
						if (m_cardHolderName.getInitials() != null) {
							writer.writeElementString("Initials", m_cardHolderName.getInitials());
						}
						if (m_cardHolderName.getLastName() != null) {
							writer.writeElementString("LastName", m_cardHolderName.getLastName());
						}

						writer.writeEndElement();
                    }

                    if (m_cardHolderPhoneNumbers != null && m_cardHolderPhoneNumbers.size() != 0)
                    {
                        writer.writeStartElement("PhoneNumberList");

                        for (int i = 0; i < m_cardHolderPhoneNumbers.size(); i++)
                        {
                            PhoneNumber phoneNumber = m_cardHolderPhoneNumbers.get(i);
                            writer.writeStartElement("PhoneNumber");
                            writer.writeAttributeString("id", Integer.toString(i + 1));
                            writer.writeAttributeString("type", phoneNumber.getType().toString());
                            writer.writeString(phoneNumber.getNumber());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }

                // The ThreeDSecure element needs enrollment or transaction status to be something
                // other than Empty. ECI, IAV, XID, version or the transaction IDs on their own
                // make CardDetails needed, but they are not written.
                if ((m_3DSecureCardHolderEnrolled != ThreeDSecureCardHolderEnrolled.Empty)  ||
                        (m_3DSecureTransactionStatus != ThreeDSecureTransactionStatus.Empty)) {
                    writer.writeStartElement("ThreeDSecure");

                    // Version and the two transaction IDs are skipped when empty. ECI, IAV and XID
                    // are only checked for null, so an empty string is written as an empty
                    // element.
                    if (m_3DSecureVersion != null && !m_3DSecureVersion.isEmpty()) {
                        writer.writeAttributeString("version", m_3DSecureVersion);
                    }

                    if (m_3DSecureCardHolderEnrolled != ThreeDSecureCardHolderEnrolled.Empty) {
                        writer.writeElementString("CardHolderEnrolled", m_3DSecureCardHolderEnrolled.toString());
                    }

                    if (m_3DSecureDirectoryServerTransactionId != null && !m_3DSecureDirectoryServerTransactionId.isEmpty()) {
                        writer.writeElementString("DirectoryServerTransactionID", m_3DSecureDirectoryServerTransactionId);
                    }

                    if (m_3DSecureServerTransactionId != null && !m_3DSecureServerTransactionId.isEmpty()) {
                        writer.writeElementString("ThreeDSecureServerTransactionID", m_3DSecureServerTransactionId);
                    }

                    if (m_3DSecureECI != null) {
                        writer.writeElementString("ECI", m_3DSecureECI);
                    }

                    if (m_3DSecureIAV != null) {
                        writer.writeStartElement("IAV");

                        if (m_3DSecureIAVAlgorithm != null) {
                            writer.writeAttributeString("algorithm", m_3DSecureIAVAlgorithm);
                        }

                        //Fails if m_3DSecureIAVFormat is null. But this should be managed from the object itself since it has a default value
                        writer.writeAttributeString("format", m_3DSecureIAVFormat.toString());
                        writer.writeString(m_3DSecureIAV);
                        writer.writeEndElement();
                    }

                    if (m_3DSecureTransactionStatus != ThreeDSecureTransactionStatus.Empty) {
                        writer.writeElementString("TransactionStatus", m_3DSecureTransactionStatus.toString());
                    }

                    if (m_3DSecureXID != null) {
                        writer.writeStartElement("XID");

                        //Fails if m_3DSecureXIDFormat is null. But this should be managed from the object itself since it has a default value
                        writer.writeAttributeString("format", m_3DSecureXIDFormat.toString());
                        writer.writeString(m_3DSecureXID);
                        writer.writeEndElement();
                    }
                    writer.writeEndElement(); //ThreeDSecure
                }

				writer.writeEndElement(); // CardDetails
			}

            // CredentialOnFile sits directly under Request, after CardDetails, and is written
            // whether or not CardDetails was. getInitiatedBy must be non-null, because its
            // toString is written unconditionally.
            if(m_credentialOnFile != null) {
                // Write the credential on file info.
                writer.writeStartElement("CredentialOnFile");
                writer.writeAttributeString("initiatedBy", m_credentialOnFile.getInitiatedBy().toString());
                // A reason is sent only for Merchant- or CardHolder-initiated credentials. For
                // those, an Empty reason is written as "NA" so the attribute is never blank.
                if(m_credentialOnFile.getInitiatedBy() == TransactionInitiatedBy.Merchant
                || m_credentialOnFile.getInitiatedBy() == TransactionInitiatedBy.CardHolder) {
                    if(m_credentialOnFile.getReason() == TransactionReason.Empty) {
                        writer.writeAttributeString("reason", "NA");
                    } else {
                        writer.writeAttributeString("reason", m_credentialOnFile.getReason().toString());
                    }
                }

                // An empty reference is treated the same as null and no attribute is written.
                if(m_credentialOnFile.getCardEaseReference() != null
                && m_credentialOnFile.getCardEaseReference().length() > 0) {
                    writer.writeAttributeString("cardEaseReference", m_credentialOnFile.getCardEaseReference());
                }

                // firstStore is sent only for the explicit True or False values. Any other value
                // leaves the attribute out.
                if(m_credentialOnFile.getFirstStore() == TransactionFirstStore.True) {
                    writer.writeAttributeString("firstStore", "True");
                } else if (m_credentialOnFile.getFirstStore() == TransactionFirstStore.False) {
                    writer.writeAttributeString("firstStore", "False");
                }

                writer.writeEndElement();
            }

			// Ending the document and then closing the writer means a writer can serve only one
			// generateRequestXml call. An IOException part-way through leaves the writer unclosed.
			writer.writeEndElement(); //Request

			writer.writeEndDocument();
			writer.close();

		}
		catch (IOException e)
		{
			// Every writer IOException reaches callers as CardEaseXMLRequestException, with the
			// original exception kept as the cause.
			throw new CardEaseXMLRequestException("Unable to generate XML for request", e);
		}
    }

    /**
     * TerminalProperties is written only when capabilities or a certification identifier are set.
     * CertificationIdentifier always comes before TerminalCapabilities.
     */
    void parseTerminalProperties(XMLWriter writer) throws CardEaseXMLRequestException {
        try {
            if ((m_terminalCapabilities != null)||(m_certificationIdentifier!=null)){
                writer.writeStartElement("TerminalProperties");

                if(m_certificationIdentifier != null) {
                    writer.writeElementString("CertificationIdentifier", m_certificationIdentifier);
                }

                if(m_terminalCapabilities != null) {
                    parseTerminalCapabilities(writer);
                }

                writer.writeEndElement();
            }
        } catch (IOException e) {
            throw new CardEaseXMLRequestException("Unable to generate XML for request", e);
        }
    }

    /**
     * This must only be called with m_terminalCapabilities non-null, as parseTerminalProperties
     * ensures. Each capability group is written only when its object is set, and values are sent
     * as the raw strings held.
     */
    void parseTerminalCapabilities(XMLWriter writer) throws CardEaseXMLRequestException {
        try {
            writer.writeStartElement("TerminalCapabilities");

            if(m_terminalCapabilities.terminalCapabilitiesGeneric != null) {
                if(m_terminalCapabilities.terminalCapabilitiesGeneric.attendedType != null) {
                    writer.writeStartElement("AttendedType");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesGeneric.attendedType);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesGeneric.deviceType != null) {
                    writer.writeStartElement("DeviceType");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesGeneric.deviceType);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesGeneric.mobilePos != null) {
                    writer.writeStartElement("MobilePos");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesGeneric.mobilePos);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesGeneric.premises != null) {
                    writer.writeStartElement("Premises");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesGeneric.premises);
                    writer.writeEndElement();
                }
            }

            if(m_terminalCapabilities.terminalCapabilitiesCatLevel != null) {
                addCatLevelsToXML(writer);
            }

            if(m_terminalCapabilities.terminalCapabilitiesCardInput != null) {
                writer.writeStartElement("CardInput");

                if(m_terminalCapabilities.terminalCapabilitiesCardInput.keyed != null) {
                    writer.writeStartElement("Keyed");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardInput.keyed);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardInput.magstripe != null) {
                    writer.writeStartElement("Magstripe");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardInput.magstripe);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardInput.contactEMV != null) {
                    writer.writeStartElement("ContactEMV");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardInput.contactEMV);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardInput.contactlessEMV != null) {
                    writer.writeStartElement("ContactlessEMV");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardInput.contactlessEMV);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication != null) {
                writer.writeStartElement("CardholderAuthentication");

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.signature != null) {
                    writer.writeStartElement("Signature");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.signature);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.onlinePin != null) {
                    writer.writeStartElement("OnlinePin");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.onlinePin);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.pinRetry != null) {
                    writer.writeStartElement("PinRetry");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.pinRetry);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.offlinePin != null) {
                    writer.writeStartElement("OfflinePin");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.offlinePin);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.pinBypass != null) {
                    writer.writeStartElement("PinBypass");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.pinBypass);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.cdcvm != null) {
                    writer.writeStartElement("Cdcvm");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesCardholderAuthentication.cdcvm);
                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            if(m_terminalCapabilities.terminalCapabilitiesContactEmv != null) {
                writer.writeStartElement("ContactEmv");

                if(m_terminalCapabilities.terminalCapabilitiesContactEmv.fallBack != null) {
                    writer.writeStartElement("FallBack");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesContactEmv.fallBack);
                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            if(m_terminalCapabilities.terminalCapabilitiesContactless != null) {
                writer.writeStartElement("Contactless");

                if(m_terminalCapabilities.terminalCapabilitiesContactless.fallForward != null) {
                    writer.writeStartElement("FallForward");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesContactless.fallForward);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesContactless.singleTap != null) {
                    writer.writeStartElement("SingleTap");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesContactless.singleTap);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesContactless.magstripe != null) {
                    writer.writeStartElement("Magstripe");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesContactless.magstripe);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            // EcomCnp is opened when either its own capabilities or a supported 3-D Secure version
            // or scheme is present. This way a request with 3-D Secure flags alone still reports
            // them.
            if((m_terminalCapabilities.terminalCapabilitiesEcomCnp != null)
                    || isThreeDSecureNodeNeeded()) {

                writer.writeStartElement("EcomCnp");

                if (isThreeDSecureNodeNeeded()) {
                    writer.writeStartElement("ThreeDSecure");
                    if (isVersionSupportedNodeNeeded()) {

                        writer.writeStartElement("VersionsSupported");
                        // Each version or scheme counts only when its flag is exactly "true". This
                        // uses the same tests as isVersionSupportedNodeNeeded and
                        // isSchemeSupportedNodeNeeded, so the wrapper is never left empty.
                        if ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion1 != null)
                                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion1.equals("true"))) {
                            writer.writeStartElement("Version");
                            writer.writeString("1");
                            writer.writeEndElement();
                        }

                        if ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion2 != null)
                                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion2.equals("true"))) {
                            writer.writeStartElement("Version");
                            writer.writeString("2");
                            writer.writeEndElement();
                        }

                        writer.writeEndElement();
                    }

                    if (isSchemeSupportedNodeNeeded()) {
                        writer.writeStartElement("SchemeSupported");
                        if ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.visa != null)
                                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.visa.equals("true"))) {
                            writer.writeStartElement("Scheme");
                            writer.writeString("Visa");
                            writer.writeEndElement();
                        }

                        if ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.mastercard != null)
                                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.mastercard.equals("true"))) {
                            writer.writeStartElement("Scheme");
                            writer.writeString("Mastercard");
                            writer.writeEndElement();
                        }

                        if ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.amex != null)
                                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.amex.equals("true"))) {
                            writer.writeStartElement("Scheme");
                            writer.writeString("Amex");
                            writer.writeEndElement();
                        }

                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }

                // Avs, Csc and EcomUrl follow the ThreeDSecure child, inside the same EcomCnp
                // element.
                if((m_terminalCapabilities.terminalCapabilitiesEcomCnp != null)) {
                    if(m_terminalCapabilities.terminalCapabilitiesEcomCnp.avs != null) {
                        writer.writeStartElement("Avs");
                        writer.writeString(m_terminalCapabilities.terminalCapabilitiesEcomCnp.avs);
                        writer.writeEndElement();
                    }

                    if(m_terminalCapabilities.terminalCapabilitiesEcomCnp.csc != null) {
                        writer.writeStartElement("Csc");
                        writer.writeString(m_terminalCapabilities.terminalCapabilitiesEcomCnp.csc);
                        writer.writeEndElement();
                    }

                    if(m_terminalCapabilities.terminalCapabilitiesEcomCnp.ecomUrl != null) {
                        writer.writeStartElement("EcomUrl");
                        writer.writeString(m_terminalCapabilities.terminalCapabilitiesEcomCnp.ecomUrl);
                        writer.writeEndElement();
                    }
                }

                writer.writeEndElement();
            }

            if(m_terminalCapabilities.terminalCapabilitiesFeatures != null) {
                writer.writeStartElement("Features");

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.cardCapture != null) {
                    writer.writeStartElement("CardCapture");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.cardCapture);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.dcc != null) {
                    writer.writeStartElement("Dcc");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.dcc);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.multiCurrency != null) {
                    writer.writeStartElement("MultiCurrency");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.multiCurrency);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.partialAuth != null) {
                    writer.writeStartElement("PartialAuth");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.partialAuth);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.partialReversal != null) {
                    writer.writeStartElement("PartialReversal");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.partialReversal);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.voiceReferral != null) {
                    writer.writeStartElement("VoiceReferral");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.voiceReferral);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.onDeviceTipping != null) {
                    writer.writeStartElement("OnDeviceTipping");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.onDeviceTipping);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.endOfDayTipping != null) {
                    writer.writeStartElement("EndOfDayTipping");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.endOfDayTipping);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.digitalSignature != null) {
                    writer.writeStartElement("DigitalSignature");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.digitalSignature);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.screen != null) {
                    writer.writeStartElement("Screen");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.screen);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.printer != null) {
                    writer.writeStartElement("Printer");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.printer);
                    writer.writeEndElement();
                }

                if(m_terminalCapabilities.terminalCapabilitiesFeatures.receipt != null) {
                    writer.writeStartElement("Receipt");
                    writer.writeString(m_terminalCapabilities.terminalCapabilitiesFeatures.receipt);
                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            writer.writeEndElement();
        }catch (IOException e) {
            throw new CardEaseXMLRequestException("Unable to generate XML for request", e);
        }
    }

    /**
     * This method provides the ability to get the command sent to the customer vault for the transaction.
     * @return String value for the commandName
     */
    public String getCustomerVaultCommand()
    {
        return m_customerVaultCommand;
    }

    /**
     * This method provides the ability to get the customerId that the transactions relate to.
     * @return String value for the customerId
     */
    public String getCustomerVaultId()
    {
        return m_customerVaultId;
    }

    /**
     * This method provides the ability to get the Lane Id that has been set
     * @return String value for the Lane Id
     */
    public String getLaneId() { return m_laneId; }

    /**
     * This method provides the ability to get the merchantProcessorId that you are using for this transaction.
     * @return String value for the merchantProcessorId
     */
    public String getMerchantProcessorId()
    {
        return m_merchantProcessorId;
    }

    /**
     * Returns the boxed flag as stored.
     */
    public Boolean getOmniSale()
    {
        return  m_omniSale;
    }

    /**
     * This method provides the ability to get the ThreeDSecureCardHolderEnrolled value for the transaction details.
     * @return ThreeDSecureCardHolderEnrolled enum value
     */
    public ThreeDSecureCardHolderEnrolled getThreeDSecureCardHolderEnrolled() { return m_3DSecureCardHolderEnrolled; }

    /**
     * This method provides the ability to get the ThreeDSecureDirectoryServerTransactionId value for the transaction details.
     * @return String value for the ThreeDSecure Directory Server Transaction ID
     */
    public String getThreeDSecureDirectoryServerTransactionId() { return m_3DSecureDirectoryServerTransactionId; }

    /**
     * This method provides the ability to get the ThreeDSecureECI value for the transaction details.
     * @return String value of the ThreeDSecure ECI
     */
    public String getThreeDSecureECI() { return m_3DSecureECI; }

    /**
     * This method provides the ability to get the ThreeDSecureIAV value for the transaction details.
     * @return String value of the ThreeDSecure IAV
     */
    public String getThreeDSecureIAV() { return m_3DSecureIAV; }

    /**
     * This method provides the ability to get the ThreeDSecureIAVAlgorithm value for the transaction details.
     * @return String value of the ThreeDSecure IAV algorithm
     */
    public String getThreeDSecureIAVAlgorithm() { return m_3DSecureIAVAlgorithm; }

    /**
     * This method provides the ability to get the ThreeDSecureIAVFormat value for the transaction details.
     * @return IAVFormat enum value for the ThreeDSecure IAV format
     */
    public IAVFormat getThreeDSecureIAVFormat() { return m_3DSecureIAVFormat; }

    /**
     * This method provides the ability to get the ThreeDSecureServerTransactionId value for the transaction details.
     * @return String value for the ThreeDSecure Server Transaction ID
     */
    public String getThreeDSecureServerTransactionId() { return m_3DSecureServerTransactionId; }

    /**
     * This method provides the ability to get the ThreeDSecureTransactionStatus value for the transaction details.
     * @return ThreeDSecureTransactionStatus enum value for the ThreeDSecure Transaction Status
     */
    public ThreeDSecureTransactionStatus getThreeDSecureTransactionStatus() { return m_3DSecureTransactionStatus; }

    /**
     * This method provides the ability to get the ThreeDSecureVersion value for the transaction details.
     * @return String value for the ThreeDSecure Version
     */
    public String getThreeDSecureVersion() { return m_3DSecureVersion; }

    /**
     * This method provides the ability to get the ThreeDSecureXID value for the transaction details.
     * @return String value for the ThreeDSecure XID.
     */
    public String getThreeDSecureXID() { return m_3DSecureXID; }

    /**
     * This method provides the ability to get the ThreeDSecureXIDFormat value for the transaction (detail)s.
     * @return XIDFormat enum for the ThreeDSecure XID Format.
     */
    public XIDFormat getThreeDSecureXIDFormat() { return m_3DSecureXIDFormat; }

    /**
     * This method provides the ability to get the complete address of the account holder.
     * @return String value of the account holder address
     */
    public String getAddress()
    {
        return m_address;
    }

    /**
     * This method providers the ability to get the amount of the transaction.
     * @return String value of the amount of the transaction
     */
    public String getAmount()
    {
        return m_amount;
    }

    public String getAmountOther() {return m_amountOther;}

    public String getAmountOtherTransactionFee() {return m_amountOtherTransactionFee;}

    public String getAmountTip() {return m_amountTip;}

    /**
     * This method providers the ability to get the AmountUnit enum value of the transaction
     * @return AmountUnit enum value of the transaction
     */
    public AmountUnit getAmountUnit()
    {
        return m_amountUnit;
    }

    public AmountType getAmountType() { return m_amountType; }

    /**
     * This method provides the ability to get the authorization code of the transaction
     * @return String value of the authorization code of the transaction
     */
    public String getAuthCode()
    {
        return m_authCode;
    }

    /**
     * This method provides the ability to get whether the transaction has been enabled for automatic confirmation.
     * @return boolean value of whether the transaction has been enabled for automatic confirmation
     */
    public boolean getAutoConfirm()
    {
        return m_autoConfirm;
    }

    /**
     * This method provides the ability to get the batch reference
     * for the request.
     * @return String value of the batch reference as set for the request
     */
    public String getBatchReference() { return m_batchReference; }

    /**
     * This method provides the ability to get the CardEase reference
     * for the request.
     * @return String value of the CardEase reference as set for the request
     */
    public String getCardEaseReference() { return m_cardEaseReference; }

    /**
     * This method provides the ability to get the transactionId
     * for the request.
     * @return String value of the transactionId as set for the request
     */
    public String getTransactionId() { return m_transactionId; }

    /**
     * This methods provides the ability to get the MerchantDefinedFields value
     * for the request
     * @return HashMap<String, String> list of the merchant defined fields values for the request
     */
    public HashMap<String, String> getMerchantDefinedFields() { return m_merchantDefinedFields; }

    /**
     * This method provides the ability to get the PurchaseLevel2Data values
     * for the request
     * @return PurchaseLevel2Data object values for the request
     */
    public PurchaseLevel2Data getPurchaseLevel2Data() { return m_purchaseLevel2Data; }

    public BillingInformation getBillingInformation() { return m_billingInformation; }

    public TerminalCapabilities getTerminalCapabilities() { return m_terminalCapabilities; }

    /**
     * This method provides the ability to get the version of the CardEase XML that the request is using.
     * @return String value of the CardEase XML version
     */
    public String getCardEaseXMLVersion()
    {
        return m_cardEaseXMLVersion;
    }

    /**
     * This method provides the ability to get the hash of the payment card
     * @return String value of the hash of the payment card
     */
    public String getCardHash()
    {
        return m_cardHash;
    }

    /**
     * This method provides the ability to get the complete address of the cardholder
     * @return Address object, for the complete address of the cardholder
     */
    public Address getCardHolderAddress() { return m_cardHolderAddress; }

    /**
     * List getters return the live list held by the request, so changes made by callers appear in
     * the next XML written.
     */
    public List<EmailAddress> getCardHolderEmailAddresses() { return m_cardHolderEmailAddresses; }

    public Name getCardHolderName() { return m_cardHolderName; }

    public List<PhoneNumber> getCardHolderPhoneNumbers() { return m_cardHolderPhoneNumbers; }

    /**
     * This method provides the ability to get the previously generated card reference
     *  @return String value of the card reference
     */
    public String getCardReference()
    {
        return m_cardReference;
    }

    /**
     * This method provides the ability to get whether the client used contactless methods
     * @return boolean value of whether the client used contactless methods
     */
    public boolean getContactless()
    {
        return m_contactless;
    }

    /**
     * This method provides the ability to get the Card Security code for the payment card
     * @return String value of the Card Security code for the payment card
     */
    public String getCSC() {
        return m_csc;
    }

    /**
     * This method provides the ability to get the currency code value for the transaction details.
     * @return String value for the currency code.
     */
    public String getCurrencyCode() { return m_currencyCode; }

    /**
     * This method provides the ability to get whether the request is a debt re-payment.
     * @return Boolean value of whether the request is a debt re-payment.
     */
    public boolean getDebtRepayment() { return m_debtRepayment; }

    /**
     * This method provides the ability to get the DCC values for the request
     *  @return DCC object values for the request
     */
    public DCC getDCC() { return m_dcc; }

    /**
     * This method provides the ability to get the delivery address for the request
     *  @return Address object for the delivery
     */
    public Address getDeliveryAddress() { return m_deliveryAddress; }

    /**
     * This method provides the ability to get the delivery email addresses for the request
     *  @return List<EmailAddress> object
     */
    public List<EmailAddress> getDeliveryEmailAddresses() { return m_deliveryEmailAddresses; }

    /**
     * This method provides the ability to get the delivery name for the request
     *  @return Name object for the delivery
     */
    public Name getDeliveryName() { return m_deliveryName; }

    /**
     * This method provides the ability to get the delivery phone numbers for the request
     *  @return List<PhoneNumber> object for the delivery
     */
    public List<PhoneNumber> getDeliveryPhoneNumbers() { return m_deliveryPhoneNumbers; }

    /**
     * This method provides the ability to get the expiry date of the payment card
     * @return String value of the expiry date of the payment card
     */
    public String getExpiryDate()
    {
        return m_expiryDate;
    }

    /**
     * This method provides the ability to get the format for the expiry date of the payment card
     * @return String value of the format for the expiry date of the payment card
     */
    public String getExpiryDateFormat()
    {
        return m_expiryDateFormat;
    }

    /**
     * This method provides the ability to get the extended properties list for the request.
     * @return List of ExtendedProperty objects for the request.
     */
    public List<ExtendedProperty> getExtendedProperties() { return m_extendedProperties; }

    /**
     * This method provides the ability to get the feature token list for the request.
     * @return List of FeatureToken objects for the request.
     */
    public List<FeatureToken> getFeatureTokens() { return m_featureTokens; }

    /**
     * This method provides the ability to check whether the request should use ICC fallback
     * @return boolean value for whether the request should use ICC fallback
     */
    public boolean getICCFallback()
    {
        return m_iccFallback;
    }

    /**
     * This method provides the ability to get the list of ICCTag objects for the request
     * @return List of ICCTag objects for the request
     */
    public List<ICCTag> getICCTags()
    {
        return m_iccTags;
    }

    /**
     * This method provides the ability to get the ICC type value
     * @return String value of ICC type
     */
    public String getICCType()
    {
        return m_iccType;
    }

    /**
     * This method provides the ability to get the invoice address for the request.
     * @return Address object for the request invoice.
     */
    public Address getInvoiceAddress() { return m_invoiceAddress; }

    /**
     * This method provides the ability to get the invoice email addresses for the request
     *  @return List<EmailAddress> object
     */
    public List<EmailAddress> getInvoiceEmailAddresses() { return m_invoiceEmailAddresses; }

    /**
     * This method provides the ability to get the invoice name for the request
     *  @return Name object for the invoice
     */
    public Name getInvoiceName() { return m_invoiceName; }

    /**
     * This method provides the ability to get the invoice phone numbers for the request
     *  @return List<PhoneNumber> object for the invoice
     */
    public List<PhoneNumber> getInvoicePhoneNumbers() { return m_invoicePhoneNumbers; }

    /**
     * This method provides the ability to get the issue number of the payment card
     * @return String value of the issue number of the payment card
     */
    public String getIssueNumber()
    {
        return m_issueNumber;
    }

    /**
     * This method provides the ability to get the machine reference of the request
     * @return String value of the machine reference
     */
    public String getMachineReference()
    {
        return m_machineReference;
    }

    /**
     * This method provides the ability to get what type of manual transaction is being performed
     * @return String value of the manual transaction type
     */
    public String getManualType()
    {
        return m_manualType;
    }

    /**
     * This method provides the ability to get the date and time that the transaction was performed when using Offline mode.
     * @return String value of the date and tim that the transaction was performed
     */
    public String getOfflineDateTime()
    {
        return m_offlineDateTime;
    }

    /**
     * This method providers the ability to get the format for the date and time that the transation was performed when using Offline mode.
     * @return String value of the format for the date and time that the transation was performed when using Offline mode
     */
    public String getOfflineDateTimeFormat()
    {
        return m_offlineDateTimeFormat;
    }

    /**
     * This method provides the ability to get the Originating IP Address value for the request.
     * @return String value of the originating IP Address for the request
     */
    public String getOriginatingIPAddress()
    {
        return m_originatingIPAddress;
    }

    /**
     * This method provides the ability to get the the payment card used for this request
     * @return String value of the payment card used for this request
     */
    public String getPAN()
    {
        return m_pan;
    }

    /**
     * This method provides the ability to get the products list for the request.
     * @return List of Product objects for the request.
     */
    public List<Product> getProducts() { return m_products; }

    /**
     * This method provides the ability to get the Request Type for this request
     * @return Request Type of this request
     */
    public RequestType getRequestType() { return m_requestType; }

    /**
     * This methods provides the ability to get the Software Name for the request
     * @return the Software Name for the request
     */
    public String getSoftwareName() {
        return m_softwareName;
    }

    /**
     * This methods provides the ability to get the Software Version for the request
     * @return the Software Version for the request
     */
    public String getSoftwareVersion() {
        return m_softwareVersion;
    }

    /**
     * This method provides the ability to get the start date for the payment card
     * @return String value of the start date for the payment card
     */
    public String getStartDate()
    {
        return m_startDate;
    }

    /**
     * This method provides the ability to get the format for the start date for the payment card
     * @return String value of the format for the start date for the payment card
     */
    public String getStartDateFormat()
    {
        return m_startDateFormat;
    }

    /**
     * This method provides the ability to get the subtype of the request
     * @return String value of the subtype of the request
     */
    public String getSubType()
    {
        return m_subType;
    }

    /**
     * This method provides the ability to get the terminalId of the request.
     * @return String value of the terminalID of the request
     */
    public String getTerminalID()
    {
        return m_terminalID;
    }

    /**
     * This method provides the ability to get the track 1 data read from the swipe.
     * @return String value of the track data from the swipe
     */
    public String getTrack1()
    {
        return m_track1;
    }

    /**
     * This method provides the ability to get the track 2 data read from the swipe.
     * @return String value of the track data from the swipe
     */
    public String getTrack2()
    {
        return m_track2;
    }

    /**
     * This method provides the ability to get the track 3 data read from the swipe.
     * @return String value of the track data from the swipe
     */
    public String getTrack3()
    {
        return m_track3;
    }

    /**
     * This method provides the ability to get the transactionKey for the request.
     * @return String value of the transaction key
     */
    public String getTransactionKey()
    {
        return m_transactionKey;
    }

    /**
     * This method provides the ability to get the transaction links list for the request.
     * @return List of TransactionLink objects for the request.
     */
    public List<TransactionLink> getTransactionLinks() { return m_transactionLinks; }

    /**
     * This method provides the ability to get the reference value that has been set for the request.
     * @return String value of the reference that has been set for the request.
     */
    public String getUserReference() { return m_userReference; }

    /**
     * This method provides the ability to get the voice referral result of the transaction.
     * @return VoiceReferralResult enum value for the request
     */
    public VoiceReferralResult getVoiceReferralResult()
    {
        return m_voiceReferralResult;
    }

    /**
     * This method provides the ability to get the void reason of the request
     * @return VoidReason enum for the request
     */
    public VoidReason getVoidReason()
    {
        return m_voidReason;
    }

    /**
     * This method provides the ability to get the CardEaseXML SDK's postal code
     * associated with a transaction
     * @return String value of postal code
     */
    public String getZipCode()
    {
        return m_zipCode;
    }

    public PointOfInteraction getPointOfInteraction() {
        return m_pointOfInteraction;
    }

    public String getApiKey() {
        return m_apiKey;
    }

    public String getPosGuid() {
        return m_posGuid;
    }

    public String getApplicationId() { return m_applicationId; }

    /**
     * Obtains the encrypted PAN/key entry data for the transaction
     * @return Encrypted PAN/key entry data
     */
    public String getEncryptedPANKeyEntryData() { return m_encryptedPanKeyEntryData; }

    /**
     * This method provides the ability to get the CardEaseXML SDK's certification identifier
     * associated with the terminal properties
     * @return String value of certification identifier
     */
    public String getCertificationIdentifier()
    {
        return m_certificationIdentifier;
    }

    /**
     * This method provides the ability to get the Platform Name value for the terminal details of the request
     * @return  String Platform Name value for the terminal details
     */
    public String getPlatformName() { return m_platformName; }

    /**
     * This method provides the ability to get the Platform Version value for the terminal details of the request
     * @return  String Platform Version value for the terminal details.
     */
    public String getPlatformVersion() { return m_platformVersion; }

    /**
     * This method provides the ability to set the command sent to the customer vault for the transaction.
     * The command is only sent when a value has been set on this property.
     * @param customerVaultCommand  The name for the command which is sent to the vault on the gateway.
     */
    public void setCustomerVaultCommand(String customerVaultCommand) {
        // The value is sent as GwCustomerVault.
        m_customerVaultCommand = customerVaultCommand;
    }

    /**
     * This method provides the ability to set the customerId for this transaction for reference on the vault.
     * @param customerVaultId String value for the customerId which is sent to the vault on the gateway.
     */
    public void setCustomerVaultId(String customerVaultId) {
        // The value is sent as GwCustomerVaultId.
        m_customerVaultId = customerVaultId;
    }

    /**
     * This method provides the ability to set the merchantProcessorId for this transaction with CardEase XML SDK.
     * @param merchantProcessorId String value for the merchantProcessorId which is sent to the gateway.
     */
    public void setMerchantProcessorId(String merchantProcessorId) {
        m_merchantProcessorId = merchantProcessorId;
    }

    /**
     * This method provides the ability to set the laneId for a request
     * @param laneId String the value will associate the laneId to the transaction.
     */
    public void setLaneId(String laneId)
    {
        m_laneId = laneId;
    }

    /**
     * This method provides the ability to set the OmniSale Flag for a request
     * @param omniSale Boolean to be used as Flag for a request
     */
    public void setOmniSale(Boolean omniSale)
    {
        // This is stored as given and read back by getOmniSale.
        m_omniSale = omniSale;
    }

    /**
     * This method provides the ability to set the ThreeDSecureCardHolderEnrolled value for the transaction (detail)s
     * @param secureCardHolderEnrolled ThreeDSecureCardHolderEnrolled value for the ThreeDSecure Card Holder Enrolled
     */
    public void setThreeDSecureCardHolderEnrolled(ThreeDSecureCardHolderEnrolled secureCardHolderEnrolled) { m_3DSecureCardHolderEnrolled = secureCardHolderEnrolled; }

    /**
     * This method provides the ability to set the ThreeDSecureDirectoryServerTransactionId value for the transaction (detail)s
     * @param secureDirectoryServerTransactionId String value for the ThreeDSecure Directory Server Transaction ID
     */
    public void setThreeDSecureDirectoryServerTransactionId(String secureDirectoryServerTransactionId) { m_3DSecureDirectoryServerTransactionId = secureDirectoryServerTransactionId; }

    /**
     * This method provides the ability to set the ThreeDSecureECI value for the transaction (detail)s
     * @param secureECI String value for the ThreeDSecure ECI
     */
    public void setThreeDSecureECI(String secureECI) { m_3DSecureECI = secureECI; }

    /**
     * This method provides the ability to set the ThreeDSecureIAV value for the transaction (detail)s
     * @param secureIAV String value for the ThreeDSecure IAV
     */
    public void setThreeDSecureIAV(String secureIAV) { m_3DSecureIAV = secureIAV; }

    /**
     * This method provides the ability to set the ThreeDSecureIAVAlgorithm value for the transaction (detail)s
     * @param secureIAVAlgorithm String value for the ThreeDSecure IAV Algorithm
     */
    public void setThreeDSecureIAVAlgorithm(String secureIAVAlgorithm) { m_3DSecureIAVAlgorithm = secureIAVAlgorithm; }

    /**
     * This method provides the ability to set the ThreeDSecureIAVFormat value for the transaction (detail)s
     * @param secureIAVFormat IAVFormat enum for the ThreeDSecure IAV Format
     */
    public void setThreeDSecureIAVFormat(IAVFormat secureIAVFormat) { m_3DSecureIAVFormat = secureIAVFormat; }

    /**
     * This method provides the ability to set the ThreeDSecureServerTransactionId value for the transaction (detail)s
     * @param secureServerTransactionId String value for the ThreeDSecure Server Transaction ID
     */
    public void setThreeDSecureServerTransactionId(String secureServerTransactionId) { m_3DSecureServerTransactionId = secureServerTransactionId; }

    /**
     * This method provides the ability to set the ThreeDSecureTransactionStatus value for the transaction (detail)s
     * @param secureTransactionStatus ThreeDSecureTransactionStatus value for the ThreeDSecure Transaction Status
     */
    public void setThreeDSecureTransactionStatus(ThreeDSecureTransactionStatus secureTransactionStatus) { m_3DSecureTransactionStatus = secureTransactionStatus; }

    /**
     * This method provides the ability to set the ThreeDSecureVersion value for the transaction (detail)s
     * @param secureVersion String value for the ThreeDSecure Version
     */
    public void setThreeDSecureVersion(String secureVersion) { m_3DSecureVersion = secureVersion; }

    /**
     * This method provides the ability to set the ThreeDSecureXID value for the transaction (detail)s
     * @param secureXID String value for the ThreeDSecure XID
     */
    public void setThreeDSecureXID(String secureXID) { m_3DSecureXID = secureXID; }

    /**
     * This method provides the ability to set the ThreeDSecureXIDFormat value for the transaction (detail)s
     * @param secureXIDFormat XIDFormat enum for the ThreeDSecure XID Format
     */
    public void setThreeDSecureXIDFormat(XIDFormat secureXIDFormat) { m_3DSecureXIDFormat = secureXIDFormat; }

    /**
     * This method enabled you to set the complete address of the account holder for this request
     * @param address  String value of the complete address
     */
    public void setAddress(String address)
    {
        // This is sent as the Address under AdditionalVerification. It is separate from the
        // structured cardholder Address.
        m_address = address;
    }

    /**
     * This method enables you to set the amount for the transaction.
     * @param amount String value of amount for the transaction
     */
    public void setAmount(String amount)
    {
        // The value is sent as given. Its unit is set separately through setAmountUnit.
        m_amount = amount;
    }

    /**
     * This is written only as an attribute of Amount, so it is dropped unless an amount is set.
     */
    public void setAmountOther(String amountOther) {m_amountOther = amountOther;}

    public void setAmountOtherTransactionFee(String amountOtherTransactionFee) {m_amountOtherTransactionFee = amountOtherTransactionFee;}

    public void setAmountTip(String amountTip) {m_amountTip = amountTip;}


    /**
     * This method enables you to set the AmountUnit enum value for the transaction.
     * @param amountUnit of AmountUnit enum value for the amount for the transaction.
     */
    public void setAmountUnit(AmountUnit amountUnit)
    {
        m_amountUnit = amountUnit;
    }

    public void setAmountType(AmountType amountType) { m_amountType = amountType; }

    /**
     * This method enables you to set the authCode value for the request.
     * @param authCode String value of authCode for the request.
     */
    public void setAuthCode(String authCode)
    {
        // This is only sent for VoiceReferralNotification, Offline and DeferredAuth requests.
        m_authCode = authCode;
    }


    /**
     * This method enables you to set whether the transaction should be confirmed automatically.
     * @param autoConfirm boolean value of whether the confirmation of the transaction should be automatic
     */
    public void setAutoConfirm(boolean autoConfirm)
    {
        m_autoConfirm = autoConfirm;
    }

    /**
     * This method enables you to set the batch reference for the transaction (detail)s.
     * @param batchReference String value of the batch reference for the transaction (detail)s
     */
    public void setBatchReference(String batchReference) { m_batchReference = batchReference; }

    /**
     * This method allows setting the CardEase reference for the transaction (detail)s.
     * @param cardEaseReference String value of the CardEase reference for the transaction (detail)s
     */
    public void setCardEaseReference(String cardEaseReference) { m_cardEaseReference = cardEaseReference; }

    /**
     *  This method allows setting the transactionId for the transaction.
     * @param transactionId String value of the transactionId for the transaction
     */
    public void setTransactionId(String transactionId) { m_transactionId = transactionId; }

    /**
     * This methods allows setting the MerchantDefinedFields value for the request
     * @param merchantDefinedFields merchantDefinedFields for the request.
     */
    public void setMerchantDefinedFields(HashMap<String, String> merchantDefinedFields) { m_merchantDefinedFields = merchantDefinedFields; }

    /**
     * This method provides the ability to set the PurchaseLevel2Data values
     * for the request
     * @param purchaseLevel2Data - PurchaseLevel2Data object values for the request
     */
    public void setPurchaseLevel2Data(PurchaseLevel2Data purchaseLevel2Data) { m_purchaseLevel2Data = purchaseLevel2Data; }

    public void setBillingInformation(BillingInformation billingInformation) { m_billingInformation = billingInformation; }

    /**
     * Setting this writes TerminalCapabilities inside TerminalProperties, and it enables the 3-D
     * Secure capability checks.
     */
    public void setTerminalCapabilities(TerminalCapabilities terminalCapabilities) { m_terminalCapabilities = terminalCapabilities; }

    /**
     * This method enables you to set the hash of the payment card for the transaction.
     * @param cardHash String value of the hash of payment card for this transaction
     */
    public void setCardHash(String cardHash)
    {
        m_cardHash = cardHash;
    }

    /**
     * This method allows setting the Card Holder address for the request
     * @param address  the address to set for the request
     */
    public void setCardHolderAddress(Address address) { m_cardHolderAddress = address; }

    /**
     * List setters keep the caller's list itself. Later changes to it by the caller show up in the
     * request, and passing null stops the element from being written.
     */
    public void setCardHolderEmailAddresses(List<EmailAddress> addrs) { m_cardHolderEmailAddresses = addrs; }

    public void setCardHolderName(Name name) { m_cardHolderName = name; }

    public void setCardHolderPhoneNumbers(List<PhoneNumber> numbers) { m_cardHolderPhoneNumbers = numbers; }

    /**
     * This method enables you to set previously generated card reference for the transaction.
     * @param cardReference String value of the card reference for this transaction
     */
    public void setCardReference(String cardReference)
    {
        // A card reference alone is enough to write the Manual element, provided no ICC tags,
        // track 2 or encrypted data take precedence.
        m_cardReference = cardReference;
    }

    /**
     * This method enables you to set whether the client used contactless methods
     * @param contactless boolean value of whether the client used contactless methods
     */
    public void setContactless(boolean contactless)
    {
        m_contactless = contactless;
    }

    /**
     * This method enables you to set the Card Security Code for the transaction
     * @param csc String value of the Card Security Code
     */
    public void setCSC(String csc)
    {
        m_csc = csc;
    }

    /**
     * This method enables you to set the currency code value for the transaction details.
     * @param currencyCode Currency Code of the transaction.
     */
     public void setCurrencyCode(String currencyCode) { m_currencyCode = currencyCode; }

    /**
     * This method enables you to set whether the current request is a debt re-payment.
     * @param debtRepayment boolean value of whether request is debt re-payment
     */
     public void setDebtRepayment(boolean debtRepayment) { m_debtRepayment = debtRepayment; }

    /**
     * This method provides the ability to set the DCC values for the request
     * @param dcc DCC object values for the request
     */
    public void setDCC(DCC dcc) { m_dcc = dcc; }

    /**
     * Null is allowed and skips the delivery address, but the other delivery contact parts may
     * still be written.
     */
    public void setDeliveryAddress(Address address) { m_deliveryAddress = address; }

    public void setDeliveryEmailAddresses(List<EmailAddress> addrs) { m_deliveryEmailAddresses = addrs; }

    public void setDeliveryName(Name name) { m_deliveryName = name; }

    public void setDeliveryPhoneNumbers(List<PhoneNumber> numbers) { m_deliveryPhoneNumbers = numbers; }


    /**
     * This method enables you to set the expiry date for the payment card.
     * @param expiryDate String value for the expiry date of the payment card
     */
    public void setExpiryDate(String expiryDate)
    {
        // This is written only in the Manual element. An expiry date set for an ICC or swipe
        // request is not sent.
        m_expiryDate = expiryDate;
    }

    /**
     * This method enables you to set the date format for the expiry of the payment card
     * @param expiryDateFormat String value for the date format for the expiry of the payment card
     */
    public void setExpiryDateFormat(String expiryDateFormat)
    {
        // Null drops the format attribute. The default is "yyMM".
        m_expiryDateFormat = expiryDateFormat;
    }

    /**
     * This method sets a list of ExtendedProperty objects for the transaction details.
     * @param props List of ExtendedProperty objects for the transaction details.
     */
    public void setExtendedProperties(List<ExtendedProperty> props) { m_extendedProperties = props; }

    /**
     * This method sets a list of FeatureToken objects for the transaction details.
     * @param tokens List of FeatureToken objects for the transaction details.
     */
    public void setFeatureTokens(List<FeatureToken> tokens) { m_featureTokens = tokens; }

    /**
     * This method enables you to specify whether to the request to fallback if smartcard cannot be read
     * @param isFallback boolean value for whether to the request to fallback if smartcard cannot be read
     */
    public void setICCFallback(boolean isFallback)
    {
        // This is only written as an attribute of swipe (CAT) data.
        m_iccFallback = isFallback;
    }

    /**
     * This method provides the ability to set a list of ICCTag objects for the request
     * @param iccTags List of ICCTag objects
     */
    public void setICCTags(List<ICCTag> iccTags)
    {
        m_iccTags = iccTags;
    }

    /**
     * This method provides the ability to set the ICC type
     * @param type String value of ICC type
     */
    public void setICCType(String type)
    {
        m_iccType = type;
    }

    /**
     * This method enables you to set the invoice address for the request
     * @param address  the address to set for the request
     */
    public void setInvoiceAddress(Address address) { m_invoiceAddress = address; }

    public void setInvoiceEmailAddresses(List<EmailAddress> addrs) { m_invoiceEmailAddresses = addrs; }

    public void setInvoiceName(Name name) { m_invoiceName = name; }

    public void setInvoicePhoneNumbers(List<PhoneNumber> numbers) { m_invoicePhoneNumbers = numbers; }

    /**
     * This method enables you to set the issue number of the payment card.
     * @param issueNumber String value of the issue number of the payment card
     */
    public void setIssueNumber(String issueNumber)
    {
        // This is written only in the Manual element.
        m_issueNumber = issueNumber;
    }

    /**
     * This method enables you to set the machine reference of the request
     * @param machineReference String value of the machine reference
     */
    public void setMachineReference(String machineReference)
    {
        m_machineReference = machineReference;
    }

    /**
     * This method enables you to set what type of manual transaction is being performed
     * @param manualType String value of the manual transaction type
     */
    public void setManualType(String manualType)
    {
        // This is ignored when encrypted key entry data is present, because that branch always
        // sends "cnp".
        m_manualType = manualType;
    }

    /**
     * This method enables you to set the date and time that the transaction was performed when using Offline mode.
     * @param offlineDateTime String value for the date and time that the transaction was performed
     */
    public void setOfflineDateTime(String offlineDateTime)
    {
        m_offlineDateTime = offlineDateTime;
    }

    /**
     * This method enables you to set the format for the date and time that the transation was performed when using Offline mode.
     * @param offlineDateTimeFormat String value for the format for the date and time that the transation was performed when using Offline mode
     */
    public void setOfflineDateTimeFormat(String offlineDateTimeFormat)
    {
        // Null drops the format attribute while the date/time is still sent.
        m_offlineDateTimeFormat = offlineDateTimeFormat;
    }

    /**
     * This method provides the ability to set the Originating IP address for the request.
     * @param originatingIPAddress Originating IP address for the request.
     */
    public void setOriginatingIPAddress(String originatingIPAddress) { m_originatingIPAddress = originatingIPAddress; }

    /**
     * This method enables you to set the payment card used for the transaction
     * @param pan String value of the payment card used for this transaction
     */
    public void setPAN(String pan)
    {
        // A PAN is written only in the Manual element, which ICC tags, track 2 or encrypted data
        // take precedence over.
        m_pan = pan;
    }

    /**
     * This method provides the ability to set a list of Product objects for the transaction details.
     * @param products List of Product objects for the transaction details.
     */
    public void setProducts(List<Product> products) { m_products = products; }

    /**
     * This method enables you set the Request Type for this request
     * @param requestType Request Type of this request
     */
    public void setRequestType(RequestType requestType) { m_requestType = requestType; }

    /**
     * This methods provides the ability to set the Software Name for the request
     * @param softwareName the Software Name for the request
     */
    public void setSoftwareName(String softwareName) { m_softwareName = softwareName; }

    /**
     * This methods enabled you to set the Software Version for the request
     * @param softwareVersion the Software Version for the request
     */
    public void setSoftwareVersion(String softwareVersion) { m_softwareVersion = softwareVersion; }

    /**
     * This method enables you to set the start date for the payment card
     * @param startDate String value for the start date of the payment card
     */
    public void setStartDate(String startDate)
    {
        m_startDate = startDate;
    }

    /**
     * This method enables you to set the format date for the start date of the payment card
     * @param startDateFormat String value for the format date of the start date.
     */
    public void setStartDateFormat(String startDateFormat)
    {
        // Null drops the format attribute. The default is "yyMM".
        m_startDateFormat = startDateFormat;
    }

    /**
     * This method enables you to set the subtype of transaction
     * @param subType String value for the subtype of transaction
     */
    public void setSubType(String subType)
    {
        m_subType = subType;
    }

    /**
     * This method enables you to set the terminalID value for the request.
     * @param terminalID the value will be used as the terminalID for the request.
     */
    public void setTerminalID(String terminalID)
    {
        m_terminalID = terminalID;
    }

    /**
     * This method enables you to set the track 1 data read from the swipe
     * @param track1 String value of the track data from the swipe
     */
    public void setTrack1(String track1)
    {
        m_track1 = track1;
    }

    /**
     * This method enables you to set the track 2 data read from the swipe
     * @param track2 String value of the track data from the swipe
     */
    public void setTrack2(String track2)
    {
        // CAT data is written only when track 2 is set. Track 1 and track 3 are sent only
        // alongside it.
        m_track2 = track2;
    }

    /**
     * This method enables you to set the track 3 data read from the swipe
     * @param track3 String value of the track data from the swipe
     */
    public void setTrack3(String track3)
    {
        m_track3 = track3;
    }

    /**
     * This method enables you to set the transactionKey for the request.
     * @param transactionKey the value will be used as the transaction key for the request.
     */
    public void setTransactionKey(String transactionKey)
    {
        m_transactionKey = transactionKey;
    }

    /**
     * This method provides the ability to set a list of TransactionLink objects for the transaction details.
     * @param transactionLinks List of TransactionLink objects for the transaction details.
     */
    public void setTransactionLinks(List<TransactionLink> transactionLinks) { m_transactionLinks = transactionLinks; }

    /**
     * This method provides the ability to set a reference for the transaction details.
     * @param userReference String value of reference for the transaction details.
     */
    public void setUserReference(String userReference) { m_userReference = userReference; }

    /**
     * This method enables you to set the VoiceReferralResult value for the transaction
     * @param voiceReferralResult VoiceReferralResult value for the transaction
     */
    public void setVoiceReferralResult (VoiceReferralResult voiceReferralResult)
    {
        // This is only written for VoiceReferralNotification requests.
        m_voiceReferralResult = voiceReferralResult;
    }

    /**
     * This method provides the ability to set the Void Reason for the request
     * @param voidReason VoidReason for the request
     */
    public void setVoidReason(VoidReason voidReason) { m_voidReason = voidReason; }

    /**
     * This method provides the ability to set the CardEaseXML SDK's postal code
     * associated with a transaction
     * @param postalCode String value to set the postal code
     */
    public void setZipCode(String postalCode)
    {
    	// This is sent as Zip under AdditionalVerification, not as an address ZipCode.
    	m_zipCode = postalCode;
    }

    public void setPointOfInteraction(PointOfInteraction pointOfInteraction) { m_pointOfInteraction = pointOfInteraction; }

    /**
     * This only affects Conf requests. Passing false sends allowMultipleConfirm="false".
     */
    public void setConfirmAllowMultiple(boolean allow) { m_allowMultipleConfirms = allow; }

    public void setApiKey(String apiKey) { m_apiKey = apiKey; }

    public void setPosGuid(String posGuid) { m_posGuid = posGuid; }

    public void setApplicationId(String appId) { m_applicationId = appId; }

    public void setEncryptedPANKeyEntryData(String paninfo)
    {
        // This takes precedence over PAN and card reference, but not over ICC tags or track 2.
        m_encryptedPanKeyEntryData = paninfo;
    }

    /**
     * This method provides the ability to set the Certification Identifier for the request.
     * @param certificationIdentifier  String vale for the certification identifier
     */
    public void setCertificationIdentifier(String certificationIdentifier) {
        // Setting this alone is enough to write TerminalProperties.
        m_certificationIdentifier = certificationIdentifier;
    }

    /**
     * This method provides the ability to set the Platform Name value for the terminal details of the request
     * @param platformName  String Platform Name value for the terminal details.
     */
    public void setPlatformName(String platformName) { m_platformName = platformName; }

    /**
     * This method provides the ability to set the Platform Version value for the terminal details of the request
     * @param platformVersion  String Platform Version value for the terminal details.
     */
    public void setPlatformVersion(String platformVersion) { m_platformVersion = platformVersion; }

    /**
     * This decides whether any card-related value is set. Strings count only when they are
     * non-blank after trim, while lists and Name/Address objects count only when non-empty. The
     * writer itself checks only for null, so a blank value is still written once some other field
     * makes CardDetails needed.
     */
    private boolean isCardDetailsNodeNeeded() {
        // Check for ICC details.
        if (m_iccTags != null && m_iccTags.size() != 0) {
            return true;
        } else if (m_contactless) {
            // Check if Contactless is enabled.
            return true;
        } else if (m_iccFallback) {
            // Check if ICC fall back is set.
            return true;
        } else if (m_track1 != null && !m_track1.trim().isEmpty()) {
            // Check for Track 1.
            return true;
        } else if (m_track2 != null && !m_track2.trim().isEmpty()) {
            // Check for Track 2.
            return true;
        } else if (m_track3 != null && !m_track3.trim().isEmpty()) {
            // Check for Track 3.
            return true;
        } else if (m_pan != null && !m_pan.trim().isEmpty()) {
            // Check for PAN.
            return true;
        } else if (m_cardReference != null && !m_cardReference.trim().isEmpty()) {
            // Check for Card reference.
            return true;
        } else if (m_cardHash != null && !m_cardHash.trim().isEmpty()) {
            // Check for Card hash.
            return true;
        } else if (m_expiryDate != null && !m_expiryDate.trim().isEmpty()) {
            // Check for the expiry date.
            return true;
        } else if (m_startDate != null && !m_startDate.trim().isEmpty()) {
            // Check for the start date.
            return true;
        } else if (m_issueNumber != null && !m_issueNumber.trim().isEmpty()) {
            // Check for the issue number.
            return true;
        } else if (m_address != null && !m_address.trim().isEmpty()) {
            // Check for the address.
            return true;
        } else if (m_csc != null && !m_csc.trim().isEmpty()) {
            // Check for the CSC.
            return true;
        } else if (m_zipCode != null && !m_zipCode.trim().isEmpty()) {
            // Check for the Zip Code.
            return true;
        } else if (m_cardHolderAddress != null && !m_cardHolderAddress.isEmpty()) {
            return true;
        } else if ((m_cardHolderEmailAddresses != null && m_cardHolderEmailAddresses.size() != 0)
                || (m_cardHolderName != null && !m_cardHolderName.isEmpty())
                || (m_cardHolderPhoneNumbers != null && m_cardHolderPhoneNumbers.size() != 0)) {
            return true;
        } else if ((m_3DSecureCardHolderEnrolled != null && m_3DSecureCardHolderEnrolled != ThreeDSecureCardHolderEnrolled.Empty)||
                (m_3DSecureTransactionStatus != null && m_3DSecureTransactionStatus != ThreeDSecureTransactionStatus.Empty)||
                (m_3DSecureVersion != null && !m_3DSecureVersion.trim().isEmpty())||
                (m_3DSecureDirectoryServerTransactionId != null && !m_3DSecureDirectoryServerTransactionId.trim().isEmpty())||
                (m_3DSecureServerTransactionId != null && !m_3DSecureServerTransactionId.trim().isEmpty())||
                (m_3DSecureECI != null && !m_3DSecureECI.trim().isEmpty()) ||
                (m_3DSecureIAV != null && !m_3DSecureIAV.trim().isEmpty())||
                (m_3DSecureXID != null && !m_3DSecureXID.trim().isEmpty())) {
                // Any 3-D Secure field makes CardDetails needed. The ThreeDSecure child itself is
                // written only for non-Empty enrollment or status.
                return true;
        } else if (m_encryptedPanKeyEntryData != null && !m_encryptedPanKeyEntryData.trim().isEmpty()) {
                // Check for the encrypted pan.
                return true;
        }
        return false;
    }

    // Check if 3DSecure node is required
    private boolean isThreeDSecureNodeNeeded() {
        // This must only be called with m_terminalCapabilities non-null. A missing 3-D Secure
        // capability group means no ThreeDSecure node.
        if (m_terminalCapabilities.terminalCapabilitiesThreeDSecure == null){
            return false;
        }

        if(isVersionSupportedNodeNeeded()) {
            return true;
        }

        if(isSchemeSupportedNodeNeeded()) {
            return true;
        }

        return false;
    }

    /**
     * True when version 1 or version 2 support is flagged with exactly "true".
     */
    private boolean isVersionSupportedNodeNeeded() {

        if((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion1 != null)
        && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion1.equals("true"))) {
            return true;
        }

        if((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion2 != null)
                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.threeDSecureVersion2.equals("true"))) {
            return true;
        }

        return false;
    }

    /**
     * True when Visa, Mastercard or Amex support is flagged with exactly "true".
     */
    private boolean  isSchemeSupportedNodeNeeded() {
        if((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.visa != null)
                && ((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.visa.equals("true")))) {
            return true;
        }

        if((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.mastercard != null)
                && (m_terminalCapabilities.terminalCapabilitiesThreeDSecure.mastercard.equals("true"))) {
            return true;
        }

        if((m_terminalCapabilities.terminalCapabilitiesThreeDSecure.amex != null)
                && ( m_terminalCapabilities.terminalCapabilitiesThreeDSecure.amex.equals("true"))) {
            return true;
        }

        return false;
    }

    /**
     * Writes at most one CardholderActivatedTerminal element, and nothing when no entry in
     * catLevelMap has the value "true". The outer loop only looks for the first "true" value. Once
     * it finds one, it builds the whole level list from the keys, writes it, and returns.
     */
    private void addCatLevelsToXML(XMLWriter writer) throws IOException {
        Collection<String> values = m_terminalCapabilities.terminalCapabilitiesCatLevel.catLevelMap.values();
        Iterator<String> valuesIterator = values.iterator();

        String currentValue = "";
        while(valuesIterator.hasNext()) {
            currentValue = valuesIterator.next();
            // The comparison is case-sensitive, so "True" or "TRUE" does not count as set.
            if(currentValue.equals("true")) {
                writer.writeStartElement("CardholderActivatedTerminal");
                writer.writeStartElement("Level");

                StringBuilder cardHolderActivatedTerminalLevel = new StringBuilder();

                Set<String> keys = m_terminalCapabilities.terminalCapabilitiesCatLevel.catLevelMap.keySet();
                Iterator<String> keysIterator = keys.iterator();

                String currentKey = "";

                while(keysIterator.hasNext()) {
                    currentKey = keysIterator.next();
                    // Every key whose value is exactly "true" is collected, followed by a space.
                    // The order follows the map's own iteration order, so the levels appear in the
                    // text in whatever order the map yields them.
                    if(m_terminalCapabilities.terminalCapabilitiesCatLevel.catLevelMap.get(currentKey).equals("true")) {
                        cardHolderActivatedTerminalLevel.append(currentKey);
                        cardHolderActivatedTerminalLevel.append(" ");
                    }
                }

                // Remove trailing white space at the end.
                cardHolderActivatedTerminalLevel.deleteCharAt(cardHolderActivatedTerminalLevel.length() - 1);
                // For keys X and Y both set to "true", the builder holds "X Y " (length 4).
                // Deleting index 3 leaves "X Y". The builder is never empty at this point, because
                // the outer loop only gets here after seeing at least one "true" value.
                writer.writeString(cardHolderActivatedTerminalLevel.toString());
                writer.writeEndElement();

                writer.writeEndElement();
                // Returning here stops the outer loop. Without it, the element would be written
                // once for every "true" value in the map.
                return;
            }
        }
    }

    /**
     * Fields are printed as stored, one per line, and a null prints as "null". Not every field is
     * listed; the amount extras, DCC, billing, Level2 and merchant-defined fields are left out.
     */
    @Override
    public String toString() {
        // The separator is the platform line separator, so the output differs between systems.
        String n = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();

        sb.append("REQUEST:");
        sb.append(n);
        sb.append("Address: " + m_address);
        sb.append(n);
        sb.append("Amount: " + m_amount);
        sb.append(n);
        sb.append("AmountUnit: " + m_amountUnit);
        sb.append(n);
        sb.append("AuthCode: " + m_authCode);
        sb.append(n);
        sb.append("AutoConfirm: " + m_autoConfirm);
        sb.append(n);
        sb.append("BatchReference: " + m_batchReference);
        sb.append(n);
        sb.append("CardEaseReference: " + m_cardEaseReference);
        sb.append(n);
        sb.append("GwTransactionId: " + m_transactionId);
        sb.append(n);
        sb.append("CardHash: " + m_cardHash);
        sb.append(n);
        sb.append("CardHolderAddress: " + m_cardHolderAddress);
        sb.append(n);
        sb.append("CardHolderEmailAddress: " + m_cardHolderEmailAddresses);
        sb.append(n);
        sb.append("CardHolderName: " + m_cardHolderName);
        sb.append(n);
        sb.append("CardHolderPhoneNumbers: " + m_cardHolderPhoneNumbers);
        sb.append(n);
        sb.append("CardReference: " + m_cardReference);
        sb.append(n);
        sb.append("Contacless: " + m_contactless);
        sb.append(n);
        sb.append("CSC: " + m_csc);
        sb.append(n);
        sb.append("CurrencyCode: " + m_currencyCode);
        sb.append(n);
        sb.append("DeliveryAddress: " + m_deliveryAddress);
        sb.append(n);
        sb.append("DeliveryEmailAddress: " + m_deliveryEmailAddresses);
        sb.append(n);
        sb.append("DeliveryName: " + m_deliveryName);
        sb.append(n);
        sb.append("DeliveryPhoneNumbers: " + m_deliveryPhoneNumbers);
        sb.append(n);
        sb.append("ExpiryDate: " + m_expiryDate);
        sb.append(n);
        sb.append("ExpiryDateFormat: " + m_expiryDateFormat);
        sb.append(n);
        sb.append("ExtendedProperties: " + m_extendedProperties);
        sb.append(n);
        sb.append("FeatureTokens: " + m_featureTokens);
        sb.append(n);
        sb.append("ICCFallback: " + m_iccFallback);
        sb.append(n);
        sb.append("ICCTags: " + m_iccTags);
        sb.append(n);
        sb.append("ICCType: " + m_iccType);
        sb.append(n);
        sb.append("InvoiceAddress: " + m_invoiceAddress);
        sb.append(n);
        sb.append("InvoiceEmailAddress: " + m_invoiceEmailAddresses);
        sb.append(n);
        sb.append("InvoiceName: " + m_invoiceName);
        sb.append(n);
        sb.append("InvoicePhoneNumbers: " + m_invoicePhoneNumbers);
        sb.append(n);
        sb.append("IssueNumber: " + m_issueNumber);
        sb.append(n);
        sb.append("MachineReference: " + m_machineReference);
        sb.append(n);
        sb.append("ManualType: " + m_manualType);
        sb.append(n);
        sb.append("OfflineDateTime: " + m_offlineDateTime);
        sb.append(n);
        sb.append("OfflineDateTimeFormat: " + m_offlineDateTimeFormat);
        sb.append(n);
        sb.append("OriginatingIPAddress: " + m_originatingIPAddress);
        sb.append(n);
        sb.append("PAN: " + m_pan);
        sb.append(n);
        sb.append("Products: " + m_products);
        sb.append(n);
        sb.append("RequestType: " + m_requestType);
        sb.append(n);
        sb.append("SoftwareName: " + m_softwareName);
        sb.append(n);
        sb.append("SoftwareVersion: " + m_softwareVersion);
        sb.append(n);
        sb.append("StartDate: " + m_startDate);
        sb.append(n);
        sb.append("StartDateFormat: " + m_startDateFormat);
        sb.append(n);
        sb.append("SubType: " + m_subType);
        sb.append(n);
        sb.append("TerminalID: " + m_terminalID);
        sb.append(n);
        sb.append("ThreeDSecureCardHolderEnrolled: " + m_3DSecureCardHolderEnrolled);
        sb.append(n);
        sb.append("ThreeDSecureECI: " + m_3DSecureECI);
        sb.append(n);
        sb.append("ThreeDSecureIAV: " + m_3DSecureIAV);
        sb.append(n);
        sb.append("ThreeDSecureIAVAlgorithm: " + m_3DSecureIAVAlgorithm);
        sb.append(n);
        sb.append("ThreeDSecureIAVFormat: " + m_3DSecureIAVFormat);
        sb.append(n);
        sb.append("ThreeDSecureTransactionStatus: " + m_3DSecureTransactionStatus);
        sb.append(n);
        sb.append("ThreeDSecureXID: " + m_3DSecureXID);
        sb.append(n);
        sb.append("ThreeDSecureXIDFormat: " + m_3DSecureXIDFormat);
        sb.append(n);
        sb.append("Track1: " + m_track1);
        sb.append(n);
        sb.append("Track2: " + m_track2);
        sb.append(n);
        sb.append("Track3: " + m_track3);
        sb.append(n);
        sb.append("TransactionKey: " + m_transactionKey);
        sb.append(n);
        sb.append("UserReference: " + m_userReference);
        sb.append(n);
        sb.append("VoiceReferralResult: " + m_voiceReferralResult);
        sb.append(n);
        sb.append("VoidReason: " + m_voidReason);
        sb.append(n);
        sb.append("ZipCode: " + m_zipCode);
        sb.append(n);
        sb.append("ApiKey: " + m_apiKey);
        sb.append(n);
        sb.append("PosGuid: " + m_posGuid);
        sb.append(n);
        sb.append("CredentialOnFile: " + m_credentialOnFile);
        sb.append(n);
        sb.append("PointOfInteraction: " + m_pointOfInteraction);
        sb.append(n);
        sb.append("TerminalCapabilities: " +m_terminalCapabilities);
        sb.append(n);

        return sb.toString();
    }
}
