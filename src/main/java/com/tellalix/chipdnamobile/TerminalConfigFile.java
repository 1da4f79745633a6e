package com.tellalix.chipdnamobile;

import java.util.Locale;

import timber.log.Timber;

/**
 * Contains common functionality required by all terminal config file generators.
 */
abstract class TerminalConfigFile implements GeneratedConfigFile {

    /** The line separator which is used between each tag/value pair. */
    protected static String lineSeparator = "\n";

    protected String fileName;

    protected byte[] data;

    protected String version;

    protected boolean generated;

    /**
     * Set by generate before buildContent runs. loadFromProperties fails while this is null.
     */
    protected ChipDnaMobileProperties properties;

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setFileName(String value) {
        fileName = value;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setVersion(String value) {
        version = value;
    }

    /**
     * Generates the config file based on the merchant config.
     *
     * @param terminalConfigurationParser A class that provides terminal configuration.
     * @param properties The values read from the properties files.
     * @return {@code true} if the generation was successful otherwise {@code false}.
     */
    public boolean generate(TerminalConfigurationParser terminalConfigurationParser, ChipDnaMobileProperties properties) {

        Timber.i("Starting config generation [file=%s]", fileName);
        // Must be stored before buildContent, since subclasses may call loadFromProperties, which
        // reads this field.
        this.properties = properties;
        boolean success = buildContent(terminalConfigurationParser);
        if(success)
        {
            Timber.i("Config generation complete [file=%s]", fileName);
        }
        else
        {
            Timber.w("Config generation failed [file=%s]", fileName);
        }

        return success;
    }

    /**
     * Builds the file content from the terminal configuration.
     *
     * @param terminalConfigurationParser A class that provides terminal configuration.
     * @return {@code true} if successful otherwise {@code false}.
     */
    protected abstract boolean buildContent(TerminalConfigurationParser terminalConfigurationParser);

    protected void createEmptyFile() {

        Timber.i("Creating empty file [file=%s]", fileName);
        // The empty file's data is "#$Revision: empty $", encoded with the platform default
        // charset.
        version = "empty";
        String emptyData = String.format("#$Revision: %s $", version);
        data = emptyData.getBytes();

    }

    protected void appendTag(String tag, String value, StringBuilder builder) {
        // A null tag or value is skipped silently. An empty tag is only logged and is still
        // written as "=VALUE".
        if(tag == null || value == null)
            return;

        if(tag.isEmpty()) {
            Timber.w("error: %s", String.format("No ID set for Tag %s %s in terminalconfig", tag, value));
        }

        // Locale.US keeps uppercasing independent of the device locale.
        String upperCaseValue = value.toUpperCase(Locale.US);

        if (tag.startsWith("0x")) {
            // replace removes every "0x" in the tag, not only the prefix. Tag "0x9F1A" with value
            // "abc" gives "9F1A=ABC\n".
            tag = tag.replace("0x", "");
        }

        String line = String.format("%s=%s%s",tag, upperCaseValue, lineSeparator);
        builder.append(line);
    }

    /**
     * Loads the version (notification code) and the data for the current file from the properties files loaded and stored by the SDK.
     *
     * @param fileCategory The category of file that this class represents (eg. AID, EMV, KEY).
     * @return {@code true} if successful at loading file data, otherwise {@code false}
     */
    protected boolean loadFromProperties(ChipDnaMobileProperties.FileCategory fileCategory) {

        Timber.i("Loading %s from tms properties", fileName);

        if(properties == null) {
            Timber.w("Tried to load from properties when properties was null during generation of %s", fileName);
            return false;
        }

        // data is assigned before the checks below, so a later failure can leave loaded bytes in
        // data.
        data = properties.getFileData(fileName, fileCategory, null);

        if (data == null || data.length == 0) {
            Timber.w("No file data for file: %s", fileName);
            return false;
        }

        // Assumes the status map holds String values. A missing entry fails the load.
        String statusForFileFromTheKeysProperties = properties.getFileStatuses(fileCategory).get(fileName);

        if(statusForFileFromTheKeysProperties == null) {
            return false;
        }
        // notification code is expected to be the first item in this comma-delimited string
        String[] statusItems = statusForFileFromTheKeysProperties.split(",");
        // split always returns at least one element, so an empty first item is caught by the check
        // below. "12,ok" gives version "12".
        version = (statusItems.length >= 1) ? statusItems[0] : null;

        if (version == null || version.length() == 0) {
            Timber.w("No file version for file: %s", fileName);
            return false;
        }

        return true;
    }

    public void setGenerated(boolean generated){
        this.generated = generated;
    }

    public boolean getGenerated(){
        return generated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints as name=version, for example "aid.cfg=12".
        return String.format("%s=%s", fileName, version);
    }
}
