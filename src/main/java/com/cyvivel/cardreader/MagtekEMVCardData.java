/*
 * Holds one card read as plain strings. Most fields are public and can be read or written
 * directly, while the card number is private and reachable only through its setter and getter.
 * Every setter stores its argument as given, with no checks or conversion. toString joins all
 * fields into one brace-wrapped text.
 */
package com.cyvivel.cardreader;

public class MagtekEMVCardData {

    /**
     * Fields without an initializer start as null. The four device and input fields below start as
     * empty strings, so in toString an unset field above shows as 'null' and an unset one below
     * shows as ''.
     */
    public String encryptedREDData;
    public String encryptionType;
    public String ksn;
    public String numberOfPaddedBytes;
    public String paymentMode;
    public String cardholderName;
    public String expDate;
    /**
     * Private, so code outside the class sees it only through getCardNumber, and it also appears
     * in toString.
     */
    private String cardNumber;
    /**
     * This field and the next have setters but no getters, so they are read through the public
     * field or toString.
     */
    public String emvCardDataTempus;
    public String encryptedDataBlockTempus;
    public String deviceSerial;
    public String deviceId="";
    public String processType="";
    public String cardInputCode="";
    public String cardInputValue="";

    // Setter for encryptedDataBlockTempus
    public void setEncryptedDataBlockTempus(String encryptedDataBlock) {
        this.encryptedDataBlockTempus = encryptedDataBlock;
    }
    public String getEncryptedREDData() {
        return encryptedREDData;
    }

    public void setEncryptedREDData(String encryptedREDData) {
        this.encryptedREDData = encryptedREDData;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setEmvCardDataTempus(String emvCardDataBlockTempus) {
        this.emvCardDataTempus = emvCardDataBlockTempus;
    }
    public String getCardNumber() {
        return cardNumber;
    }
    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getNumberOfPaddedBytes() {
        return numberOfPaddedBytes;
    }

    public void setNumberOfPaddedBytes(String numberOfPaddedBytes) {
        this.numberOfPaddedBytes = numberOfPaddedBytes;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }
    public String getCardholderName() {
        return cardholderName;
    }
    // Getter and Setter for expDate
    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    /**
     * The argument goes into processType. There is no getter for it, so it is read through the
     * public field or toString.
     */
    public void setProcessType(String paymentMethod) {
        this.processType = paymentMethod;
    }
    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
    /**
     * Writes deviceId, not deviceSerial, whatever the parameter is called.
     */
    public void setDeviceId(String deviceSerial) {
        this.deviceId = deviceSerial;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public String getCardInputCode() {
        return cardInputCode;
    }
    public void setCardInputCode(String cardInputCode){
        this.cardInputCode=cardInputCode;
    }
    public String getCardInputValue() {
        return cardInputValue;
    }
    public void setCardInputValue(String cardInputValue){
        this.cardInputValue=cardInputValue;
    }
    // Override toString method to print all fields
    @Override
    public String toString() {
        // Fields appear in declaration order, each value put between single quotes as it is. For
        // example, an unset ksn gives ksn:'null' and an unset deviceId gives deviceId:''.
        return "{" +
                "encryptedREDData:'" + encryptedREDData + '\'' +
                ", encryptionType:'" + encryptionType + '\'' +
                ", ksn:'" + ksn + '\'' +
                ", numberOfPaddedBytes:'" + numberOfPaddedBytes + '\'' +
                ", paymentMode:'" + paymentMode + '\'' +
                ", cardholderName:'" + cardholderName + '\'' +
                ", expDate:'" + expDate + '\'' +
                ", cardNumber:'" + cardNumber + '\'' +
                ", emvCardDataTempus:'" + emvCardDataTempus + '\'' +
                ", encryptedDataBlockTempus:'" + encryptedDataBlockTempus + '\'' +
                ", deviceSerial:'" + deviceSerial + '\'' +
                ", deviceId:'" + deviceId + '\'' +
                ", processType:'" + processType + '\'' +
                ", cardInputCode:'" + cardInputCode + '\'' +
                ", cardInputValue:'" + cardInputValue + '\'' +
                '}';
    }
}
