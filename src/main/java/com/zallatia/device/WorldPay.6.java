/*
 * Turns card data from a payment device into one tag-length-value string, built either from
 * magnetic-stripe bytes or from EMV tag maps. createQCKB collects unencrypted, masked and
 * encrypted tag maps, taking them from the passed EMV data or by querying the device. It then
 * expands nested container tags, fills gaps from reader configuration on contactless reads, and
 * emits tags in a fixed order. Contactless output is Base64 and stored in currentData.emvData;
 * contact output is uppercase hex stored in currentData.cardData, and KSN, track fields, transName
 * and PAN are filled along the way. Callback events pass through to an optional wrapped listener,
 * and two helpers compute one-byte additive and XOR checksums.
 */
package com.zallatia.device;
import android.util.Base64;

import com.zallatia.device.audiojack.UMLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fields device, currentData, isCTLS and firstACData are read by createQCKB and must be set before
 * it runs; currentData is written in several places with no null check. transName and PAN are
 * written only while empty, so they keep their first value across calls, and this class never
 * resets them.
 */
public class WorldPay implements OnReceiverListener {
    /** Original callback */
    OnReceiverListener originalCallback = null;

    /** Current IDT_Device object */
    IDT_Device device = null;

    /** Current wrapper object */
    WorldPayData currentData = null;

    /** Indicates that the data coming from CTLS reader */
    boolean isCTLS = false;

    /** Transaction name */
    String transName = "";

    /** PAN value */
    String PAN = "";

    /** First AC EMV data */
    IDTEMVData firstACData = null;

    /**
     * Handles ctls events
     *
     * @param event the event
     * @param data1 first data field specific to the event
     * @param data2 second data field specific to the event
     */
    @Override
    public void ctlsEvent(byte event, byte data1, byte data2) {
        UMLog.i("ctlsEvent ", "event " + event);

        // Events are always logged, but they are forwarded only when a wrapped listener is
        // present.
        if(originalCallback != null)
        {
            originalCallback.ctlsEvent(event, data1, data2);
        }
    }

    /**
     * Moves a masked-data tag to a separate DFEF tag, so that storing masked values leaves the
     * clear value under the original tag in place. The match ignores case, so "5a" gives "DFEF5B";
     * any tag outside the six listed comes back unchanged.
     */
    public String maskTagToKBTag(String tag)
    {
        if(tag.toUpperCase().equals("57"))
            return "DFEF5D";
        if(tag.toUpperCase().equals("56"))
            return "DFEF5C";
        if(tag.toUpperCase().equals("5A"))
            return "DFEF5B";
        if(tag.toUpperCase().equals("9F6B"))
            return "DFEF5E";
        if(tag.toUpperCase().equals("FFEE13"))
            return "DFEF5F";
        if(tag.toUpperCase().equals("FFEE14"))
            return "DFEF60";
        return tag;
    }

    /**
     * Method to create KB style card data.
     *
     * @param msrData - msr data
     * @param emvData - emv data
     *
     * @return - card data (in KB format)
     */
    public String createQCKB(byte[] msrData, IDTEMVData emvData)
    {
        // These static flags are raised on every call before any branch, so they are set even when
        // the method later returns null.
        IDT_Device.readyForCardSwipe = true;
        IDT_Device.readyForNextCommand = true;

        // Magnetic-stripe bytes take priority: the EMV argument is ignored, the msrToKB result is
        // returned uppercased, and currentData is not touched.
        if(msrData != null)
        {
            return msrToKB(msrData).toUpperCase();
        }

        StringBuilder list = new StringBuilder();
        // Each tag in this list is emitted in this order. For contact reads, the concatenated list
        // is also the request sent to the device.
        String[] tagList = {
                "DFEE25",
                "DFEE26",
                "DFEE12",
                "4F",
                "50",
                "DFEF5D",
                "57",
                "DFEF5B",
                "5A",
                "82",
                "84",
                "87",
                "8A",
                "95",
                "9A",
                "9B",
                "9C",
                "5F24",
                "5F2A",
                "5F30",
                "5F34",
                "9F02",
                "9F03",
                "9F06",
                "9F07",
                "9F08",
                "9F09",
                "9F11",
                "9F0D",
                "9F0E",
                "9F0F",
                "9F12",
                "9F1A",
                "9F1E",
                "9F21",
                "9F33",
                "9F34",
                "9F35",
                "9F36",
                "9F37",
                "9F38",
                "9F39",
                "9F3C",
                "9F40",
                "9F41",
                "9F53",
                "9F6E",
                "9F7C",
                "5F20",
                "5F28",
                "5F2D",
                "5F56",
                "DFEE23",
                "FFEE01",
                "9F26",
                "9F27",
                "9F10",
                "DFEF4C",
                "DFEF4D",
                "DFEF57",
                "FFEE12",
        };

        // Compared with the contact list, the contactless list drops DFEE25, DFEE23, FFEE01,
        // DFEF57 and FFEE12, moves 9F03 to the end, and adds 9F42 and DF8115.
        if(isCTLS)
        {
            tagList = new String[] {
                    "DFEE26",
                    "DFEE12",
                    "4F",
                    "50",
                    "DFEF5D",
                    "57",
                    "DFEF5B",
                    "5A",
                    "82",
                    "84",
                    "87",
                    "8A",
                    "95",
                    "9A",
                    "9B",
                    "9C",
                    "5F24",
                    "5F2A",
                    "5F30",
                    "5F34",
                    "9F02",
                    "9F06",
                    "9F07",
                    "9F08",
                    "9F09",
                    "9F11",
                    "9F0D",
                    "9F0E",
                    "9F0F",
                    "9F12",
                    "9F1A",
                    "9F1E",
                    "9F21",
                    "9F33",
                    "9F34",
                    "9F35",
                    "9F36",
                    "9F37",
                    "9F38",
                    "9F39",
                    "9F3C",
                    "9F40",
                    "9F41",
                    "9F53",
                    "9F6E",
                    "9F7C",
                    "5F20",
                    "5F28",
                    "5F2D",
                    "5F56",
                    "9F26",
                    "9F27",
                    "9F10",
                    "DFEF4C",
                    "DFEF4D",
                    "9F42",
                    "DF8115",
                    "9F03",
            };
        }

        // Tag names are joined with no separator, for example "DFEE25DFEE26...", and only the
        // device request uses this text.
        for(String t : tagList)
        {
            list.append(t);
        }

        // tags, masked and encrypted are the working maps that later steps edit in place. The emv*
        // maps hold the caller's data and are used only to fill gaps.
        Map<String, byte[]> tags = null;
        Map<String, byte[]> masked = null;
        Map<String, byte[]> encrypted = null;
        Map<String, byte[]> emvTags = null;
        Map<String, byte[]> emvMasked = null;
        Map<String, byte[]> emvEncrypted = null;
        Map<String, byte[]> firstACUnencrypted = null;
        // Holds the encrypted track-2 value from a contactless read, so it can replace the clear
        // 57 value in currentData.emvDataTrack2.
        String enc57 = "";

        // When present, these first-AC values override 9F10 and 9F26 in the output loop.
        if(firstACData != null && firstACData.unencryptedTags != null)
        {
            firstACUnencrypted = firstACData.unencryptedTags;
        }

        // Contactless reads that come with EMV data use that data as given. Every other case asks
        // the device for the tag list, including a contactless read without EMV data.
        if(emvData != null && isCTLS)
        {
            UMLog.i("WorldPay emvData != null && ", "isCTLS");

            // These are references to the caller's own maps, so the puts and removes below also
            // change the contents of emvData.
            tags = emvData.unencryptedTags;
            masked = emvData.maskedTags;
            encrypted = emvData.encryptedTags;

            if(encrypted != null && encrypted.containsKey("57"))
            {
                UMLog.i("enc 57 ", Common.getHexStringFromBytes(encrypted.get("57")));
                enc57 = Common.getHexStringFromBytes(encrypted.get("57"));
            }

            if(emvData.msr_cardData == null)
            {
                UMLog.i("emvData.msr_cardData == null", "isCTLS");
            }
            else
            {
                UMLog.i("emvData.msr_cardData ", Common.getHexStringFromBytes(emvData.msr_cardData.cardData));
            }

        }
        else
        {
            UMLog.i("WorldPay emvData == null || ", "!isCTLS");
            byte[] e = Common.getByteArray(list.toString());
            Map<String, Map<String, byte[]>> obj1 = new HashMap<String, Map<String, byte[]>>();

            // Any non-zero result makes the method return null. Otherwise it reads the "tags",
            // "masked" and "encrypted" entries the call leaves in obj1.
            int r1 = device.emv_retrieveTransactionResult(e, obj1);

            if(r1 != 0)
            {
                return null;
            }

            tags = obj1.get("tags");
            masked = obj1.get("masked");
            encrypted = obj1.get("encrypted");

            //Overload with emvData param
            if(emvData != null)
            {
                // Caller data only fills gaps. A value from emvData replaces a retrieved one only
                // when the retrieved value has zero length, and keys the device did not return are
                // never added.
                emvTags = emvData.unencryptedTags;
                emvMasked = emvData.maskedTags;
                emvEncrypted = emvData.encryptedTags;

                //Replace tag if its current value is empty
                if( emvTags != null && emvTags.size() > 0 )
                {
                    for (Map.Entry<String, byte[]> entry : emvTags.entrySet())
                    {
                        if( tags.containsKey(entry.getKey()) )
                        {
                            if(tags.get(entry.getKey()).length == 0)
                            {
                                tags.remove(entry.getKey());
                                tags.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }

                //Replace tag if its current value is empty
                if( emvMasked != null && emvMasked.size() > 0 )
                {
                    for (Map.Entry<String, byte[]> entry : emvMasked.entrySet())
                    {
                        if( masked.containsKey(entry.getKey()) )
                        {
                            if(masked.get(entry.getKey()).length == 0)
                            {
                                masked.remove(entry.getKey());
                                masked.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }

                //Replace tag if its current value is empty
                if(emvEncrypted != null &&  emvEncrypted.size() > 0 )
                {
                    for (Map.Entry<String, byte[]> entry : emvEncrypted.entrySet())
                    {
                        if( encrypted.containsKey(entry.getKey()) )
                        {
                            if(encrypted.get(entry.getKey()).length == 0)
                            {
                                encrypted.remove(entry.getKey());
                                encrypted.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }

        // tags is null when emvData had no unencrypted map or obj1 had no "tags" entry, and in
        // that case no output is produced.
        if(tags == null)
        {
            return null;
        }

        if(tags.containsKey("FF8106"))
        {
            // FF8106 is a container. Its inner clear tags overwrite any top-level entries with the
            // same name.
            Map<String, Map<String, byte[]>> obj1 = Common.processTLV(tags.get("FF8106"));

            if(obj1.containsKey("tags"))
            {
                Map<String, byte[]> e1 = obj1.get("tags");
                for (Map.Entry<String, byte[]> entry : e1.entrySet())
                {
                    if(tags.containsKey(entry.getKey()))
                    {
                        tags.remove(entry.getKey());
                    }
                    tags.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if(tags.containsKey("FF8105"))
        {
            // FF8105 is unpacked the same way, and its clear tags always overwrite. For
            // contactless reads only, its encrypted tags also go straight into tags, and its
            // masked tags go in under their mapped DFEF names.
            Map<String, Map<String, byte[]>> hashTLV = Common.processTLV(tags.get("FF8105"));

            if(hashTLV.containsKey("tags"))
            {
                Map<String, byte[]> hashTags = hashTLV.get("tags");
                for (Map.Entry<String, byte[]> entry : hashTags.entrySet())
                {
                    if(tags.containsKey(entry.getKey()))
                    {
                        tags.remove(entry.getKey());
                    }

                    tags.put(entry.getKey(), entry.getValue());
                }
            }

            if(isCTLS)
            {
                if(hashTLV.containsKey("encrypted"))
                {
                    Map<String, byte[]> hashTags = hashTLV.get("encrypted");
                    for (Map.Entry<String, byte[]> entry : hashTags.entrySet())
                    {
                        if(tags.containsKey(entry.getKey()))
                        {
                            tags.remove(entry.getKey());
                        }
                        tags.put(entry.getKey(), entry.getValue());
                    }
                }

                if(hashTLV.containsKey("masked"))
                {
                    Map<String, byte[]> hashTags = hashTLV.get("masked");
                    for (Map.Entry<String, byte[]> entry : hashTags.entrySet())
                    {
                        String key = entry.getKey();
                        byte[] value = entry.getValue();
                        String kbKey = maskTagToKBTag(key);

                        if(tags.containsKey(kbKey))
                        {
                            tags.remove(kbKey);
                        }

                        tags.put(kbKey, value);
                    }
                }
            }

            // From here on, masked and encrypted come only from FF8105 and replace what earlier
            // steps found. If an entry is missing, the map becomes null and its overlay below is
            // skipped.
            masked = hashTLV.get("masked");
            encrypted = hashTLV.get("encrypted");
        }

        // Contactless reads fill gaps from the reader in three stages: application data for the
        // AID, then the configuration group that data names, then terminal data. At each stage a
        // value is added when its tag is absent or empty; a non-empty value already present is
        // kept.
        if(isCTLS)
        {
            Map<String, byte[]> unencryptedTags = null;
            ResDataStruct objRes = new ResDataStruct();

            if(tags.containsKey("84") || tags.containsKey("4F"))
            {
                byte[] aid = null;
                String outAID = "";

                // Tag 84 is preferred over 4F when both are present.
                if(tags.containsKey("84"))
                {
                    aid = tags.get("84");
                }
                else
                {
                    aid = tags.get("4F");
                }

                if(aid != null && aid.length > 0)
                {
                    outAID = Common.getHexStringFromBytes(aid);
                    // objRes is reused for all three device queries. Success is judged only by
                    // whether resData is non-empty.
                    device.ctls_retrieveApplicationData(outAID, objRes);

                    if(objRes.resData != null && objRes.resData.length > 0)
                    {
                        unencryptedTags = Common.processTLVUnencrypted(objRes.resData);

                        if(unencryptedTags != null && unencryptedTags.size() > 0)
                        {
                            byte[] getVal = null;

                            // FFE4 takes precedence over DFEE2D as the group number, and the group
                            // is queried only when the value is exactly one byte long.
                            if(unencryptedTags.containsKey("FFE4"))
                            {
                                getVal = unencryptedTags.get("FFE4");
                            }
                            else if(unencryptedTags.containsKey("DFEE2D"))
                            {
                                getVal = unencryptedTags.get("DFEE2D");
                            }

                            unencryptedTags = null;

                            if( getVal != null && getVal.length == 1 )
                            {
                                device.ctls_getConfigurationGroup(getVal[0], objRes);

                                if(objRes.resData != null && objRes.resData.length > 0)
                                {
                                    unencryptedTags = Common.processTLVUnencrypted(objRes.resData);

                                    if(unencryptedTags != null && unencryptedTags.size() > 0)
                                    {
                                        for (Map.Entry<String, byte[]> entry : unencryptedTags.entrySet())
                                        {
                                            if( !tags.containsKey(entry.getKey()) )
                                            {
                                                tags.put(entry.getKey(), entry.getValue());
                                            }
                                            else
                                            {
                                                if(tags.get(entry.getKey()).length == 0)
                                                {
                                                    tags.remove(entry.getKey());
                                                    tags.put(entry.getKey(), entry.getValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Terminal tags
            device.ctls_retrieveTerminalData(objRes);
            // This stage runs for every contactless read, whether or not an AID was found.
            if(objRes.resData != null && objRes.resData.length > 0)
            {
                unencryptedTags = Common.processTLVUnencrypted(objRes.resData);

                if(unencryptedTags != null && unencryptedTags.size() > 0)
                {
                    for (Map.Entry<String, byte[]> entry : unencryptedTags.entrySet())
                    {
                        if( !tags.containsKey(entry.getKey()) )
                        {
                            tags.put(entry.getKey(), entry.getValue());
                        }
                        else
                        {
                            if(tags.get(entry.getKey()).length == 0)
                            {
                                tags.remove(entry.getKey());
                                tags.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }

        // A DFEE23 value longer than ten bytes that starts with 0x02 and ends with 0x03 is treated
        // as fallback swipe data. The msrToKB result is returned as is, not uppercased, and the
        // overlays and currentData updates below are skipped.
        if(tags.containsKey("DFEE23") == true)
        {
            byte[] fTrack = tags.get("DFEE23");

            if(fTrack != null && fTrack.length > 10 )
            {
                if(fTrack[0] == 2 && fTrack[fTrack.length - 1] == 3)
                {
                    //This will add track 1 & 2 from Fallback
                    return msrToKB(fTrack);
                }
            }
        }

        //Add encrypted tag values to tag list
        if( encrypted != null && encrypted.size() > 0 )
        {
            for (Map.Entry<String, byte[]> entry : encrypted.entrySet())
            {
                String key = entry.getKey();
                byte[] value = entry.getValue();

                // When an encrypted FFEE13 is present, the DFEF4D value currently in tags is
                // stored as hex in currentData.emvDataTrack1.
                if( key.equals("FFEE13") )
                {
                    if( tags.containsKey("DFEF4D") )
                    {
                        currentData.emvDataTrack1 = Common.getHexStringFromBytes(tags.get("DFEF4D"));
                    }
                }

                // Encrypted values replace clear ones under the same tag, so the output carries
                // the encrypted form.
                if(tags.containsKey(key))
                {
                    tags.remove(key);
                }

                tags.put(key, value);
            }
        }

        //Add masked tag values to tag list
        if(masked != null && masked.size() > 0)
        {
            for (Map.Entry<String, byte[]> entry : masked.entrySet())
            {
                String key = entry.getKey();
                byte[] value = entry.getValue();

                // Mapped names keep masked values beside the clear ones; for example, masked 5A
                // lands in DFEF5B while 5A keeps its own value.
                String kbKey = maskTagToKBTag(key);

                if(tags.containsKey(kbKey))
                {
                    tags.remove(kbKey);
                }

                tags.put(kbKey, value);
            }
        }

        //Rest of tags...
        StringBuilder res = new StringBuilder();
        // For contactless reads, ctlsTags starts as every key in tags. The loop removes each
        // listed tag, leaving only the extras that are appended after the fixed list.
        ArrayList<String> ctlsTags = new ArrayList<String>();
        if(isCTLS)
        {
            for (Map.Entry<String, byte[]> entry : tags.entrySet())
            {
                ctlsTags.add(entry.getKey());
            }
        }

        for(String t : tagList) {
            if (ctlsTags.contains(t)) {
                ctlsTags.remove(t);
            }

            // A listed tag missing from the map counts as an empty value.
            String val = "";

            if (tags.containsKey(t)) {
                byte[] d = tags.get(t);
                val = Common.getHexStringFromBytes(d);
            }

            // Empty DFEE25 or DFEE26 get a fixed default entry. This bypasses all other handling
            // for them, including the contactless rule that skips empty tags.
            if (val.length() == 0 && t.toUpperCase().equals("DFEE25")) {
                res.append("DFEE25020203");
            } else if (val.length() == 0 && t.toUpperCase().equals("DFEE26")) {
                res.append("DFEE26022000");
            } else {
                // A non-empty DFEE12 becomes the lowercase KSN. When DFEE12 is empty, the FFEE12
                // value is used instead, so FFEE12 bytes 0A 1B give "0a1b"; with neither present
                // the KSN becomes "".
                if (val.length() > 0 && t.toUpperCase().equals("DFEE12")) {
                    currentData.emvDataKSN = (val.toLowerCase());
                } else if (val.length() == 0 && t.toUpperCase().equals("DFEE12")) {
                    if (tags.containsKey("FFEE12")) {
                        byte[] d = tags.get("FFEE12");
                        val = Common.getHexStringFromBytes(d);
                    }
                    currentData.emvDataKSN = (val.toLowerCase());
                } else if (val.length() > 0 && t.equals("9F10") && firstACUnencrypted != null
                        && firstACUnencrypted.containsKey("9F10")) {
                    // 9F10 and 9F26 are taken from first-AC data only when the current value is
                    // non-empty and the first-AC map has the tag. An empty current value stays
                    // empty.
                    val = Common.getHexStringFromBytes(firstACUnencrypted.get("9F10"));
                } else if (val.length() > 0 && t.equals("9F26") && firstACUnencrypted != null
                        && firstACUnencrypted.containsKey("9F26")) {
                    val = Common.getHexStringFromBytes(firstACUnencrypted.get("9F26"));
                } else if (val.length() == 0 && t.equals("57")) {
                    // An empty 57 is rebuilt from a slice of DFEF4D. The first two bytes of DFEF4C
                    // give the offset and length of that slice.
                    byte[] p = null;

                    if (tags.containsKey("DFEF4C")) {
                        p = tags.get("DFEF4C");
                    }
                    if (p != null && p.length > 1) {
                        // Offset and length are padded up to a multiple of 8
                        int remain = (p[0] % 8);
                        int spt = (8 - remain);
                        if (spt == 8) {
                            spt = 0;
                        }

                        int remain2 = (p[1] % 8);
                        int spt2 = (8 - remain2);
                        if (spt2 == 8) {
                            spt2 = 0;
                        }

                        // Example: p[0]=10 gives remain 2 and spt 6, so offset is 16; p[0]=8 gives
                        // spt 8, which is reset to 0, so offset is 8. p[1]=19 gives remain 3 and
                        // spt2 5, so len is 24.
                        int offset = p[0] + spt;
                        int len = p[1] + spt2;

                        if (tags.containsKey("DFEF4D")) {
                            p = tags.get("DFEF4D");
                        } else {
                            p = null;
                        }
                        // The copy happens only when DFEF4D covers the padded range; otherwise val
                        // stays empty. In that case a contact read emits 57 with length 00, and a
                        // contactless read emits nothing for it.
                        if (p != null && p.length >= offset + len) {
                            byte[] pan = new byte[len];
                            System.arraycopy(p, offset, pan, 0, len);
                            val = Common.getHexStringFromBytes(pan);

                            // The rebuilt value becomes track 2 only if no track 2 was set
                            // earlier.
                            if (currentData.emvDataTrack2 == null || currentData.emvDataTrack2.length() == 0) {
                                currentData.emvDataTrack2 = val.toLowerCase();
                            }
                            UMLog.i("WorldPay currentData.emvDataTrack2 1", currentData.emvDataTrack2);
                        }
                    }
                } else if (transName.length() == 0 && val.length() > 0 && (t.equals("5F20") || t.equals("50"))) {

                    // 50 comes before 5F20 in both lists, so 50 sets transName when both are
                    // non-empty. The hex value is turned back into bytes and then into text.
                    transName = Common.getAsciiFromByte(Common.getBytesFromHexString(val));

                } else if (PAN.length() == 0 && val.length() > 0 && t.equals("DFEF5B")) {
                    PAN = val;
                } else if (PAN.length() == 0 && val.length() > 0 && t.equals("DFEF5D")) {
                    // DFEF5D is reached before DFEF5B in both lists, so PAN comes from here when
                    // both are present. The hex text is cut before the first 'D', so "1234D5678"
                    // gives "1234".
                    PAN = val.substring(0, val.indexOf('D'));
                }

                // An empty DFEF57 is filled with the firmware version text as hex, but only when
                // the query returns 0. DFEF57 is only in the contact list.
                if (val.length() == 0 && t.toUpperCase().equals("DFEF57")) {
                    StringBuilder v = new StringBuilder();
                    int r = device.device_getFirmwareVersion(v);
                    if (r == 0) {
                        byte b[] = v.toString().getBytes();
                        val = Common.getHexStringFromBytes(b);
                    }
                }

                byte[] lv = {0};
                int len1 = 0;

                if (val.length() > 0) {
                    // len1 is a byte count, at two hex characters per byte. It is written as a BER
                    // length: 5 gives 05, 200 gives 81C8, and 300 gives 82012C.
                    len1 = (val.length() / 2);
                }

                if (len1 < 0x80) {
                    lv = new byte[1];
                    lv[0] = (byte) (len1 & 0xFF);
                } else if (len1 < 0x100) {
                    lv = new byte[2];
                    lv[0] = (byte) 0x81;
                    lv[1] = (byte) (len1 & 0xFF);
                } else {
                    lv = new byte[3];
                    lv[0] = (byte) 0x82;
                    lv[1] = (byte) ((len1 >> 8) & 0xFF);
                    lv[2] = (byte) (len1 & 0xFF);
                }

                // FFEE12 is never emitted, although its value may already have served as the KSN
                // fallback above.
                if (t.equals("FFEE12")) {
                    //Skip the KSN tag
                    continue;
                }

                //57 handling (track 2)
                else if (t.equals("57") && isCTLS)
                {
                    // For contactless reads, 57 never goes into the output string. It is stored as
                    // currentData.emvDataTrack2 instead, and the encrypted value in enc57 is
                    // preferred when one was captured.
                    if( currentData == null )
                    {
                        //do nothing
                    }
                    else if( val != null && val.length() > 0 )
                    {
                        if( enc57.length() > 0 )
                        {
                            UMLog.i("val = enc57", enc57);
                            val = enc57;
                        }
                        currentData.emvDataTrack2 = val.toLowerCase();
                        UMLog.i("WorldPay currentData.emvDataTrack2 2", currentData.emvDataTrack2);
                    }
                }
                else if (isCTLS)
                {
                    // Contactless output omits empty tags. lv[0] is zero only for a zero length,
                    // because longer forms start with 0x81 or 0x82.
                    if (lv.length > 0 && lv[0] != 0)
                    {
                        res.append(t + Common.getHexStringFromBytes(lv) + val);
                    }
                }
                else
                {
                    // Contact output keeps every listed tag except FFEE12, and empty ones are
                    // written with length 00.
                    res.append(t + Common.getHexStringFromBytes(lv) + val);
                }
            }
        }

        if(isCTLS)
        {
            if(ctlsTags.size() > 0)
            {
                for(String t : ctlsTags)
                {
                    // Extra contactless tags are added only when their names do not start with FF
                    // or DF. Their length comes from the raw byte count, encoded the same way as
                    // above.
                    if( tags.containsKey(t) && !t.toUpperCase().startsWith("FF") && !t.toUpperCase().startsWith("DF") )
                    {
                        byte[] d = tags.get(t);
                        byte[] lv = {0};
                        int len1 = 0;
                        if(d.length > 0)
                        {
                            len1 = d.length;
                        }
                        if (len1 < 0x80)
                        {
                            lv = new byte[1];
                            lv[0] = (byte) (len1 & 0xFF);
                        }
                        else if (len1 < 0x100)
                        {
                            lv = new byte[2];
                            lv[0] = (byte) 0x81;
                            lv[1] = (byte) (len1 & 0xFF);
                        }
                        else
                        {
                            lv = new byte[3];
                            lv[0] = (byte) 0x82;
                            lv[1] = (byte) ((len1 >> 8) & 0xFF);
                            lv[2] = (byte) (len1 & 0xFF);
                        }
                        res.append(t + Common.getHexStringFromBytes(lv) + Common.getHexStringFromBytes(d));
                    }
                }
            }

            //Base64
            byte[] value = Common.getByteArray(res.toString().toUpperCase());

            // The uppercase hex is turned back into bytes and Base64-encoded. Flag 0 lets Android
            // insert line breaks, which are removed next so the stored result is a single line.
            String result = Base64.encodeToString(value, 0);
            result = result.replace("\r", "");
            result = result.replace("\n", "");
            currentData.emvData = result;
            return result;
        }
        else
        {
            // Contact output is the plain uppercase hex text, stored in currentData.cardData and
            // returned.
            currentData.cardData = res.toString().toUpperCase();
            return res.toString().toUpperCase();
        }
    }

    /**
     * Adds all bytes into a single byte, so the total wraps modulo 256: 01 02 FF sum to 0x102,
     * which gives 0x02. The input must yield at least one byte, because buffer[0] is read first.
     */
    public String getSUM(String input)
    {
        byte[] buffer = Common.getByteArray(input);
        byte chksum = buffer[0];
        int c;

        for ( c = 1; c < buffer.length; c++) {
            chksum += buffer[c];
        }

        byte[] ret = {chksum};
        return Common.getHexStringFromBytes(ret);
    }

    /**
     * XORs all bytes together, so 01 02 03 gives 0x00 and 0F F0 gives 0xFF. As with getSUM, the
     * input must yield at least one byte.
     */
    public String getLRC(String input)
    {
        byte[] buffer = Common.getByteArray(input);
        byte chksum = buffer[0];
        int c;

        for ( c = 1; c < buffer.length; c++) {
            chksum ^= buffer[c];
        }

        byte[] ret = {chksum};
        return Common.getHexStringFromBytes(ret);
    }


}
