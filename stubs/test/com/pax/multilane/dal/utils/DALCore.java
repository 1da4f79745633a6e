package com.pax.multilane.dal.utils;

/**
 * Stand-in for the terminal maker's packed DAL implementation that Utils.loadDalDex unpacks
 * (line0 .. line(count-1) as hex, checked against MD5). It packs nothing: count 0, and MD5 is the
 * digest of zero bytes, so the code's own loading writes an empty file, and the class loader it
 * builds over that file finds the stand-in com.pax.multilane.dal.impl.DALManager through its
 * parent, the app's class loader.
 */
public class DALCore {
    public int count = 0;
    public String MD5 = "D41D8CD98F00B204E9800998ECF8427E";
}
