/*
 * Writes a contactless terminal configuration as text lines of the form TAG=VALUE. The lines are
 * grouped in sections that open with a header line (DRL=... or TERM=) and close with a blank line.
 * generate() must be called first, since it creates the buffer and clears earlier results.
 * isEnabledFor() adds one DRL section per record and restore() adds the TERM section. reset() then
 * prepends a revision header holding the CRC32 of the body. getFileName() and getContents() return
 * that revision and the final bytes, and both are null until reset() runs.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

abstract class ContactlessConfigWriter implements ConfigFile {
    /**
     * Static and not final, so one value is shared by every writer instance and every line they
     * write.
     */
    protected static String LINE_SEPARATOR = "\n";
    /**
     * Reference list that restore() compares against the profile's EMVL2K2 entry.
     */
    private static final List<Integer> EMV_L2K2_VALUES =
            Collections.unmodifiableList(Arrays.asList(0x54,0x54,0x57,0xE9,0xD9,0xFB,0xEB,0x9F,0xB5,0x3A,0x2C,0x1F,0x4E,0x5F,0xC1,0x71));

    /**
     * Null until generate() runs; the section writers append to it directly.
     */
    protected StringBuilder buffer = null;
    protected String revision;
    protected ChipDnaMobileProperties properties;
    protected TerminalConfigurationParser config;
    protected boolean emvMode;
    protected byte[] outputBytes;

    /**
     * Starts a new document. revision and outputBytes are cleared so that results of an earlier
     * run are not returned for this one.
     */
    @Override
    public void generate(TerminalConfigurationParser config, ChipDnaMobileProperties properties, boolean emvMode) {
        this.buffer = new StringBuilder();
        this.config = config;
        this.properties = properties;
        this.emvMode = emvMode;
        this.revision = null;
        this.outputBytes = null;
    }

    /**
     * Writes one DRL section per dynamic reader limit record and always returns true. With no
     * records, nothing is written.
     */
    @Override
    public boolean isEnabledFor(Config configuration)
    {
        for (DrlRecord drlKey : configuration.getDrlRecords()) {
            Timber.i("Building contactless emv dynamic reader limit config [apid=%s]", drlKey.getKey());
            // Every record gets the same header line; records differ only in the tag lines that
            // follow it.
            buffer.append(String.format("DRL=A000000003%s", LINE_SEPARATOR));
            appendTag("9F5A", drlKey.getKey(), buffer);
            appendTag("DF01", drlKey.isStatusCheck() ? "01" : "00", buffer);

            if (drlKey.getZeroCheckMode() != null) {
                appendTag("DF02", TlvNodeCodec.toHex(new byte[]{drlKey.getZeroCheckMode().getMode()}), buffer);
            }

            if(drlKey.getTransactionLimit() != null) {
                // Limits are left-padded with zeros to 12 digits, so 1500 becomes 000000001500. A
                // limit that is absent leaves its tag out.
                appendTag("DF03", ChipDnaMobileUtils.padLeft(String.valueOf(drlKey.getTransactionLimit()), '0', 12), buffer);
            }

            if (drlKey.getTerminalFloorLimit() != null) {
                appendTag("DF04", ChipDnaMobileUtils.padLeft(String.valueOf(drlKey.getTerminalFloorLimit()), '0', 12), buffer);
            }

            if (drlKey.getCvmLimit() != null) {
                appendTag("DF05", ChipDnaMobileUtils.padLeft(String.valueOf(drlKey.getCvmLimit()), '0', 12), buffer);
            }

            buffer.append(LINE_SEPARATOR);
        }

        return true;
    }

    /**
     * Writes the TERM section from the ContactlessEMV config values and always returns true. A tag
     * whose value is null is left out because appendTag skips it.
     */
    @Override
    public boolean restore(HashMap<String, ArrayList<Integer>> profile) {
        buffer.append(String.format("TERM=%s", LINE_SEPARATOR));

        appendTag("5F57",  config.getConfigValue("5F57", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C00",  config.getConfigValue("9C00", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C01",  config.getConfigValue("9C01", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C09",  config.getConfigValue("9C09", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C20",  config.getConfigValue("9C20", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9F16",  config.getConfigValue("9F16", Config.InterfaceType.ContactlessEMV), buffer);
        // The country code comes from the properties, not the config, and is padded to four
        // digits: "826" becomes "0826".
        appendTag("9F1A",  ChipDnaMobileUtils.padLeft(properties.getTerminalCountryCode(), '0', 4), buffer);
        appendTag("9F1C",  config.getConfigValue("9F1C", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9F1E",  config.getConfigValue("9F1E", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9F33",  config.getConfigValue("9F33", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9F4E",  config.getConfigValue("9F4E", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DF8104", config.getConfigValue("DF8104", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DF8105", config.getConfigValue("DF8105", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DF811C", config.getConfigValue("DF811C", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DF811D", config.getConfigValue("DF811D", Config.InterfaceType.ContactlessEMV), buffer);

        // Additional fields:
        appendTag("DFDF01", config.getConfigValue("DFDF01", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF13", config.getConfigValue("DFDF13", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF14", config.getConfigValue("DFDF14", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF16", config.getConfigValue("DFDF16", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF20", config.getConfigValue("DFDF20", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF21", config.getConfigValue("DFDF21", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF23", config.getConfigValue("DFDF23", Config.InterfaceType.ContactlessEMV), buffer);

        appendTag("DFDF51", config.getConfigValue("DFDF51", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF52", config.getConfigValue("DFDF52", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF53", config.getConfigValue("DFDF53", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF54", config.getConfigValue("DFDF54", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF55", config.getConfigValue("DFDF55", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF56", config.getConfigValue("DFDF56", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF57", config.getConfigValue("DFDF57", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF58", config.getConfigValue("DFDF58", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("DFDF59", config.getConfigValue("DFDF59", Config.InterfaceType.ContactlessEMV), buffer);

        String DFDF60value = config.getConfigValue("DFDF60", Config.InterfaceType.ContactlessEMV);
        // DFDF60 is forced to 0001 only when the profile holds an EMVL2K2 list that differs from
        // the reference list. List.equals compares element by element in order, so the same values
        // in another order, or a list of another length, count as different. A null profile or a
        // missing entry keeps the config value.
        if(profile != null
                && profile.get("EMVL2K2") != null && !EMV_L2K2_VALUES.equals(profile.get("EMVL2K2"))) {
            DFDF60value = "0001";
        }

        appendTag("DFDF60", DFDF60value, buffer);
        appendTag("70",    config.getConfigValue("70", Config.InterfaceType.ContactlessEMV), buffer);
        buffer.append(LINE_SEPARATOR);
        return true;
    }

    /**
     * Does nothing when the id or the value is null. An empty id is logged but still written,
     * which gives a line starting with "=".
     */
    protected void appendTag(String id, String value, StringBuilder buffer) {
        if(id == null || value == null) {
            return;
        }
		if(id.isEmpty()){
			Timber.w("error: %s", String.format("No ID set for Tag %s %s in terminalconfig", id, value));
		}
		// replace removes every "0x" in the id, not only the leading one.
		String identifier=id.startsWith("0x") ? id.replace("0x","") : id;
		// The value is uppercased with the US locale so the output does not depend on the device
		// locale; "9f" is written as "9F".
		buffer.append(String.format("%s=%s%s", identifier, value.toUpperCase(Locale.US), LINE_SEPARATOR));
    }

    /**
     * Computes CRC32 over the body as it stands and only then prepends the header line, so the
     * checksum never covers the header itself.
     */
    @Override
    public void reset() {
        byte[] temp = buffer.toString().getBytes();
        Checksum checksumEngine = new CRC32();
        checksumEngine.update(temp, 0, temp.length);
        // The hex is not zero-padded: a CRC of 0x0000ABCD becomes "ABCD".
        String checkSum = Long.toHexString(checksumEngine.getValue()).toUpperCase(Locale.US);
        revision = checkSum;
        // Inject the CRC into the Header.
        buffer.insert(0, String.format("# $Revision: %s $%s", checkSum, LINE_SEPARATOR));
        // getBytes() here uses the platform default charset.
        outputBytes = buffer.toString().getBytes();
    }

    /**
     * The CRC revision is also the file name, so this returns null until reset() has run.
     */
    @Override
    public String getFileName() {
        return this.revision;
    }

    @Override
    public byte[] getContents() {
        return this.outputBytes;
    }
}
