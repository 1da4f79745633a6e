/*
 * Keeps the library's settings as name/value strings in the database's properties table, behind a
 * write-behind layer of two in-memory maps. Setters only queue values in pending (strings) or
 * pendingObjects (objects). Getters go through get, getObject or parseCurrency, which return a
 * queued value first and fall back to the database, so unsaved changes are visible at once. save
 * writes both maps in one database transaction and then empties them. initialise must run before
 * getInstance or load, and releaseInstance drops the instance again; typed getters convert the
 * stored strings on every call.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.PointOfInteraction;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The library's settings, kept in the database's properties table (name, value). Values set
 * through the setters are held until save or commit writes them. Several names that callers use
 * for one setting read the same stored value.
 */
public class ChipDnaMobileProperties {

    /**
     * The category a stored file is kept under, passed together with a pin pad type to the
     * database's file calls.
     */
    enum FileCategory {
        Software, Configuration, ConfigurationContactless
    }

    /**
     * The pin pad family that files are stored under; getFileStoreKey picks one from the selected
     * pin pad's name.
     */
    enum PINPadType {
        VP, Miura, IdTech, Bbpos
    }

    /**
     * Stored by name under registrationType and mapped back by getRegistrationType with valueOf.
     */
    enum RegistrationType {
        PaymentDevice, TapToMobile
    }

    /**
     * String settings go to this table, and so do Currency and enum objects when save writes them.
     */
    private static final String table = "properties";
    /**
     * Serializable objects queued by putObject are written to this table and read back from it.
     */
    private static final String objectTable = "transaction_details";

    /**
     * The shared instance: null until initialise runs, and null again after releaseInstance.
     */
    private static ChipDnaMobileProperties instance;

    /**
     * The database that every read and write goes to.
     */
    final ChipDnaDatabase db;
    /**
     * Queued string values by name, including queued nulls; this map is also the lock object for
     * both maps.
     */
    private final HashMap<String, String> pending = new HashMap<>();
    /**
     * Queued object values by name, guarded by the lock on pending rather than a lock of its own.
     */
    private final HashMap<String, Object> pendingObjects = new HashMap<>();

    private ChipDnaMobileProperties(ChipDnaDatabase db) {
        this.db = db;
    }

    /**
     * Creates a fresh instance over the current database and replaces any earlier one, whose
     * unsaved values are lost. It fails with FailedToOpen when no database instance is available.
     */
    static synchronized void initialise() throws ChipDnaMobileException {
        ChipDnaDatabase database = ChipDnaDatabase.getInstance();
        if (database == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToOpen);
        }
        instance = new ChipDnaMobileProperties(database);
    }

    /**
     * Throws the unchecked initialisation exception instead of returning null, so callers need not
     * test for null.
     */
    static synchronized ChipDnaMobileProperties getInstance() {
        if (instance == null) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return instance;
    }

    /**
     * Drops what was set and not saved, so the values are read again from the database.
     */
    static synchronized ChipDnaMobileProperties load() {
        ChipDnaMobileProperties properties = getInstance();
        // Only clears the queues and reads nothing; each getter then reads the database on demand.
        properties.pending.clear();
        properties.pendingObjects.clear();
        return properties;
    }

    static synchronized void releaseInstance() {
        // After this, getInstance and load throw until initialise runs again.
        instance = null;
    }

    static String getSoftwareName() {
        return "ChipDnaMobile";
    }

    static String getSoftwareVersion() {
        // Returns the build id, while the other version getters below return the version name.
        return BuildInfo.buildId;
    }

    static String getSoftwareVersionName() {
        return BuildInfo.versionName;
    }

    static String getApplicationName() {
        return getSoftwareName();
    }

    static String getApplicationVersion() {
        return BuildInfo.versionName;
    }

    static String getVersion() {
        return BuildInfo.versionName;
    }

    /**
     * Queues a value without writing it. A null is queued too and hides the stored value until
     * save; for example, after put("pinPadName", null), hasPinPad returns false at once, before
     * any save.
     */
    void put(String name, String value) {
        synchronized (pending) {
            pending.put(name, value);
        }
    }

    /**
     * Takes the lock on pending, which is the lock that guards pendingObjects throughout this
     * class.
     */
    private void putObject(String name, Object value) {
        synchronized (pending) {
            pendingObjects.put(name, value);
        }
    }

    /**
     * Uses containsKey rather than a null test, so a queued null wins over the database value. The
     * lock is released before the database read, so a value queued meanwhile may be missed by this
     * call.
     */
    String get(String name) {
        synchronized (pending) {
            if (pending.containsKey(name)) {
                return pending.get(name);
            }
        }
        return db.getString(table, name, null);
    }

    /**
     * Only "true" in any letter case, or "1", counts as true. For example, "TRUE" and "1" give
     * true, while "yes", "0", "" and a missing value give false.
     */
    private boolean getBoolean(String name) {
        String value = get(name);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    /**
     * Missing, blank and unparsable values all read as 0. For example, " 42 " gives 42 after the
     * trim, "abc" gives 0, and 9223372036854775808, one past the long range, fails to parse and
     * also gives 0.
     */
    private long getLong(String name) {
        String value = get(name);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Applies the same queue-first rule as get, but falls back to the object table rather than the
     * properties table.
     */
    private Object getObject(String name) {
        synchronized (pending) {
            if (pendingObjects.containsKey(name)) {
                return pendingObjects.get(name);
            }
        }
        return db.getObject(objectTable, name);
    }

    /**
     * Checks three sources in order: a Currency queued by putObject, then a string queued by put
     * and parsed by ChipDnaDatabase.parseCurrency, then the stored value. So before save,
     * getCurrency sees setCurrency's object and getDefaultCurrency sees setTerminalCurrency's
     * string.
     */
    private Currency parseCurrency(String name) {
        synchronized (pending) {
            if (pendingObjects.containsKey(name)) {
                return (Currency) pendingObjects.get(name);
            }
            if (pending.containsKey(name)) {
                return ChipDnaDatabase.parseCurrency(pending.get(name));
            }
        }
        return db.getCurrency(table, name, null);
    }

    private static ChipDnaMobileTippingEnum parseTipping(String value) {
        // Null is handled first because a switch on a null String throws NullPointerException; the
        // case labels must be compile-time constant strings.
        if (value == null) {
            return ChipDnaMobileTippingEnum.None;
        }
        switch (value) {
            case ParameterValues.EndOfDayTipping:
                return ChipDnaMobileTippingEnum.EndOfDay;
            case ParameterValues.OnDeviceTipping:
                return ChipDnaMobileTippingEnum.OnDevice;
            case ParameterValues.BothTipping:
                return ChipDnaMobileTippingEnum.Both;
            default:
                // Any other value is matched against the enum names, ignoring case, and a value
                // with no match gives None.
                for (ChipDnaMobileTippingEnum tipping : ChipDnaMobileTippingEnum.values()) {
                    if (tipping.name().equalsIgnoreCase(value)) {
                        return tipping;
                    }
                }
                return ChipDnaMobileTippingEnum.None;
        }
    }

    /**
     * Matches the enum names ignoring case; null and unknown values give Neither.
     */
    private static ReceiptSourceEnum parseReceiptSource(String value) {
        if (value != null) {
            for (ReceiptSourceEnum source : ReceiptSourceEnum.values()) {
                if (source.name().equalsIgnoreCase(value)) {
                    return source;
                }
            }
        }
        return ReceiptSourceEnum.Neither;
    }

    /**
     * Parses the stored integer into both flag fields. For example, " 3 " sets flags and
     * interfaceFlags to 3. Null or blank returns the object as constructed; an unparsable value
     * sets flags to 0 and leaves interfaceFlags as constructed.
     */
    private static SignatureFlags parseSignatureFlags(String value) {
        SignatureFlags flags = new SignatureFlags();
        if (value != null && !value.trim().isEmpty()) {
            try {
                flags.flags = Integer.parseInt(value.trim());
                flags.interfaceFlags = flags.flags;
            } catch (NumberFormatException ex) {
                flags.flags = 0;
            }
        }
        return flags;
    }

    /**
     * Writes what was set since the last save.
     */
    void save() throws ChipDnaMobileException {
        // Holds the queue lock for the whole write, so no value can be queued between the writing
        // and the clearing.
        synchronized (pending) {
            // All values go in one database transaction, and setTransactionSuccessful is reached
            // only once every store call has returned.
            db.beginTransaction();
            try {
                for (Map.Entry<String, String> entry : pending.entrySet()) {
                    db.storeString(table, entry.getKey(), entry.getValue());
                }
                // A Currency goes to the properties table through storeCurrency, and an enum is
                // stored as its name. Null and Serializable values go to the object table.
                for (Map.Entry<String, Object> entry : pendingObjects.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Currency) {
                        db.storeCurrency(table, entry.getKey(), (Currency) value);
                    } else if (value instanceof Enum) {
                        db.storeString(table, entry.getKey(), ((Enum<?>) value).name());
                    } else if (value == null || value instanceof Serializable) {
                        db.storeObject(objectTable, entry.getKey(), (Serializable) value);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // Runs on failure as well. If a store call throws, the clears below are skipped
                // and the queued values remain for another save.
                db.endTransaction();
            }
            pending.clear();
            pendingObjects.clear();
        }
    }

    void commit() throws ChipDnaMobileException {
        // Identical to save.
        save();
    }

    void resetConfiguration() throws ChipDnaMobileException {
        // Drops every unsaved value first, so this save writes only the three nulls for the
        // terminal configuration, merchant accounts and CA public keys.
        synchronized (pending) {
            pending.clear();
            pendingObjects.clear();
        }
        put("terminalConfiguration", null);
        put("merchantAccounts", null);
        put("caPublicKeys", null);
        save();
    }

    void clearPinPad() {
        // Only queues nulls for the pin pad's name, connection type, address, port and firmware
        // version; nothing is written until save.
        put("pinPadName", null);
        put("pinPadConnectionType", null);
        put("pinPadIpAddress", null);
        put("pinPadIpPort", null);
        put("pinPadFirmwareVersion", null);
    }

    void clearReceiptState() {
        put("receiptState", null);
    }

    void setPinPadDetails(String name, String connectionType, String address, String port) throws ChipDnaMobileException {
        // Queues the four values without saving them; pinPadFirmwareVersion keeps whatever it
        // held.
        put("pinPadName", name);
        put("pinPadConnectionType", connectionType);
        put("pinPadIpAddress", address);
        put("pinPadIpPort", port);
    }

    PINPadType getFileStoreKey() {
        // The checks run in this order and the first name match wins; having no selected pin pad,
        // or a name that matches none, gives VP. getFileData and getFileStatuses use this key, so
        // the stored files they see depend on the pin pad selected at the time of the call.
        String name = getPinPadName();
        if (name == null) {
            return PINPadType.VP;
        }
        if (DeviceModelDetector.isMiuraName(name)) {
            return PINPadType.Miura;
        }
        if (DeviceModelDetector.isChbName(name)) {
            return PINPadType.Bbpos;
        }
        if (DeviceModelDetector.isIdtechName(name)) {
            return PINPadType.IdTech;
        }
        return PINPadType.VP;
    }

    /**
     * The file's text as the TMS sent it is stored as its UTF-8 bytes.
     */
    void storeFile(String identifier, FileCategory category, String data, String version, String filename, PINPadType pinPadType) throws ChipDnaMobileException {
        // Writes at once rather than through the queue. data must not be null, because getBytes on
        // null throws NullPointerException.
        db.storeFile(identifier, category, data.getBytes(StandardCharsets.UTF_8), version, filename, pinPadType);
    }

    void storeBbposFirmware(String name, String version, String data) throws ChipDnaMobileException {
        // The name serves as both identifier and filename, under the Software category and the
        // Bbpos key, so getFileData finds the file only while getFileStoreKey yields Bbpos.
        storeFile(name, FileCategory.Software, data, version, name, PINPadType.Bbpos);
    }

    void storeIdTechFirmware(String name, String version, String data) throws ChipDnaMobileException {
        // Works as storeBbposFirmware does, under the IdTech key, so the file is readable only
        // while getFileStoreKey yields IdTech.
        storeFile(name, FileCategory.Software, data, version, name, PINPadType.IdTech);
    }

    boolean isPciP2PESupported() {
        // Like every boolean getter here, this is true only for "true" in any letter case, or "1".
        return getBoolean("pciP2PESupported");
    }

    void setPciP2PESupported(String value) {
        put("pciP2PESupported", value);
    }

    String getPciP2PEConfig() {
        return get("pciP2PEConfig");
    }

    void setPciP2PEConfig(String value) {
        put("pciP2PEConfig", value);
    }

    byte[] getFileData(String identifier, FileCategory category, String version) {
        // Reads under the current pin pad's key from getFileStoreKey, not under a key passed in by
        // the caller.
        return db.readFile(identifier, category, version, getFileStoreKey());
    }

    HashMap<String, String> getFileStatuses(FileCategory category) {
        return db.getFileVersions(category, getFileStoreKey());
    }

    SignatureFlags getAccountVerificationSignatureSettings() {
        // Reads the same key that isAccountVerificationSignatureEnabled reads as a boolean. For
        // example, "1" gives flags of 1 here and true there, while "3" gives flags of 3 here but
        // false there.
        return parseSignatureFlags(get("accountVerificationSignatureCheckRequired"));
    }

    HashMap<String, String> getAdditionalData() {
        // An unchecked cast of whatever getObject returns; it is null when nothing is stored or
        // queued.
        return (HashMap<String, String>) getObject("additionalData");
    }

    String getApiKey() {
        return get("apiKey");
    }

    String getApplicationId() {
        // getApplicationId and getApplicationIdentifier read the same key.
        return get("applicationIdentifier");
    }

    String getApplicationIdentifier() {
        return get("applicationIdentifier");
    }

    String getApplicationRevision() {
        return get("applicationRevision");
    }

    Map<PaymentMethod, ArrayList<Currency>> getAvailableCurrencies() {
        // Passes the stored merchant accounts XML to MerchantAccountList.fromXml on every call and
        // returns null when none is stored or queued. getCurrencyMap and getSupportedCurrencies do
        // exactly the same.
        MerchantAccountList accounts = getMerchantAccounts();
        return accounts == null ? null : accounts.getCurrenciesByMethod();
    }

    Vector<String> getBccEmailAddresses() {
        // A comma-separated list whose entries are trimmed, with blank ones dropped; for example,
        // "a, ,b" gives [a, b]. The result is never null: a missing value gives an empty vector.
        String value = get("receiptCopyToEmailAddresses");
        Vector<String> result = new Vector<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) result.add(s.trim());
            }
        }
        return result;
    }

    String getCardEaseTerminalId() {
        // Reads the same key as getTerminalId, which setTerminalId writes.
        return get("terminalId");
    }

    String getCertificateFingerprint() {
        return get("certificateFingerprint");
    }

    String getClientId() {
        return get("clientId");
    }

    String getClientIdOverride() {
        // Reads the value written by setTtmClientId; getClientSecretOverride likewise reads the
        // value of setTtmClientSecret.
        return get("ttmClientId");
    }

    String getClientSecret() {
        return get("clientSecret");
    }

    String getClientSecretOverride() {
        return get("ttmClientSecret");
    }

    String getConnectionSetting() {
        // Reads the pin pad address, which getPinPadAddress and getPinPadIpAddress also return.
        return get("pinPadIpAddress");
    }

    String getConnectionType() {
        return get("pinPadConnectionType");
    }

    String getCountry() {
        return get("country");
    }

    String getCountryCode() {
        // Reads the key written by setInternationalDiallingCode, not terminalCountryCode, which
        // getTerminalCountryCode reads.
        return get("internationalDiallingCode");
    }

    Currency getCurrency() {
        return parseCurrency("currency");
    }

    Map<PaymentMethod, ArrayList<Currency>> getCurrencyMap() {
        MerchantAccountList accounts = getMerchantAccounts();
        return accounts == null ? null : accounts.getCurrenciesByMethod();
    }

    Currency getDefaultCurrency() {
        // terminalCurrency is set as a string by setTerminalCurrency, so before save it comes
        // through parseCurrency's string branch.
        return parseCurrency("terminalCurrency");
    }

    long getDeferredAuthTimeToLive() {
        // Gives 0 when the value is missing or unparsable, as every getLong reading does.
        return getLong("deferredAuthTimeToLive");
    }

    long getDeferredAuthVoucherLifetime() {
        return getLong("deferredAuthVoucherLifetime");
    }

    String getDeviceFriendlyName() {
        return get("deviceFriendlyName");
    }

    String getDeviceIdentifier() {
        // getDeviceIdentifier, getDeviceSerialNumber and getSerialNumber all read
        // terminalSerialNumber.
        return get("terminalSerialNumber");
    }

    String getDeviceName() {
        return get("deviceName");
    }

    String getDeviceSerialNumber() {
        return get("terminalSerialNumber");
    }

    String getDeviceUuid() {
        return get("deviceUuid");
    }

    ReceiptSourceEnum getEmailReceiptSource() {
        // Gives Neither when the value is unset or unknown.
        return parseReceiptSource(get("receiptSourceEmail"));
    }

    /** The firmware update record is kept per device, under the pin pad's name. */
    String getFirmwareUpdateData() {
        return getPinPadName();
    }

    String getInstallationId() {
        return get("installationId");
    }

    int getLockMaxAttempts() {
        // A getLong result narrowed to int, so values beyond the int range wrap; for example,
        // 4294967297 becomes 1. The other int getters here narrow in the same way.
        return (int) getLong("lockMaxAttempts");
    }

    long getLockRetryInterval() {
        return getLong("lockRetryInterval");
    }

    long getLockTimeout() {
        return getLong("lockTimeout");
    }

    int getMaxFileCount() {
        // Reads logFileStoreCountLimit, which setLogFileStoreCountLimit writes.
        return (int) getLong("logFileStoreCountLimit");
    }

    int getMaxOperatorPinAttempts() {
        return (int) getLong("maxOperatorPinAttempts");
    }

    int getMaxPendingVouchers() {
        return (int) getLong("maxPendingVouchers");
    }

    long getMaximumAmount() {
        return getLong("maximumAmount");
    }

    MerchantAccountList getMerchantAccountList() {
        // Identical to getMerchantAccounts: the stored XML goes to fromXml on each call, and the
        // result is null when none is stored or queued.
        String xml = get("merchantAccounts");
        return xml == null ? null : MerchantAccountList.fromXml(xml);
    }

    MerchantAccountList getMerchantAccounts() {
        String xml = get("merchantAccounts");
        return xml == null ? null : MerchantAccountList.fromXml(xml);
    }

    String getMerchantDisplayName() {
        return get("merchantDisplayName");
    }

    String getMerchantId() {
        return get("merchantId");
    }

    String getMerchantName() {
        return get("merchantName");
    }

    String getMerchantNameAndAddress() {
        // Reads merchantNameAndLocation, which setMerchantNameAndLocation writes.
        return get("merchantNameAndLocation");
    }

    long getMinimumAmount() {
        return getLong("minimumAmount");
    }

    String getNationalPrefix() {
        return get("nationalPrefix");
    }

    long getOfflineTimeToLive() {
        return getLong("offlineTimeToLive");
    }

    int getOfflineTotalLimit() {
        return (int) getLong("offlineTotalLimit");
    }

    long getOfflineVoucherLifetime() {
        return getLong("offlineVoucherLifetime");
    }

    String getOperationHeadTimeout() {
        return get("operationHeadTimeout");
    }

    String getOperationPostTimeout() {
        return get("operationPostTimeout");
    }

    String getOperatorPin() {
        return get("operatorPin");
    }

    String getPassword() {
        // getPassword and getUsername read the soapPassword and soapUsername keys, which
        // setSoapPassword and setSoapUsername write.
        return get("soapPassword");
    }

    int getPaymentPlatformStatusExpirySeconds() {
        // Reads paymentPlatformStatusInterval, which setPaymentPlatformStatusInterval writes.
        return (int) getLong("paymentPlatformStatusInterval");
    }

    String getPendingRegistrationId() {
        // getPendingRegistrationId, getRegistrationCode, getRegistrationId, getRegistrationKey and
        // getRegistrationToken all return registrationId.
        return get("registrationId");
    }

    String getPinPadAddress() {
        return get("pinPadIpAddress");
    }

    String getPinPadConnectionType() {
        return get("pinPadConnectionType");
    }

    String getPinPadIpAddress() {
        return get("pinPadIpAddress");
    }

    String getPinPadIpPort() {
        return get("pinPadIpPort");
    }

    String getPinPadKey() {
        return get("pinPadKey");
    }

    String getPinPadModel() {
        return get("pinPadModel");
    }

    String getPinPadName() {
        return get("pinPadName");
    }

    int getPinPadPort() {
        // Reads the same key as getPinPadIpPort, parsed as a number, so a missing or non-numeric
        // port gives 0.
        return (int) getLong("pinPadIpPort");
    }

    /** The selected pin pad, by the name that the searches list and the firmware records are kept under. */
    String getPinPadSerial() {
        return get("pinPadName");
    }

    PinPadSerialStore getPinPadSettings() {
        // Returns the shared PinPadSerialStore rather than a value from this object's maps or
        // table.
        return PinPadSerialStore.getInstance();
    }

    String getPinPadVersion() {
        return get("pinPadFirmwareVersion");
    }

    PointOfInteraction getPointOfInteraction() {
        // A value queued by setPointOfInteraction is seen before save; after save it comes from
        // the object table.
        return (PointOfInteraction) getObject("pointOfInteraction");
    }

    String getPosGuid() {
        return get("posGuid");
    }

    String getReceiptFooter() {
        return get("receiptFooter");
    }

    String getReceiptHeader() {
        return get("receiptHeader");
    }

    ReceiptSourceEnum getReceiptSource() {
        return parseReceiptSource(get("receiptSource"));
    }

    SignatureFlags getRefundAmountConfirmation() {
        // Reads the key that setRefundAmountConfirmationRequired writes.
        return parseSignatureFlags(get("refundAmountConfirmationRequired"));
    }

    RegisterCleanupConfig getRegisterCleanupConfig() {
        // Parsing is left to RegisterCleanupConfig.parse, which receives null when nothing is
        // stored or queued.
        return RegisterCleanupConfig.parse(get("registerMaintenanceSettings"));
    }

    String getRegistrationCode() {
        return get("registrationId");
    }

    String getRegistrationId() {
        return get("registrationId");
    }

    String getRegistrationKey() {
        return get("registrationId");
    }

    String getRegistrationToken() {
        return get("registrationId");
    }

    RegistrationType getRegistrationType() {
        String value = get("registrationType");
        // valueOf is exact and case-sensitive, so a stored string other than PaymentDevice or
        // TapToMobile throws IllegalArgumentException; a missing value gives null.
        return value == null ? null : RegistrationType.valueOf(value);
    }

    SignatureFlags getSaleAmountConfirmation() {
        // isAmountConfirmationEnabled reads this same key as a boolean instead.
        return parseSignatureFlags(get("saleAmountConfirmationRequired"));
    }

    String getSchemeCode() {
        return get("schemeCode");
    }

    String getSchemeName() {
        return get("schemeName");
    }

    String getSecretKey() {
        return get("secretKey");
    }

    String getSerialNumber() {
        return get("terminalSerialNumber");
    }

    String getServerUrl() {
        return get("serverUrl");
    }

    ReceiptSourceEnum getSmsReceiptSource() {
        return parseReceiptSource(get("receiptSourceSms"));
    }

    String getSortKey() {
        return get("sortKey");
    }

    Map<PaymentMethod, ArrayList<Currency>> getSupportedCurrencies() {
        MerchantAccountList accounts = getMerchantAccounts();
        return accounts == null ? null : accounts.getCurrenciesByMethod();
    }

    String getTapToMobilePoiIdentifier() {
        return get("tapToMobilePoiIdentifier");
    }

    TerminalConfigurationParser getTerminalConfiguration() {
        String contents = get("terminalConfiguration");
        // Parses on every call and needs the merchant accounts as well; it returns null when no
        // configuration is stored, whatever the accounts hold.
        return contents == null ? null : TerminalConfigurationParser.create(contents, getMerchantAccounts());
    }

    TerminalConfigurationParser getTerminalConfigurationParser() {
        return getTerminalConfiguration();
    }

    String getTerminalCountryCode() {
        return get("terminalCountryCode");
    }

    String getTerminalId() {
        return get("terminalId");
    }

    ChipDnaMobileTippingEnum getTippingType() {
        // getTippingType and getTmsTipping are the same reading of tippingSupported.
        return parseTipping(get("tippingSupported"));
    }

    ChipDnaMobileTippingEnum getTmsTipping() {
        return parseTipping(get("tippingSupported"));
    }

    int getJwtExpiryPadding() {
        // Both JWT timings are getLong readings narrowed to int.
        return (int) getLong("jwtExpiryPadding");
    }

    int getJwtExpiryTime() {
        return (int) getLong("jwtExpiryTime");
    }

    String getTokenUrl() {
        return get("jwtAuthenticationUrl");
    }

    String getTransactionKey() {
        return get("transactionKey");
    }

    String getTransferModePullIntervalTimeout() {
        // Reads operationPollTimeout, which setOperationPollTimeout writes.
        return get("operationPollTimeout");
    }

    String getUsername() {
        return get("soapUsername");
    }

    String getVoiceReferralNumber() {
        return get("voiceReferralNumber");
    }

    String getWebMisPassword() {
        return get("webmisPassword");
    }

    String getWebMisUserName() {
        return get("webmisUsername");
    }

    boolean hasCredentials() {
        // True only when the credentials value itself is "true" or "1".
        return getBoolean("credentials");
    }

    boolean hasPinPad() {
        // Uses the same test as isPinPadSet: a non-empty pinPadName, queued or stored.
        String value = get("pinPadName");
        return value != null && !value.isEmpty();
    }

    boolean isAccountVerificationEnabled() {
        return getBoolean("accountVerificationEnabled");
    }

    boolean isAccountVerificationSignatureEnabled() {
        return getBoolean("accountVerificationSignatureCheckRequired");
    }

    boolean isAmountConfirmationEnabled() {
        return getBoolean("saleAmountConfirmationRequired");
    }

    boolean isAutoConfirmSupported() {
        return getBoolean("autoConfirmSupported");
    }

    boolean isCashAllowed() {
        // isCashAllowed, isCashSupported and isCashTransactionsSupported read one key, and the
        // three cheque getters below share chequeSupported in the same way.
        return getBoolean("cashSupported");
    }

    boolean isCashSupported() {
        return getBoolean("cashSupported");
    }

    boolean isCashTransactionsSupported() {
        return getBoolean("cashSupported");
    }

    boolean isChequeAllowed() {
        return getBoolean("chequeSupported");
    }

    boolean isChequeSupported() {
        return getBoolean("chequeSupported");
    }

    boolean isChequeTransactionsSupported() {
        return getBoolean("chequeSupported");
    }

    boolean isContactEmvEnabled() {
        return getBoolean("contactEmvEnabled");
    }

    boolean isContactRefundSignatureRequired() {
        // isContactRefundSignatureRequired, isContactlessRefundSignatureRequired and
        // isRefundMagSignatureRequired all read refundSignatureCheckRequired.
        return getBoolean("refundSignatureCheckRequired");
    }

    boolean isContactlessEmvEnabled() {
        return getBoolean("contactlessEmvEnabled");
    }

    boolean isContactlessRefundSignatureRequired() {
        return getBoolean("refundSignatureCheckRequired");
    }

    boolean isDeferredAuthorizationEnabled() {
        // Both deferred authorisation getters read deferredAuthsSupported.
        return getBoolean("deferredAuthsSupported");
    }

    boolean isDeferredAuthorizationOnFailureEnabled() {
        return getBoolean("deferredAuthsSupported");
    }

    boolean isDelayOnlineProcessingSupported() {
        return getBoolean("delayOnlineProcessingSupported");
    }

    boolean isDev() {
        // isDev, isDevEnvironment, isDevMode and isDevelopmentEnvironment all read devMode, which
        // setDevMode writes.
        return getBoolean("devMode");
    }

    boolean isDevEnvironment() {
        return getBoolean("devMode");
    }

    boolean isDevMode() {
        return getBoolean("devMode");
    }

    boolean isDevelopmentEnvironment() {
        return getBoolean("devMode");
    }

    boolean isDigitalSignatureSupported() {
        // Reads the same key as isSignatureCaptureEnabled.
        return getBoolean("signatureCaptureSupported");
    }

    boolean isEndOfDayTippingEnabled() {
        return getBoolean("endOfDayTippingEnabled");
    }

    boolean isFallForwardEnabled() {
        return getBoolean("fallForwardEnabled");
    }

    boolean isForcedAcceptanceEnabled() {
        return getBoolean("forcedAcceptanceSupported");
    }

    boolean isKeyedEnabled() {
        return getBoolean("panKeyEntrySupported");
    }

    boolean isLinkedRefundAllowed() {
        return getBoolean("linkedRefundsSupported");
    }

    boolean isLinkedRefundsSupported() {
        return getBoolean("linkedRefundsSupported");
    }

    boolean isLive() {
        // isLive, isLiveEnvironment, isProduction and isProductionEnvironment all read liveMode,
        // which setLiveMode writes. devMode and liveMode are separate keys, so both or neither can
        // read true.
        return getBoolean("liveMode");
    }

    boolean isLiveEnvironment() {
        return getBoolean("liveMode");
    }

    boolean isMagstripeEnabled() {
        return getBoolean("magstripeEnabled");
    }

    boolean isMobilePos() {
        return getBoolean("mobilePos");
    }

    boolean isOfflineAllowed() {
        // The three offline getters read offlineSupport, while offlineQueueEnabled is a separate
        // key.
        return getBoolean("offlineSupport");
    }

    boolean isOfflineEnabled() {
        return getBoolean("offlineSupport");
    }

    boolean isOfflineProcessingSupported() {
        return getBoolean("offlineSupport");
    }

    boolean isOfflineQueueEnabled() {
        return getBoolean("offlineQueueEnabled");
    }

    boolean isOnDeviceTippingEnabled() {
        return getBoolean("onDeviceTippingEnabled");
    }

    boolean isOperatorPinRequired() {
        // Reads operatorPinRequiredVerification, whereas the two refund getters read
        // operatorPinRequiredRefunds.
        return getBoolean("operatorPinRequiredVerification");
    }

    boolean isPanKeyEntrySupported() {
        return getBoolean("panKeyEntrySupported");
    }

    boolean isPartialApprovalEnabled() {
        return getBoolean("partialApprovalsSupported");
    }

    boolean isPartialAuthEnabled() {
        return getBoolean("partialApprovalsSupported");
    }

    boolean isPinPadNotRequired() {
        return getBoolean("pinPadNotRequired");
    }

    boolean isPinPadSerialCheckEnabled() {
        return getBoolean("pinPadSerialCheckEnabled");
    }

    boolean isPinPadSet() {
        String value = get("pinPadName");
        return value != null && !value.isEmpty();
    }

    boolean isProduction() {
        return getBoolean("liveMode");
    }

    boolean isProductionEnvironment() {
        return getBoolean("liveMode");
    }

    boolean isRefundMagSignatureRequired() {
        return getBoolean("refundSignatureCheckRequired");
    }

    boolean isRefundOperatorPinRequired() {
        return getBoolean("operatorPinRequiredRefunds");
    }

    boolean isRefundOperatorPinSupported() {
        return getBoolean("operatorPinRequiredRefunds");
    }

    boolean isRefundSignatureDisabled() {
        return getBoolean("refundSignatureDisabled");
    }

    boolean isRegisterRequired() {
        return getBoolean("registrationRequired");
    }

    boolean isRegistrationPending() {
        // A non-empty test rather than getBoolean, so any registrationId, queued or stored, counts
        // as pending.
        String value = get("registrationId");
        return value != null && !value.isEmpty();
    }

    boolean isRegistrationRequired() {
        return getBoolean("registrationRequired");
    }

    boolean isSaleMagSignatureRequired() {
        // Reads signatureCheckRequired, which setSignatureCheckRequired writes.
        return getBoolean("signatureCheckRequired");
    }

    boolean isSerialStoreEnabled() {
        return getBoolean("serialStoreEnabled");
    }

    boolean isSignatureCaptureEnabled() {
        return getBoolean("signatureCaptureSupported");
    }

    boolean isStandaloneRefundEnabled() {
        return getBoolean("standaloneRefundsSupported");
    }

    boolean isStandaloneRefundSupported() {
        return getBoolean("standaloneRefundsSupported");
    }

    boolean isStandaloneRefundsSupported() {
        return getBoolean("standaloneRefundsSupported");
    }

    boolean isTapToMobile() {
        // isTapToMobile, isTapToMobileEnabled and isTapToMobileSupported read
        // tapToMobileSupported. isTapToMobileActive reads tapToMobileOnlyEnabled, which
        // setTapToMobileOnlyEnabled writes.
        return getBoolean("tapToMobileSupported");
    }

    boolean isTapToMobileActive() {
        return getBoolean("tapToMobileOnlyEnabled");
    }

    boolean isTapToMobileEnabled() {
        return getBoolean("tapToMobileSupported");
    }

    boolean isTapToMobileRegisterRequired() {
        return getBoolean("tapToMobileRegistrationRequired");
    }

    boolean isTapToMobileSupported() {
        return getBoolean("tapToMobileSupported");
    }

    boolean isTippingEnabled() {
        // Two readings of one key. "true" or "1" passes getBoolean, and a value that parseTipping
        // maps to a mode other than None passes the second test, so a stored tipping mode also
        // counts as enabled.
        return getBoolean("tippingSupported") || getTippingType() != ChipDnaMobileTippingEnum.None;
    }

    boolean isTmsUpdateRestricted() {
        return getBoolean("tmsUpdateRestricted");
    }

    boolean isTransactionHistorySupported() {
        return getBoolean("transactionHistorySupported");
    }

    boolean isVoiceReferralEnabled() {
        return getBoolean("voiceReferralsSupported");
    }

    void setAccountVerificationAmount(String value) {
        put("accountVerificationAmount", value);
    }

    void setAccountVerificationCvmRequired(String value) {
        put("accountVerificationCvmRequired", value);
    }

    void setAccountVerificationSignatureCheckRequired(String value) {
        put("accountVerificationSignatureCheckRequired", value);
    }

    void setApiKey(String value) throws ChipDnaMobileException {
        // Like the setters around it, this only queues the value, and save must run to write it.
        put("apiKey", value);
    }

    void setApplicationIdentifier(String value) {
        put("applicationIdentifier", value);
    }

    void setAutoConfirmSupported(String value) {
        put("autoConfirmSupported", value);
    }

    void setBacklightEnabled(String value) {
        put("backlightEnabled", value);
    }

    void setBbposTmsConfiguration(String value) {
        put("bbposTmsConfiguration", value);
    }

    void setBinRangeWhitelistSupported(String value) {
        put("binRangeWhitelistSupported", value);
    }

    void setCaPublicKeys(String value) {
        // resetConfiguration sets this key to null along with the terminal configuration and
        // merchant accounts.
        put("caPublicKeys", value);
    }

    void setCardDataInputCapability(String value) {
        put("cardDataInputCapability", value);
    }

    void setCardRemovalNotification(String value) {
        put("cardRemovalNotification", value);
    }

    void setCashSupported(String value) {
        put("cashSupported", value);
    }

    void setCertificateFingerprint(String value) throws ConfigurationException {
        put("certificateFingerprint", value);
    }

    void setCertificationIdentifier(String value) {
        put("certificationIdentifier", value);
    }

    void setChequeSupported(String value) {
        put("chequeSupported", value);
    }

    void setClientId(String value) {
        put("clientId", value);
    }

    void setClientSecret(String value) {
        put("clientSecret", value);
    }

    void setCollisionDetectionRate(String value) {
        put("collisionDetectionRate", value);
    }

    void setCurrency(Currency value) {
        // Queued as an object; save stores it with storeCurrency in the properties table.
        putObject("currency", value);
    }

    void setCurrentTransactionDetails(TransactionDetails value) throws ChipDnaMobileException {
        // Queued as an object; save writes it to the object table when it is Serializable.
        putObject("currentTransactionDetails", value);
    }

    void setDefaultAmounts(String value) {
        put("defaultAmounts", value);
    }

    void setDeferredAuthDeclineRetryPeriod(String value) {
        put("deferredAuthDeclineRetryPeriod", value);
    }

    void setDeferredAuthRequestPeriod(String value) {
        put("deferredAuthRequestPeriod", value);
    }

    void setDeferredAuthsSupported(String value) {
        put("deferredAuthsSupported", value);
    }

    void setDelayOnlineProcessingSupported(String value) {
        put("delayOnlineProcessingSupported", value);
    }

    void setDevMode(boolean value) {
        // The flag is queued as ParameterValues.TRUE or FALSE, and the four dev getters read it
        // back through getBoolean.
        put("devMode", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setDeviceUuid(String value) {
        put("deviceUuid", value);
    }

    void setFirmwareUpdateConfiguration(String value) {
        put("firmwareUpdateConfiguration", value);
    }

    void setFloorLimits(String value) {
        put("floorLimits", value);
    }

    void setForcedAcceptanceSupported(String value) {
        put("forcedAcceptanceSupported", value);
    }

    void setFullConfigUpdate(boolean value) {
        put("fullConfigUpdate", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setInstallationId(String value) {
        put("installationId", value);
    }

    void setInternationalDiallingCode(String value) {
        put("internationalDiallingCode", value);
    }

    void setJwtAuthenticationUrl(String value) {
        put("jwtAuthenticationUrl", value);
    }

    void setJwtExpiryPadding(String value) {
        put("jwtExpiryPadding", value);
    }

    void setJwtExpiryTime(String value) {
        put("jwtExpiryTime", value);
    }

    void setLinkedRefundsSupported(String value) {
        put("linkedRefundsSupported", value);
    }

    void setLiveMode(boolean value) {
        // The flag is queued as ParameterValues.TRUE or FALSE, and the four live and production
        // getters read it back through getBoolean.
        put("liveMode", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setLogFileStoreCountLimit(String value) {
        put("logFileStoreCountLimit", value);
    }

    void setLowPowerModeEnabled(String value) {
        put("lowPowerModeEnabled", value);
    }

    void setMagstripeAccountTypesSupported(String value) {
        put("magstripeAccountTypesSupported", value);
    }

    void setManualCardDataInputCapability(String value) {
        put("manualCardDataInputCapability", value);
    }

    void setMaximumAmount(String value) {
        put("maximumAmount", value);
    }

    void setMerchantAccounts(String value) {
        // This XML is what the currency getters and getTerminalConfiguration parse.
        put("merchantAccounts", value);
    }

    void setMerchantNameAndLocation(String value) {
        put("merchantNameAndLocation", value);
    }

    void setMinimumAmount(String value) {
        put("minimumAmount", value);
    }

    void setMobilePos(String value) {
        put("mobilePos", value);
    }

    void setNoCvmRefundsSupported(String value) {
        put("noCvmRefundsSupported", value);
    }

    void setOfflineAuthsSupported(String value) {
        put("offlineAuthsSupported", value);
    }

    void setOfflineRequestRetryMaximumTimeInterval(String value) {
        put("offlineRequestRetryMaximumTimeInterval", value);
    }

    void setOfflineRequestRetryMinimumTimeInterval(String value) {
        put("offlineRequestRetryMinimumTimeInterval", value);
    }

    void setOfflineSupport(String value) {
        put("offlineSupport", value);
    }

    void setOfflineTransactionVolumeLimits(String value) {
        put("offlineTransactionVolumeLimits", value);
    }

    void setOnDeviceTippingAmountConfirmationEnabled(String value) {
        put("onDeviceTippingAmountConfirmationEnabled", value);
    }

    void setOperationHeadTimeout(String value) {
        put("operationHeadTimeout", value);
    }

    void setOperationPollTimeout(String value) {
        put("operationPollTimeout", value);
    }

    void setOperationPostTimeout(String value) {
        put("operationPostTimeout", value);
    }

    void setOperatorPin(String value) {
        put("operatorPin", value);
    }

    void setOperatorPinRequiredRefunds(String value) {
        put("operatorPinRequiredRefunds", value);
    }

    void setOperatorPinRequiredVerification(String value) {
        put("operatorPinRequiredVerification", value);
    }

    void setPanKeyEntrySupported(String value) {
        put("panKeyEntrySupported", value);
    }

    void setPartialApprovalsCompletionSupport(String value) {
        put("partialApprovalsCompletionSupport", value);
    }

    void setPartialApprovalsSupported(String value) {
        put("partialApprovalsSupported", value);
    }

    void setPaymentPlatformStatusInterval(String value) {
        put("paymentPlatformStatusInterval", value);
    }

    void setPinPadConnectionTimeout(String value) {
        put("pinPadConnectionTimeout", value);
    }

    void setPinPadFirmwareVersion(String value) {
        // getPinPadVersion reads this key, and clearPinPad queues a null for it.
        put("pinPadFirmwareVersion", value);
    }

    void setPinPadIdleMessageTimeout(String value) {
        put("pinPadIdleMessageTimeout", value);
    }

    void setPoiCheckRequired(boolean value) {
        put("poiCheckRequired", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setPointOfInteraction(PointOfInteraction value) {
        // Queued as an object; save's instanceof checks decide how it is written.
        putObject("pointOfInteraction", value);
    }

    void setPreAuthsSupported(String value) {
        put("preAuthsSupported", value);
    }

    void setReceiptCopyToEmailAddresses(String value) {
        // getBccEmailAddresses splits this value on commas.
        put("receiptCopyToEmailAddresses", value);
    }

    void setReceiptFooter(String value) {
        put("receiptFooter", value);
    }

    void setReceiptHeader(String value) {
        put("receiptHeader", value);
    }

    void setReceiptSourceEmail(String value) {
        put("receiptSourceEmail", value);
    }

    void setReceiptSourceSms(String value) {
        put("receiptSourceSms", value);
    }

    void setRefundAmountConfirmationRequired(String value) {
        put("refundAmountConfirmationRequired", value);
    }

    void setRefundSignatureCheckRequired(String value) {
        put("refundSignatureCheckRequired", value);
    }

    void setRegisterMaintenanceSettings(String value) {
        put("registerMaintenanceSettings", value);
    }

    void setRegistrationRequired(boolean value) {
        put("registrationRequired", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setRegistrationType(RegistrationType value) {
        // Stores the constant's name so that getRegistrationType's valueOf can map it back; null
        // queues a null.
        put("registrationType", value == null ? null : value.name());
    }

    void setRegistrationUrl(String value) throws ChipDnaMobileException {
        put("registrationUrl", value);
    }

    void setRequestQueueMaximumTimeInterval(String value) {
        put("requestQueueMaximumTimeInterval", value);
    }

    void setRequestQueueMinimumTimeInterval(String value) {
        put("requestQueueMinimumTimeInterval", value);
    }

    void setRequestQueueRandomTimeInterval(String value) {
        put("requestQueueRandomTimeInterval", value);
    }

    void setRkiKeyIsAvailable(String value) {
        put("rkiKeyIsAvailable", value);
    }

    void setSaleAmountConfirmationRequired(String value) {
        put("saleAmountConfirmationRequired", value);
    }

    void setServerTimeout(String value) {
        put("serverTimeout", value);
    }

    void setServerUrl(String value) {
        put("serverUrl", value);
    }

    void setSignatureCaptureSupported(String value) {
        put("signatureCaptureSupported", value);
    }

    void setSignatureCheckRequired(String value) {
        put("signatureCheckRequired", value);
    }

    void setSignatureCheckRequiredWhenNoCvm(String value) {
        put("signatureCheckRequiredWhenNoCvm", value);
    }

    void setSoapPassword(String value) {
        put("soapPassword", value);
    }

    void setSoapUsername(String value) {
        put("soapUsername", value);
    }

    void setSpeedOptimisationFeaturesSupported(String value) {
        put("speedOptimisationFeaturesSupported", value);
    }

    void setStandaloneRefundsSupported(String value) {
        put("standaloneRefundsSupported", value);
    }

    void setTapToMobileOnlyEnabled(boolean value) {
        put("tapToMobileOnlyEnabled", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setTapToMobileRegistrationRequired(boolean value) {
        put("tapToMobileRegistrationRequired", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setTapToMobileServerUrl(String value) {
        put("tapToMobileServerUrl", value);
    }

    void setTapToMobileSupported(String value) {
        put("tapToMobileSupported", value);
    }

    void setTapToMobileTerminalId(String value) {
        put("tapToMobileTerminalId", value);
    }

    void setTapToMobileTransactionKey(String value) {
        put("tapToMobileTransactionKey", value);
    }

    void setTerminalConfiguration(String value) {
        // getTerminalConfiguration parses this together with merchantAccounts.
        put("terminalConfiguration", value);
    }

    void setTerminalCountryAlphaCodes(String value) {
        put("terminalCountryAlphaCodes", value);
    }

    void setTerminalCountryCode(String value) {
        put("terminalCountryCode", value);
    }

    void setTerminalCurrency(String value) {
        // Queued as a string; getDefaultCurrency parses it through parseCurrency.
        put("terminalCurrency", value);
    }

    void setTerminalId(String value) throws ChipDnaMobileException {
        put("terminalId", value);
    }

    void setTerminalLanguage(String value) {
        put("terminalLanguage", value);
    }

    void setTerminalSerialNumber(String value) {
        // Read back by getDeviceIdentifier, getDeviceSerialNumber and getSerialNumber.
        put("terminalSerialNumber", value);
    }

    void setTestReceiptSelectorOverride(String value) {
        put("testReceiptSelectorOverride", value);
    }

    void setTippingSupported(String value) {
        // Read both by getBoolean and by parseTipping; isTippingEnabled combines the two readings.
        put("tippingSupported", value);
    }

    void setTmsUpdated(boolean value) {
        put("tmsUpdated", value ? ParameterValues.TRUE : ParameterValues.FALSE);
    }

    void setTransactionKey(String value) throws ChipDnaMobileException {
        put("transactionKey", value);
    }

    void setTtmClientId(String value) {
        put("ttmClientId", value);
    }

    void setTtmClientSecret(String value) {
        put("ttmClientSecret", value);
    }

    void setUsCommonDebitSelectionMode(String value) {
        put("usCommonDebitSelectionMode", value);
    }

    void setVoiceReferralsSupported(String value) {
        put("voiceReferralsSupported", value);
    }

    void setWebmisPassword(String value) throws ChipDnaMobileException {
        put("webmisPassword", value);
    }

    void setWebmisUsername(String value) throws ChipDnaMobileException {
        put("webmisUsername", value);
    }

    void setXmlEncryptionCertificate(String value) {
        put("xmlEncryptionCertificate", value);
    }

    boolean useDynamicLimits() {
        // Reads dynamicLimits as a boolean, which is false when unset.
        return getBoolean("dynamicLimits");
    }

    boolean useNonZeroCardDetailsAmount() {
        // Reads nonZeroCardDetailsAmount as a boolean, which is false when unset.
        return getBoolean("nonZeroCardDetailsAmount");
    }
}
