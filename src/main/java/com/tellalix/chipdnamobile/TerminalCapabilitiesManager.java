/*
 * Builds a TerminalCapabilities object as six groups of string parameters, drawn from the merchant
 * properties, the PIN pad's own properties and the terminal configuration. build() stores its
 * inputs in fields that the build*Parameters methods read, and runs those methods in a fixed
 * order. buildGenericParameters sets the attended flag that buildFallbackParameters reads, so it
 * must run first. findConfigValue looks values up by tag id or by name, searching each
 * configuration's applications, then its global tags, then the parser-wide defaults.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.TerminalCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class TerminalCapabilitiesManager {
    /**
     * Set by buildGenericParameters and read by buildFallbackParameters. It keeps its previous
     * value when neither 9f35 nor TerminalType is configured.
     */
    private boolean attended;
    TerminalConfigurationParser config;
    ChipDnaMobileProperties properties;
    PinPad.PinPadTerminalProperties terminalProperties;
    TerminalCapabilities capabilities;

    /**
     * Each call replaces the stored inputs, and the returned object is also kept in the
     * capabilities field.
     */
    public TerminalCapabilities build(ChipDnaMobileProperties properties, PinPad.PinPadTerminalProperties terminalProperties) {
        this.config = properties.getTerminalConfiguration();
        this.properties = properties;
        this.terminalProperties = terminalProperties;

        capabilities = new TerminalCapabilities();

        capabilities.addGenericCapabilities(buildGenericParameters());
        capabilities.addCardInputCapabilities(buildCardInputParameters());
        capabilities.addCardholderAuthenticationCapabilities(buildCardholderParameters());
        capabilities.addContactEmvCapabilities(buildFallbackParameters());
        capabilities.addContactlessCapabilities(buildContactlessParameters());
        capabilities.addFeaturesProperties(buildFeatureParameters());

        return capabilities;
    }

    Parameters buildGenericParameters(){
        Parameters parameters = new Parameters();

        // 9f35 is looked up by id, while TerminalType and OnPremise are looked up by name.
        // ATTENDED_TYPE uses 9f35 when it is present and falls back to TerminalType only
        // otherwise.
        String attended = findConfigValue("9f35", false);
        String terminaltype = findConfigValue("TerminalType", true);
        String onPremise = findConfigValue("OnPremise", true);

        if(attended != null) {
            List<String> ATTENDED_TERMINALS = Arrays.asList("21", "22", "23");
            // Only the exact strings 21, 22 and 23 mean attended: "22" gives Attended, while "25"
            // gives Unattended.
            this.attended = ATTENDED_TERMINALS.contains(findConfigValue("9f35", false));
            parameters.add("ATTENDED_TYPE", this.attended ? "Attended" : "Unattended");
        } else if (terminaltype != null) {
            List<String> ATTENDED_TERMINALS = Arrays.asList("21", "22", "23");
            this.attended = ATTENDED_TERMINALS.contains(findConfigValue("TerminalType", true));
            parameters.add("ATTENDED_TYPE", this.attended ? "Attended" : "Unattended");
        }

        if (onPremise != null) {
            // "true" in any letter case gives OnPremises, and any other value gives OffPremises.
            // Without a value, no PREMISES entry is added.
            parameters.add("PREMISES", findConfigValue("OnPremise", true).equalsIgnoreCase("true") ? "OnPremises" : "OffPremises");
        }
        parameters.add("DEVICE_TYPE", "Merchant");
        parameters.add("MOBILE_POS", properties.isMobilePos() ? "true" : "false");

        return parameters;
    }

    Parameters buildFallbackParameters(){
        Parameters parameters = new Parameters();
        // The country code is matched as text, so both 840 and 0840 count. A terminal with country
        // 826 gets FALL_BACK true when attended and false when unattended.
        boolean isUsCountryCode = properties.getTerminalCountryCode() != null
                && (properties.getTerminalCountryCode().equalsIgnoreCase("840") || properties.getTerminalCountryCode().equalsIgnoreCase("0840"));
        parameters.add("FALL_BACK", isUsCountryCode || attended ? "true" : "false");
        return parameters;
    }

    Parameters buildContactlessParameters(){
        Parameters parameters = new Parameters();
        parameters.add("FALL_FORWARD", properties.isFallForwardEnabled() ? "true" : "false");

        String singleTap = findConfigValue("SingleTapSupported", true);
        // SINGLE_TAP is added only when the value is configured; "TRUE" also counts as true.
        if (singleTap != null) {
            parameters.add("SINGLE_TAP", findConfigValue("SingleTapSupported", true).equalsIgnoreCase("true") ? "true" : "false");
        }

        return parameters;
    }

    Parameters buildFeatureParameters(){
        Parameters parameters = new Parameters();
        parameters.add("DCC", "false");
        // On-device tipping needs both the merchant setting and the PIN pad's support.
        parameters.add("ON_DEVICE_TIPPING", properties.isOnDeviceTippingEnabled() && terminalProperties.getOnDeviceTipping() ? "true" : "false");
        parameters.add("END_OF_DAY_TIPPING", properties.isEndOfDayTippingEnabled() ? "true" : "false");
        parameters.add("DIGITAL_SIGNATURE", terminalProperties.getDigitalSignature() ? "true" : "false");
        parameters.add("CARD_CAPTURE", "false");
        parameters.add("MULTI_CURRENCY", "false");
        parameters.add("PARTIAL_AUTH", properties.isPartialAuthEnabled() ? "true" : "false");
        parameters.add("PARTIAL_REVERSAL", "false");
        parameters.add("SCREEN", terminalProperties.getScreen() ? "true" : "false");
        parameters.add("PRINTER", terminalProperties.getPrinter() ? "true" : "false");
        parameters.add("VOICE_REFERRAL", properties.isVoiceReferralEnabled() ? "true" : "false");
        parameters.add("RECEIPT", "true");
        return parameters;
    }

    Parameters buildCardholderParameters(){
        Parameters parameters = new Parameters();

        // 9f33 is looked up by id, and only in the parser-wide defaults, not in any configuration
        // or application value.
        String v = findDefaultValue("9f33",false);

        if(findConfigValue("PinBypassEnabled", true) != null){
            parameters.add("PIN_BYPASS", findConfigValue("PinBypassEnabled", true).equalsIgnoreCase("true") ? "true" : "false");
        }

        parameters.add("PIN_RETRY", "false");
        // These read bits of byte 2 of that value: bit 6 sets SIGNATURE, bit 7 sets ONLINE_PIN,
        // and either bit 5 or bit 8 sets OFFLINE_PIN.
        parameters.add("SIGNATURE", BitMasks.isBitSet(v, 2, 6)  ? "true" : "false");
        parameters.add("ONLINE_PIN", BitMasks.isBitSet(v, 2, 7)  ? "true" : "false");
        parameters.add("OFFLINE_PIN", BitMasks.isBitSet(v, 2, 5) || BitMasks.isBitSet(v, 2, 8) ? "true" : "false");
        parameters.add("CDCVM", isCdcvmSupported() ? "true" : "false");

        return parameters;
    }

    Parameters buildCardInputParameters(){
        Parameters parameters = new Parameters();
        parameters.add("KEYED", properties.isKeyedEnabled() ? "true" : "false");
        parameters.add("MAGSTRIPE", properties.isMagstripeEnabled() ? "true" : "false");
        parameters.add("CONTACT_EMV", properties.isContactEmvEnabled() ? "true" : "false");
        parameters.add("CONTACTLESS_EMV", properties.isContactlessEmvEnabled() ? "true" : "false");

        return parameters;
    }

    /**
     * Returns the first non-null value found. For each configuration in list order, it checks its
     * applications in list order, then its global tags; after all configurations, it checks the
     * parser-wide defaults. isEmvTagName true searches the name-keyed maps and false the id-keyed
     * ones. A tag set both in an application and in the defaults resolves to the application
     * value. Returns null when config is null or nothing matches.
     */
    String findConfigValue(String tag, boolean isEmvTagName){

        if(config != null) {

            if (config.configs != null) {
                for (int objIndex = 0; objIndex < config.configs.size(); objIndex++) {
                    HashMap<String, String> globalMapTags = config.configs.get(objIndex).getTagsByName();
                    Hashtable<String, String> globalDefaults = config.configs.get(objIndex).getTagsById();
                    ArrayList<TerminalConfigurationApplication> applications = config.configs.get(objIndex).getApplications();

                    for (int appIndex = 0; appIndex < applications.size(); appIndex++) {
                        if (isEmvTagName && applications.get(appIndex).getValueByName(tag) != null) {
                            return applications.get(appIndex).getValueByName(tag);
                        } else if (!isEmvTagName && applications.get(appIndex).getValueById(tag) != null) {
                            return applications.get(appIndex).getValueById(tag);
                        }
                    }

                    if (isEmvTagName && globalMapTags != null && globalMapTags.get(tag) != null) {
                        return globalMapTags.get(tag);
                    } else if (!isEmvTagName && globalDefaults != null && globalDefaults.get(tag) != null) {
                        return globalDefaults.get(tag);
                    }
                }
            }

            if (isEmvTagName && config.defaultValueMap != null && config.defaultValueMap.get(tag) != null) {
                return config.defaultValueMap.get(tag);
            } else if (!isEmvTagName && config.defaultValues != null && config.defaultValues.get(tag) != null) {
                return config.defaultValues.get(tag);
            }
        }

        return null;
    }

    /**
     * Consults only the parser-wide defaults, skipping the configuration and application values
     * that findConfigValue checks first.
     */
    String findDefaultValue(String tag, boolean isEmvTagName){
        
        if(config != null) {
            if (isEmvTagName && config.defaultValueMap != null && config.defaultValueMap.get(tag) != null) {
                return config.defaultValueMap.get(tag);
            } else if (!isEmvTagName && config.defaultValues != null && config.defaultValues.get(tag) != null) {
                return config.defaultValues.get(tag);
            }
        }

        return null;
    }

    /**
     * Checks each tag in the bit-position map, looking its value up by name and then by id. It
     * stops at the first tag whose flag bit is set, and an empty map gives false.
     */
    boolean isCdcvmSupported(){

        boolean cdcvmSupported = false;
        // Tag name -> {byte index, bit index} of the CDCVM capability flag
        Map masks = BitMasks.getCdcvmBitPositions();
        Iterator it = masks.entrySet().iterator();

        while(it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();

            if(BitMasks.isBitSet(findConfigValue((String) entry.getKey(), true),
                    ((int[]) masks.get(entry.getKey()))[0], ((int[]) masks.get(entry.getKey()))[1])
                    ||
                    BitMasks.isBitSet(findConfigValue((String) entry.getKey(), false),
                            ((int[]) masks.get(entry.getKey()))[0], ((int[]) masks.get(entry.getKey()))[1])){
                cdcvmSupported = true;
            }

            if(cdcvmSupported){
                break;
            }
        }

        return cdcvmSupported;
    }

    enum ContactlessCvm{
        EnumCdcvm,
        EnumOnlinePin,
        EnumSignature
    }
}
