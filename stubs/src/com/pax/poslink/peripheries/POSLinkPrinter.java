// Stand-in for the terminal SDK's receipt printer (the SDK is served by no registry): the paper is
// the file -Dposlink.paper (default target/pax-paper.txt); each print adds its text to it.
package com.pax.poslink.peripheries;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class POSLinkPrinter {
    private POSLinkPrinter() {
    }

    public static POSLinkPrinter getPOSLinkPrinter(Context context) {
        return new POSLinkPrinter();
    }

    public ProcessResult print(String text) {
        try (Writer paper = new FileWriter(System.getProperty("poslink.paper", "target/pax-paper.txt"), StandardCharsets.UTF_8, true)) {
            paper.write(text.endsWith("\n") ? text : text + "\n");
        } catch (IOException e) {
            return new ProcessResult("000001", "PRINTER ERROR: " + e.getMessage());
        }
        return new ProcessResult("000000", "PRINTED " + text.split("\n").length + " LINES");
    }
}
