package cyvivel.plugins.cdsclient;

public final class R {
    private R() {}
}
