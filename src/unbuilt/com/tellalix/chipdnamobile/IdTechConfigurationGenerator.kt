package com.tellalix.chipdnamobile

import com.zallatia.device.Common

/**
 * A behaviour for generating ID Tech tag configuration from parsed ChipDNA tag file
 */
class IdTechConfigurationGenerator(
    /**
     * Properties parsed from ChipDNA tag file
     */
    val properties: ChipDnaMobileProperties
) {
    companion object {
        const val IdTechMajorConfigurationVersion = "IdTech.MajorConfigurationVersion"
        /**
         * The order of this list is the TLV order written for contactless application data.
         */
        val ApplicationTags = listOf(
            "DFEE2D", "9F06", "DFEE7C",
            "DFEE4B", "DFEE4D", "DFEE2E",
            "DFEE54", "DFEE59"
        )
    }

    /**
     * Generates ID Tech terminal data for a specific interface type
     * @param isCtls Whether this is generating configuration for contact or contactless mode
     */
    @Throws(IdTechConfigurationException::class)
    fun getTerminalData(isCtls: Boolean): IdTechTerminalData {
        try {
            val tags = mutableMapOf<String, String>()
            // Gather the tags we are interested in
            // Terminal and feature configuration.
            // - Overridden by contact or contactless interface specifics
            // Terminal Capabilities.
            // - Overridden by contact or contactless interface specifics
            // Add-Terminal Capabilities.
            // - Overridden by contact or contactless interface specifics

            // 1. Start with the base for this interface.
            val baseTags =
                properties.terminalConfiguration.defaultValues.mapKeys {
                    // Keys are uppercased so interface tags and required tags replace base tags
                    // whatever case the tag file used.
                    it.key.uppercase()
                }.mapValues { it.value.uppercase() }
            // Base values go in first so everything put later overrides them.
            tags.putAll(baseTags)

            // 2. Get the tags for the specific interface type.
            val interfaceTags = if (isCtls) {
                properties.terminalConfiguration.configs?.firstOrNull {
                    it.interfaceType == Config.InterfaceType.ContactlessEMV
                }
            } else {
                properties.terminalConfiguration.configs?.firstOrNull {
                    it.interfaceType == Config.InterfaceType.ContactEMV
                }
            }
            // 3. Override with values from this config.
            interfaceTags?.tagsById?.mapKeys {
                it.key.uppercase()
            }?.mapValues {
                it.value.uppercase()
            }?.let {
                tags.putAll(it)
            }

            // Finally, add the required details.
            tags["5F2A"] = ChipDnaMobileUtils.leftPad(properties.transactionCurrency.code, '0', 4) // Transaction Currency
            tags["9F1A"] = ChipDnaMobileUtils.leftPad(properties.countryCode, '0', 4) // Terminal Country Code
            // Padded on the right with '0' to 16 characters, e.g. "1234" becomes
            // "1234000000000000".
            tags["9F1C"] = properties.terminalId.padEnd(16, '0') // Terminal Id
            tags["9F15"] = ChipDnaMobileUtils.leftPad(
                    properties.merchantConfiguration.configs[0].interfaceType.merchantCategoryCode,
                    '0',
                    4
                ) // Merchant Category Code
            // configs[0] on an empty list throws, which is reported as INVALID_CONFIGURATION_DATA
            // rather than missing data.
            tags["9F16"] = properties.merchantConfiguration.configs[0].interfaceType.merchantId.padEnd(30,'0') // Merchant Id
            // The configured value is sent as is, so the hex is the same on every device.
            tags["9F4E"] = TlvCodec.stringToHex(properties.merchantNameAndLocation) // Merchant Name and Location
            tags["DF10"] = TlvCodec.stringToHex(properties.ctlsOptions) // CTLS Options
            // The Major Configuration Version is the fall back value "IdTech.MajorConfigurationVersion"
            // of the terminal configuration for this interface.
            val majorConfigurationVersion =
                getTerminalMajorConfiguration(
                    properties.terminalConfiguration,
                    if (isCtls) {
                        Config.InterfaceType.ContactlessEMV
                    } else {
                        Config.InterfaceType.ContactEMV
                    }
                )
            return IdTechTerminalData(
                majorConfigurationVersion,
                tags
            )
        } catch(nullPointer: NullPointerException) {
            throw IdTechConfigurationException(
                nullPointer, IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
            )
        } catch(otherException: Exception) {
            throw IdTechConfigurationException(
                otherException, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    /**
     * Gets the major configuration version value
     */
    @Throws(IdTechConfigurationException::class)
    internal fun getTerminalMajorConfiguration(
        terminalConfiguration: TerminalConfigurationParser,
        interfaceType: Config.InterfaceType
    ): Int {
        // Parsed as decimal. Non-numeric text throws NumberFormatException, which getTerminalData
        // reports as invalid data.
        return terminalConfiguration.getFallbackValue(
            IdTechMajorConfigurationVersion,
            interfaceType
        )?.toInt() ?: 0 // It will be an invalid major version if the key `IdTech.MajorConfigurationVersion`
        // can not be found anywhere in the tag file.
    }

    /**
     * Generates contact EMV applications data
     */
    @Throws(IdTechConfigurationException::class)
    fun getEmvApplicationData(): List<IdTechApplicationData> {
        // Only the first ContactEMV config is used. The return inside let leaves the function, so
        // the throw below runs only when no such config exists.
        properties.terminalConfiguration.configs?.firstOrNull {
            it.interfaceType == Config.InterfaceType.ContactEMV
        }?.let { contactEmv ->
            try {
                // No applications gives an empty list, not an error.
                return contactEmv.applications.map {
                    IdTechApplicationData(
                        applicationGroupId = null,
                        name = it.name,
                        tlvData = it.tags.toTlvByteArray(),
                        requiresPin = it.isRequiresPin,
                    )
                }
            } catch(exception: Exception) {
                throw IdTechConfigurationException(
                    exception, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                )
            }
        }
        throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )
    }

    /**
     * Generates contact-less applications data
     */
    @Throws(IdTechConfigurationException::class)
    fun getContactlessApplicationData(): List<IdTechApplicationData> {
        properties.terminalConfiguration.configs?.firstOrNull {
            it.interfaceType == Config.InterfaceType.ContactlessEMV
        }?.let { contactless ->
            try {
                return contactless.applications.map {
                    // The filter ignores case but keeps the original key spelling.
                    val applicationTags = it.tags.filterKeys { key ->
                        key.uppercase() in ApplicationTags
                    }.toMutableMap()
                    // The tag file value is always replaced: 9F06 takes the application name and
                    // DFEE4B takes "01" or "00" from the PIN flag.
                    applicationTags["9F06"] = it.name
                    applicationTags["DFEE4B"] = if (it.isRequiresPin) "01" else "00"

                    IdTechApplicationData(
                        applicationGroupId = getApplicationGroupId(it),
                        name = it.name,
                        tlvData = applicationTags
                            .toSortedMap(
                                compareBy<String> { tag -> ApplicationTags.indexOf(tag.uppercase()) }
                            ).toTlvByteArray(),
                        requiresPin = it.isRequiresPin
                    )
                }
            } catch(exception: Exception) {
                throw IdTechConfigurationException(
                    exception, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                )
            }
        }
        throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )
    }

    /**
     * Generates contact-less group data
     */
    @Throws(IdTechConfigurationException::class)
    fun getContactlessGroupData(): List<IdTechApplicationData> {
        properties.terminalConfiguration.configs?.firstOrNull {
            it.interfaceType == Config.InterfaceType.ContactlessEMV
        }?.let { contactless ->
            try {
                return contactless.applications.map {
                    // Keeps the group id (DFEE2D) and every tag that is not an application tag.
                    val applicationTags = it.tags.filterKeys { key ->
                        key.uppercase() == "DFEE2D" || key.uppercase() !in ApplicationTags
                    }.toMutableMap()

                    // Group data carries Country code (9F1A) and Transaction currency (5F2A).
                    applicationTags["5F2A"] =
                            ChipDnaMobileUtils.leftPad(properties.transactionCurrency.code, '0', 4) // Transaction Currency
                    applicationTags["9F1A"] =
                            ChipDnaMobileUtils.leftPad(properties.countryCode, '0', 4) // Terminal Country Code

                    IdTechApplicationData(
                        applicationGroupId = getApplicationGroupId(it),
                        name = it.name,
                        tlvData = applicationTags
                            .toSortedMap(
                                compareBy<String>(
                                    { s -> s.uppercase() !in ApplicationTags },
                                    { s -> s }
                                )
                            )
                            .toTlvByteArray(),
                        requiresPin = it.isRequiresPin
                    )
                }
            } catch(exception: Exception) {
                throw IdTechConfigurationException(
                    exception, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
                )
            }
        }
        throw IdTechConfigurationException(
            IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
        )
    }

    /**
     * Converts list of TLV objects to an ID Tech hex string representation:
     * tag, data length as at least two hex digits, then the data as hex.
     * Tag DFEE4C is skipped.
     */
    fun getIDTechTlvHex(tlvList: ArrayList<TlvCodec.TlvEntry>): String {
        var tlvString = ""
        tlvList.forEach { tlv ->
            if (tlv.tag.lowercase() != "dfee4c") {
                // The length comes from tlv.toBytes(). One hex digit is padded to two (5 gives
                // "05", 20 gives "14"), and 256 or more gives three digits.
                val strLen = tlv.toBytes().size.toString(16)
                tlvString += tlv.tag +
                        (if (strLen.length == 1) "0$strLen" else strLen) +
                        Common.getHexStringFromBytes(tlv.toBytes())
            }
        }
        return tlvString
    }

    /**
     * Converts the configured CA public keys into a list of IdTechCAPublicKeyData
     */
    @Throws(IdTechConfigurationException::class)
    fun getEMVCAPublicKeyData(isCtls: Boolean): List<IdTechCAPublicKeyData> {
        val caPublicKeys = properties.caPublicKeys
        // A missing key set is checked outside the try, so it is reported as missing rather than
        // invalid.
        if (caPublicKeys == null) {
            throw IdTechConfigurationException(
                IdTechConfigurationErrorCode.MISSING_REQUIRED_CONFIGURATION_DATA
            )
        }

        return try {
            caPublicKeys.allCAPublicKeys.map { capubkey ->
                val RID = TlvCodec.hexToBytes(capubkey.rid)
                val PKI = TlvCodec.hexToBytes(capubkey.index)
                // First byte of the decoded index. An empty index throws, which is reported as
                // invalid data.
                val HashInd = PKI.first()
                val Exponent = TlvCodec.hexToBytes(capubkey.exponent)
                // The expiry is left-padded to 8 hex digits (4 bytes), e.g. "1231" becomes
                // "00001231".
                val ExpDate = TlvCodec.hexToBytes(
                    capubkey.expiry.padStart(8, '0')
                )
                // Byte count of the modulus as hex. Contactless pads it on the left to four digits
                // and contact pads it on the right: 144 bytes gives "0090" for contactless and
                // "9000" for contact.
                val charLen = if (isCtls) {
                    (capubkey.modulus.length / 2).toString(16).padStart(2, '0').padStart(4, '0')
                } else {
                    (capubkey.modulus.length / 2).toString(16).padStart(2, '0').padEnd(4, '0')
                }
                val CharLen = TlvCodec.hexToBytes(charLen)
                val Modulus = TlvCodec.hexToBytes(capubkey.modulus)
                IdTechCAPublicKeyData(
                    RID,
                    HashInd,
                    0x01.toByte(),
                    0x01.toByte(),
                    Exponent,
                    ExpDate,
                    CharLen,
                    Modulus
                )
            }
        } catch(exception: Exception) {
            throw IdTechConfigurationException(
                exception, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    /**
     * Converts the given CA public keys into a list of IdTechCAPublicKeyData;
     * missing exponent, expiry or modulus give empty data
     */
    @Throws(IdTechConfigurationException::class)
    fun getEMVDeviceCAPublicKeyData(caCapPublicKeyArrayList: ArrayList<CaPublicKey>): List<IdTechCAPublicKeyData> {
        return try {
            caCapPublicKeyArrayList.map { capubkey ->
                val RID = TlvCodec.hexToBytes(capubkey.rid)
                val PKI = TlvCodec.hexToBytes(capubkey.index)
                val HashInd = PKI.first()
                // Null fields give empty arrays instead of failing.
                val Exponent = capubkey.exponent?.let { TlvCodec.hexToBytes(it) } ?: ByteArray(0)
                val ExpDate =
                    capubkey.expiry?.let { TlvCodec.hexToBytes(it.padStart(8, '0')) } ?: ByteArray(0)
                val charLen = capubkey.modulus?.let {
                    val charLenStr = (it.length / 2).toString(16)
                    // Always the right-padded contact form, e.g. 144 bytes gives "9000".
                    TlvCodec.hexToBytes(charLenStr.padStart(2, '0').padEnd(4, '0'))
                } ?: ByteArray(0)
                val Modulus = capubkey.modulus?.let { TlvCodec.hexToBytes(it) } ?: ByteArray(0)
                IdTechCAPublicKeyData(
                    RID,
                    HashInd,
                    0x01.toByte(),
                    0x01.toByte(),
                    Exponent,
                    ExpDate,
                    charLen,
                    Modulus
                )
            }
        } catch(exception: Exception) {
            throw IdTechConfigurationException(
                exception, IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
    }

    /**
     * Gets the group id (hex value of the single DFEE2D tag) of the application
     */
    @Throws(IdTechConfigurationException::class)
    fun getApplicationGroupId(application: TerminalConfigurationApplication): Int {
        val applicationGroupIdTags = application.tags.filterKeys { key ->
            key.uppercase() == "DFEE2D"
        }
        // Exactly one DFEE2D key is required. Keys that differ only in case count separately, so
        // "dfee2d" and "DFEE2D" together are rejected.
        if (applicationGroupIdTags.isEmpty() || applicationGroupIdTags.size > 1) {
            throw IdTechConfigurationException(
                IdTechConfigurationErrorCode.INVALID_CONFIGURATION_DATA
            )
        }
        // Parsed as hex, so "0A" gives 10. Non-hex text throws NumberFormatException, which the
        // callers report as invalid data.
        return applicationGroupIdTags.values.first().toInt(16)
    }
}
