package com.tellalix.chipdnamobile;

/**
 * The n of the ESC/POS command ESC M n: 0 font A (12 x 24 dots), 1 font B (9 x 17 dots).
 */
enum EpsonFontRatio {
    FontA(0),
    FontB(1);

    private final int value;

    EpsonFontRatio(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
