/*
 * Holds a device's capability report as 28 byte-sized flags. They are filled either positionally
 * through the 28-argument constructor or one at a time through the setters, then read back through
 * matching getters or rendered as one text line by toString. The class stores each byte exactly as
 * given and neither validates nor interprets it, so what each value means is set by the code that
 * fills and reads it. The fields are package-private, so other classes in this package can read or
 * write them directly without the accessors.
 */
package com.pax.multilane.dal.entity;

/**
 * No equals or hashCode is defined, so two instances holding identical flags are unequal under
 * equals and hash by identity; compare field by field when the content matters.
 */
public class ModuleInfo {
    /**
     * Each field starts at 0 until set, because Java zero-initialises byte fields, and the
     * no-argument constructor relies on that default.
     */
    byte isBtSupport;
    byte isBleSupport;
    byte isCashBoxSupport;
    byte isCustomerScreenSupport;
    byte isEthernetSupport;
    byte isFingerprintSupport;
    byte isFWSupport;
    byte isGSensorSupport;
    byte isHDMISupport;
    byte isICCReaderSupport;
    byte isIdCardReaderSupport;
    byte isKeyBoardSupport;
    byte isLedSupport;
    byte isMagReaderSupport;
    byte isModemSupport;
    byte isPCISecSupport;
    byte isPiccSupport;
    byte isPortSupport;
    byte isPrinterGBKFontSupport;
    byte isPrinterSupport;
    byte isPrinterUtf8FontSupport;
    byte isRS232PortsSupport;
    byte isScannerHwSupport;

    byte isSDCardSupport;
    byte isSMSupport;
    byte isWiFi5GSupport;
    byte isWIFISupport;
    /**
     * Although its name lacks the is...Support form, this field is handled like the rest: it is
     * the last constructor argument, the last toString entry and has its own getter and setter.
     */
    byte magReaderCombined;

    /**
     * The accessors below follow one pattern per field: each getter returns the stored byte and
     * each setter overwrites it with no range check, so any value from -128 to 127 is kept as is.
     */
    public byte getIsBtSupport() {
        return isBtSupport;
    }

    public void setIsBtSupport(byte isBtSupport) {
        this.isBtSupport = isBtSupport;
    }

    public byte getIsBleSupport() {
        return isBleSupport;
    }

    public void setIsBleSupport(byte isBleSupport) {
        this.isBleSupport = isBleSupport;
    }

    public byte getIsCashBoxSupport() {
        return isCashBoxSupport;
    }

    public void setIsCashBoxSupport(byte isCashBoxSupport) {
        this.isCashBoxSupport = isCashBoxSupport;
    }

    public byte getIsCustomerScreenSupport() {
        return isCustomerScreenSupport;
    }

    public void setIsCustomerScreenSupport(byte isCustomerScreenSupport) {
        this.isCustomerScreenSupport = isCustomerScreenSupport;
    }

    public byte getIsEthernetSupport() {
        return isEthernetSupport;
    }

    public void setIsEthernetSupport(byte isEthernetSupport) {
        this.isEthernetSupport = isEthernetSupport;
    }

    public byte getIsFingerprintSupport() {
        return isFingerprintSupport;
    }

    public void setIsFingerprintSupport(byte isFingerprintSupport) {
        this.isFingerprintSupport = isFingerprintSupport;
    }

    public byte getIsFWSupport() {
        return isFWSupport;
    }

    public void setIsFWSupport(byte isFWSupport) {
        this.isFWSupport = isFWSupport;
    }

    public byte getIsGSensorSupport() {
        return isGSensorSupport;
    }

    public void setIsGSensorSupport(byte isGSensorSupport) {
        this.isGSensorSupport = isGSensorSupport;
    }

    public byte getIsHDMISupport() {
        return isHDMISupport;
    }

    public void setIsHDMISupport(byte isHDMISupport) {
        this.isHDMISupport = isHDMISupport;
    }

    public byte getIsICCReaderSupport() {
        return isICCReaderSupport;
    }

    public void setIsICCReaderSupport(byte isICCReaderSupport) {
        this.isICCReaderSupport = isICCReaderSupport;
    }

    public byte getIsIdCardReaderSupport() {
        return isIdCardReaderSupport;
    }

    public void setIsIdCardReaderSupport(byte isIdCardReaderSupport) {
        this.isIdCardReaderSupport = isIdCardReaderSupport;
    }

    public byte getIsKeyBoardSupport() {
        return isKeyBoardSupport;
    }

    public void setIsKeyBoardSupport(byte isKeyBoardSupport) {
        this.isKeyBoardSupport = isKeyBoardSupport;
    }

    public byte getIsLedSupport() {
        return isLedSupport;
    }

    public void setIsLedSupport(byte isLedSupport) {
        this.isLedSupport = isLedSupport;
    }

    public byte getIsMagReaderSupport() {
        return isMagReaderSupport;
    }

    public void setIsMagReaderSupport(byte isMagReaderSupport) {
        this.isMagReaderSupport = isMagReaderSupport;
    }

    public byte getIsModemSupport() {
        return isModemSupport;
    }

    public void setIsModemSupport(byte isModemSupport) {
        this.isModemSupport = isModemSupport;
    }

    public byte getIsPCISecSupport() {
        return isPCISecSupport;
    }

    public void setIsPCISecSupport(byte isPCISecSupport) {
        this.isPCISecSupport = isPCISecSupport;
    }

    public byte getIsPiccSupport() {
        return isPiccSupport;
    }

    public void setIsPiccSupport(byte isPiccSupport) {
        this.isPiccSupport = isPiccSupport;
    }

    public byte getIsPortSupport() {
        return isPortSupport;
    }

    public void setIsPortSupport(byte isPortSupport) {
        this.isPortSupport = isPortSupport;
    }

    /**
     * The printer and printer font flags are independent fields with no link enforced here, so a
     * font flag can be nonzero while the printer flag is 0.
     */
    public byte getIsPrinterGBKFontSupport() {
        return isPrinterGBKFontSupport;
    }

    public void setIsPrinterGBKFontSupport(byte isPrinterGBKFontSupport) {
        this.isPrinterGBKFontSupport = isPrinterGBKFontSupport;
    }

    public byte getIsPrinterSupport() {
        return isPrinterSupport;
    }

    public void setIsPrinterSupport(byte isPrinterSupport) {
        this.isPrinterSupport = isPrinterSupport;
    }

    public byte getIsPrinterUtf8FontSupport() {
        return isPrinterUtf8FontSupport;
    }

    public void setIsPrinterUtf8FontSupport(byte isPrinterUtf8FontSupport) {
        this.isPrinterUtf8FontSupport = isPrinterUtf8FontSupport;
    }

    public byte getIsRS232PortsSupport() {
        return isRS232PortsSupport;
    }

    public void setIsRS232PortsSupport(byte isRS232PortsSupport) {
        this.isRS232PortsSupport = isRS232PortsSupport;
    }

    public byte getIsScannerHwSupport() {
        return isScannerHwSupport;
    }

    public void setIsScannerHwSupport(byte isScannerHwSupport) {
        this.isScannerHwSupport = isScannerHwSupport;
    }

    public byte getIsSDCardSupport() {
        return isSDCardSupport;
    }

    public void setIsSDCardSupport(byte isSDCardSupport) {
        this.isSDCardSupport = isSDCardSupport;
    }

    public byte getIsSMSupport() {
        return isSMSupport;
    }

    public void setIsSMSupport(byte isSMSupport) {
        this.isSMSupport = isSMSupport;
    }

    public byte getIsWiFi5GSupport() {
        return isWiFi5GSupport;
    }

    public void setIsWiFi5GSupport(byte isWiFi5GSupport) {
        this.isWiFi5GSupport = isWiFi5GSupport;
    }

    public byte getIsWIFISupport() {
        return isWIFISupport;
    }

    public void setIsWIFISupport(byte isWIFISupport) {
        this.isWIFISupport = isWIFISupport;
    }

    /**
     * This accessor pair belongs to the final field, which keeps the same last position in the
     * constructor and in toString.
     */
    public byte getMagReaderCombined() {
        return magReaderCombined;
    }

    public void setMagReaderCombined(byte magReaderCombined) {
        this.magReaderCombined = magReaderCombined;
    }

    /**
     * Builds the text by concatenating, in field declaration order, a fixed key string followed by
     * that field's value, all wrapped in braces. Each byte is widened to int during concatenation,
     * so it prints as a signed decimal: a stored 1 prints as 1 and a stored (byte) 0xFF prints as
     * -1, not 255. Code that parses this output depends on the exact key strings written here.
     */
    public String toString() {
        // For example, with isBtSupport set to 1 and every other field 0, the string begins
        // {"isBtSupport":1 and each later entry ends in 0 before the closing brace.
        return "{" +
                "\"isBtSupport\":" + isBtSupport +
                ", \"isBleSupport:\"" + isBleSupport +
                ", \"isCashBoxSupport:\"" + isCashBoxSupport +
                ", \"isCustomerScreenSupport:\"" + isCustomerScreenSupport +
                ", \"isEthernetSupport:\"" + isEthernetSupport +
                ", \"isFingerprintSupport:\"" + isFingerprintSupport +
                ", \"isFWSupport:\"" + isFWSupport +
                ", \"isGSensorSupport:\"" + isGSensorSupport +
                ", \"isHDMISupport:\"" + isHDMISupport +
                ", \"isICCReaderSupport:\"" + isICCReaderSupport +
                ", \"isIdCardReaderSupport:\"" + isIdCardReaderSupport +
                ", \"isKeyBoardSupport:\"" + isKeyBoardSupport +
                ", \"isLedSupport:\"" + isLedSupport +
                ", \"isMagReaderSupport:\"" + isMagReaderSupport +
                ", \"isModemSupport:\"" + isModemSupport +
                ", \"isPCISecSupport:\"" + isPCISecSupport +
                ", \"isPiccSupport:\"" + isPiccSupport +
                ", \"isPortSupport:\"" + isPortSupport +
                ", \"isPrinterGBKFontSupport:\"" + isPrinterGBKFontSupport +
                ", \"isPrinterSupport:\"" + isPrinterSupport +
                ", \"isPrinterUtf8FontSupport:\"" + isPrinterUtf8FontSupport +
                ", \"isRS232PortsSupport:\"" + isRS232PortsSupport +
                ", \"isScannerHwSupport:\"" + isScannerHwSupport +
                ", \"isSDCardSupport:\"" + isSDCardSupport +
                ", \"isSMSupport:\"" + isSMSupport +
                ", \"isWiFi5GSupport:\"" + isWiFi5GSupport +
                ", \"isWIFISupport:\"" + isWIFISupport +
                ", \"magReaderCombined:\"" + magReaderCombined +
                "}";
    }

    /**
     * Leaves all 28 flags at 0, so callers populate them through the setters afterwards.
     */
    public ModuleInfo() {
    }

    /**
     * Every parameter is a byte taken positionally in field declaration order, so swapping two
     * arguments still compiles but silently stores values in the wrong flags. Check call sites
     * against the order of the assignments below when adding or removing a field.
     */
    public ModuleInfo(byte isBtSupport, byte isBleSupport, byte isCashBoxSupport, byte isCustomerScreenSupport, byte isEthernetSupport,
                      byte isFingerprintSupport, byte isFWSupport, byte isGSensorSupport, byte isHDMISupport, byte isICCReaderSupport,
                      byte isIdCardReaderSupport, byte isKeyBoardSupport, byte isLedSupport, byte isMagReaderSupport, byte isModemSupport,
                      byte isPCISecSupport, byte isPiccSupport, byte isPortSupport, byte isPrinterGBKFontSupport, byte isPrinterSupport,
                      byte isPrinterUtf8FontSupport, byte isRS232PortsSupport, byte isScannerHwSupport, byte isSDCardSupport,
                      byte isSMSupport, byte isWiFi5GSupport, byte isWIFISupport, byte magReaderCombined) {
        // Each parameter shadows the field of the same name, so the this. qualifier is required on
        // every line; without it the parameter would be assigned to itself and the field would
        // stay 0.
        this.isBtSupport = isBtSupport;
        this.isBleSupport = isBleSupport;
        this.isCashBoxSupport = isCashBoxSupport;
        this.isCustomerScreenSupport = isCustomerScreenSupport;
        this.isEthernetSupport = isEthernetSupport;
        this.isFingerprintSupport = isFingerprintSupport;
        this.isFWSupport = isFWSupport;
        this.isGSensorSupport = isGSensorSupport;
        this.isHDMISupport = isHDMISupport;
        this.isICCReaderSupport = isICCReaderSupport;
        this.isIdCardReaderSupport = isIdCardReaderSupport;
        this.isKeyBoardSupport = isKeyBoardSupport;
        this.isLedSupport = isLedSupport;
        this.isMagReaderSupport = isMagReaderSupport;
        this.isModemSupport = isModemSupport;
        this.isPCISecSupport = isPCISecSupport;
        this.isPiccSupport = isPiccSupport;
        this.isPortSupport = isPortSupport;
        this.isPrinterGBKFontSupport = isPrinterGBKFontSupport;
        this.isPrinterSupport = isPrinterSupport;
        this.isPrinterUtf8FontSupport = isPrinterUtf8FontSupport;
        this.isRS232PortsSupport = isRS232PortsSupport;
        this.isScannerHwSupport = isScannerHwSupport;
        this.isSDCardSupport = isSDCardSupport;
        this.isSMSupport = isSMSupport;
        this.isWiFi5GSupport = isWiFi5GSupport;
        this.isWIFISupport = isWIFISupport;
        // A new field has to be added here, to the parameter list, to toString and to its own
        // accessors, because each of these members lists the fields by hand.
        this.magReaderCombined = magReaderCombined;
    }
}
