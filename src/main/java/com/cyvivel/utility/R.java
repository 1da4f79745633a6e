package com.cyvivel.utility;

public final class R {
    private R() {}
}
