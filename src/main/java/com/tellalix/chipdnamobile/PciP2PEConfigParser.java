/*
 * Parses PciP2PEConfig XML into a list of DeviceEntry objects and answers lookups by device and
 * model. It creates one entry for each element that carries both a device and a model attribute.
 * The static parse returns null if any XML or entry parse fails. Each query finds the entry by a
 * case-insensitive match on both names. It returns an empty list or null when nothing matches, and
 * otherwise delegates to that entry.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PciP2PEConfigParser {
    private PciP2PEConfigParser() {
        devices = new ArrayList<>();
    }
    ArrayList<DeviceEntry> devices;
    /**
     * Returns null rather than a partly filled parser when parseDocument fails.
     */
    static PciP2PEConfigParser parse(String config)
    {
        PciP2PEConfigParser me = new PciP2PEConfigParser();
        if(me.parseDocument(config))
            return me;
        return null;
    }

    /**
     * filepath holds the XML text itself, read through a StringReader. The list is reset first, so
     * a repeat call does not append to earlier entries. Each matching start tag hands the pull
     * parser to DeviceEntry.parse, and xpp.next then continues from wherever that call left it. A
     * false from any entry aborts the whole parse.
     */
    boolean parseDocument(String filepath) {
        try {
            devices = new ArrayList<>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(filepath));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names compare case-insensitively, so a lower-case pcip2peconfig tag also
                    // starts an entry.
                    if (xpp.getName().equalsIgnoreCase("PciP2PEConfig"))
                    {
                        // parse device,model
                        HashMap<String, String> attrs = readAttributes(xpp);
                        String device = (attrs.get("device")!=null ? attrs.get("device") : null);
                        String model = (attrs.get("model")!=null ? attrs.get("model") : null);
                        // An element lacking either attribute is skipped without failing the
                        // document.
                        if(device != null && model != null)
                        {
                            DeviceEntry de = new DeviceEntry(device,model);
                            if(!de.parse(xpp))
                                return false;
                            devices.add(de);
                        }

                    }
                }
                eventType = xpp.next();
            }
        } catch(XmlPullParserException ex) {
            return false;
        } catch(IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Copies the attributes of the current start tag into a map keyed by attribute name, so
     * lookups do not depend on attribute order.
     */
    HashMap<String,String> readAttributes(XmlPullParser xpp)
    {
        HashMap<String,String> atts = new HashMap<>();
        for(int i=0;i< xpp.getAttributeCount(); i++)
        {
            atts.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        return atts;
    }

/**
 * A linear scan that returns the first match, so a later entry with the same device and model is
 * never found.
 */
private DeviceEntry findDevice(String device, String model)
{
    for (DeviceEntry de: devices
    ) {
        if(de.getDevice().equalsIgnoreCase(device) && de.getModel().equalsIgnoreCase(model))
            return de;
    }
    return null;
}
    ArrayList<String> getCodes(String device, String model)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return new ArrayList<>();
        return de.getCodes();
    }

    ArrayList<ConfigItem> getItems(String device, String model, String service)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return new ArrayList<>();
        return de.getItems(service);
    }

    /**
     * Only the item names are passed to the entry, in the order of items.
     */
    ArrayList<String> getValues(String device, String model, String service, ArrayList<ConfigItem> items)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (ConfigItem  item: items
        ) {
            names.add(item.getName());
        }
        return de.getValues(names,service);
    }

    ArrayList<String> getAlternates(String device, String model){
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return new ArrayList<>();
        // A null alternates list from the entry becomes an empty one, so callers can iterate
        // without a null check.
        if(de.getAlternates() == null || de.getAlternates().isEmpty())
            return new ArrayList<>();
        return de.getAlternates();
    }

    ArrayList<String> getOptions(String device, String model)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return new ArrayList<>();
        if(de.getOptions() == null || de.getOptions().isEmpty())
            return new ArrayList<>();
        return de.getOptions();
    }

    /**
     * Returns null unless the entry has a non-empty options list; only then is the entry asked for
     * its primary.
     */
    String getPrimary(String device, String model)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return null;
        if(de.getOptions() == null || de.getOptions().isEmpty())
            return null;
        return de.getPrimary();
    }
    /**
     * Returns null unless the entry has a non-empty alternates list; only then is the entry asked
     * for its secondary.
     */
    String getSecondary(String device, String model)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return null;
        if(de.getAlternates() == null || de.getAlternates().isEmpty())
            return null;
        return de.getSecondary();
    }

    String getValue(String device, String model, String service)
    {
        DeviceEntry de = findDevice(device, model);
        if(de == null)
            return null;
        return de.getValue(service);

    }
}
