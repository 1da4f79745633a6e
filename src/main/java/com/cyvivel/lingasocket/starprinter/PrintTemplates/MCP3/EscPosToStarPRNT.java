/*
 * Translates an ESC/POS command string into StarPRNT printer bytes by scanning it one character at
 * a time. Plain characters collect in a text buffer that is flushed before every line feed,
 * command and the document end, so text and commands keep their order. ESC and GS sequences go to
 * two dispatchers, which return the index just past the sequence and forward the ones they
 * recognise to a Star command builder. Width, height and bold are tracked so that repeated
 * settings emit nothing. Each convert call uses a fresh instance, so this state never carries over
 * between documents.
 */
package com.cyvivel.lingasocket.starprinter.PrintTemplates.MCP3;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.ICommandBuilder.AlignmentPosition;
import com.starmicronics.starioextension.ICommandBuilder.CutPaperAction;
import com.starmicronics.starioextension.ICommandBuilder.FontStyleType;
import com.starmicronics.starioextension.ICommandBuilder.PeripheralChannel;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExt.Emulation;

import java.nio.charset.StandardCharsets;

public final class EscPosToStarPRNT {
    private static final char ESC = 27;
    private static final char GS = 29;

    /**
     * Collects the output; run() calls beginDocument before any append and endDocument before
     * getCommands.
     */
    private final ICommandBuilder builder = StarIoExt.createCommandBuilder(Emulation.StarPRNT);
    private final StringBuilder text = new StringBuilder();

    /**
     * Magnification per axis (1 or 2) and bold state as last sent to the builder. They start at
     * normal, which matches the ESC @ reset.
     */
    private int width = 1;
    private int height = 1;
    private boolean emphasis = false;

    private EscPosToStarPRNT() {
    }

    /**
     * The private constructor means each call gets its own throwaway converter.
     */
    public static byte[] convert(String escPosJs) {
        return new EscPosToStarPRNT().run(escPosJs);
    }

    private byte[] run(String data) {
        builder.beginDocument();

        int i = 0;
        // Every branch advances i. The command helpers may jump several characters at once.
        while (i < data.length()) {
            char current = data.charAt(i);

            if (current == ESC) {
                i = escapeCommand(data, i);
            } else if (current == GS) {
                i = groupSeparatorCommand(data, i);
            } else if (current == '\n') {
                flushText();
                builder.appendLineFeed();
                i++;
            } else if (current == '\r') {
                i++;
            } else {
                text.append(current);
                i++;
            }
        }

        flushText();
        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * Parameter characters past the end read as 0, so a truncated command resolves to a default
     * instead of throwing. A returned index beyond the end simply stops the loop.
     */
    private int escapeCommand(String data, int i) {
        flushText();

        char command = charAt(data, i + 1);
        char param = charAt(data, i + 2);

        switch (command) {
            case '@':
                width = 1;
                height = 1;
                emphasis = false;
                builder.appendRaw(new byte[] { ESC, '@' });
                // ESC @ takes no parameter, hence i + 2.
                return i + 2;
            case 'E':
                setEmphasis((param & 1) != 0);
                return i + 3;
            case '-':
                builder.appendUnderLine((param & 1) != 0);
                return i + 3;
            case 'M':
                if (param == 0 || param == '0') {
                    builder.appendFontStyle(FontStyleType.A);
                } else if (param == 1 || param == '1') {
                    builder.appendFontStyle(FontStyleType.B);
                }
                return i + 3;
            case '!':
                // Bit 0x20 doubles width, 0x10 doubles height and 0x08 sets bold. For example,
                // 0x38 gives 2x2 bold and 0x00 gives 1x1 normal.
                setSize((param & 0x20) != 0 ? 2 : 1, (param & 0x10) != 0 ? 2 : 1);
                setEmphasis((param & 8) != 0);
                return i + 3;
            case 'a':
                // Accepts both binary 0-2 and ASCII '0'-'2'. For example, '1' becomes 1, which is
                // centre; other values change nothing.
                appendAlignment(param >= '0' ? param - '0' : param);
                return i + 3;
            // These sequences are consumed with no output.
            case '2':
                return i + 2;
            case '3':
            case 'r':
                return i + 3;
            case 'p':
                builder.appendPeripheral(param == 1 || param == '1'
                        ? PeripheralChannel.No2
                        : PeripheralChannel.No1);
                // ESC p m t1 t2 is five characters long; only the channel m is mapped and the two
                // pulse times are skipped.
                return i + 5;
            default:
                // An unknown ESC is kept as a literal character and only it is skipped, so the
                // characters after it are read as ordinary text.
                text.append(ESC);
                return i + 1;
        }
    }

    private int groupSeparatorCommand(String data, int i) {
        flushText();

        char command = charAt(data, i + 1);
        char param = charAt(data, i + 2);

        switch (command) {
            case 'V':
                // Parameters 0, '0' and 'A' give a full cut; any other value gives a partial cut.
                boolean full = param == '\0' || param == '0' || param == 'A';
                builder.appendCutPaper(full ? CutPaperAction.FullCut : CutPaperAction.PartialCut);
                // The 'A' and 'B' forms carry one extra feed character, which is skipped.
                return i + 3 + ((param == 'A' || param == 'B') ? 1 : 0);
            case 'B':
                builder.appendInvert((param & 1) != 0);
                return i + 3;
            case '!':
                // Bits 4-6 select width and bits 0-2 select height, each from 1 to 8, then both
                // are clamped to 2. For example, 0x11 gives 2x2, and 0x70 gives width 8 clamped to
                // 2 with height 1.
                int horizontal = ((param >> 4) & 0x07) + 1;
                int vertical = (param & 0x07) + 1;
                setSize(Math.min(horizontal, 2), Math.min(vertical, 2));
                return i + 3;
            default:
                text.append(GS);
                return i + 1;
        }
    }

    private void appendAlignment(int value) {
        switch (value) {
            case 0:
                builder.appendAlignment(AlignmentPosition.Left);
                break;
            case 1:
                builder.appendAlignment(AlignmentPosition.Center);
                break;
            case 2:
                builder.appendAlignment(AlignmentPosition.Right);
                break;
        }
    }

    /**
     * A magnification command is emitted only when the size differs from the last one sent.
     */
    private void setSize(int horizontal, int vertical) {
        if (horizontal == width && vertical == height) {
            return;
        }

        width = horizontal;
        height = vertical;
        builder.appendMultiple(horizontal, vertical);
    }

    private void setEmphasis(boolean enabled) {
        if (enabled == emphasis) {
            return;
        }

        emphasis = enabled;
        builder.appendEmphasis(enabled);
    }

    private void flushText() {
        if (text.length() == 0) {
            return;
        }

        // ISO-8859-1 turns each char up to 255 into one byte, so literal ESC and GS characters
        // pass through unchanged; higher chars cannot be encoded as themselves.
        builder.appendRaw(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        text.setLength(0);
    }

    private static char charAt(String data, int index) {
        return index < data.length() ? data.charAt(index) : 0;
    }
}
