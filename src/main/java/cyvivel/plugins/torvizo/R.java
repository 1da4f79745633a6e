package cyvivel.plugins.torvizo;

public final class R {
    private R() {}
}
