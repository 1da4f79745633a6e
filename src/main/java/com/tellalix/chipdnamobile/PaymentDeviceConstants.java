/*
 * Holds shared constants for the package: message prefixes, a model name, retry and timeout
 * defaults, a parameter count, and two nested groups of named codes and slot indexes. All are
 * compile-time constants, so classes using them copy the values in at compile time and must be
 * rebuilt after a change.
 */
package com.tellalix.chipdnamobile;

class PaymentDeviceConstants {
    final static String ERROR_PREFIX = "Error: ";

    final static String BLUEPAD_MODEL_NAME = "Bluepad50PinPad";
    final static String EMV_ERROR_PREFIX = "EMV error: ";

    final static int DEFAULT_RETRY_LIMIT = 4;
    final static int DEFAULT_TIMEOUT_MS = 2000;

    final static int PARAMETER_COUNT = 21;

    /**
     * Each value is a two-character lowercase string matching the suffix of its constant's name.
     */
    static class CommandCodes {
        final static String CODE_CD = "cd";
        final static String CODE_C2 = "c2";
        final static String CODE_D4 = "d4";
        final static String CODE_C8 = "c8";
        final static String CODE_CF = "cf";
        final static String CODE_C1 = "c1";
        final static String CODE_D2 = "d2";
        final static String CODE_CA = "ca";
        final static String CODE_C3 = "c3";
        final static String CODE_C9 = "c9";
        final static String CODE_C7 = "c7";
        final static String CODE_C5 = "c5";
        final static String CODE_D3 = "d3";
        final static String CODE_C6 = "c6";
        final static String CODE_CC = "cc";
        final static String CODE_CE = "ce";
        final static String CODE_CB = "cb";
        final static String CODE_C4 = "c4";
    }

    /**
     * Each SLOT_n simply equals n, from 0 to 9.
     */
    static class SlotIndex {
        final static int SLOT_0 = 0;
        final static int SLOT_1 = 1;
        final static int SLOT_2 = 2;
        final static int SLOT_3 = 3;
        final static int SLOT_4 = 4;
        final static int SLOT_5 = 5;
        final static int SLOT_6 = 6;
        final static int SLOT_7 = 7;
        final static int SLOT_8 = 8;
        final static int SLOT_9 = 9;
    }
}
