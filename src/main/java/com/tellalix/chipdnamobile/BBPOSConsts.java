/*
 * Gathers the constants used to drive a card device: fixed byte prefixes, hex tag strings, small
 * integers, firmware names, and enums for tags, command codes, prompts, card modes and statuses.
 * Most enums store one value through their constructor and return it from getValue(). Three tag
 * enums also offer toSet and toValueString, which the static fields at the top call once during
 * class initialisation so the results are ready to read. No state changes after initialisation
 * except through the HashSets those fields hold, which are ordinary mutable sets reachable by
 * anything in the package.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class BBPOSConsts {
    /**
     * Built once at class initialisation. Because toSet returns a HashSet, lookups are constant
     * time but iteration order does not follow declaration order. The set is mutable, so an add or
     * remove through this field is seen by every later user of it.
     */
    static final Set<String> appTagSet = BBPOSConfigAppTag.toSet();
    static final Set<String> globalTagSet = BBPOSGlobalConfigTag.toSet();
    /**
     * Its four tags, df18, df19, df1e and df2c, are also in globalTagSet, so a tag can be a member
     * of both sets at once.
     */
    static final Set<String> mastercardTagSet = BBPOSMastercardMaestroGlobalConfigTag.toSet();

    /**
     * Every app tag value is joined in declaration order with no separator, so the string begins
     * "9f069f1bdf20". Tags are 4 or 6 hex characters long, so the string cannot be split back into
     * tags at a fixed width.
     */
    static final String appTagValueString = BBPOSConfigAppTag.toValueString();
    static final String globalTagValueString = BBPOSGlobalConfigTag.toValueString();
    /**
     * For the four-tag enum this is exactly "df18df19df1edf2c", which is 16 characters.
     */
    static final String mastercardTagValueString = BBPOSMastercardMaestroGlobalConfigTag.toValueString();

    /**
     * Each prefix is two bytes, and all seven share the first byte -116 (0x8C unsigned); only the
     * second byte differs.
     */
    static final byte[] prefixBytes01 = {-116, 80};
    static final byte[] prefixBytes02 = {-116, -66};
    static final byte[] prefixBytes03 = {-116, -70};
    static final byte[] prefixBytes04 = {-116, -68};
    static final byte[] prefixBytes05 = {-116, -126};
    static final byte[] prefixBytes06 = {-116, -124};
    static final byte[] prefixBytes07 = {-116, -122};

    /**
     * Lower-case hex tag strings of 2, 4 or 6 characters, in the same form as the tag values in
     * the enums below.
     */
    static final String configTag01 = "df3a";
    static final String configTag02 = "df8239";
    static final String configTag03 = "da";
    static final String configTag04 = "df8227";
    static final String configTag05 = "df5e";
    static final String configTag06 = "d3";
    static final String configTag07 = "df07";
    static final String configTag08 = "d5";
    static final String configTag09 = "df06";
    static final String configTag10 = "df8228";
    static final String configTag11 = "df12";
    static final String configTag12 = "df40";
    static final String configTag13 = "df3f";
    static final String configTag14 = "df5d";
    static final String configTag15 = "df826e";
    static final String configTag16 = "df8237";
    static final String configTag17 = "df05";
    static final String configTag18 = "d7";
    static final String configTag19 = "d6";
    static final String configTag20 = "db";
    static final String configTag21 = "d8";
    static final String configTag22 = "df834f";

    /**
     * Every configIntNN lies between 0x00 and 0xFF, so each fits in one unsigned byte. Values
     * repeat across names: configInt02 and configInt11 are both 1, and configInt10 and configInt23
     * are both 0x14. A value alone therefore does not tell which constant it came from.
     */
    static final int configInt01 = 0x000B;
    static final int configInt02 = 0x0001;
    static final int configInt03 = 0x0020;
    static final int configInt04 = 0x0006;
    static final int configInt05 = 0x0010;
    static final int configInt06 = 0x0021;
    static final int configInt07 = 0x0019;
    static final int configInt08 = 0x000F;
    static final int configInt09 = 0x0000;
    static final int configInt10 = 0x0014;
    static final int configInt11 = 0x0001;
    static final int configInt12 = 0x0028;
    static final int configInt13 = 0x002E;
    static final int configInt14 = 0x0011;
    static final int configInt15 = 0x0004;
    static final int configInt16 = 0x0027;
    static final int configInt17 = 0x00FE;
    static final int configInt18 = 0x00FF;
    static final int configInt19 = 0x0005;
    static final int configInt20 = 0x001A;
    static final int configInt21 = 0x0031;
    static final int configInt22 = 0x002C;
    static final int configInt23 = 0x0014;
    static final int configInt24 = 0x0002;
    static final int configInt25 = 0x002D;
    static final int configInt26 = 0x0016;
    static final int configInt27 = 0x001B;
    static final int configInt28 = 0x0034;
    static final int configInt29 = 0x0016;
    static final int configInt30 = 0x0025;
    static final int configInt31 = 0x0004;
    static final int configInt32 = 0x000C;
    static final int configInt33 = 0x002B;
    static final int configInt34 = 0x00FA;
    static final int configInt35 = 0x0010;
    static final int configInt36 = 0x0026;
    static final int configInt37 = 0x002A;
    static final int configInt38 = 0x0013;
    static final int configInt39 = 0x0002;
    static final int configInt40 = 0x002F;
    static final int configInt41 = 0x0002;
    static final int configInt42 = 0x001F;
    static final int configInt43 = 0x0012;
    static final int configInt44 = 0x0003;
    static final int configInt45 = 0x00F9;
    static final int configInt46 = 0x0017;
    static final int configInt47 = 0x0010;
    static final int configInt48 = 0x000E;
    static final int configInt49 = 0x0003;
    static final int configInt50 = 0x0029;
    static final int configInt51 = 0x00FC;
    static final int configInt52 = 0x0009;
    static final int configInt53 = 0x0008;
    static final int configInt54 = 0x0003;
    static final int configInt55 = 0x0018;
    static final int configInt56 = 0x000A;
    static final int configInt57 = 0x0015;
    static final int configInt58 = 0x0030;
    static final int configInt59 = 0x0023;
    static final int configInt60 = 0x0008;
    static final int configInt61 = 0x0012;
    static final int configInt62 = 0x0032;
    static final int configInt63 = 0x0018;
    static final int configInt64 = 0x0006;
    static final int configInt65 = 0x0024;
    static final int configInt66 = 0x0007;
    static final int configInt67 = 0x0022;
    static final int configInt68 = 0x000D;
    static final int configInt69 = 0x0033;

    static final String firmwareName = "BBPOSSoftware_Firmware";
    static final String firmwareConfigName = "BBPOSSoftware_FirmwareConfig";


    enum BBPOSConfigAppTag {
        AID("9f06"),
        TerminalFloorLimit("9f1b"),
        ContactlessActionCodeDefault("df20"),
        ContactlessActionCodeDenial("df21"),
        ContactlessActionCodeOnline("df22"),
        ContactlessFloorLimit("df23"),
        ContactlessTXNLimit("df24"),
        ContactlessTXNLimitOnDeviceCVM("df25"),
        ContactlessCVMRequiredLimit("df26"),
        ContactlessTerminalTransactionQualifiers("9f66"),
        ContactlessKernelConfiguration("df1b"),
        ContactlessTerminalRiskManagement("9f1d"),
        TACDefault("df8120"),
        TACDenial("df8121"),
        TACOnline("df8122"),
        ApplicationVersionNumber("9f09"),
        ZeroAmountAllowedFlag("df32");

        private final String value;

        BBPOSConfigAppTag(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Builds a new HashSet on every call from values(). All 17 tag values here are distinct,
         * so the set has exactly one entry per constant.
         */
        public static Set<String> toSet() {
            Set<String> set = new HashSet<>();

            for (BBPOSConfigAppTag tag : Arrays.asList(values())) {
                set.add(tag.getValue());
            }
            return set;
        }

        /**
         * Appends each value in declaration order. Reordering the constants changes this string
         * but leaves toSet's result unchanged.
         */
        public static String toValueString() {
            StringBuilder s = new StringBuilder();

            for (BBPOSConfigAppTag tag : Arrays.asList(values())) {
                s.append(tag.getValue());
            }
            return s.toString();
        }
    }

    /**
     * Its last four constants repeat the four values of BBPOSMastercardMaestroGlobalConfigTag. All
     * 12 values are distinct, so toSet yields 12 entries.
     */
    enum BBPOSGlobalConfigTag {
        ContactlessCardDataInputCapability("df17"),
        TerminalCountryCode("9f1a"),
        TerminalCurrencyCode("5f2a"),
        TerminalCurrencyExponent("5f36"),
        TerminalMerchantNameAndLocation("9f4e"),
        TerminalMerchantIdentifier("9f16"),
        SecurityCapability("df1f"),
        TerminalIdentification("9f1c"),
        ContactlessMChipCVMCapability("df18"),
        ContactlessMChipNoCVMCapability("df19"),
        ContactlessMStripeCVMCapability("df1e"),
        ContactlessMStripeNoCVMCapability("df2c");

        private final String value;

        BBPOSGlobalConfigTag(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }

        public static Set<String> toSet() {
            Set<String> set = new HashSet<>();

            for (BBPOSGlobalConfigTag tag : Arrays.asList(values())) {
                set.add(tag.getValue());
            }
            return set;
        }

        public static String toValueString() {
            StringBuilder s = new StringBuilder();

            for (BBPOSGlobalConfigTag tag : Arrays.asList(values())) {
                s.append(tag.getValue());
            }
            return s.toString();
        }
    }

    /**
     * Same four names and values, in the same order, as the last four constants of
     * BBPOSGlobalConfigTag.
     */
    enum BBPOSMastercardMaestroGlobalConfigTag {
        ContactlessMChipCVMCapability("df18"),
        ContactlessMChipNoCVMCapability("df19"),
        ContactlessMStripeCVMCapability("df1e"),
        ContactlessMStripeNoCVMCapability("df2c");

        private final String value;

        BBPOSMastercardMaestroGlobalConfigTag(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }

        public static Set<String> toSet() {
            Set<String> set = new HashSet<>();

            for (BBPOSMastercardMaestroGlobalConfigTag tag : Arrays.asList(values())) {
                set.add(tag.getValue());
            }
            return set;
        }

        public static String toValueString() {
            StringBuilder s = new StringBuilder();

            for (BBPOSMastercardMaestroGlobalConfigTag tag : Arrays.asList(values())) {
                s.append(tag.getValue());
            }
            return s.toString();
        }
    }

    /**
     * Two constants carry 2000 and two carry 0, and getValue() returns each number as given.
     */
    enum BBPOSInterfaceInterval {
        ReferToDevice(2000),
        ApplicationNotSupported(2000),
        SwitchInterface(0),
        TryCardAgain(0);

        private final int value;

        BBPOSInterfaceInterval(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Each value equals its constant's name, so getValue() and name() return the same text.
     */
    enum BBPOSModel {
        CHB20("CHB20"),
        CHB22("CHB22"),
        CHB29("CHB29"),
        CHB30("CHB30");

        private final String value;

        BBPOSModel(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Lower-case 6-character hex tags, in the same form as the config tags above.
     */
    enum BBPOSFirmwareFileTLV {
        LinearAddress("df863e"),
        ModelPrefix("df8629"),
        Blocks("df861d"),
        DataType("df861e");

        private final String value;

        BBPOSFirmwareFileTLV(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Values are bit flags: MSR is 1, ICC is 2 and NFC is 4, and each combined mode is the OR of
     * its parts. For example, ICC_NFC = 2 | 4 = 6 and MSR_ICC_NFC = 1 | 2 | 4 = 7. So
     * (mode.getValue() & ICC.getValue()) != 0 tells whether a mode includes ICC.
     */
    enum BBPOSCardMode {
        MSR(1),
        ICC(2),
        NFC(4),
        MSR_ICC(3),
        MSR_NFC(5),
        ICC_NFC(6),
        MSR_ICC_NFC(7);

        private final int value;

        BBPOSCardMode(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Spaces inside each value belong to it and must be kept exactly. Most prompts begin with 16
     * spaces, while AmountConfirm and AvailableOfflineSpendingAmountText have no leading spaces
     * and end in a colon and a space.
     */
    enum BBPOSPrompt {
        CheckingConfiguration("                CHECKING        CONFIGURATION"),
        UpdatingConfiguration("                UPDATING        CONFIGURATION"),
        ConfigureComplete("                CONFIGURE       COMPLETE"),
        ConfigureFailed("                CONFIGURE       FAILED"),
        Terminated("                TERMINATED     "),
        Cancellation("                CANCELLATION"),
        AmountConfirm("CONFIRM AMOUNT: "),
        Processing("                PROCESSING.."),
        AddGratuity("                ADD GRATUITY?"),
        ResultApproved("                APPROVED        "),
        ResultDeclined("                DECLINED        "),
        ResultPartialApproval("                PARTIAL APPROVAL "),
        AvailableOfflineSpendingAmountText("BAL: ");

        private final String value;

        BBPOSPrompt(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Values are not unique. ResponseCancelProcess and ResponseRequestEnableMSRPin are both 17,
     * and CommandRequestDisplayClear and CommandDisplayClearReply are both 6.
     * CommandReturnCheckCardResult, CommandRequestCard and CommandCheckCardResultReply are all
     * 258. Turning an int back into a constant can therefore match several entries.
     */
    enum BBPOSCommandType {
        CommandInitSession(85),
        CommandInitBluetooth(170),
        CommandRequestDeviceInfo(32768),
        CommandRequestCAPKList(33408),
        CommandDisplayMessageReply(18691),
        CommandGetDeviceInfo(0),
        CommandStartEMV(33280),
        CommandRequestEnableAccountSelectMode(33072),
        CommandRequestEnableMSRPinEntryMode(33028),
        CommandDisplayPromptOnDevice(33076),
        CommandRequestEnableAmountEntryMode(33282),
        CommandSetAmount(33286),
        CommandCancelProcess(32784),
        CommandReturnAccountSelectResult(306),
        CommandDeviceReturnDisplayPromptResult(310),
        CommandReturnFinalConfirmResult(33322),
        CommandRequestEMVSetting(33392),
        CommandRequestEMVReportList(33416),
        CommandRequestEMVReport(33418),
        CommandRequestSetEMVSetting(33394),
        CommandReturnSetEMVSetting(627),
        CommandRequestSetCAPK(33414),
        CommandReturnOnlineProcessResult(33304),
        CommandReturnEMVCardData(560),
        CommandRequestReceiptContent(266),
        CommandReceiptPrintResult(268),
        CommandEndPrintResult(280),
        CommandSelectApplicationResult(33292),
        ResponseDisplayClear(32775),
        ResponseDisplayMessage(32777),
        ResponseCheckCardResult(33027),
        ResponseRequestDateTime(33041),
        ResponseRequestAmount(33345),
        ResponseApplicationList(33291),
        ResponseRequestDataToServer(33353),
        ResponseTransactionResult(33319),
        ResponseRequestFinalConfirm(33321),
        ResponseDeviceReturnAmount(33285),
        ResponseRequestCard(33343),
        ResponseReturnAccountSelectResult(33075),
        ResponseReturnDisplayPromptResult(33079),
        ResponseReturnAmountConfirm(33289),
        CommandTransactionResult(550),
        ResponseRequestStartEMV(513),
        ResponseRequestPin(33299),
        ResponseRequestReceiptContent(33035),
        ResponseReceiptPrintResult(33037),
        ResponseEndPrintResult(33049),
        ResponseReturnApplicationList(33291),
        UnsolicitedResponseRequestCard(574),
        CommandDisplayClearReply(6),
        CommandRequestDisplayMessage(8),
        CommandCheckCardResultReply(258),
        CommandRequestAmount(576),
        CommandTransactionResultReply(550),
        CommandDeviceReturnAmountConfirm(520),
        ResponseReturnMSRPin(33031),
        CommandDeviceReturnAmount(516),
        CommandReturnMSRPin(262),
        CommandRequestDataToServer(584),
        CommandRequestFinalConfirm(552),
        CommandRequestPin(530),
        UnsolicitedReturnApplicationList(522),
        UnsolicitedPowerButtonPressed(778),
        UnsolicitedPowerDown(782),
        UnsolicitedPowerDown2(784),
        UnsolicitedEnterStandby(33557),
        ResponseInitSessionCommand(60929),
        ResponseRequestDeviceInfo(1),
        ResponseInitBluetoothCommand(20481),
        ResponseRequestEnableCheckCardMode(257),
        ResponseSetAmount(519),
        ResponseReturnFinalConfirmResult(555),
        ResponseCancelProcess(17),
        ResponseRequestEnableMSRPin(17),
        ResponseReturnOnlineProcessResult(537),
        ResponseEnableAccountSelectMode(305),
        ResponseDisplayPromptOnDevice(309),
        ResponseEnableAmountEntryMode(515),
        ResponseReturnEMVCardData(33329),
        ResponseRequestPrintReceipt(265),
        ResponseReturnReceiptContent(279),
        CommandRequestEMVCardData(33326),
        CommandRequestEnableCheckCardMode(33024),
        CommandRequestDisplayClear(6),
        CommandReturnCheckCardResult(258),
        CommandRequestCard(258),
        CommandRequestDateTime(272),
        CommandReturnAmountConfirm(520),
        CommandReturnAmount(516),
        CommandReturnEMVReportList(649),
        CommandReturnCAPKey(647),
        CommandReturnOTACommand(769),
        CommandReturnDisplayPromptResult(310),
        CommandReturnCAPKListResponse(641),
        CommandReturnEMVSettingResponse(625),
        CommandRequestPrintReceipt(33032),
        CommandReturnReceiptContent(33046),
        CommandReturnPowerButtonPressed(33547),
        CommandReturnPowerDown(33551),
        CommandReturnPowerDown2(33553),
        OTACommandID(33536);

        private final int value;

        BBPOSCommandType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * The first four values are the hex forms of the matching BBPOSCardStatus codes: fc is 252, fa
     * is 250, f9 is 249 and 04 is 4.
     */
    enum BBPOSTag {
        MAGHEAD_ERROR("fc"),
        HOST_INPUT_DATA_INVALID("fa"),
        KEY_ERROR("f9"),
        UNKNOWN_ERROR("04"),
        AppIndex("df837c"),
        CAPKeyIndex("9f22"),
        CAPKeyLocation("df824a"),
        RID("df824b"),
        CAPKeyExponent("df824d"),
        CAPKeySize("df8250"),
        CAPKeyModulus("df824e"),
        CAPKeyChecksum("df824f"),
        /**
         * These two values use upper-case hex, unlike every other tag in this file, so a
         * case-sensitive comparison with "9f33" does not match.
         */
        TerminalCapabilities("9F33"),
        TransactionCategoryCode("9F53");

        private final String value;

        BBPOSTag(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * The card states run from 0 to 3. The error codes sit between 249 and 255, except
     * UNKNOWN_ERROR, which is 4; the codes shared with BBPOSTag match its hex strings.
     */
    enum BBPOSCardStatus {
        NO_CARD(0),
        INSERTED_CARD(1),
        SWIPED_CARD(2),
        TAPPED_CARD(3),
        NOT_ICC_CARD_INSERTED(255),
        BAD_SWIPE(254),
        MAGHEAD_ERROR(252),
        HOST_INPUT_DATA_INVALID(250),
        KEY_ERROR(249),
        UNKNOWN_ERROR(4);

        private final int value;

        BBPOSCardStatus(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * One hex string per letter from A to Z, stored exactly as given; nothing in this enum parses
     * or checks them.
     */
    enum CurrencyBitmaps {
        A("0000E03F1002080204020402FC3F0000"),
        B("0000FC3F8420842084208420781F0000"),
        C("0000F00F081004200420042008100000"),
        D("0000FC3F0420042004200420F81F0000"),
        E("0000FC3F842084208420842004200000"),
        F("0000FC3F840084008400840004000000"),
        G("0000F81F0420042004220422081e0000"),
        H("0000FC3F8000800080008000FC3F0000"),
        I("0000042004200420FC3F042004200000"),
        J("000000180420042004200420FC1F0000"),
        K("0000FC3F800160011002080404380000"),
        L("0000FC3F002000200020002000200000"),
        M("0000FC3F0800100010000800FC3F0000"),
        N("0000FC3F2000400080000001FC3F0000"),
        O("0000F81F0420042004200420F81F0000"),
        P("0000FC3F840084008400840078000000"),
        Q("0000F81F0410041004100410F82F0000"),
        R("0000FC3F0401040104030405F8380000"),
        S("000078108420842084208420081F0000"),
        T("0000040004000400FC3F040004000000"),
        U("0000FC3F0020002000200020FC3F0000"),
        V("0000FC0F0010002000200010FC0F0000"),
        W("0000FC3F0020003C00200020FC1F0000"),
        X("00003C3C40028000000140023C3C0000"),
        Y("00003C0040008000803F40003C000000"),
        Z("0000043C04220421842044203C200000");

        private final String value;

        CurrencyBitmaps(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Each value equals its constant's name. The key "Result" also appears as a value in
     * BBPOSCardData, so the same string is used by both enums.
     */
    enum BBPOSDictKey {
        Amount("Amount"),
        Gratuity("Gratuity"),
        CurrencyCode("CurrencyCode"),
        CurrencyExponent("CurrencyExponent"),
        TransactionType("TransactionType"),
        AmountStatus("AmountStatus"),
        Result("Result"),
        Selection("Selection"),
        EncryptedKey("EncryptedKey"),
        RandomNumber("RandomNumber"),
        PinBlock("PinBlock"),
        PinKSN("PinKSN"),
        ErrorMessage("ErrorMessage"),
        DataToServerType("DataToServerType"),
        OnlineData("OnlineData"),
        BatchData("BatchData"),
        ReversalData("ReversalData"),
        EMVData("EMVData"),
        TransactionEnd("TransactionEnd");

        private final String value;

        BBPOSDictKey(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Has no explicit values, so only name() and ordinal() identify a constant. Inserting or
     * reordering constants changes the ordinal of every later one.
     */
    enum BBPOSTransactionResult {
        Approved,
        Terminated,
        Declined,
        Timeout,
        CAPKFail,
        ICCPowerupFail,
        ICCCardBlock,
        ICCCommFail,
        CardNotSupported,
        MissingMandatoryData,
        NoEmvApps,
        InvalidIccData,
        ConditionNotSatisfied,
        AppBlock,
        NotAccepted,
        MSRCardSwiped,
        IccUnexpectedRemove,
        ApplicationSelectionTerminated,
        Unknown
    }

    /**
     * Each value equals its constant's name, so getValue() and name() give the same text.
     */
    enum BBPOSCardData {
        EncryptionMethod("EncryptionMethod"),
        MaskedPAN("MaskedPAN"),
        ExpiryDate("ExpiryDate"),
        CardholderName("CardholderName"),
        ServiceCode("ServiceCode"),
        KSN("KSN"),
        Track1("Track1"),
        Track2("Track2"),
        CardStatus("CardStatus"),
        CardData("CardData"),
        Result("Result");

        private final String value;

        BBPOSCardData(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Numbered 0, 1 and 2 in declaration order, so getValue() equals ordinal() only as long as
     * that order is kept.
     */
    enum BBPOSDisplayType {
        Normal(0),
        Selection(1),
        Parallel(2);

        private final int value;

        BBPOSDisplayType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Values equal the constant names.
     */
    enum BBPOSResult {
        Success("Success"),
        Failed("Failed");

        private final String value;

        BBPOSResult(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Like the other enums below it, this one has no stored value, so ordinal() shifts if its
     * constants are reordered.
     */
    enum BBPOSPinEntryStatus {
        Success,
        Cancel,
        Timeout,
        KeyError,
        ByPass,
        PinWrongLength,
        PinIncorrect,
        InvalidInput,
        UnknownError
    }

    enum BBPOSTransactionProcessType {
        OnlineVoid,
        VoiceReferral,
        Offline,
        DeferredAuth,
        OnlineConf,
        DelayOnline,
        MerchantTerminate
    }

    enum BBPOSPacketType {
        Normal,
        Retry,
        Encrypted,
        None
    }

    enum BBPOSPromptStatus {
        Confirmed,
        Cancel,
        Timeout,
        InvalidInput
    }
}
