/*
 * Holds one named application entry from terminal configuration XML, with its tag values keyed
 * both by hex id and by name. parseElement is called while the parser sits on an Application,
 * Application.Sale or Application.Refund start tag; it walks forward, and readTag stores each Tag
 * element's text in the two maps. Lookups go through getValueById, getValueByName or getValue,
 * which normalise ids by lower-casing them and dropping "0x". Instances sort by name length,
 * longest first, and findByPrefix filters a Config's applications by name.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TerminalConfigurationApplication implements Comparable {
  /**
   * Element names, matched case-insensitively, that open and close an application block; the
   * static initialiser fills it once.
   */
  private static ArrayList<String> knownElements = new ArrayList<String>();
  /**
   * Orders applications longest name first. For "Refund" (6) and "Sale" (4), comparing Sale to
   * Refund gives 6 - 4 = 2, so Sale sorts after Refund. Equal lengths compare as 0, so the sort
   * decides their order.
   */
  public static final Comparator<TerminalConfigurationApplication> LENGTH_COMPARATOR = new Comparator() {
    @Override
    public int compare(Object o1, Object o2) {
      return compareLength((TerminalConfigurationApplication)o1, (TerminalConfigurationApplication) o2);

    }

    public int compareLength(TerminalConfigurationApplication lhs, TerminalConfigurationApplication rhs) {
      return lhs.compareLength(rhs);
    }
  };

  /**
   * Natural order matches LENGTH_COMPARATOR, so sorting these without a comparator also puts
   * longer names first.
   */
  @Override
  public int compareTo(Object otherObject) {
    return compareLength((TerminalConfigurationApplication)otherObject);
  }
  /*
  Class used to know attribute keys
   */
  private class AttributeKeys {
    final static String NAME_ATTR = "name";
    final static String ID_ATTR = "id";
  }

  public enum TransactionType {
    SALE("Sale"),
    REFUND("Refund");

    String typeString;

    TransactionType(String typeString){
      this.typeString = typeString;
    }
  }

  private String name;
  private String path;
  private HashMap<String, String> tagsById = new HashMap<String, String>();
  private HashMap<String, String> tagsByName = new HashMap<String, String>();
  private boolean requiresPin;
  private boolean isDefault;
  private TransactionType transactionType;
  private final boolean enabled;

  TerminalConfigurationApplication(String name, String path) {
    this(name, path, TransactionType.SALE, false, false, true);
  }

  TerminalConfigurationApplication(String name, String path, TransactionType transactionType,
                                   boolean requiresPin, boolean isDefault, boolean enabled) {
    this.name = name;
    this.path = path;
    this.requiresPin = requiresPin;
    this.isDefault = isDefault;
    this.transactionType = transactionType;
    this.enabled = enabled;
  }

  /**
   * Expects the parser on a known element's start tag; otherwise it returns false at once without
   * moving. It then passes every start tag up to the next end tag of a known element to readTag,
   * including the opening tag itself, which stores nothing unless it is named Tag. Parser errors
   * return false, but tags already stored stay in the maps.
   */
  boolean parseElement(XmlPullParser parser) {
    try {
      int eventType = parser.getEventType();

      if (isKnownElement(parser.getName()) == false) {
        return false;
      }

      // Stops on the first end tag with any known element name, so a nested known element would
      // end the loop early.
      while ((eventType != XmlPullParser.END_TAG
        || isKnownElement(parser.getName()) == false)) {
        if (eventType == XmlPullParser.START_TAG) {
          readTag(parser);
        }
        eventType = parser.next();
      }
    } catch (XmlPullParserException e) {
      return false;
    } catch (IOException e) {
      return false;
    }

    return true;
  }

  /*
  Method used just to read the attributes of the XML entry
   */
  HashMap<String, String> readAttributes(XmlPullParser parser) {
    // A repeated attribute name keeps its last value.
    HashMap<String, String> attributes = new HashMap<String, String>();

    for (int count = 0; count < parser.getAttributeCount(); count++) {
      attributes.put(parser.getAttributeName(count), parser.getAttributeValue(count));
    }
    return attributes;
  }

  /*
  Method used to read the Tag configuration values and to add them to the class HashMaps (by name and by id).
   */
  void readTag(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Only elements named Tag that carry at least one attribute are stored; anything else is
    // skipped and the parser is not moved.
    HashMap<String, String> attributes = null;
    if (parser.getAttributeCount() > 0) {
      attributes = readAttributes(parser);

      if (parser.getName().equalsIgnoreCase("Tag")) {
        // nextText consumes the element's text and leaves the parser on its end tag, so the loop
        // in parseElement continues from there.
        String configValue = parser.nextText();

        if (attributes.containsKey("id")) {
          //The id is always in lowerCase and without the 0x prefix
          String id = stripHexPrefix(attributes.get("id").toLowerCase(Locale.US));
          // Values are lower-cased in both maps, so a stored "ABC" comes back as "abc".
          tagsById.put(id, configValue.toLowerCase(Locale.US));
        }

        if (attributes.containsKey("name")) {
          // Names are stored as written, so name lookups are case-sensitive.
          tagsByName.put(attributes.get("name"), configValue.toLowerCase(Locale.US));
        }
      }
    }
  }

  /*
  Method used to get the Tag value by id
   */
  String getValueById(String id) {
    //The id is always in lowerCase and without the 0x prefix
    id = stripHexPrefix(id.toLowerCase(Locale.US));
    // Keys stored by putTag are not normalised, so a key put as "9F02" is not found here, because
    // the lookup is for "9f02".
    return tagsById.get(id);
  }

  /*
  Method used to get the Tag value by name
   */
  String getValueByName(String name) {
    return tagsByName.get(name);
  }

  /*
  Method used to get the Tag value by both name and id
   */
  String getValue(String idOrName) {
    // The id map is checked before the name map. The key is stripped and tried as given, then
    // lower-cased, so "0x9F02" looks up "9F02" and then "9f02".
    String id = stripHexPrefix(idOrName);
    // A null idOrName stays null here, misses both maps and returns null.
    if (id != null && !tagsById.containsKey(id)) {
      id = stripHexPrefix(idOrName.toLowerCase(Locale.US));
    }

    if (tagsById.containsKey(id)) {
      return tagsById.get(id);
    } else if (tagsByName.containsKey(idOrName)) {
      return tagsByName.get(idOrName);
    }
    return null;
  }

  /**
   * Once the string starts with "0x", replace drops every "0x" in it, so "0x10x2" becomes "12".
   * Ids without the prefix, or starting with "0X", come back unchanged.
   */
  private String stripHexPrefix(String id) {
    if (id != null && id.startsWith("0x")) {
      id = id.replace("0x", "");
    }
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public int compareLength(TerminalConfigurationApplication rhs) {
    // Positive when the argument's name is longer, which is what puts longer names first.
    return rhs.name.length() - this.name.length();
  }

  /**
   * Stores into the id map under the exact key given, without lower-casing it or stripping "0x".
   */
  public void putTag(String name, String value) {
    tagsById.put(name, value);
  }

  public void putAllTags(HashMap<String, String> tags) {
    tagsById.putAll(tags);
  }

  /**
   * Returns the id map itself, so a caller's changes alter this application's tags.
   */
  public HashMap<String, String> getTags() {
    return tagsById;
  }

  public boolean isRequiresPin() {
    return requiresPin;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public TransactionType getTransactionType() {
    return transactionType;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * The name match is case-sensitive and keeps the Config's order; an empty prefix returns every
   * application.
   */
  public static List<TerminalConfigurationApplication> findByPrefix(Config terminalConfiguration,
                                                                    String prefix) {
    List<TerminalConfigurationApplication> applications = new ArrayList<TerminalConfigurationApplication>();
    for (TerminalConfigurationApplication app : terminalConfiguration.getApplications()) {
      String appName = app.getName();
      if (appName.startsWith(prefix)) {
        applications.add(app);
      }
    }

    return applications;
  }

  /**
   * A null tag never matches, so parseElement returns false when the parser is not on an element.
   */
  static boolean isKnownElement(String tag) {
    for (String element : knownElements) {
      if (element.equalsIgnoreCase(tag)) {
        return true;
      }
    }

    return false;
  }

  static {
    // These three are the only names that start and end an application block.
    knownElements.add("Application");
    knownElements.add("Application.Sale");
    knownElements.add("Application.Refund");
  }
}
