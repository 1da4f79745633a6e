package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * XML parser for the terminal configuration.
 */
class TerminalConfigurationParser
{
	/**
	 * Stays null when the ConfigGroup element has no version attribute.
	 */
	String configVersion;
	Config currentConfig;
	/**
	 * Tag values from a Config element of unrecognised type, looked up by lower-cased tag id.
	 * mergeConfig replaces this table wholesale rather than merging into it.
	 */
	Hashtable<String, String> defaultValues = new Hashtable<String, String>();
	HashMap<String, String> defaultValueMap = new HashMap<String, String>();
	DrlRecord drlRecord;
	/**
	 * Holds at most one entry per interface type, because mergeConfig, addApplication and
	 * addDrlRecord all reuse an existing entry of the same type before adding one.
	 */
	ArrayList<Config> configs = new ArrayList<Config>();
	private MerchantAccountList cardSchemes;

	private TerminalConfigurationParser(MerchantAccountList cardSchemes) {
		this.cardSchemes = cardSchemes;
	}

	/**
	 * Parse the configuration contents.
	 * @return true if configuration parsed successfully
	 */
	boolean parse(String configContents) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(configContents));
			int eventType = parser.getEventType();
			// Only start tags are acted on. A false return from any step abandons the whole parse,
			// and create then yields null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// handle start element for tags in this class 
					if (parser.getName().equalsIgnoreCase("ConfigGroup")) {
						// set terminal configuration version 
						HashMap<String, String> attributes = parseAttributes(parser);
						if (attributes.containsKey("version")) {
							configVersion = attributes.get("version");
						}
					}
					else if (parser.getName().equalsIgnoreCase("Config")) {
						HashMap<String, String> attributes = parseAttributes(parser);
						// create contact / contactless, magstripe / emv config
						Config.InterfaceType interfaceType = null;
						// EMV or Magstripe with an interface other than contact or contactless
						// leaves interfaceType null. Only an unrecognised type maps to Unknown.
						if (attributes.get("type").equalsIgnoreCase("EMV")) {
							if (attributes.get("interface").equalsIgnoreCase("contact")) {
								interfaceType = Config.InterfaceType.ContactEMV;
							}
							else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
								interfaceType = Config.InterfaceType.ContactlessEMV;
							}
						}
						else if (attributes.get("type").equalsIgnoreCase("Magstripe")) {
							if (attributes.get("interface").equalsIgnoreCase("contact")) {
								interfaceType = Config.InterfaceType.ContactMag;
							}
							else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
								interfaceType = Config.InterfaceType.ContactlessMag;
							}
						}
						else {
							interfaceType = Config.InterfaceType.Unknown;
						}

						// Absent state, or any value other than "enabled" (ignoring case),
						// disables the config.
						boolean isEnabled = false;
						if(attributes.containsKey("state") 
								&& attributes.get("state") != null
								&& attributes.get("state").equalsIgnoreCase("enabled")) {
							isEnabled = true;
						}
						
						// Later Terminal, application and Drl elements attach to this record until
						// the next Config element replaces it.
						currentConfig = new Config(interfaceType, isEnabled);
					}
					else if (parser.getName().equalsIgnoreCase("Terminal")) {
						// parse terminal tags into the current config
						currentConfig.parse(parser);
						// This record is never stored itself. mergeConfig copies its tables into
						// the configs entry for the same interface type.
						if (currentConfig.getTagsById() != null) {
							mergeConfig(currentConfig);
						}
					}
					else if (TerminalConfigurationApplication.isKnownElement(parser.getName())) {

						HashMap<String, String> attributes = parseAttributes(parser);

						String applicationName = null;
						boolean partialSelectionIndicator = false;
						boolean isCommonDebit = false;
						// Digital authentication stays supported unless the attribute is exactly
						// "false" (ignoring case). All three flags are read only when an aid is
						// present.
						boolean supportsDA = true;
						if (attributes.get(XmlAttributeNames.aidAttribute) != null) {
							applicationName = attributes.get(XmlAttributeNames.aidAttribute);
							if (attributes.containsKey(XmlAttributeNames.selectionIndicatorAttribute)
									&& "partial".equalsIgnoreCase(attributes.get(XmlAttributeNames.selectionIndicatorAttribute)))
							{
								partialSelectionIndicator = true;
							}
							if(attributes.containsKey(XmlAttributeNames.isCommonDebitAttribute)
									&& "true".equalsIgnoreCase(attributes.get(XmlAttributeNames.isCommonDebitAttribute)))
							{
								isCommonDebit = true;
							}
							if(attributes.containsKey(XmlAttributeNames.daSupportedAttribute)
									&& "false".equalsIgnoreCase(attributes.get(XmlAttributeNames.daSupportedAttribute)))
							{
								supportsDA = false;
							}
						}
						
						// An unrecognised transaction suffix fails the whole parse, even though
						// isKnownElement accepted the element.
						TerminalConfigurationApplication.TransactionType transactionType = detectTransactionType(parser.getName());
						if (transactionType == null) {
							Timber.w("Failed to detect transaction type");
							return false;
						}
						
						// An application missing either aid or name is skipped without error.
						if (applicationName != null) {
							if (attributes.get(XmlAttributeNames.nameAttribute) != null) {

								TerminalConfigurationApplication application = new TerminalConfigurationApplication(applicationName, 
										attributes.get(XmlAttributeNames.nameAttribute),
										transactionType,
										partialSelectionIndicator,
										isCommonDebit,
										supportsDA);
								
								// A malformed application aborts the whole parse.
								if (!application.parseElement(parser)) {
									return false;
								}
								// Dropped here if its card scheme is not in the merchant list.
								this.addApplication(application, currentConfig);
							}
						}
					}
					else if (parser.getName().equalsIgnoreCase("Drl")) {
						HashMap<String, String> attributes = parseAttributes(parser);
						
						String apid = null;
						if (attributes.get(XmlAttributeNames.apidAttribute) != null) {
							apid = attributes.get(XmlAttributeNames.apidAttribute);
						}
						if(apid != null) {
							if (attributes.get(XmlAttributeNames.drlNameAttribute) != null) {
								drlRecord = new DrlRecord(apid, attributes.get(XmlAttributeNames.drlNameAttribute));
								// A DRL record that fails its own parse is skipped without
								// aborting the configuration.
								if(drlRecord.parse(parser)) {
									this.addDrlRecord(drlRecord, currentConfig);
								}
							}
						}
					}
				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			Timber.w(e, "Failed to parse TerminalConfiguration.xml");
			return false;
		}
		catch (IOException e) {
            Timber.w(e, "Failed to read TerminalConfiguration.xml");
            return false;
		}

		return true;
	}
	
	
	/**
	 * Examples: "Application" gives SALE, "application.Refund" gives REFUND, "Application.Other"
	 * gives null. Any name not starting with "application" (ignoring case) gives null.
	 */
	private TerminalConfigurationApplication.TransactionType detectTransactionType(String name) {
		if (name == null
				|| name.length() == 0
				|| !name.toLowerCase(Locale.US).startsWith("application")) {
			return null;
		}
		
		// The dot is escaped because split takes a regex. Segments after the second are ignored.
		String[] segments = name.split("\\.");
		
		if (segments.length == 1) {
			return TerminalConfigurationApplication.TransactionType.SALE;
		} if (segments.length > 1) {
			String transactionType = segments[1];
			if (transactionType.equalsIgnoreCase(TerminalConfigurationApplication.TransactionType.SALE.typeString)) {
				return TerminalConfigurationApplication.TransactionType.SALE;
			}
			if (transactionType.equalsIgnoreCase(TerminalConfigurationApplication.TransactionType.REFUND.typeString)) {
				return TerminalConfigurationApplication.TransactionType.REFUND;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Factory method for creating a parser from Terminal Configuration XML file contents.
	 * @param configContents Terminal Configuration XML file contents.
	 * @return New parser instance, or null if parsing failed
	 */
	static TerminalConfigurationParser fromString(String configContents) {
		// A null card scheme list turns off the scheme filter in addApplication, so every parsed
		// application is kept.
		return TerminalConfigurationParser.create(configContents, null);
	}
	
	/**
	 * Factory method for creating a parser from Terminal Configuration XML file contents.
	 * @param configContents Terminal Configuration XML file contents.
	 * @param cardSchemes MerchantAccountList containing the merchant preferred payment card schemes associated 
	 * with the currently loaded merchants / providers.
	 * @return New parser instance, or null if parsing failed
	 */
	static TerminalConfigurationParser create(String configContents, MerchantAccountList cardSchemes)
	{
		TerminalConfigurationParser parser = new TerminalConfigurationParser(cardSchemes);
		if (parser.parse(configContents)) {
			return parser;
		}
		return null;
	}

	HashMap<String, String> parseAttributes(XmlPullParser parser) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		for(int i = 0; i < parser.getAttributeCount(); i++) {
			// The factory is namespace-aware, so these are local names without any prefix. The map
			// is case-sensitive, so XmlAttributeNames spellings must match exactly.
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return attributes;
	}

	/**
	 * Gets a value from the configuration dictionary.
	 * @param applicationName The name of application (aid) whose parameters are returned.
	 * @param tag The tag name 
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getApplicationValue(String applicationName, String tag) {

		for(Config config : this.configs) {
			for(TerminalConfigurationApplication application : config.getApplications()) {
				// Prefix match: a configured name "A0000000AA" serves a full name
				// "A0000000AA1010". The first match is used regardless of interface or transaction
				// type.
				if (applicationName.toLowerCase(Locale.ENGLISH)
						.startsWith(application.getName().toLowerCase(Locale.ENGLISH))) {
					return application.getValueById(tag);
				}
			}
		}
		return null;
	}

	/**
	 * Gets a value from the configuration dictionary.
	 * @param tag The tag name 
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getConfigValue(String tag, Config.InterfaceType interfaceType) {
		if (tag == null) {
			return null;
		}
		
		// A fixed locale keeps lower-casing independent of the device locale; in a Turkish locale,
		// for example, "I" would not become "i".
		String searchTerm = tag.toLowerCase(Locale.US);
		
		// Defaults are consulted only once a Config of the requested interface exists. With no
		// such entry, the result is null even if a default holds the tag.
		for (Config config : this.configs) {
			if (config.getInterfaceType() == interfaceType) {
				if (config.getTagsById() != null && config.getTagsById().containsKey(searchTerm)) {
					return config.getTagsById().get(searchTerm);
				}
				else if (this.defaultValues.containsKey(searchTerm)) {
					return this.defaultValues.get(searchTerm);
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets a value from the fallback configuration dictionary. <br />
	 * This dictionary is similar to the application configuration dictionary
	 * but caters for tags that originate in EMV config element within a Config 
	 * element of a terminal configuration XML file.
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getFallbackValue(String tag, Config.InterfaceType interfaceType) {
		for (Config config : this.configs) {
			if (config.getInterfaceType() == interfaceType) {
				// Names are matched case-sensitively, unlike tag ids, which are lower-cased first.
				if (config.getTagsByName() != null && config.getTagsByName().containsKey(tag)) {
					return config.getTagsByName().get(tag);
				}
				else if (this.defaultValueMap.containsKey(tag)) {
					return this.defaultValueMap.get(tag);
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets a value from the configuration dictionary.
	 * @param applicationName The name of application (aid) whose parameters are returned
	 * should as configuration overrides apply.
	 * @param tag The tag name (hexadecimal string)
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getValueForInterface(String applicationName, String tag, Config.InterfaceType interfaceType) {
		// Applications configured only for refunds are never consulted here.
		return getValueForTransaction(applicationName, tag, interfaceType, TerminalConfigurationApplication.TransactionType.SALE);
	}
	
	
	/**
	 * Gets a value from the configuration dictionary.
	 * @param applicationName The name of application (aid) whose parameters are returned
	 * should as configuration overrides apply.
	 * @param tag The tag name (hexadecimal string)
	 * @param interfaceType The type of interface (Contact, Contactless, Magstripe) for determining the
	 * configuration values.
	 * @param transactionType The type of transaction (sale/refund) for determining the configuration
	 * values.
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getValueForTransaction(String applicationName, String tag, 
			Config.InterfaceType interfaceType, TerminalConfigurationApplication.TransactionType transactionType)
	{
		for(Config config : this.configs) {
			// Order of lookup: a matching application with this tag and transaction type, then the
			// interface's own tags, then the defaults.
			if (config.getInterfaceType() == interfaceType) {
				
				String searchTerm = tag.toLowerCase(Locale.US);

				for(TerminalConfigurationApplication application : config.getApplications()) {
					if (applicationName.toLowerCase(Locale.ENGLISH)
							.startsWith(application.getName().toLowerCase(Locale.ENGLISH))
							&& application.getTags().containsKey(searchTerm) 
							&& application.getTransactionType() == transactionType) {
						return application.getValueById(tag);
					}
				}
				if (config.getTagsById() != null && config.getTagsById().containsKey(searchTerm)) {
					return config.getTagsById().get(searchTerm);
				}
				else if (this.defaultValues.containsKey(searchTerm)) {
					return this.defaultValues.get(searchTerm);
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets a value from the fallback configuration dictionary. <br />
	 * This dictionary is similar to the application configuration dictionary
	 * but caters for tags that originate in EMV config element within a Config 
	 * element of a terminal configuration XML file.
	 * @param applicationName The name of application (aid) whose parameters are returned
	 * should as configuration overrides apply.
	 * @param name The attribute name
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getFallbackValueForInterface(String applicationName, String name, Config.InterfaceType interfaceType) {
		return getFallbackValueForTransaction(applicationName, name, interfaceType, TerminalConfigurationApplication.TransactionType.SALE);
	}
	
	
	/**
	 * Gets a value from the fallback configuration dictionary. <br />
	 * This dictionary is similar to the application configuration dictionary
	 * but caters for tags that originate in EMV config element within a Config 
	 * element of a terminal configuration XML file.
	 * @param applicationName The name of application (aid) whose parameters are returned
	 * should as configuration overrides apply.
	 * @param name The attribute name
	 * @param interfaceType The type of interface (Contact, Contactless, Magstripe) for determining the
	 * configuration values.
	 * @param transactionType The type of transaction (sale/refund) for determining the configuration
	 * values.
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getFallbackValueForTransaction(String applicationName, String name, 
			Config.InterfaceType interfaceType, TerminalConfigurationApplication.TransactionType transactionType)
	{
		for (Config config : this.configs) {
			if (config.getInterfaceType() == interfaceType) {

				for(TerminalConfigurationApplication application : config.getApplications()) {
					// Same order as getValueForTransaction, but keyed by case-sensitive attribute
					// name.
					if (applicationName.toLowerCase(Locale.ENGLISH)
							.startsWith(application.getName().toLowerCase(Locale.ENGLISH))
							&& application.getValueByName(name) != null 
							&& application.getTransactionType() == transactionType) {
						return application.getValueByName(name);
					}
				}
				if (config.getTagsByName() != null && config.getTagsByName().containsKey(name)) {
					return config.getTagsByName().get(name);
				}
				else if (this.defaultValueMap.containsKey(name)) {
					return this.defaultValueMap.get(name);
				}
			}
		}
		return null;
	}
		
	/**
	 * Gets a value from the configuration defaults dictionary (i.e. from outside an application section of the config XML).
	 * @param tag The tag name (hexadecimal string)
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getDefaultValue(String tag)
	{
		if (tag == null) {
			return null;
		}
		String searchTerm = tag.toLowerCase(Locale.US);
		if (this.defaultValues.containsKey(searchTerm)) {
			return this.defaultValues.get(searchTerm);
		}
		return null;
	}
	
	/**
	 * Gets a value from the configuration dictionary (possibly from outside an application section of the config XML).
	 * @param tag The tag name
	 * @return The value of specified tag as a hexadecimal string if found, or null if not.
	 */
	String getUnknownValue(String tag)
	{
		if (tag == null) {
			return null;
		}
		// Case-sensitive, unlike getDefaultValue.
		if (this.defaultValueMap.containsKey(tag)) {
			return this.defaultValueMap.get(tag);
		}
		return null;
	}
	
	/**
	 * Merges a terminal configuration
	 */
	void mergeConfig(Config newConfig) {
		
		Hashtable<String, String> tagsById = newConfig.getTagsById();
		HashMap<String, String> tagsByName = newConfig.getTagsByName();
		
		// An Unknown-type Terminal becomes the defaults. A second one replaces the first rather
		// than adding to it.
		if (newConfig.getInterfaceType() == Config.InterfaceType.Unknown) {
			this.defaultValues = tagsById;
			this.defaultValueMap = newConfig.getTagsByName();
			return;
		}

		// The tables are replaced, not merged. The existing entry keeps its original enabled flag.
		for (Config existingConfig : this.configs) {
			if (existingConfig.getInterfaceType() == newConfig.getInterfaceType()) {
				existingConfig.setTagsById(tagsById);
				existingConfig.setTagsByName(tagsByName);
				return;
			}
		}
		
		Config config = new Config(newConfig.getInterfaceType(), newConfig.isEnabled());
		config.setTagsById(tagsById);
		config.setTagsByName(tagsByName);
		this.configs.add(config);
	}
	
	/**
	 * Adds an Application to the specified configuration record.
	 * @param configRecord The Config record, (ie. for contact or contactless). Configuration 
	 * record is created if necessary, if it doesn't already exist in the current configuration
	 */
	void addApplication(TerminalConfigurationApplication application, Config configRecord) {
		// Check if this is an application we support before adding it. 
		
		if (this.cardSchemes != null && application.getName() != null) {
			// Keeps only applications whose RID maps to a card scheme in the merchant list.
			CardSchemeID id = CardSchemeID.fromRid(application.getName());
			if (this.cardSchemes.findCardScheme(id) == null) {
				return;
			}
		}
		
		// configRecord supplies only the interface type and enabled flag. The application goes
		// into the configs entry of that type.
		for(Config config : this.configs) {
			if(config.getInterfaceType() == configRecord.getInterfaceType()) {
				config.addApplication(application);
				return;
			}
		}
		Config newConfig = new Config(configRecord.getInterfaceType(), configRecord.isEnabled());
		newConfig.addApplication(application);
		this.configs.add(newConfig);
	}
	
	/**
	 * Adds a DRL Record to the specified configuration record.
	 * @param drlRecord A DRL record to add
	 * @param configRecord The Config record, (ie. for contact or contactless). Configuration 
	 * record is created if necessary, if it doesn't already exist in the current configuration
	 */
	void addDrlRecord(DrlRecord drlRecord, Config configRecord) {
		// configRecord supplies only the interface type and enabled flag.
		for(Config config : this.configs) {
			if(config.getInterfaceType() == configRecord.getInterfaceType()) {
				config.addDrlRecord(drlRecord);
				return;
			}
		}
		Config newConfig = new Config(configRecord.getInterfaceType(), configRecord.isEnabled());
		newConfig.addDrlRecord(drlRecord);
		this.configs.add(newConfig);
	}
	
	String getConfigVersion() {
		return this.configVersion;
	}
	
	
	boolean isApplicationEnabled(CardSchemeID cardSchemeId, String interfaceName) {
		 
		for (Config config : configs) {
			// Compared with the enum constant name ignoring case, so "contactemv" selects
			// ContactEMV.
			if (config.getInterfaceType().name().equalsIgnoreCase(interfaceName)) {
				for (TerminalConfigurationApplication application : config.getApplications()) {
					if (cardSchemeId.getCardSchemeID() 
							== CardSchemeID.fromRid(application.getName()).getCardSchemeID())
					{
						// The first application whose RID maps to the same scheme decides, even if
						// later ones differ.
						return application.isEnabled();
					}
				}
			}
		}
		// App not in the config... don't debar on that basis
		return true;
	}

	/**
	 * Attribute lookups are case-sensitive, so "DASupported" must appear with exactly this
	 * capitalisation.
	 */
	private class XmlAttributeNames 
	{
		static final String nameAttribute = "name";

		//"aid" attribute in Application terminal config element
		static final String aidAttribute = "aid";
		//"selectionIndicator" attribute in Application terminal config element
		static final String selectionIndicatorAttribute = "selectionIndicator";

		// "apid" attribute in DRL config element
		static final String apidAttribute = "apid";

		// "DASupported" attribute in Application terminal config element
		static final String daSupportedAttribute = "DASupported";
		
		//"name" attribute in DRL terminal config element
		static final String drlNameAttribute = "name";

		//"isCommonDebit" attribute in Application terminal config element
		static final String isCommonDebitAttribute = "isCommonDebit";
	}
}
