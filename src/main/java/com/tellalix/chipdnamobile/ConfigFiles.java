/*
 * Builds the full set of generated configuration files at construction, keyed by file name, and
 * later reports which of them differ from previously persisted hex contents. Generation runs each
 * file type in a fixed order. The first six are required, and any failure aborts with a
 * ConfigurationException. The last two are only logged when they fail. A mag-only flag derived
 * from the terminal interface bits is set on every file except the common AID writer, and the
 * contactless file is also made mag-only when neither contactless bit is set.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

class ConfigFiles {
    /**
     * Raw file data, read here only by passing it to ContactlessEmvConfig.create.
     */
    private final HashMap<String, ArrayList<Integer>> fileContents;
    /**
     * Keyed by each file's own name and filled only by generateFiles, so two files sharing a name
     * would leave only the later one.
     */
    private HashMap<String, GeneratedConfigFile> generatedFiles = new HashMap<>();

    private TerminalConfigurationParser config;
    private ChipDnaMobileProperties properties;

    ConfigFiles(ChipDnaMobileProperties properties,
                HashMap<String, ArrayList<Integer>> fileContents) throws ConfigurationException {
        this.config = properties.getTerminalConfigurationParser();
        this.properties = properties;
        this.fileContents = fileContents;
        // Generation runs inside the constructor, so an instance only exists once every required
        // file has generated; otherwise the ConfigurationException reaches the caller.
        generateFiles();
    }

    /**
     * Example of the mag-only test: supportedInterfaces 2 (binary 0010) gives isMagOnly true,
     * while 3 (0011) gives false because bit 0 is set.
     */
    private void generateFiles() throws ConfigurationException {

        // Mag-stripe only when interface bit 0 is clear and bit 1 is set
        boolean isMagOnly = (properties.terminalInfo.supportedInterfaces & 1) == 0
                && (properties.terminalInfo.supportedInterfaces & 2) != 0;

        Timber.i("Generating config files. [isMagOnly=%s]", isMagOnly);

        AacdolConfigFile aacdolFile = new AacdolConfigFile();
        aacdolFile.magOnly = isMagOnly;
        if (!aacdolFile.generate(config, properties)) {
            Timber.w("Failed to create %s", aacdolFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(aacdolFile.fileName, aacdolFile);

        EmvConfigFile emvConfigFile = new EmvConfigFile();
        emvConfigFile.magOnly = isMagOnly;
        if (!emvConfigFile.generate(config, properties)) {
            Timber.w("Failed to create %s", emvConfigFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(emvConfigFile.fileName, emvConfigFile);

        ProcessConfigFile processFile = new ProcessConfigFile();
        processFile.magOnly = isMagOnly;
        if (!processFile.generate(config, properties)) {
            Timber.w("Failed to create %s", processFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(processFile.fileName, processFile);

        RiskConfigFile riskFile = new RiskConfigFile();
        riskFile.magOnly = isMagOnly;
        if (!riskFile.generate(config, properties)) {
            Timber.w("Failed to create %s", riskFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(riskFile.fileName, riskFile);

        ReaderConfigFile readerFile = new ReaderConfigFile();
        readerFile.magOnly = isMagOnly;
        if (!readerFile.generate(config, properties)) {
            Timber.w("Failed to create %s", readerFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(readerFile.fileName, readerFile);

        // The contactless file comes from a factory that takes the config version, the
        // dynamic-limits flag and the raw fileContents; a null result counts as a generation
        // failure.
        ContactlessEmvConfig contactlessFile = ContactlessEmvConfig.create(config.getConfigVersion(), properties.useDynamicLimits(), fileContents);
        if (contactlessFile == null) {
            Timber.w("Failed to create contactless.cfg");
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        // Contactless is also treated as mag-only when bits 2 and 3 (values 4 and 8) are both
        // clear. For example, supportedInterfaces 1 gives isMagOnly false but true here.
        contactlessFile.magOnly = isMagOnly ||
                                  ((properties.terminalInfo.supportedInterfaces & 4) == 0
                                   && (properties.terminalInfo.supportedInterfaces & 8) == 0);
        if (!contactlessFile.generate(config, properties)) {
            Timber.w("Failed to create %s", contactlessFile.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }
        generatedFiles.put(contactlessFile.fileName, contactlessFile);

        // Optional file: a failed generate is only logged and the file is left out of the map, so
        // callers cannot assume its name appears in getFileNames.
        OptionalConfigFile optionalFile = new OptionalConfigFile();
        optionalFile.magOnly = isMagOnly;
        if (optionalFile.generate(config, properties)) {
            generatedFiles.put(optionalFile.getFileName(), optionalFile);
        } else {
            Timber.w("Optional file %s failed to generate", optionalFile.getFileName());
        }

        // No mag-only flag is set on this writer, unlike the other files.
        CommonAidFileWriter commonAidFile = new CommonAidFileWriter();
        if (commonAidFile.generate(config, properties)) {
            generatedFiles.put(commonAidFile.getFileName(), commonAidFile);
        } else {
            Timber.i("Optional file %s failed to generate", commonAidFile.fileName);
        }

        Timber.i("Configuration file generated successfully");
        Timber.i("Generated Files: %s", generatedFiles.values().toString());
    }

    /**
     * Compares each generated file's hex contents with the persisted string for the same name,
     * ignoring case, and counts names missing from persisted as changed. Persisted names with no
     * generated file are ignored. Example: generated {a: "0A"} against persisted {a: "0a"} yields
     * an empty map.
     */
    public HashMap<String, GeneratedConfigFile> getChangedFiles(HashMap<String, String> persisted) {
        HashMap<String, GeneratedConfigFile> changed = new HashMap<>();
        for (String key : generatedFiles.keySet()) {
            if (persisted.containsKey(key)) {
                if (!generatedFiles.get(key).getContentsHex().equalsIgnoreCase(persisted.get(key))) {
                    changed.put(key, generatedFiles.get(key));
                }
            } else {
                changed.put(key, generatedFiles.get(key));
            }
        }
        return changed;
    }

    /**
     * Returns a new list, so changing it does not touch the map; the order follows HashMap
     * iteration and is not fixed.
     */
    public ArrayList<String> getFileNames() {
        return new ArrayList<>(generatedFiles.keySet());
    }
}
