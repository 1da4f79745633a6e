/*
 * Gathers terminal capabilities into optional groups held in public fields. Each add method builds
 * a fresh group object and copies values out of a Parameters set by fixed key names, replacing any
 * group made by an earlier call. Six groups have such a method; the CatLevel, EcomCnp and
 * ThreeDSecure groups stay null unless a caller assigns them directly. Values are copied as
 * Parameters returns them, with no check or conversion.
 */
package com.tellalix;

import com.tellalix.chipdnamobile.Parameters;

import java.util.Map;

/**
 * What the terminal can do, in groups. A group left null is not sent; inside a group each value is
 * sent as the text held ("true", "Attended", ...) and a null value is left out.
 */
public class TerminalCapabilities {
    /**
     * Filled by addGenericCapabilities and null until it is called.
     */
    public Generic terminalCapabilitiesGeneric;
    /**
     * No add method fills this group; it changes only through direct assignment.
     */
    public CatLevel terminalCapabilitiesCatLevel;
    public CardInput terminalCapabilitiesCardInput;
    public CardholderAuthentication terminalCapabilitiesCardholderAuthentication;
    public ContactEmv terminalCapabilitiesContactEmv;
    public Contactless terminalCapabilitiesContactless;
    public EcomCnp terminalCapabilitiesEcomCnp;
    public ThreeDSecure terminalCapabilitiesThreeDSecure;
    public Features terminalCapabilitiesFeatures;

    /**
     * Reads ATTENDED_TYPE, DEVICE_TYPE, MOBILE_POS and PREMISES. A second call replaces the group
     * object, so values set by hand on the first one are lost.
     */
    public void addGenericCapabilities(Parameters p) {
        terminalCapabilitiesGeneric = new Generic();
        terminalCapabilitiesGeneric.attendedType = p.getValue("ATTENDED_TYPE");
        terminalCapabilitiesGeneric.deviceType = p.getValue("DEVICE_TYPE");
        terminalCapabilitiesGeneric.mobilePos = p.getValue("MOBILE_POS");
        terminalCapabilitiesGeneric.premises = p.getValue("PREMISES");
    }

    /**
     * addContactlessCapabilities also reads the MAGSTRIPE key used here, so both groups take their
     * magstripe value from the same parameter.
     */
    public void addCardInputCapabilities(Parameters p) {
        terminalCapabilitiesCardInput = new CardInput();
        terminalCapabilitiesCardInput.keyed = p.getValue("KEYED");
        terminalCapabilitiesCardInput.magstripe = p.getValue("MAGSTRIPE");
        terminalCapabilitiesCardInput.contactEMV = p.getValue("CONTACT_EMV");
        terminalCapabilitiesCardInput.contactlessEMV = p.getValue("CONTACTLESS_EMV");
    }

    /**
     * Reads SIGNATURE, ONLINE_PIN, PIN_RETRY, OFFLINE_PIN, PIN_BYPASS and CDCVM, one key per
     * field.
     */
    public void addCardholderAuthenticationCapabilities(Parameters p) {
        terminalCapabilitiesCardholderAuthentication = new CardholderAuthentication();
        terminalCapabilitiesCardholderAuthentication.signature = p.getValue("SIGNATURE");
        terminalCapabilitiesCardholderAuthentication.onlinePin = p.getValue("ONLINE_PIN");
        terminalCapabilitiesCardholderAuthentication.pinRetry = p.getValue("PIN_RETRY");
        terminalCapabilitiesCardholderAuthentication.offlinePin = p.getValue("OFFLINE_PIN");
        terminalCapabilitiesCardholderAuthentication.pinBypass = p.getValue("PIN_BYPASS");
        terminalCapabilitiesCardholderAuthentication.cdcvm = p.getValue("CDCVM");
    }

    /**
     * The contact EMV group holds only the FALL_BACK value.
     */
    public void addContactEmvCapabilities(Parameters p) {
        terminalCapabilitiesContactEmv = new ContactEmv();
        terminalCapabilitiesContactEmv.fallBack = p.getValue("FALL_BACK");
    }

    /**
     * Reads the same MAGSTRIPE key as the card input group, so for one Parameters set the two
     * magstripe values come from a single entry.
     */
    public void addContactlessCapabilities(Parameters p) {
        terminalCapabilitiesContactless = new Contactless();
        terminalCapabilitiesContactless.fallForward = p.getValue("FALL_FORWARD");
        terminalCapabilitiesContactless.singleTap = p.getValue("SINGLE_TAP");
        terminalCapabilitiesContactless.magstripe = p.getValue("MAGSTRIPE");
    }

    /**
     * Copies twelve feature values, one key per field; tipping, signature, screen, printer and
     * receipt settings all sit in this one group.
     */
    public void addFeaturesProperties(Parameters p) {
        terminalCapabilitiesFeatures = new Features();
        terminalCapabilitiesFeatures.cardCapture = p.getValue("CARD_CAPTURE");
        terminalCapabilitiesFeatures.dcc = p.getValue("DCC");
        terminalCapabilitiesFeatures.multiCurrency = p.getValue("MULTI_CURRENCY");
        terminalCapabilitiesFeatures.partialAuth = p.getValue("PARTIAL_AUTH");
        terminalCapabilitiesFeatures.partialReversal = p.getValue("PARTIAL_REVERSAL");
        terminalCapabilitiesFeatures.voiceReferral = p.getValue("VOICE_REFERRAL");
        terminalCapabilitiesFeatures.onDeviceTipping = p.getValue("ON_DEVICE_TIPPING");
        terminalCapabilitiesFeatures.endOfDayTipping = p.getValue("END_OF_DAY_TIPPING");
        terminalCapabilitiesFeatures.digitalSignature = p.getValue("DIGITAL_SIGNATURE");
        terminalCapabilitiesFeatures.screen = p.getValue("SCREEN");
        terminalCapabilitiesFeatures.printer = p.getValue("PRINTER");
        terminalCapabilitiesFeatures.receipt = p.getValue("RECEIPT");
    }

    /**
     * Holds four general values; the text in each is whatever Parameters returned under its key.
     */
    public static class Generic {
        public String attendedType;
        public String deviceType;
        public String mobilePos;
        public String premises;
    }

    /**
     * Card holder activated terminal levels, each mapped to "true" when the terminal has it.
     */
    public static class CatLevel {
        public Map<String, String> catLevelMap;
    }

    public static class CardInput {
        public String keyed;
        public String magstripe;
        public String contactEMV;
        public String contactlessEMV;
    }

    public static class CardholderAuthentication {
        public String signature;
        public String onlinePin;
        public String pinRetry;
        public String offlinePin;
        public String pinBypass;
        public String cdcvm;
    }

    public static class ContactEmv {
        public String fallBack;
    }

    public static class Contactless {
        public String fallForward;
        public String singleTap;
        public String magstripe;
    }

    public static class EcomCnp {
        public String avs;
        public String csc;
        public String ecomUrl;
    }

    public static class ThreeDSecure {
        public String threeDSecureVersion1;
        public String threeDSecureVersion2;
        public String visa;
        public String mastercard;
        public String amex;
    }

    /**
     * Twelve independent text values; nothing here checks them against each other, so, for
     * example, on-device tipping and end-of-day tipping may both be set.
     */
    public static class Features {
        public String cardCapture;
        public String dcc;
        public String multiCurrency;
        public String partialAuth;
        public String partialReversal;
        public String voiceReferral;
        public String onDeviceTipping;
        public String endOfDayTipping;
        public String digitalSignature;
        public String screen;
        public String printer;
        public String receipt;
    }
}
