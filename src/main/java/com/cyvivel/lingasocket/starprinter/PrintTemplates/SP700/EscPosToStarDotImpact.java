/*
 * Translates an ESC/POS stream, carried as a String of chars, into a Star Dot Impact command
 * buffer built with the StarIO extension builder. convert makes a fresh instance per call, so the
 * builder, pending text and tracked style are never shared between calls. run scans the input
 * once. Plain chars collect in a text buffer. A newline, ESC or GS first flushes that buffer and
 * then appends the matching builder command, so text and formatting keep their input order.
 * Sequences with no mapping are either skipped by their length or kept as literal text.
 */
package com.cyvivel.lingasocket.starprinter.PrintTemplates.SP700;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.StandardCharsets;

/** Converts ESC/POS text into Star Dot Impact commands. */
public final class EscPosToStarDotImpact {
    private static final char ESC = 0x1B;
    private static final char GS = 0x1D;

    /**
     * Created for the StarDotImpact emulation in the constructor; it receives every command and
     * yields the final bytes.
     */
    private final ICommandBuilder builder;
    /**
     * Printable chars waiting to be written, flushed as one raw block before any command so a
     * style change applies only to later text.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Last magnification and emphasis sent to the builder, starting at the reset state, so setSize
     * and setEmphasis emit a command only on change.
     */
    private int width = 1;
    private int height = 1;
    private boolean emphasis = false;

    private EscPosToStarDotImpact() {
        builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarDotImpact);
    }

    public static byte[] convert(String escPosData) {
        return new EscPosToStarDotImpact().run(escPosData);
    }

    private byte[] run(String escPosData) {
        builder.beginDocument();
        builder.appendLineSpace(24);
        int index = 0;
        while (index < escPosData.length()) {
            char character = escPosData.charAt(index);
            // Carriage returns are dropped and only '\n' ends a line, so "A\r\nB" gives one line
            // feed.
            if (character == '\r') {
                index++;
            } else if (character == '\n') {
                flushText();
                builder.appendLineFeed();
                index++;
            } else if (character == ESC) {
                index = escapeCommand(escPosData, index);
            } else if (character == GS) {
                index = groupSeparatorCommand(escPosData, index);
            } else {
                text.append(character);
                index++;
            }
        }
        flushText();
        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * Reads the command char and its first parameter, using 0 past the end of data, and returns
     * the index just after the consumed sequence; run's loop stops once that index reaches or
     * passes the length.
     */
    private int escapeCommand(String data, int index) {
        flushText();
        char command = charAt(data, index + 1);
        char value = charAt(data, index + 2);
        switch (command) {
            // The tracked style is reset along with the printer; otherwise a later request for the
            // pre-reset style would be skipped as unchanged.
            case '@':
                width = 1;
                height = 1;
                emphasis = false;
                builder.appendRaw(new byte[] { ESC, '@' });
                return index + 2;
            case 'a':
                // Accepts ASCII digits and raw bytes alike: '1' (0x31) and 1 both give center,
                // while other values leave alignment unchanged.
                appendAlignment(value >= '0' ? value - '0' : value);
                return index + 3;
            case 'E':
                setEmphasis((value & 1) != 0);
                return index + 3;
            case '-':
                builder.appendUnderLine((value & 1) != 0);
                return index + 3;
            case '!':
                // Bit 0x20 doubles width, 0x10 doubles height and 0x08 sets emphasis, so 0x38
                // gives 2x2 emphasized and 0x00 gives 1x1 plain.
                setSize((value & 0x20) != 0 ? 2 : 1, (value & 0x10) != 0 ? 2 : 1);
                setEmphasis((value & 0x08) != 0);
                return index + 3;
            case 'M':
                if (value == '0' || value == 0) {
                    builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                } else if (value == '1' || value == 1) {
                    builder.appendFontStyle(ICommandBuilder.FontStyleType.B);
                }
                return index + 3;
            case 'p':
                builder.appendPeripheral(
                        value == '1' || value == 1
                                ? ICommandBuilder.PeripheralChannel.No2
                                : ICommandBuilder.PeripheralChannel.No1);
                // ESC p m t1 t2 takes five chars in all; the two pulse bytes are skipped.
                return index + 5;
            case '2':
                // ESC 2 has no parameter byte
                return index + 2;
            case '3':
                return index + 3;
            case 'r':
                return index + 3;
            default:
                // Only the ESC is consumed and kept as literal text, so the chars after it are
                // read as ordinary text.
                text.append(ESC);
                return index + 1;
        }
    }

    private int groupSeparatorCommand(String data, int index) {
        flushText();
        char command = charAt(data, index + 1);
        char value = charAt(data, index + 2);

        if (command == '!') {
            // Each field holds magnification minus one, capped at 2: 0x11 gives 2x2, 0x10 gives
            // 2x1, and 0x77 also gives 2x2.
            int realWidth = Math.min(((value >> 4) & 0x07) + 1, 2);
            int realHeight = Math.min((value & 0x07) + 1, 2);
            setSize(realWidth, realHeight);
            return index + 3;
        }

        if (command == 'B') {
            builder.appendInvert((value & 0x01) != 0);
            return index + 3;
        }

        if (command == 'V') {
            // Modes 0, '0' and 'A' give a full cut; any other value gives a partial cut.
            boolean fullCut = value == 0 || value == '0' || value == 'A';
            builder.appendCutPaper(
                    fullCut
                            ? ICommandBuilder.CutPaperAction.FullCut
                            : ICommandBuilder.CutPaperAction.PartialCut);
            // GS V <mode> may be followed by a feed parameter for modes 65/66.
            return index + (value == 'A' || value == 'B' ? 4 : 3);
        }

        text.append(GS);
        return index + 1;
    }

    private void appendAlignment(int value) {
        switch (value) {
            case 0:
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                break;
            case 1:
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
                break;
            case 2:
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
                break;
            default:
                break;
        }
    }

    private void setSize(int realWidth, int realHeight) {
        if (realWidth == width && realHeight == height) {
            return;
        }
        width = realWidth;
        height = realHeight;
        builder.appendMultiple(realWidth, realHeight);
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
        // ISO-8859-1 turns each char from 0 to 255 into one byte; chars beyond that range become
        // the charset's replacement byte.
        builder.appendRaw(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        text.setLength(0);
    }

    private static char charAt(String data, int index) {
        return index < data.length() ? data.charAt(index) : 0;
    }
}
