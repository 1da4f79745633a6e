/*
 * Writes contactless reader configuration text into the inherited buffer from the applications of
 * a Config. Only applications of type SALE are used. Each one's comma-separated
 * SupportedContactlessTransactionTypes list, or "00" when it is absent or empty, yields one block
 * per transaction type, followed by LINE_SEPARATOR. save emits COMB= blocks, which hold the
 * kernel, limits and selection flags. matchesConfig emits APP= blocks, which hold application tags
 * and a larger Mastercard-specific set. The applications come from the method argument, while tag
 * values are looked up in the inherited config field. Refund blocks (type "20") take fixed values
 * where the code says so, and more of them when overrideRefundCvm is set.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;

import timber.log.Timber;

class LegacyConfigBuilder extends ContactlessConfigWriter implements ConfigFile {

    /**
     * Set by the builder's owner: refunds (type 20) then take fixed no-CVM values instead of the
     * configured ones.
     */
    boolean overrideRefundCvm;

    /**
     * Returns false as soon as a type entry is invalid or a block fails; blocks written before
     * that stay in the buffer.
     */
    @Override
    public boolean save(Config config) {
        for (TerminalConfigurationApplication application : config.getApplications()) {
            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE) {
                continue;
            }

            // For example, "00,20" produces two COMB blocks for this application, one with 9C=00
            // and one with 9C=20.
            String transactionTypes = this.config.getFallbackValueForInterface(application.getName(),
                    "Miura.SupportedContactlessTransactionTypes",
                    Config.InterfaceType.ContactlessEMV);

            if(transactionTypes == null || transactionTypes.isEmpty()) {
                Timber.i("Transaction type tag not found, defaulting to sale only");
                if (!appendCombination(application, "00", buffer)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]",
                            application.getName(), "00");
                    return false;
                }

                buffer.append(LINE_SEPARATOR);
                continue;
            }

            String[] types = transactionTypes.split(",");

            if(types == null || types.length == 0) {
                Timber.w("Invalid transaction type tag");
                return false;
            }

            for (String type : types) {
                // Each entry must be exactly two digits; " 20" (with a space), "2" or "2A" aborts
                // the whole save.
                if(type == null || type.length() != 2 || !ChipDnaMobileUtils.isDigitsOnly(type)) {
                    Timber.w("Invalid transaction type value");
                    return false;
                }

                if (!appendCombination(application, type, buffer)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]",
                            application.getName(), type);
                    return false;
                }

                buffer.append(LINE_SEPARATOR);
            }
        }

        return true;
    }

    /**
     * Writes the COMB header with the uppercased AID, then the tags. It returns false only when
     * the floor limit is not a number.
     */
    private boolean appendCombination(TerminalConfigurationApplication application, String transactionType, StringBuilder builder) {
        Timber.i("Building contactless emv reader combination config [aid=%s, transactiontype=%s]",
                application.getName(), transactionType);
        builder.append(String.format("COMB=%s%s", application.getName().toUpperCase(Locale.US),
                LINE_SEPARATOR));

        appendTag("9F2A",
                config.getFallbackValueForInterface(application.getName(), "Miura.KernelID",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9C",
                transactionType, builder);

        appendTag("DF01",
                config.getFallbackValueForInterface(application.getName(), "StatusCheck",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("DF02",
                config.getFallbackValueForInterface(application.getName(), "ZeroCheck",
                        Config.InterfaceType.ContactlessEMV), builder);

        String contactlessLimit = config.getFallbackValueForInterface(application.getName(), "OverallContactlessTransactionLimit",
                Config.InterfaceType.ContactlessEMV);

        // DF03 is written only when an overall contactless limit is configured; it is left-padded
        // with '0' to 12 characters.
        if(contactlessLimit != null) {
            appendTag("DF03",
                    ChipDnaMobileUtils.padLeft(contactlessLimit, '0', 12), builder);
        }

        // For a refund on an AID starting A000000025, the floor limit comes from
        // AmexContactlessRefundFloorLimit. In every other case, or when that key is absent, the
        // next statement loads TerminalFloorLimit instead.
        if (transactionType.equals("20") && application.getName().toUpperCase(Locale.US).startsWith("A000000025")) {
            contactlessLimit = config.getFallbackValueForInterface(application.getName(), "AmexContactlessRefundFloorLimit", Config.InterfaceType.ContactlessEMV);
        }

        if (!transactionType.equals("20") || !application.getName().toUpperCase(Locale.US).startsWith("A000000025")
                || contactlessLimit == null) {
            contactlessLimit = config.getFallbackValueForInterface(application.getName(), "TerminalFloorLimit",
                    Config.InterfaceType.ContactlessEMV);
        }

        // The same limit is written twice: DF04 in decimal and 9F1B in hex. For example, "3000"
        // gives DF04 000000003000 and 9F1B 00000bb8 (Long.toHexString yields lower case). A
        // non-numeric limit makes the block fail.
        if(contactlessLimit != null) {
            try {
                long longLimit = Long.parseLong(contactlessLimit);
                String hexLimit = Long.toHexString(longLimit);

                appendTag("DF04",
                        ChipDnaMobileUtils.padLeft(Long.toString(longLimit), '0', 12), builder);

                appendTag("9F1B",
                        ChipDnaMobileUtils.padLeft(hexLimit, '0', 8), builder);
            } catch (NumberFormatException e) {
                Timber.w(e, "Failed to parse floor limit value: %s", contactlessLimit);
                return false;
            }
        }

        // Reuses the variable; DF05 is written only when a CVM limit is configured.
        contactlessLimit = config.getFallbackValueForInterface(application.getName(), "CvmLimit", Config.InterfaceType.ContactlessEMV);

        if(contactlessLimit != null) {
            appendTag("DF05",
                    ChipDnaMobileUtils.padLeft(contactlessLimit, '0', 12), builder);
        }

        // Mastercard applications (A000000004) are not given the 9F66 tag
        if(!application.getName().toUpperCase(Locale.US).startsWith("A000000004")) {
            String ttqVal = this.config.getValueForInterface(application.getName(),
                    "9F66",
                    Config.InterfaceType.ContactlessEMV);

            // A refund on an AID starting A000000003 with overrideRefundCvm set gets a fixed 9F66.
            // Other cases take the raw per-interface 9F66 value, looked up without fallback.
            if (application.getName().toUpperCase(Locale.US).startsWith("A000000003") && overrideRefundCvm && transactionType.equals("20")) {
                appendTag("9F66", "20004000", builder);
            } else {
                appendTag("9F66", ttqVal, builder);
            }
        }

        appendTag("DF06",
                config.getFallbackValueForInterface(application.getName(), "Miura.PreProcessingSupport",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("DF08",
                config.getFallbackValueForInterface(application.getName(), "Miura.AmexProcessingLimitSupport",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F29",
                config.getFallbackValueForInterface(application.getName(), "Miura.ExtendedSelectionSupport",
                        Config.InterfaceType.ContactlessEMV), builder);
        return true;
    }

    /**
     * Appends an APP= block to the buffer for each SALE application and transaction type, using
     * the same type-list rules as save. It returns false on an invalid type or a failed block, and
     * true otherwise.
     */
    @Override
    public boolean matchesConfig(Config config) {
        for (TerminalConfigurationApplication application : config.getApplications()) {
            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE) {
                continue;
            }

            String transactionTypes = this.config.getFallbackValueForInterface(application.getName(),
                    "Miura.SupportedContactlessTransactionTypes",
                    Config.InterfaceType.ContactlessEMV);

            if(transactionTypes == null || transactionTypes.isEmpty()) {
                // No type list means a single "00" block, as in save.
                if (!appendApplication(application, "00", buffer)) {
                    return false;
                }

                buffer.append(LINE_SEPARATOR);
                continue;
            }

            String[] types = transactionTypes.split(",");

            if(types == null || types.length == 0) {
                return false;
            }

            for (String type : types) {
                if(type == null || type.length() != 2 || !ChipDnaMobileUtils.isDigitsOnly(type)) {
                    // An invalid entry ends the whole build; earlier blocks stay in the buffer.
                    Timber.w("%s is not a valid transaction type", type);
                    return false;
                }

                if (!appendApplication(application, type, buffer)) {
                    return false;
                }

                buffer.append(LINE_SEPARATOR);
            }
        }

        return true;
    }

    /**
     * The header takes the first 10 characters of the AID, uppercased, so names shorter than 10
     * characters make substring throw. 9F06 carries the full AID. The method returns false only
     * when a Mastercard TerminalFloorLimit is not a number.
     */
    private boolean appendApplication(TerminalConfigurationApplication application, String transactionType, StringBuilder builder) {
        Timber.i("Building application config [aid=%s, transactiontype=%s]",
                application.getName(), transactionType);
        builder.append(String.format("APP=%s%s",
                application.getName().substring(0, 10).toUpperCase(Locale.US), LINE_SEPARATOR));

        appendTag("9C",
                transactionType, builder);

        // Plain tags use getValueForInterface, keyed by the tag itself; named settings use
        // getFallbackValueForInterface.
        appendTag("9F01",
                this.config.getValueForInterface(application.getName(), "9F01", Config.InterfaceType.ContactlessEMV),
                builder);

        appendTag("9F06",
                application.getName().toUpperCase(Locale.US), builder);

        appendTag("9F09",
                this.config.getValueForInterface(application.getName(), "9F09", Config.InterfaceType.ContactlessEMV),
                builder);

        appendTag("9F6D",
                this.config.getValueForInterface(application.getName(), "9F6D",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F15",
                this.config.getValueForInterface(application.getName(), "9F15",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F35",
                this.config.getValueForInterface(application.getName(), "9F35",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F40",
                this.config.getValueForInterface(application.getName(), "9F40",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F6E",
                this.config.getValueForInterface(application.getName(), "9F6E",
                        Config.InterfaceType.ContactlessEMV), builder);

        appendTag("9F7E",
                this.config.getValueForInterface(application.getName(), "9F7E",
                        Config.InterfaceType.ContactlessEMV), builder);

        // Mastercard applications (AID prefixed with A000000004) take their own kernel data
        if (application.getName().toUpperCase(Locale.US).startsWith("A000000004")) {
            appendTag("DF810C",
                    config.getFallbackValueForInterface(application.getName(),
                            "Miura.KernelID",
                            Config.InterfaceType.ContactlessEMV),
                    builder);

            appendTag("DF8117",
                    this.config.getValueForInterface(application.getName(), "DF8117",
                            Config.InterfaceType.ContactlessEMV), builder);

            String mChipCvmRequiredVersion = this.config.getFallbackValueForInterface(application.getName(),
                    "MChipCvmCapability",
                    Config.InterfaceType.ContactlessEMV);

            // With overrideRefundCvm set, refunds replace the configured DF8118, DF8119, DF811B,
            // DF811E and DF812C values with the fixed ones below; other transaction types keep the
            // configured values.
            if (overrideRefundCvm && transactionType.equals("20")) {
                appendTag("DF8118", "08", builder);
            } else {
                appendTag("DF8118", mChipCvmRequiredVersion, builder);
            }

            String mChipNoCvmRequiredVersion = this.config.getFallbackValueForInterface(application.getName(),
                    "MChipNoCvmCapability",
                    Config.InterfaceType.ContactlessEMV);

            if (overrideRefundCvm && transactionType.equals("20")) {
                appendTag("DF8119", "08", builder);
            } else {
                appendTag("DF8119", mChipNoCvmRequiredVersion, builder);
            }

            appendTag("DF811A",
                    this.config.getValueForInterface(application.getName(), "DF811A",
                            Config.InterfaceType.ContactlessEMV), builder);

            String mChipOnDeviceVersion = this.config.getFallbackValueForInterface(application.getName(),
                    "OnDeviceCvmSupported",
                    Config.InterfaceType.ContactlessEMV);

            if (overrideRefundCvm && transactionType.equals("20")) {
                appendTag("DF811B", "00", builder);
            } else {
                appendTag("DF811B", mChipOnDeviceVersion, builder);
            }

            String mStripeCvmRequiredVersion = this.config.getFallbackValueForInterface(application.getName(),
                    "MStripeCvmCapability",
                    Config.InterfaceType.ContactlessEMV);

            if (overrideRefundCvm && transactionType.equals("20")) {
                appendTag("DF811E", "00", builder);
            } else {
                appendTag("DF811E", mStripeCvmRequiredVersion, builder);
            }

            String mStripeNoCvmRequiredVersion = this.config.getFallbackValueForInterface(application.getName(),
                    "MStripeNoCvmCapability",
                    Config.InterfaceType.ContactlessEMV);

            // DF812C takes the application's own MStripeNoCvmCapability value, read through
            // getValueByName.
            mStripeNoCvmRequiredVersion = application.getValueByName("MStripeNoCvmCapability");

            if (overrideRefundCvm && transactionType.equals("20")) {
                appendTag("DF812C", "00", builder);
            } else {
                appendTag("DF812C", mStripeNoCvmRequiredVersion, builder);
            }

            appendTag("DF811F",
                    this.config.getValueForInterface(application.getName(), "DF811F",
                            Config.InterfaceType.ContactlessEMV), builder);

            appendTag("DF8120",
                    this.config.getFallbackValueForInterface(application.getName(),
                            "TerminalActionCodeDefault",
                            Config.InterfaceType.ContactlessEMV), builder);
            String tacDenyVal = this.config.getFallbackValueForInterface(application.getName(),
                    "TerminalActionCodeDenial",
                    Config.InterfaceType.ContactlessEMV);

            // Every refund gets a fixed DF8121, whether or not overrideRefundCvm is set.
            if (transactionType.equals("20")) {
                appendTag("DF8121",
                        "FFFFFFFFFF", builder);
            } else {
                appendTag("DF8121",
                        tacDenyVal, builder);
            }

            appendTag("DF8122",
                    this.config.getFallbackValueForInterface(application.getName(),
                            "TerminalActionCodeOnline",
                            Config.InterfaceType.ContactlessEMV), builder);

            String floorLimitStr = this.config.getFallbackValueForInterface(application.getName(),
                    "TerminalFloorLimit",
                    Config.InterfaceType.ContactlessEMV);

            // The limit is parsed before the type is checked, so a non-numeric value fails refunds
            // too. Refunds then get twelve zeros; for example, "5000" on a sale gives
            // 000000005000.
            if(floorLimitStr != null) {
                try {
                    long floorLimit = Long.parseLong(floorLimitStr);

                    if (transactionType.equals("20")) {
                        appendTag("DF8123",
                                "000000000000", builder);
                    } else {
                        appendTag("DF8123",
                                ChipDnaMobileUtils.padLeft(Long.toString(floorLimit), '0', 12),
                                builder);
                    }
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse floor limit: %s", floorLimitStr);
                    return false;
                }
            }

            String limitStr = this.config.getFallbackValueForInterface(application.getName(), "TxnLimit",
                    Config.InterfaceType.ContactlessEMV);

            // DF8124, DF8125 and DF8126 are each written only when their setting exists, padded to
            // 12 characters.
            if(limitStr != null) {
                appendTag("DF8124",
                        ChipDnaMobileUtils.padLeft(limitStr, '0', 12), builder);
            }

            limitStr = this.config.getFallbackValueForInterface(application.getName(), "OnDeviceCvmLimit",
                    Config.InterfaceType.ContactlessEMV);

            if(limitStr != null) {
                appendTag("DF8125",
                        ChipDnaMobileUtils.padLeft(limitStr, '0', 12), builder);
            }

            limitStr = this.config.getFallbackValueForInterface(application.getName(), "CvmLimit",
                    Config.InterfaceType.ContactlessEMV);

            if(limitStr != null) {
                appendTag("DF8126",
                        ChipDnaMobileUtils.padLeft(limitStr, '0', 12), builder);
            }

            appendTag("DF812D",
                    this.config.getValueForInterface(application.getName(), "DF812D",
                            Config.InterfaceType.ContactlessEMV), builder);

            appendTag("DF8130",
                    this.config.getValueForInterface(application.getName(), "DF8130",
                            Config.InterfaceType.ContactlessEMV), builder);
        } else {
            // Non-Mastercard applications take the three action codes from interface-wide
            // settings, looked up without the AID.
            appendTag("FF0D",
                    this.config.getFallbackValue("TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV),
                    builder);
            appendTag("FF0E",
                    this.config.getFallbackValue("TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV),
                    builder);
            appendTag("FF0F",
                    this.config.getFallbackValue("TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV),
                    builder);
        }
        // Written for every application, whatever its AID.
        appendTag("70",
                this.config.getValueForInterface(application.getName(), "70",
                        Config.InterfaceType.ContactlessEMV), builder);

        // 9F6D is appended a second time here, from the named fallback setting, after the
        // per-interface 9F6D written earlier.
        String mChipVersion = this.config.getFallbackValueForInterface(application.getName(), "Miura.MastercardMagAppVersionOrAmexReaderCapabilities",
                Config.InterfaceType.ContactlessEMV);

        appendTag("9F6D",
                mChipVersion,
                builder);

        return true;
    }
}
