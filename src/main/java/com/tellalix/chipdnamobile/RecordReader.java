/*
 * Reads delimited records from a character stream, one String array per readNext call, using comma
 * and double quote by default. readLine skips the configured header lines once, on first use, and
 * marks the end of input. parseLine splits on the separator outside quotes and treats a doubled
 * quote inside quotes as one literal quote. While a quoted field is still open, it keeps pulling
 * further lines and joins them with a newline.
 */
package com.tellalix.chipdnamobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

class RecordReader {
    static final char DEFAULT_SEPARATOR = ',';
    static final char DEFAULT_QUOTE = '"';
    static final int DEFAULT_SKIP_LINES = 0;

    private BufferedReader reader;
    private boolean hasMoreLines = true;
    private char separator;
    private char quote;
    private int linesToSkip;
    private boolean headerSkipped;

    RecordReader(Reader _r) {
        this(_r, DEFAULT_SEPARATOR, DEFAULT_QUOTE, DEFAULT_SKIP_LINES);
    }

    RecordReader(Reader _r, char _separator, char _quote, int _skipLines) {
        reader = new BufferedReader(_r);
        separator = _separator;
        quote = _quote;
        linesToSkip = _skipLines;
    }

    String[] readNext() throws IOException {
        String nextLine = readLine();
        // hasMoreLines is updated inside readLine, so it must be checked after that call; at end
        // of input this returns null.
        return hasMoreLines ? parseLine(nextLine) : null;
    }

    private String readLine() throws IOException {
        if (!headerSkipped) {
            for (int i = 0; i < linesToSkip; i++) {
                reader.readLine();
            }
            headerSkipped = true;
        }

        String nextLine = reader.readLine();
        if (nextLine == null) {
            hasMoreLines = false;
        }

        return hasMoreLines ? nextLine : null;
    }

    private String[] parseLine(String _line) throws IOException {
        if (_line == null) {
            return null;
        } else {
            List tokensOnThisLine = new ArrayList();
            StringBuffer sb = new StringBuffer();
            boolean inQuotes = false;
            do {
                if (inQuotes) {
                    sb.append("\n");

                    // An open quote continues the field on the next physical line; if input ends
                    // first, the text gathered so far becomes the last field.
                    _line = readLine();
                    if (_line == null) {
                        break;
                    }
                }

                for(int i = 0; i < _line.length(); ++i) {
                    char c = _line.charAt(i);
                    if (c == quote) {
                        // Inside quotes, a""b yields a"b: the second quote is appended and
                        // skipped.
                        if (inQuotes && _line.length() > i + 1 && _line.charAt(i + 1) == quote) {
                            sb.append(_line.charAt(i + 1));
                            ++i;
                        } else {
                            inQuotes = !inQuotes;
                            // A quote past index 2 with no separator on either side is kept as
                            // text. For example, ab,cd"e"f gives the fields ab and cd"e"f.
                            if (i > 2 && _line.charAt(i - 1) != separator && _line.length() > i + 1 && _line.charAt(i + 1) != separator) {
                                sb.append(c);
                            }
                        }
                    } else if (c == separator && !inQuotes) {
                        tokensOnThisLine.add(sb.toString());
                        sb = new StringBuffer();
                    } else {
                        sb.append(c);
                    }
                }
            } while(inQuotes);

            // The last field has no trailing separator, so it is added after the loop; an empty
            // line yields one empty field.
            tokensOnThisLine.add(sb.toString());
            return (String[]) tokensOnThisLine.toArray(new String[0]);
        }
    }

    void close() throws IOException {
        reader.close();
    }
}
