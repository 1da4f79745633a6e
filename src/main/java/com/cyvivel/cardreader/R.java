package com.cyvivel.cardreader;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
