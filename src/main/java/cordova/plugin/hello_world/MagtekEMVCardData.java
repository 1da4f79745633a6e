/*
 * Carries one EMV card read. Gson fills it from the "cardData" JSON string in
 * getEMVRequestDataForPostAuth, and the object is then passed to getEMVRequestData. Most fields
 * are public with accessors, and toString renders a subset of them as single-quoted, JSON-like
 * text.
 */
package cordova.plugin.hello_world;

public class MagtekEMVCardData {
    /**
     * emvCardDataTempus and encryptedDataBlockTempus have no accessors, so they are set only by
     * Gson or by direct field access.
     */
    public String emvCardDataTempus;
    public String encryptedREDData;
    public String encryptedDataBlockTempus;
    public String encryptionType;
    public String ksn;
    public String numberOfPaddedBytes;
    public String paymentMode;
    public String cardholderName;
    public String expDate;
    public String deviceSerial;
    /**
     * This field is private, unlike the others, but Gson still fills it by reflection from a
     * "cardNumber" key. Other code can reach it only through the accessors.
     */
    private String cardNumber;

    public String getEncryptedREDData() {
        return encryptedREDData;
    }

    public void setEncryptedREDData(String encryptedREDData) {
        this.encryptedREDData = encryptedREDData;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
    public String getCardNumber(){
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
    public String getCardholderName(){
        return cardholderName;
    }
    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }
    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
    /**
     * Builds the text by plain concatenation, so a null field prints as 'null'. For example, ksn
     * "K1" with every other field null gives {encryptedREDData:'null', encryptionType:'null',
     * ksn:'K1', ...}. The two fields ending in Tempus and deviceSerial are left out of the output.
     */
    @Override
    public String toString() {
        return "{encryptedREDData:'" + encryptedREDData + "', encryptionType:'" + encryptionType +
                "', ksn:'" + ksn + "', numberOfPaddedBytes:'" + numberOfPaddedBytes +
                "', paymentMode:'" + paymentMode + "',cardholderName:'" + cardholderName + "',expDate:'" + expDate +
                "',cardNumber:'" + cardNumber +"'}";
    }

}
