package com.tellalix.chipdnamobile;

import java.util.HashMap;

/**
 * The files the TMS reports as updated, each name mapped to the reference the server gave it. The
 * result of applying them is reported back under the same references.
 */
class TmsFileUpdates {
    private final HashMap<String, String> references = new HashMap<>();

    HashMap<String, String> getReferences() {
        return references;
    }
}
