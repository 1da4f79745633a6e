/*
 * Plain data holder for one card read: it keeps the card and device values as strings plus the
 * card-number length, gives most of them a getter and setter pair, and renders them through
 * toString as one JSON-like text. The fields are public as well as reachable through accessors, so
 * callers may write them either way. processType, deviceId, totalAmount and isTempus have setters
 * only, and of these toString reads processType alone.
 */
package com.cyvivel.cardreader;

public class CardInfo {

    /**
     * Each of these starts as null until a setter or a direct assignment fills it, and toString
     * prints a null one as 'null'.
     */
    public String  cardKSN,
            cardMagnePrint,
            cardMagnePrintStatus,
            cardTrack1,
            cardTrack2,
            cardTrack3,
            cardName,
            cardNo,
            deviceSerial,
            cardStatus,
            cardServiceCode,
            maskedCardTrack1,
            maskedCardTrack2,
            maskedCardTrack3,
            sessionId;
    /**
     * Kept apart from cardNo, so it is not recomputed when cardNo changes; it defaults to 0.
     */
    public int cardNoLength;
    /**
     * The default "Swipe" stands unless setProcessType replaces it, and toString reports whichever
     * value is current.
     */
    private String processType = "Swipe";           //set by default to Swipe
    /**
     * deviceId and totalAmount start as empty strings rather than null, and neither appears in
     * toString output.
     */
    private String deviceId = "";
    private String  totalAmount = "";

    /**
     * Stays false until setTempus is called; no method shown here reads it.
     */
    private boolean isTempus;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProcessType(String pType) {
        processType = pType;
    }

    public void setTempus(boolean status) {
        this.isTempus = status;
    }

    public void setTotalAmount(String amount) {
        this.totalAmount =amount;
    }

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

    /**
     * Stores the parameter in the cardName field, which getCardName returns.
     */
    public void setCardName(String cardHolderName) {
        this.cardName = cardHolderName;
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

    /**
     * Not checked against cardNo, so the caller has to keep the two consistent.
     */
    public void setCardNoLength(int cardNoLength) {
        this.cardNoLength = cardNoLength;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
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

    public String getMaskedCardTrack1() {
        return maskedCardTrack1;
    }

    public String getMaskedCardTrack2() {
        return maskedCardTrack2;
    }

    public String getMaskedCardTrack3() {
        return maskedCardTrack3;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
       // Builds a brace-wrapped list of single-quoted pairs. For example, a card with only cardNo
       // "1234" set gives {cardKSN:'null', ..., cardNo:'1234', cardNoLength:'0',
       // processType:'Swipe', ...}. Every value is quoted, the int included, so the result is not
       // strict JSON, and it carries the raw tracks next to the masked ones.
       return "{cardKSN:'" + cardKSN + '\'' +
               ", cardMagnePrint:'" + cardMagnePrint + '\'' +
               ", cardMagnePrintStatus:'" + cardMagnePrintStatus + '\'' +
               ", cardTrack1:'" + cardTrack1 + '\'' +
               ", cardTrack2:'" + cardTrack2 + '\'' +
               ", cardTrack3:'" + cardTrack3 + '\'' +
               ", cardName:'" + cardName + '\'' +
               ", cardNo:'" + cardNo + '\'' +
               ", cardNoLength:'" + cardNoLength + '\'' +
               ", processType:'" + processType + '\'' +
               ", deviceSerial:'" + deviceSerial + '\'' +
               ", cardStatus:'" + cardStatus + '\'' +
               ", cardServiceCode:'" + cardServiceCode + '\'' +
               ", maskedCardTrack1:'" + maskedCardTrack1 + '\'' +
               ", maskedCardTrack2:'" + maskedCardTrack2 + '\'' +
               ", maskedCardTrack3:'" + maskedCardTrack3 + '\'' +
               ", sessionId:'" + sessionId + '\'' +
               '}';
    }
}
