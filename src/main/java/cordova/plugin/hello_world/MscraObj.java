/*
 * Holds what one swipe read, filled one value at a time through the setters and read back through
 * the getters. Gson writes the private fields directly under their own names, so renaming a field
 * changes the JSON key the caller sees, even where the accessor has another spelling.
 * trackDecodeStatus, sdkVersion, batteryLevel and maskedCardTrack1 have setters and no getters;
 * their values leave this object only through that serialisation.
 */
package cordova.plugin.hello_world;

/**
 * What the reader read from one swipe, field for field as the reader object gives it. Gson
 * writes it, under these field names, as the "success" text of getCardNumverUsingEDynamo.
 */
public class MscraObj {
    /**
     * The JSON key is "ksn", although the accessors are spelled getKSN and setKSN.
     */
    private String ksn;
    private String magnePrint;
    private String magnePrintStatus;
    private String cardName;
    private String cardPAN;
    /**
     * A primitive, so it is 0 when never set, and Gson writes 0 rather than leaving the key out,
     * as it does by default for null String fields.
     */
    private int cardPANLength;
    private String cardServiceCode;
    private String cardStatus;
    private String track1;
    private String track2;
    private String track3;
    private String deviceSerial;
    private String trackDecodeStatus;
    /**
     * The JSON key is "sdkVersion", although the setter is spelled setSDKVersion.
     */
    private String sdkVersion;
    /**
     * Also a primitive: it reads 0 when the reader never reported a level.
     */
    private long batteryLevel;
    private String maskedCardTrack1;
    private String sessionId;

    /**
     * Named in capitals, unlike the field; anything calling it must use this spelling.
     */
    public String getKSN() {
        return ksn;
    }

    public void setKSN(String ksn) {
        this.ksn = ksn;
    }

    public String getMagnePrint() {
        return magnePrint;
    }

    public void setMagnePrint(String magnePrint) {
        this.magnePrint = magnePrint;
    }

    public String getMagnePrintStatus() {
        return magnePrintStatus;
    }

    public void setMagnePrintStatus(String magnePrintStatus) {
        this.magnePrintStatus = magnePrintStatus;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardPAN() {
        return cardPAN;
    }

    public void setCardPAN(String cardPAN) {
        this.cardPAN = cardPAN;
    }

    public int getCardPANLength() {
        return cardPANLength;
    }

    public void setCardPANLength(int cardPANLength) {
        this.cardPANLength = cardPANLength;
    }

    public String getCardServiceCode() {
        return cardServiceCode;
    }

    public void setCardServiceCode(String cardServiceCode) {
        this.cardServiceCode = cardServiceCode;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * This and the next three setters have no getters, so their values are not readable in Java
     * code.
     */
    public void setTrackDecodeStatus(String trackDecodeStatus) {
        this.trackDecodeStatus = trackDecodeStatus;
    }

    public void setSDKVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setBatteryLevel(long batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setMaskedCardTrack1(String maskedCardTrack1) {
        this.maskedCardTrack1 = maskedCardTrack1;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
