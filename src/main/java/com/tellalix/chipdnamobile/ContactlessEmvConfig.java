/*
 * Chooses a contactless EMV config builder from a version string and uses it to produce the
 * contactless.cfg data from a parsed terminal configuration. create parses the major version and
 * picks LegacyConfigBuilder or ConfigBuilderV2. build then does one of three things: writes an
 * empty file, falls back to stored properties, or drives the builder through generate, four
 * checked steps and reset before copying its results into the inherited data and version fields.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

class ContactlessEmvConfig extends TerminalConfigFile {

	private ConfigFile configBuilder;
	private boolean useDynamicLimits;
	private final HashMap<String, ArrayList<Integer>> terminalConfigs;

	/**
	 * Only the text before the first dot counts. "2.1" gives major 2 and ConfigBuilderV2, while
	 * "1.9" gives major 1 and LegacyConfigBuilder. A null or empty version leaves major at 0,
	 * which also picks LegacyConfigBuilder.
	 */
	static ContactlessEmvConfig create(String version, boolean useDynamicLimits, HashMap<String, ArrayList<Integer>> terminalConfigs) {
		try {
			int major = 0;
			if( version != null && !version.isEmpty()) {
				String[] data = version.split("\\.");
				if( data.length > 0) {
					major = Integer.parseInt(data[0]);
				}
			}

			if( major <= 1 ) {
				return new ContactlessEmvConfig(new LegacyConfigBuilder(), useDynamicLimits, terminalConfigs);
			}
			else {
				return new ContactlessEmvConfig(new ConfigBuilderV2(), useDynamicLimits, terminalConfigs);
			}
		}
		catch (NumberFormatException numberFormatException)
		{
			Timber.w(numberFormatException, "Invalid configuration version number: %s", version);
		}

		// Reached only when the part before the first dot is not an integer, such as "x.2" or
		// ".5", so callers must handle a null result.
		return null;
	}

	private ContactlessEmvConfig(ConfigFile configBuilder, boolean useDynamicLimits, HashMap<String, ArrayList<Integer>> terminalConfigs) {
		fileName = "contactless.cfg";

		this.useDynamicLimits = useDynamicLimits;
		this.configBuilder = configBuilder;
		this.terminalConfigs = terminalConfigs;
	}

	@Override
	protected boolean build(TerminalConfigurationParser parser) {

		if( generated ) {
			createEmptyFile();
			return true;
		}

		Config config = null;
		// Only the first entry with the ContactlessEMV interface type is used, and any later ones
		// are ignored.
		for(Config item : parser.configs) {
			if( item.getInterfaceType() == Config.InterfaceType.ContactlessEMV) {
				config = item;
				break;
			}
		}

		// A missing or disabled contactless entry is not an error here; the file is loaded from
		// the stored contactless properties instead.
		if( config != null && config.isEnabled() ) {
			if (config.getApplications() == null || config.getApplications().isEmpty()) {
				Timber.w("No applications found for %s", fileName);
				return false;
			}

			configBuilder.generate(parser, properties, useDynamicLimits);

			Timber.i("Starting contactless emv combination config");
			// These steps run in this fixed order after generate. The first one that returns false
			// ends the build with false and leaves data and version unchanged.
			if (!configBuilder.save(config)) {
				Timber.w("Failed to build combination config [file=%s]", fileName);
				return false;
			}

			Timber.i("Building  contactless emv terminal configuration");
			if (!configBuilder.restore(terminalConfigs)) {
				Timber.w("Failed to build terminal config [file=%s]", fileName);
				return false;
			}

			Timber.i("Starting emv contactless application config");
			if (!configBuilder.matchesConfig(config)) {
				Timber.w("Failed to build application config [file=%s]", fileName);
				return false;
			}

			Timber.i("Starting contactless emv dynamic reader limit config");
			if (!configBuilder.isEnabledFor(config)) {
				Timber.w("Failed to build dynamic reader limit config [file=%s]", fileName);
				return false;
			}

			configBuilder.reset();
			if (configBuilder.getFileName() == null || configBuilder.getContents() == null) {
				Timber.w("Failed to build contactless emv file data.");
				return false;
			}

			data = configBuilder.getContents();
			version = configBuilder.getFileName();
		}
		else
		{
			return loadFromProperties( ChipDnaMobileProperties.FileCategory.ConfigurationContactless);
		}

		return true;
	}
}
