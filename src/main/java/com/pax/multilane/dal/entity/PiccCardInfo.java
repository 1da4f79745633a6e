/*
 * Holds one contactless card's details: a type byte, a serial byte array, a byte named CID and an
 * extra byte array, set through constructors or setters.
 */
package com.pax.multilane.dal.entity;

public class PiccCardInfo {
    private byte cardType;
    private byte[] serialInfo;
    private byte CID;
    private byte[] other;

    /**
     * Stores empty arrays rather than null, so getters return non-null arrays unless a setter
     * stores null.
     */
    public PiccCardInfo(){
        this.cardType = 0;
        this.serialInfo = new byte[0];
        this.CID = 0;
        this.other = new byte[0];
    }

    /**
     * Stores the arrays by reference without copying them, so later changes by the caller show
     * through the getters.
     */
    public PiccCardInfo(byte cardType, byte[] serialInfo, byte CID, byte[] other) {
        this.cardType = cardType;
        this.serialInfo = serialInfo;
        this.CID = CID;
        this.other = other;
    }

    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public void setSerialInfo(byte[] serialInfo) {
        this.serialInfo = serialInfo;
    }

    public byte getCID() {
        return CID;
    }

    public void setCID(byte CID) {
        this.CID = CID;
    }

    public byte[] getOther() {
        return other;
    }

    public void setOther(byte[] other) {
        this.other = other;
    }
}
