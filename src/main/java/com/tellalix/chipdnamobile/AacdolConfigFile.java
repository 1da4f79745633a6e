/*
 * Builds the AACDOL.CFG terminal config content. When generated is set it writes an empty file.
 * Otherwise it takes the comma-separated ContactEMV fallback value, writes one hex tag per line,
 * and appends a revision line holding the CRC32 of those lines. With no fallback value it loads
 * the content from the configuration properties instead.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

class AacdolConfigFile extends TerminalConfigFile {

    AacdolConfigFile() {
        fileName = "AACDOL.CFG";
    }

    @Override
    protected boolean buildContent(TerminalConfigurationParser _reader) {
        if (generated) {
            createEmptyFile();
            return true;
        }

        String load = _reader.getFallbackValue("Miura.AACDOL", Config.InterfaceType.ContactEMV);
        if (load != null) {
            String[] tags = load.split(",");
            StringBuilder builder = new StringBuilder();
            for (String tag : tags) {
                if (!TlvCodec.isHexString(tag)) {
                    Timber.w("Invalid config file value [file=%s, value=%s]", fileName, tag);
                    // One non-hex tag rejects the whole value, and data is left unset here.
                    return false;
                }

                builder.append(String.format("%s%s", tag, lineSeparator));
            }

            byte[] bytes = builder.toString().getBytes();
            // The CRC covers only the tag lines, before the revision line is appended, so version
            // depends on the tag list alone.
            Checksum crc = new CRC32();
            crc.update(bytes, 0, bytes.length);

            version = Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
            data = builder.append(String.format("# $Revision: %s $%s", version, lineSeparator)).toString().getBytes();

            return true;
        }

        return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
    }
}
