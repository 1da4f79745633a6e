package com.cyvivel.lingasocket;

public final class R {
    private R() {}

}
