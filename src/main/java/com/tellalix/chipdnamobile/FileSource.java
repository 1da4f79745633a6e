/*
 * Contract for a source that lists entry names and files and gives its name for logs.
 */
package com.tellalix.chipdnamobile;

import java.io.File;
import java.util.ArrayList;

interface FileSource {

    ArrayList<String> getEntryNames();
    ArrayList<File> getFiles();
    String getFileName();
    File getFile();
    String getLogName();

}
