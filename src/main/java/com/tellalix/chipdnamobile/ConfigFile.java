/*
 * Contract for a configuration file that is generated from parsed terminal configuration and
 * properties, saved, restored from a name-to-integer-list map, matched against a Config, and
 * exposed by name and raw bytes.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

interface ConfigFile {
    void generate(TerminalConfigurationParser config, ChipDnaMobileProperties properties, boolean isMagOnly);

    boolean save(Config properties);

    boolean restore(HashMap<String, ArrayList<Integer>> map);

    boolean isEnabledFor(Config properties);

    void reset();

    boolean matchesConfig(Config properties);

    String getFileName();

    byte[] getContents();
}
