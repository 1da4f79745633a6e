package com.tellalix.chipdnamobile;

/**
 * The n of the ESC/POS command ESC a n: 0 left, 1 centred, 2 right.
 */
enum EpsonJustification {
    Left(0),
    Centre(1),
    Right(2);

    private final int value;

    EpsonJustification(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
