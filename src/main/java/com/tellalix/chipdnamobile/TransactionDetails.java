/*
 * Holds the state of one card, cash or cheque transaction: amounts, card and ICC data,
 * verification flags, references and merchant data. It moves between components either as an
 * Android Parcel, written by writeToParcel and read back in the same order by the private Parcel
 * constructor, or through Java serialization, where card hashes follow the default fields as one
 * extra string. Several accessors keep their value in a field with a different name, so a field's
 * name does not tell which value it holds. selectAid picks the application identifier from ICC
 * tags, and getMerchantAccount uses the stored AID to choose a merchant account.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.CredentialOnFile;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.TransactionFirstStore;
import com.tellalix.TransactionInitiatedBy;
import com.tellalix.TransactionReason;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class TransactionDetails implements Parcelable, Serializable {
  private static final long serialVersionUID = -2410800851723200770L;

  /**
   * No file descriptors are written, so the contents mask is 0.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * A Parcel has no field names, so the order here must match the Parcel constructor exactly.
   * Adding, removing or moving a write needs the same change in the reader.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(amountValue);
    dest.writeString(baseAmount);
    dest.writeString(reference);
    dest.writeSerializable(transactionType);
    dest.writeSerializable(processType);
    dest.writeSerializable(result);
    dest.writeSerializable(state);
    dest.writeLong(amount);
    dest.writeString(authCode);
    dest.writeString(receiptNumber);
    dest.writeSerializable(iccTags);
    // Seven flags in a fixed index order that the reader unpacks by position: approved, finished,
    // voided, printed, sentToHost, signed, offlineApproved.
    dest.writeBooleanArray(new boolean[]{approved,
            finished,
            voided,
            printed,
            sentToHost,
            signed,
            offlineApproved});
    dest.writeString(pan);
    dest.writeString(fullPan);
    dest.writeString(cardNumber);
    dest.writeString(holderName);
    dest.writeString(cardholderName);
    dest.writeString(responseCode);
    dest.writeString(merchantName);
    dest.writeString(merchantCategory);
    dest.writeString(track2);
    dest.writeSerializable(signature);
    dest.writeString(description);
    dest.writeString(tipAmount);
    dest.writeString(refundReference);
    dest.writeString(acquirerRef);
    dest.writeString(terminalRef);
    dest.writeSerializable(currency);
    dest.writeString(merchantCode);
    // Card hashes go as a typed list that is read back with CardHash.CREATOR.
    dest.writeTypedList(cardHashes);
    dest.writeString(cardNumber);
    dest.writeString(customerReference);
    dest.writeSerializable(credentialOnFile);
    dest.writeSerializable(paymentType);
    dest.writeString(posReference);
  }


  /**
   * Android finds this field by name to rebuild instances; createFromParcel and newArray forward
   * to create and createArray.
   */
  public static final Parcelable.Creator<TransactionDetails> CREATOR
          = new Parcelable.Creator<TransactionDetails>() {
    public TransactionDetails create(Parcel in) {
      return new TransactionDetails(in);
    }

    public TransactionDetails[] createArray(int size) {
      return new TransactionDetails[size];
    }

    @Override
    public TransactionDetails createFromParcel(Parcel source) {
      return create(source);
    }

    @Override
    public TransactionDetails[] newArray(int size) {
      return createArray(size);
    }
  };

  /**
   * Several arguments land in fields with other names: authCode in description, cardEaseReference
   * in merchantName, maskedPan in pan, fullPan in cardNumber, applicationPreferredName in
   * receiptNumber and transactionDateTime in reference, matching the accessors below. The authCode
   * field itself, which getAid reads, is not set here.
   */
  TransactionDetails(String amountValue,
                     final long amount,
                     final Currency currency,
                     final String authCode,
                     final String cardEaseReference,
                     final String maskedPan,
                     final String fullPan,
                     final String applicationPreferredName,
                     final String transactionDateTime,
                     final TransactionResultEnum transResult,
                     final TransactionStateEnum transState,
                     final ProcessTypeEnum processType,
                     final TransactionTypeEnum transType,
                     final String baseAmount) {
    this.amountValue = amountValue;
    this.currency = currency;
    this.signatureRequired = signatureRequired;
    this.result = transResult;
    this.state = transState;
    this.processType = processType;
    this.transactionType = transType;
    // Starts with an empty tag list so addIccTag and addIccTags need no null check.
    this.iccTags = new Vector<ICCTag>();
    this.description = authCode;
    this.merchantName = cardEaseReference;
    this.pan = maskedPan;
    this.cardNumber = fullPan;
    this.receiptNumber = applicationPreferredName;
    this.reference = transactionDateTime;
    this.amount = amount;
    this.baseAmount = baseAmount;
  }

  TransactionResultEnum getResult() {
    return result;
  }

  void setResult(TransactionResultEnum transResult) {
    this.result = transResult;
  }

  /**
   * Reads description, where the constructor and setAuthCode put the auth code.
   */
  String getAuthCode() {
    return description;
  }

  void setAuthCode(String authCode) {
    this.description = authCode;
  }

  /**
   * The CardEase reference is held in merchantName.
   */
  String getCardEaseReference() {
    return merchantName;
  }

  void setCardEaseReference(String cardEaseReference) {
    this.merchantName = cardEaseReference;
  }

  String getMerchantCategory() {
    return merchantCategory;
  }

  void setMerchantCategory(String merchantCategory) {
    this.merchantCategory = merchantCategory;
  }

  /**
   * Writes fullPan, the same field setFullPan writes.
   */
  void setTrack2Unused(String fullPan) {
    this.fullPan = fullPan;
  }

  /**
   * The date-time is held in reference.
   */
  String getTransactionDateTime() {
    return reference;
  }

  void setTransactionDateTime(String transactionDateTime) {
    this.reference = transactionDateTime;
  }

  String getAmountValue() {
    return amountValue;
  }

  public void setAmountValue(String amount) {
    this.amountValue = amount;
  }

  HashMap<String, String> getAdditionalData() {
    return additionalData;
  }

  public void setAdditionalData(HashMap<String, String> additionalData) {
    this.additionalData = additionalData;
  }

  /**
   * AmountCalculator gets both the string amount and the long amount.
   */
  String getFormattedAmount() {
    return AmountCalculator.formatAmount(amountValue, amount);
  }

  /**
   * Needs a non-null currency, or currency.getExponent throws NullPointerException; the same holds
   * for the other formatters that use the exponent.
   */
  String getFormattedAmountWithExponent() {
    return AmountCalculator.formatAmountWithExponent(amountValue, currency.getExponent(), amount);
  }

  /**
   * Formats the base amount string with 0 as the long amount.
   */
  String getFormattedBaseAmount() {
    return AmountCalculator.formatAmountWithExponent(baseAmount, currency.getExponent(), 0L);
  }

  String getBaseAmount() {
    return baseAmount;
  }

  String getFormattedExponentAmount() {
    return AmountCalculator.formatExponentAmount(currency.getExponent(), amount);
  }

  long getAmount() {
    return amount;
  }

  void setAmount(long amount) {
    this.amount = amount;
  }

  TransactionStateEnum getState() {
    return state;
  }

  void setState(TransactionStateEnum state) {
    this.state = state;
  }

  ProcessTypeEnum getProcessType() {
    return processType;
  }

  void setProcessType(ProcessTypeEnum processType) {
    this.processType = processType;
  }

  TransactionTypeEnum getTransactionType() {
    return transactionType;
  }

  /**
   * Both masked forms go through maskPan with a different maskEnd argument: 0 here and 6 below.
   */
  String getMaskedPanStart() {
    return maskPan(0);
  }

  String getMaskedPanEnd() {
    return maskPan(6);
  }

  String getCardNumber() {
    return cardNumber;
  }

  void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  String getTrack2() {
    return track2;
  }

  void setTrack2(String track2) {
    this.track2 = track2;
  }

  /**
   * The AID is held in the authCode field, which getMerchantAccount passes on for account
   * selection.
   */
  String getAid() {
    return authCode;
  }

  void setAid(String aid) {
    this.authCode = aid;
  }

  /**
   * The preferred name is held in receiptNumber.
   */
  String getApplicationPreferredName() {
    return receiptNumber;
  }

  void setApplicationPreferredName(String applicationPreferredName) {
    this.receiptNumber = applicationPreferredName;
  }

  Vector<ICCTag> getIccTags() {
    return iccTags;
  }

  void addIccTag(ICCTag tag) {
    this.iccTags.addElement(tag);
  }

  void addIccTags(final Vector<ICCTag> tags) {
    this.iccTags.addAll(tags);
  }

  /**
   * PIN, signature and consumer device verification are held in the approved, finished and voided
   * flags, and those flags are what the Parcel carries.
   */
  void markPinVerified() {
    approved = true;
  }

  boolean isPinVerified() {
    return approved;
  }

  void markSignatureVerified() {
    finished = true;
  }

  void setSignatureRequired(boolean signatureRequired) {
    this.signatureRequired = signatureRequired;
  }

  /**
   * A required signature stops being required once verified: required and unverified gives true,
   * and after markSignatureVerified the result is false.
   */
  boolean isSignatureRequired() {
    return !finished && signatureRequired;
  }

  boolean isSignatureVerified() {
    return finished;
  }

  void markConsumerDeviceVerified() {
    voided = true;
  }

  boolean isConsumerDeviceVerified() {
    return voided;
  }

  void setPan(String pan) {
    this.pan = pan;
  }

  void setFullPan(String pan) {
    this.fullPan = pan;
  }

  void setOfflineApproved(boolean offlineApproved) {
    this.offlineApproved = offlineApproved;
  }

  boolean isOfflineApproved() {
    return offlineApproved;
  }

  /**
   * Uses the masked pan when it is set, else the full pan, else null, and leaves the masking to
   * AmountCalculator.
   */
  private String maskPan(int maskEnd) {
    String cardNum = this.pan != null ? this.pan : (this.fullPan != null) ? this.fullPan : null;
    return AmountCalculator.maskCardNumber(cardNum, maskEnd);
  }

  /**
   * The PAN sequence number is held in holderName.
   */
  void setPanSequenceNumber(String panSequenceNumber) {
    this.holderName = panSequenceNumber;
  }

  String getPanSequenceNumber() {
    return this.holderName;
  }

  /**
   * Maps the process type to a payment method: CASH to Cash, CHEQUE to Cheque, anything else (null
   * included) to Card. It then asks the shared merchant accounts to select by AID, masked PAN end,
   * payment method and currency.
   */
  MerchantAccount getMerchantAccount() {
    ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();

    PaymentMethod paymentMethod = PaymentMethod.Card;

    if (processType == ProcessTypeEnum.CASH) {
      paymentMethod = PaymentMethod.Cash;
    } else if (processType == ProcessTypeEnum.CHEQUE) {
      paymentMethod = PaymentMethod.Cheque;
    }

    return properties.getMerchantAccounts().selectAccount(authCode, getMaskedPanEnd(), paymentMethod, currency);
  }

  String getMerchantAccountCode() {
    MerchantAccount acc = getMerchantAccount();
    // Null when no account matches or the account has no merchant details; the code is the account id.
    return (acc != null && acc.getMerchantDetails() != null) ? acc.getMerchantDetails().getId() : null;
  }

  /**
   * The merchant number of the account this transaction went to; null when none matches.
   */
  String getMerchantNumber() {
    // Same lookup as getMerchantAccountCode, but returns the merchant number.
    MerchantAccount acc = getMerchantAccount();
    return (acc != null && acc.getMerchantDetails() != null) ? acc.getMerchantDetails().getNumber() : null;
  }

  /**
   * Account verification and delayed-online transactions carry no real amount.
   */
  boolean isAmountHidden() {
    return transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || delayedOnlineProcessing;
  }

  boolean isDelayedOnlineProcessing() {
    return delayedOnlineProcessing;
  }

  void setDelayedOnlineProcessing(boolean delayedOnlineProcessing) {
    this.delayedOnlineProcessing = delayedOnlineProcessing;
  }

  String getPar() {
    return par;
  }

  void setPar(String par) {
    this.par = par;
  }

  String getCardReference() {
    return cardReference;
  }

  void setCardReference(String cardReference) {
    this.cardReference = cardReference;
  }

  String getTransactionId() {
    return transactionId;
  }

  void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  String getCustomerVaultId() {
    return customerVaultId;
  }

  void setCustomerVaultId(String customerVaultId) {
    this.customerVaultId = customerVaultId;
  }

  HashMap<String, String> getMerchantDefinedFields() {
    return merchantDefinedFields;
  }

  void setMerchantDefinedFields(HashMap<String, String> merchantDefinedFields) {
    this.merchantDefinedFields = merchantDefinedFields;
  }

  /**
   * The terminal id is held in responseCode.
   */
  void setTerminalId(String terminalId) {
    this.responseCode = terminalId;
  }

  String getTerminalId() {
    return responseCode;
  }

  void setSignature(Signature signature) {
    this.signature = signature;
  }

  Signature getSignature() {
    return signature;
  }

  void setTipAmount(String tipAmount) {
    this.tipAmount = tipAmount;
  }

  String getTipAmount() {
    return tipAmount;
  }

  /**
   * Needs a non-null currency; formats the tip string with 0 as the long amount.
   */
  String getFormattedTipAmount() {
    return AmountCalculator.formatAmountWithExponent(tipAmount, currency.getExponent(), 0L);
  }

  /**
   * Code used to select the AID from a list of ICC tags
   */
  String selectAid(ArrayList<ICCTag> iccTags) {
    // Collects AIDs from tags 4F, 9F06 and 84. Ids are matched case-insensitively, "0x" prefix
    // included, and values are upper-cased; a repeated tag id keeps its last value.
    String terminalAid = null;
    String contactAid = null;
    String contactlessAid = null;

    if (iccTags != null && !iccTags.isEmpty()) {
      for (ICCTag tag : iccTags) {
        if (tag.getID().equalsIgnoreCase("0x4f")) {
          terminalAid = tag.getValue().toUpperCase(Locale.getDefault());
        } else if (tag.getID().equalsIgnoreCase("0x9f06")) {
          contactlessAid = tag.getValue().toUpperCase(Locale.getDefault());
        } else if (tag.getID().equalsIgnoreCase("0x84")) {
          contactAid = tag.getValue().toUpperCase(Locale.getDefault());
        }
      }
    }
    // The first choice is 4F, or 9F06 when 4F is missing or empty; on any interface that is not
    // contactless this is the result. interfaceType must be set, since isContactless is called on
    // it.
    String aid = (terminalAid != null && !terminalAid.isEmpty()) ? terminalAid : contactlessAid;

    // On a contactless read the scheme comes from the RID at the start of the chosen AID, and for
    // Mastercard, Maestro, Discover and Diners also from the raw tag values; each scheme then
    // replaces the choice.
    if (interfaceType.isContactless()) {
      if (aid != null && aid.startsWith(CardSchemeID.Visa.getRid())) {
        // Visa
        if (contactlessAid == null) {
          aid = contactlessAid;
        } else {
          // Keeps the first 14 characters of 9F06 and marks the process as CONTACTLESS_VISA; a
          // 9F06 value shorter than 14 characters makes substring throw.
          aid = contactlessAid.substring(0, 14);
          setProcessType(ProcessTypeEnum.CONTACTLESS_VISA);
        }
      } else if ((aid != null && (aid.startsWith(CardSchemeID.MasterCard.getRid()) || aid.startsWith(CardSchemeID.Maestro.getRid())))
        || CardSchemeID.fromRid(contactAid) == CardSchemeID.MasterCard || CardSchemeID.fromRid(contactAid) == CardSchemeID.Maestro
        || CardSchemeID.fromRid(terminalAid) == CardSchemeID.MasterCard || CardSchemeID.fromRid(terminalAid) == CardSchemeID.Maestro
        || CardSchemeID.fromRid(contactlessAid) == CardSchemeID.MasterCard || CardSchemeID.fromRid(contactlessAid) == CardSchemeID.Maestro
        ) {
        // Mastercard
        if (contactAid == null || contactAid.isEmpty() == true) {
          // Mastercard and Maestro prefer 84, then 4F, then 9F06, skipping empty values; for
          // example, with 84 empty and 4F set the result is 4F.
          if (terminalAid == null || terminalAid.isEmpty() == true) {
            aid = contactlessAid;
          } else {
            aid = terminalAid;
          }
        } else {
          aid = contactAid;
        }
      } else if ((aid != null && (aid.startsWith(CardSchemeID.Discover.getRid()) || aid.startsWith(CardSchemeID.Diners.getRid()))) || CardSchemeID.fromRid(contactAid) == CardSchemeID.Discover || CardSchemeID.fromRid(contactAid) == CardSchemeID.Diners) {
        // Discover or Diners
        aid = contactAid;
      }

    }
    // A contactless AID that matches none of these schemes is returned as first chosen; Discover
    // and Diners take 84 as it is.
    return aid;
  }

  public String getMerchantCode() {
    return merchantCode;
  }

  public void setMerchantCode(String merchantCode) {
    this.merchantCode = merchantCode;
  }

  /**
   * Card hashes are transient for Java serialization and travel through writeObject instead.
   */
  public List<CardHash> getCardHashes() {
    return cardHashes;
  }

  public void setCardHashes(List<CardHash> cardHashes) {
    this.cardHashes = cardHashes;
  }

  boolean isSigned() {
    return signed;
  }

  void setSigned(boolean signed) {
    this.signed = signed;
  }

  public PurchaseLevel2Data getLevel2Data() {
    return level2Data;
  }

  public void setLevel2Data(PurchaseLevel2Data level2Data) {
    this.level2Data = level2Data;
  }

  public void setPaymentType(PaymentType paymentType) {
    this.paymentType = paymentType;
  }

  public PaymentType getPaymentType() {
    return this.paymentType;
  }

  void setCscResult(String cscResult) {
    this.cscResult = cscResult;
  }

  void setSentToHost(boolean sentToHost) {
    this.sentToHost = sentToHost;
  }

  boolean isSentToHost() {
    return sentToHost;
  }

  /**
   * The declined flag is held in printed and travels as the fourth Parcel flag.
   */
  void setDeclined(boolean declined) {
    this.printed = declined;
  }

  boolean isDeclined() {
    return printed;
  }

  String getAcquirerRef() {
    return acquirerRef;
  }

  String getRefundReference() {
    return refundReference;
  }

  String getTerminalRef() {
    return terminalRef;
  }

  void setAcquirerRef(String acquirerRef) {
    this.acquirerRef = acquirerRef;
  }

  void setRefundReference(String refundReference) {
    this.refundReference = refundReference;
  }

  void setTerminalRef(String terminalRef) {
    this.terminalRef = terminalRef;
  }

  /**
   * Receipt data is held in configDateTime.
   */
  String getReceiptData() {
    return configDateTime;
  }

  void setReceiptData(String receiptData) {
    this.configDateTime = receiptData;
  }

  public boolean isManualEntry() {
    return manualEntry;
  }

  public void setManualEntry(boolean manualEntry) {
    this.manualEntry = manualEntry;
  }

  public Currency getCurrency() {
    return currency;
  }

  void setCurrency(Currency currencyCode) {
    this.currency = currencyCode;
  }

  public ChipDnaMobileTippingEnum getTipping() {
    return tipping;
  }

  public void setTipping(ChipDnaMobileTippingEnum tipping) {
    this.tipping = tipping;
  }

  public ChipDnaMobileAmountTypeEnum getAmountType() {
    return amountType;
  }

  public void setAmountType(ChipDnaMobileAmountTypeEnum amountType) {
    this.amountType = amountType;
  }

  public PinPad.InterfaceType getInterfaceType() {
    return interfaceType;
  }

  public void setInterfaceType(PinPad.InterfaceType interfaceType) {
    this.interfaceType = interfaceType;
  }

  public String getCustomerReference() {
    return customerReference;
  }

  public void setCustomerReference(String customerReference) {
    this.customerReference = customerReference;
  }

  /**
   * Unwraps the holder; null when nothing was set or a null credential was set.
   */
  public CredentialOnFile getCredentialOnFile() {
    return credentialOnFile != null ? credentialOnFile.getCredential() : null;
  }

  public void setCredentialOnFile(CredentialOnFile credentialOnFile) {
    // Wraps even a null credential, so the holder itself is non-null after this call.
    this.credentialOnFile = new SerializableCredentialOnFile(credentialOnFile);
  }

  public String getPosReference() {
    return this.posReference;
  }

  public void setPosReference(String posReference) {
    this.posReference = posReference;
  }

  private boolean signatureRequired;
  private TransactionResultEnum result;
  private TransactionStateEnum state;
  private ProcessTypeEnum processType;
  private TransactionTypeEnum transactionType;
  private long amount;
  private final String baseAmount;
  private String amountValue;
  private String reference;
  private String cardholderName;
  private String authCode;
  private String receiptNumber;
  private Vector<ICCTag> iccTags;
  private boolean approved;
  private boolean finished;
  private boolean voided;
  private boolean offlineApproved;
  private String pan;
  private String fullPan;
  private String cardNumber;
  private String holderName;
  private String responseCode;
  private String merchantName;
  private String merchantCategory;
  private String description;
  private String track2;
  private String tipAmount;
  private Signature signature;
  private boolean signed;
  private String merchantCode;
  private String terminalRef;
  private String acquirerRef;
  private String refundReference;
  private boolean sentToHost;
  private boolean printed;
  private String configDateTime;
  private boolean manualEntry;
  private Currency currency;
  private ChipDnaMobileTippingEnum tipping;
  private ChipDnaMobileAmountTypeEnum amountType;
  private PinPad.InterfaceType interfaceType;
  private String customerReference;
  private String posReference;
  private boolean delayedOnlineProcessing;
  private String par;
  private String cardReference;
  private String transactionId;
  private String customerVaultId;
  private HashMap<String, String> merchantDefinedFields;

  /**
   * Holder that writes the credential's four values itself during serialization.
   */
  private SerializableCredentialOnFile credentialOnFile;

  private transient List<CardHash> cardHashes;

  private PurchaseLevel2Data level2Data;
  private PaymentType paymentType;
  private HashMap<String, String> additionalData;
  private String cscResult;

  /**
   * Reads in the order writeToParcel writes. Fields the Parcel does not carry, such as
   * interfaceType, delayedOnlineProcessing, tipping and additionalData, keep their defaults after
   * unparcelling.
   */
  private TransactionDetails(final Parcel in) {
    amountValue = in.readString();
    baseAmount = in.readString();
    reference =in.readString();
    transactionType = (TransactionTypeEnum)in.readSerializable();
    processType =(ProcessTypeEnum)in.readSerializable();
    result =(TransactionResultEnum)in.readSerializable();
    state = (TransactionStateEnum)in.readSerializable();
    amount = in.readLong();
    authCode = in.readString();
    receiptNumber = in.readString();
    iccTags = (Vector<ICCTag>) in.readSerializable();
    // Sized 7 to match the written array, because readBooleanArray requires the same length.
    boolean[] boolValues = new boolean[7];
    in.readBooleanArray(boolValues);
    approved = boolValues[0];
    finished = boolValues[1];
    voided = boolValues[2];
    printed = boolValues[3];
    sentToHost = boolValues[4];
    signed = boolValues[5];
    offlineApproved = boolValues[6];
    pan= in.readString();
    fullPan= in.readString();
    cardNumber= in.readString();
    holderName= in.readString();
    cardholderName= in.readString();
    responseCode= in.readString();
    merchantName= in.readString();
    merchantCategory= in.readString();
    track2= in.readString();
    signature= (Signature)in.readSerializable();
    description= in.readString();
    tipAmount= in.readString();
    refundReference= in.readString();
    acquirerRef= in.readString();
    terminalRef= in.readString();
    currency= (Currency) in.readSerializable();
    merchantCode= in.readString();
    // readTypedList fills a fresh list in place.
    cardHashes = new ArrayList<CardHash>();
    in.readTypedList(cardHashes, CardHash.CREATOR);
    cardNumber = in.readString();
    customerReference = in.readString();
    credentialOnFile = (SerializableCredentialOnFile)in.readSerializable();
    paymentType = (PaymentType)in.readSerializable();
    posReference = in.readString();
  }

  /**
   * Default fields go first, then the hashes as one UTF string, so readObject must read them in
   * that order. A null list is replaced by an empty one, which also changes this object's field.
   * writeUTF throws when the encoded string exceeds 65535 bytes.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();

    if (cardHashes == null){
      cardHashes = new ArrayList<CardHash>();
    }
    String serializedHashesList = ChipDnaMobileSerializer.serializeCardHashes(cardHashes);
    out.writeUTF(serializedHashesList);
  }

  /**
   * When the trailing string is absent or fails to parse, the exception is swallowed and
   * cardHashes stays null.
   */
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    in.defaultReadObject();

    try{
      String serializedHashesList = in.readUTF();
      cardHashes = ChipDnaMobileSerializer.deserializeCardHashes(serializedHashesList);
    } catch (Exception ex){
      // not serialized. Ignore
    }
  }

  /**
   * Carries a CredentialOnFile through Java serialization by writing its parts, because the
   * credential field itself is transient.
   */
  private static class SerializableCredentialOnFile implements Serializable {
    private static final long serialVersionUID = 37414568211739833L;

    private transient CredentialOnFile credential;

    SerializableCredentialOnFile(CredentialOnFile credential) {
      this.credential = credential;
    }

    public CredentialOnFile getCredential(){
      return this.credential;
    }

    /**
     * Writes initiated-by, reason, reference and first-store in that order, or a single null when
     * there is no credential; readObject tells the two cases apart by the first object.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
      if (this.credential != null){
        out.writeObject(this.credential.getInitiatedBy());
        out.writeObject(this.credential.getReason());
        out.writeObject(this.credential.getCardEaseReference());
        out.writeObject(this.credential.getFirstStore());
      } else {
        out.writeObject(null);
      }
    }

    /**
     * A non-null first object means three more follow, read in write order; a null first object
     * leaves credential null and reads nothing more.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      Object initiatedBy = in.readObject();
      if (initiatedBy != null) {
        this.credential = new CredentialOnFile((TransactionInitiatedBy) initiatedBy,
                (TransactionReason) in.readObject(),
                (String) in.readObject(),
                (TransactionFirstStore) in.readObject());
      }
    }
  }

}
