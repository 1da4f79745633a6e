/*
 * Holds the terminal configuration for one payment interface. The interface type and enabled flag
 * are fixed at construction. EMV tag values are read from a Terminal XML element by parse, and
 * callers append application and DRL records. parse walks a pull parser from the Terminal start
 * tag to its matching end tag, indexing each Tag element's text both by hex id and by name, and
 * installs the new maps only after the whole element has been read.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Terminal configuration required to process EMV Transaction
 *
 */
class Config {

	enum InterfaceType {Unknown, ContactEMV, ContactMag, ContactlessEMV, ContactlessMag}
	
	private InterfaceType interfaceType;
    private boolean enabled;
	private Hashtable<String, String> tagsById;
	private HashMap<String, String> tagsByName;
	/**
	 * Both lists start empty and grow only through addDrlRecord and addApplication, in insertion
	 * order.
	 */
	private ArrayList<DrlRecord> drlRecords = new ArrayList<DrlRecord>();
	private ArrayList<TerminalConfigurationApplication> applications = new ArrayList<TerminalConfigurationApplication>();

    /**
     * Constructor
     * @param interfaceType Payment infertface type
     * @param enabled Whether the payment type is enabled
     */
    Config(InterfaceType interfaceType, boolean enabled) {
        this.interfaceType = interfaceType;
        this.enabled = enabled;
    }

    /**
     * Returns the interface type
     * @return interface type
     */
    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    /**
     * Returns whether the interface type is enabled
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

	/**
	 * Set tags in hex format
	 * @param tagsById
	 */
	public void setTagsById(Hashtable<String, String> tagsById) {
		this.tagsById = tagsById;
	}
	
	public Hashtable<String, String> getTagsById() {
		return tagsById;
	}
	
	/**
	 * Set tags indexed by their names
	 * @param tagsByName
	 */
	public void setTagsByName(HashMap<String, String> tagsByName) {
		this.tagsByName = tagsByName;
	}
	
	public HashMap<String, String> getTagsByName() {
		return tagsByName;
	}
	
	
	public void addApplication(TerminalConfigurationApplication app) {
		applications.add(app);
	}
	
	public void addDrlRecord(DrlRecord drlRecord) {
		drlRecords.add(drlRecord);
	}
	
	/**
	 * Hands back the live list, so changes made by a caller show up here, unlike getApplications,
	 * which returns a copy.
	 */
	public ArrayList<DrlRecord> getDrlRecords() {
		return drlRecords;
	}
	
	public ArrayList<TerminalConfigurationApplication> getApplications() {
		return new ArrayList<TerminalConfigurationApplication>(this.applications);
	}

    /**
     * The parser must already sit on the Terminal start tag, and on success it is left on the
     * matching end tag.
     */
    void parse(XmlPullParser xpp) {
        Hashtable<String, String> tagsById = new Hashtable<String, String>();
        HashMap<String, String> tagsByName = new HashMap<String, String>();

        // parse and read tags
        try {
            int eventType = xpp.getEventType();

            // Any other element is ignored without touching the stored maps.
            if (!xpp.getName().equalsIgnoreCase("Terminal")) return;

            // Tag names are compared case-insensitively, so "terminal" and "Terminal" both close
            // the loop.
            while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("terminal"))) {
                // process the starting and opening tags
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("Tag")) {
                        final HashMap<String, String> attributes = attributesOf(xpp);
                        // nextText moves the parser onto the Tag's end tag, so the next() at the
                        // bottom of the loop steps past this element.
                        final String data = xpp.nextText();
                        if (attributes.containsKey("id")) {
                            // Ids are lower-cased before the prefix check, so id="0x9F33" and
                            // id="9f33" both become key "9f33" and a later duplicate overwrites
                            // the earlier value.
                            tagsById.put(stripHexPrefix(attributes.get("id").toLowerCase(Locale.US)), data.toLowerCase(Locale.US));
                        }
                        if (attributes.containsKey("name")) {
                            // Names keep their original case as keys, while values are lower-cased
                            // as for ids.
                            tagsByName.put(attributes.get("name"), data.toLowerCase(Locale.US));
                        }
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // On parser or IO failure both fields keep whatever they held before, because the new
            // maps are assigned only after the loop ends.
            return;
        } catch (IOException e) {
            return;
        }

        this.tagsById = tagsById;
        this.tagsByName = tagsByName;
    }

	private String stripHexPrefix(String idString) {
		// The prefix is matched only in lower case, which works because parse lower-cases ids
		// before calling this.
		if (idString != null && idString.startsWith("0x"))
			return idString.replace("0x", "");
		return idString;
	}

	static HashMap<String, String> attributesOf(XmlPullParser xpp) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			result.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return result;
	}
    

}
