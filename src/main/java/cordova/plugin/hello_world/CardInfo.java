/*
 * Holds one card read as plain public fields with matching getters and setters, so Gson can fill
 * it directly from the JSON text that HelloWorld receives under "cardData" for
 * getSwipeRequestData. Gson matches each JSON key to a field name exactly as written. A key that
 * is absent leaves its field null, or 0 for cardNoLength.
 */
package cordova.plugin.hello_world;

public class CardInfo {
  public String cardKSN;
  public String cardMagnePrint;
  public String cardMagnePrintStatus;
  public String cardTrack1;
  public String cardTrack2;
  public String cardTrack3;
  public String cardName;
  public String cardStatus;
  public String cardServiceCode;
  /**
   * The only primitive field here. It stays 0 when the JSON omits it, and a JSON number such as 16
   * fills it as is.
   */
  public int cardNoLength;
  public String cardNo;
  /**
   * This field starts with a capital letter, unlike its neighbours, so Gson fills it only from a
   * key spelled exactly "DeviceSerial". The setter needs no this qualifier because its parameter
   * differs in case.
   */
  public String DeviceSerial;
    /**
     * The masked tracks are stored beside the raw track fields, but nothing in this class derives
     * one from the other, so each must be supplied on its own.
     */
    public String maskedCardTrack1;
    public String maskedCardTrack2;
    public String maskedCardTrack3;
    public String sessionId;
  public String getCardKSN() {
    return cardKSN;
  }

  public void setCardKSN(String cardKSN) {
    this.cardKSN = cardKSN;
  }

  public String getCardMagnePrint() {
    return cardMagnePrint;
  }

  public void setCardMagnePrint(String cardMagnePrint) {
    this.cardMagnePrint = cardMagnePrint;
  }

  public String getCardMagnePrintStatus() {
    return cardMagnePrintStatus;
  }

  public void setCardMagnePrintStatus(String cardMagnePrintStatus) {
    this.cardMagnePrintStatus = cardMagnePrintStatus;
  }

  public String getCardTrack1() {
    return cardTrack1;
  }

  public void setCardTrack1(String cardTrack1) {
    this.cardTrack1 = cardTrack1;
  }

  public String getCardTrack2() {
    return cardTrack2;
  }

  public void setCardTrack2(String cardTrack2) {
    this.cardTrack2 = cardTrack2;
  }

  public String getCardTrack3() {
    return cardTrack3;
  }

  public void setCardTrack3(String cardTrack3) {
    this.cardTrack3 = cardTrack3;
  }

  public String getCardName() {
    return cardName;
  }

  public void setCardName(String cardName) {
    this.cardName = cardName;
  }

  public String getCardNo() {
    return cardNo;
  }

  public void setCardNo(String cardNo) {
    this.cardNo = cardNo;
  }

  public int getCardNoLength() {
    return cardNoLength;
  }

  public void setCardNoLength(int cardNoLength) {
    this.cardNoLength = cardNoLength;
  }

  public String getDeviceSerial() {
    return DeviceSerial;
  }

  public void setDeviceSerial(String deviceSerial) {
    DeviceSerial = deviceSerial;
  }

  public String getCardStatus() {
    return cardStatus;
  }

  public void setCardStatus(String cardStatus) {
    this.cardStatus = cardStatus;
  }

  public String getCardServiceCode() {
    return cardServiceCode;
  }

  public void setCardServiceCode(String cardServiceCode) {
    this.cardServiceCode = cardServiceCode;
  }

    public void setMaskedCardTrack1(String maskedCardTrack1) {
        this.maskedCardTrack1 = maskedCardTrack1;
    }

    public void setMaskedCardTrack2(String maskedCardTrack2) {
        this.maskedCardTrack2 = maskedCardTrack2;
    }

    public void setMaskedCardTrack3(String maskedCardTrack3) {
        this.maskedCardTrack3 = maskedCardTrack3;
    }

    public String getMaskedCardTrack1(){
        return maskedCardTrack1;
    }
    public String getMaskedCardTrack2()
    {
        return maskedCardTrack2;
    }
    public String getMaskedCardTrack3()
    {
        return maskedCardTrack3;
    }

    /**
     * The parameter is named str rather than sessionId, so the plain assignment below needs no
     * this qualifier.
     */
    public void setSessionId(String str)
    {
        sessionId=str;
    }
    public String getSessionId()
    {
        return sessionId;
    }
}
