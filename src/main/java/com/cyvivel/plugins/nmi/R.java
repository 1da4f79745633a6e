package com.cyvivel.plugins.nmi;

public final class R {
    private R() {}
}
