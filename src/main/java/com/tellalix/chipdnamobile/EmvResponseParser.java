/*
 * Turns device responses, held as lists of Integer byte values, into tag maps, a date, a number or
 * ICC tag lists using TlvCodec. Most methods skip the first four entries, read TLVs from there to
 * the end, and treat the first TLV's value as a template whose inner tags are mapped by hex name,
 * such as "9a", "9f21" or "c1". The ICC tag methods instead read a BER length at index 5 and hand
 * the entries after it to TlvCodec.parseTags. All methods are static and keep no state, and
 * response is only read.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import timber.log.Timber;

class EmvResponseParser
{
    static Hashtable<String, ArrayList<Integer>> parseTemplateTags(ArrayList<Integer> response)
    {
        // tags.get(0) needs at least one TLV after the four skipped entries; with none,
        // ArrayList.get throws IndexOutOfBoundsException.
        ArrayList<TlvCodec.TlvEntry> tags = TlvCodec.parseTlvs(response, 4, response.size());
        ArrayList<Integer> templateTags = tags.get(0).getValue();
        return TlvCodec.parseTagTable(templateTags, 0, templateTags.size());
    }

    static Hashtable<String, ArrayList<Integer>> parseTemplates(ArrayList<Integer> response)
    {
        Hashtable<String, ArrayList<Integer>> templateTags = new Hashtable<>();

        ArrayList<TlvCodec.TlvEntry> tags = TlvCodec.parseTlvs(response, 4, response.size());
        if(tags.isEmpty()) return new Hashtable<>();

        // With several top-level TLVs the response is read again from index 6, two entries further
        // in, and each TLV found there goes into the map under its own tag, a later duplicate
        // overwriting an earlier one.
        if(tags.size() > 1)
        {
            ArrayList<TlvCodec.TlvEntry> tagValues = TlvCodec.parseTlvs(response, 6, response.size());
            for(TlvCodec.TlvEntry tag : tagValues)
            {
                templateTags.put(tag.getTag(), tag.getValue());
            }
        }
        else
        {
            // With a single TLV its value is the template, and its inner tags become the map.
            ArrayList<Integer> templateList = tags.get(0).getValue();
            templateTags = TlvCodec.parseTagTable(templateList, 0, templateList.size());
        }
        return templateTags;
    }

    static Date parseDateTime(ArrayList<Integer> response)
    {
        //response is readonly
        Hashtable<String, ArrayList<Integer>> templateTags = new Hashtable<>();
        ArrayList<TlvCodec.TlvEntry> tags = TlvCodec.parseTlvs(response, 4, response.size());
        Date date = null;
        if(tags.isEmpty() == false)
        {
            ArrayList<Integer> templateList = tags.get(0).getValue();
            templateTags = TlvCodec.parseTagTable(templateList, 0, templateList.size());
            ArrayList<Integer> yearList = templateTags.get("9a");
            // The "9a" bytes are rendered as hex text behind a "20" prefix and the "9f21" bytes
            // are appended, so the joined text must fit yyyyMMddHHmmss: six digits from each tag.
            String year = "20" + TlvCodec.integersToHex(yearList, yearList.size());
            ArrayList<Integer> hmsList = templateTags.get("9f21");
            String hms = TlvCodec.integersToHex(hmsList, hmsList.size());
            String dateStr = year + hms;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try
            {
                date = dateFormat.parse(dateStr);
                return date;
            }
            catch(ParseException e)
            {
                // Text that does not parse is logged, and the method returns null, the same result
                // as an empty response.
                Timber.w(e,"Communication error in getDateTime Response.");
            }
        }
        return date;
    }

    static long parseLongValue(ArrayList<Integer> response)
    {
        ArrayList<TlvCodec.TlvEntry> tags = TlvCodec.parseTlvs(response, 4, response.size());
        ArrayList<Integer> templateTags = tags.get(0).getValue();
        Hashtable<String, ArrayList<Integer>> templateTagsList = TlvCodec.parseTagTable(templateTags, 0, templateTags.size());
        ArrayList<Integer> c1TagsList = templateTagsList.get("c1");
        long cardTypeLong = 0;
        for(int i = 0; i < c1TagsList.size(); i++)
        {
            // Bytes fold big-endian: c1 = [0x01, 0x02] gives (0 << 8) + 1 = 1, then (1 << 8) + 2 =
            // 258. The & 0xFF keeps only the low byte of each entry, and past eight bytes the
            // earliest ones shift out of the long.
            cardTypeLong = (cardTypeLong << 8) + (c1TagsList.get(i) & 0xFF);
        }
        return cardTypeLong;
    }

    static ArrayList<ICCTag> parseIccTags(ArrayList<Integer> response)
    {
        // getLength is the number of entries the BER length occupies at index 5 and getValue the
        // length it encodes; a one-entry length of 32 puts the tags at index 6.
        TlvCodec.BerLength berLength = TlvCodec.readBerLength(response, 5);
        final int tagIndex = 5 + berLength.getLength();
        final int dataLength = berLength.getValue();
        // This overload passes the data length itself, while the overload below passes an end
        // offset.
        return TlvCodec.parseTags(response, tagIndex, dataLength);
    }

    static ArrayList<ICCTag> parseIccTags(ArrayList<Integer> response, Hashtable<String, ArrayList<Integer>> templateTags)
    {
        TlvCodec.BerLength berLength = TlvCodec.readBerLength(response, 5);
        int tagOffset = 5 + berLength.getLength();
        // dataOffset is the end of the tag data, not its size: with the one-entry length of 32
        // above it is 5 + 1 + 32 = 38. The caller's templateTags table goes along to parseTags.
        int dataOffset = 5 + berLength.getLength() + berLength.getValue();
        return TlvCodec.parseTags(response, tagOffset, dataOffset, templateTags);
    }

    static Integer parseC1Byte(ArrayList<Integer> response)
    {//Special C1 Tag
        ArrayList<TlvCodec.TlvEntry> tags = TlvCodec.parseTlvs(response, 4, response.size());

        ArrayList<Integer> templateTags = tags.get(0).getValue();
        Hashtable<String, ArrayList<Integer>> templateTagsList = TlvCodec.parseTagTable(templateTags, 0, templateTags.size());
        ArrayList<Integer> result = templateTagsList.get("c1");
        // Only the first byte of the "c1" value is returned and any further bytes are ignored,
        // unlike parseLongValue, which folds them all.
        return result.get(0);
    }
}
