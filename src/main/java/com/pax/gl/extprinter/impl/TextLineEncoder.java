/*
 * Turns a TextLine into the printer byte stream for one row of text split into columns. toBytes
 * divides the print width among the units by weight and calls fitUnitText to cut each unit's text
 * to what fits its column and to measure it. It then shifts the unit inside its column by
 * alignment and appends the unitToBytes output: size, scale, style and spacing commands, an
 * absolute position and the GBK text. setTextLine must be called first, or toBytes returns an
 * empty array. The TextLine and its units are changed in place: text, weight, line spacing, scales
 * and spacing.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.entity.TextUnit;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ITextLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

class TextLineEncoder extends PrintElement {
    private final static String TAG = "f";
    /**
     * Width shared by all units, in the same units as the per-character widths below and the
     * absolute print position.
     */
    private int printWidth;
    private TextLine textLine;
    /**
     * These widths are used only to measure text in fitUnitText. An ASCII character counts half as
     * wide as a Chinese one of the same size class: 12 against 24, and 8 against 16.
     */
    private final int asciiNormalSize = 12;
    private final int asciiSmallSize = 8;
    private final int chineseNormalSize = 24;
    private final int chineseSmallSize = 16;
    private final char lineFeed = '\n';
    private final char carriageReturn = '\r';


    public TextLineEncoder(int printWidth) {
        this.printWidth = printWidth;
    }

    /**
     * Returns the width the kept characters take up, spacing included, and rewrites the unit's
     * text to that prefix. Characters are taken in order until a line break, or until the next one
     * would not fit. For example, a limit of 100 with NORMAL ASCII, scale width 2 (factor 2) and
     * spacing 2 gives 24 plus 4 per character. Three characters fit, for a width of 84, and the
     * fourth would reach 108, so the scan stops.
     */
    private int fitUnitText(ITextLine.ITextUnit unit, int printByteWidth) {
        if (unit.getText() == null || "".equals(unit.getText()))
            return 0;

        int verticalScale = unit.getScaleHeight() == null ? 1 : unit.getScaleHeight();
        // A missing or out-of-range width scale counts as factor 1 here, the same value
        // unitToBytes later forces onto the unit.
        int horizontalScale = (unit.getScaleWidth() == null || unit.getScaleWidth() < 1 || unit.getScaleWidth() > 8) ? 0 : unit.getScaleWidth() - 1;
        int avgCharWidth;
        int asciiByteWidth = 0;
        int chineseByteWidth = 0;
        // Negative or missing spacing counts as 0, which matches the reset in unitToBytes.
        int charSpacing = (unit.getCharSpacing() == null || unit.getCharSpacing() < 0) ? 0 : unit.getCharSpacing();
        int textLen = unit.getText().length();
        char[] textChars = unit.getText().toCharArray();
        //获得可绘制字符总宽度
        int totalWidth = 0;

        //获取每个字长字符的宽度
        if (unit.getAsciiSize() != null) {
            // A null size leaves that script's character width at 0, so its characters add only
            // spacing to the total.
            switch (unit.getAsciiSize()) {
                case SMALL:
                    asciiByteWidth = asciiSmallSize;
                    break;
                case NORMAL:
                default:
                    asciiByteWidth = asciiNormalSize;
                    break;
            }
        }
        if (unit.getChineseSize() != null) {
            switch (unit.getChineseSize()) {
                case SMALL:
                    chineseByteWidth = chineseSmallSize;
                    break;
                case NORMAL:
                default:
                    chineseByteWidth = chineseNormalSize;
                    break;
            }
        }

        int printCharCount = 0;
        for (int i = 0; i < textLen; i++) {
            //碰到换行符，立刻跳出
            if (textChars[i] == lineFeed || textChars[i] == carriageReturn){
                break;
            }
            //判断该字是中文还是英文数字，按对应字宽计算
            if (ChineseCharUtils.isChinese(textChars[i])) {
                avgCharWidth = (horizontalScale + 1) * chineseByteWidth;
            } else {
                avgCharWidth = (horizontalScale + 1) * asciiByteWidth;
            }
            //计算进这个字长后，应该判断进这个字后对整行的影响
            int afterInsertChar = totalWidth + avgCharWidth;
            //如果当前总宽度加上新字已大于绘制最大宽度，则放不下，直接跳出
            if (afterInsertChar > printByteWidth) {
                break;
            }
            //再加上新字的字间距，若超出绘制最大宽度，则该字放不下，直接跳出
            afterInsertChar += (horizontalScale + 1) * charSpacing;
            // A character is kept if the total with its spacing stays within the limit. An exact
            // fill keeps it and ends the scan. Going over drops the character even though its
            // glyph alone fitted.
            if (afterInsertChar < printByteWidth) {
                printCharCount++;
                totalWidth = afterInsertChar;
            } else if (afterInsertChar == printByteWidth) {
                printCharCount++;
                totalWidth = afterInsertChar;
                break;
            } else {
                break;
            }
        }
        // Truncates the unit in place, dropping everything from the first line break or the first
        // character that does not fit. unitToBytes later prints this shortened text.
        unit.setText(unit.getText().substring(0, printCharCount));
        return totalWidth;
    }

    @Override
    byte[] toBytes() throws PrintException {
        if (null == textLine)
            return new byte[0];

        // 拼装所有的bytes
        List<ITextLine.ITextUnit> unitList = textLine.getUnitList();

        // Negative weights are set to 0 on the unit itself and left out of the sum, so those units
        // get a zero-width column and are skipped below.
        int totalLength = 0;
        for (int i = 0; i < unitList.size(); i++) {
            int weight = unitList.get(i).getWeight();
            if (weight < 0) {
                unitList.get(i).setWeight(0);
            } else {
                totalLength += weight;
            }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int currentOffset = 0;
        try {
            // Line spacing is optional. An out-of-range value is logged and replaced on the
            // TextLine with 30 before the command is written.
            if (textLine.getLineSpacing() != null) {
                if ((textLine.getLineSpacing() < 0) || (textLine.getLineSpacing() > 255)) {
                    GLExtPrinterDebug.logError(TAG, "lineSpacing:" + textLine.getLineSpacing() + " should be >=0 && <= 255");
                    textLine.setLineSpacing(30);
                }

                output.write(PrinterCommands.setLineSpacing(textLine.getLineSpacing()));
            }

            // Written once per line, after the optional spacing command and before any unit.
            output.write(PrinterCommands.TEXT_LINE_START);

            for (int i = 0; i < unitList.size(); i++) {
                // The cast requires every unit to be a TextUnit; any other ITextUnit
                // implementation throws ClassCastException here.
                TextUnit textUnit = (TextUnit) unitList.get(i);
                // Integer share of the width by weight: printWidth 384 with weights 1 and 2 gives
                // columns of 128 and 256. Rounding down can leave a few units unused at the right
                // end, e.g. 380 split three ways gives 126 each, 378 in all.
                int finalWidth = (printWidth * textUnit.getWeight()) / totalLength;
                // A zero share skips the unit entirely: its text is neither trimmed nor printed,
                // and the offset does not move.
                if (finalWidth == 0) {
                    continue;
                }
                int realPrintWidth = fitUnitText(textUnit, finalWidth);
                // A null alignment is treated as LEFT, because a switch on a null enum throws
                // NullPointerException.
                switch (textUnit.getAlign() == null ? EAlign.LEFT : textUnit.getAlign()) {
                    case CENTER:
                        // Centering halves the free space with integer division, so a 128-wide
                        // column holding text 84 wide starts 22 in.
                        output.write(unitToBytes(textUnit, currentOffset + ((finalWidth - realPrintWidth) / 2)));
                        break;
                    case RIGHT:
                        // Right alignment ends the text at the column edge; with the same numbers
                        // it starts 128 - 84 = 44 in.
                        output.write(unitToBytes(textUnit, currentOffset + finalWidth - realPrintWidth));
                        break;
                    case LEFT:
                        output.write(unitToBytes(textUnit, currentOffset));
                        break;
                }
                // Advances by the full column width whatever the text used, so column positions do
                // not depend on content.
                currentOffset += finalWidth;
            }
        } catch (IOException e) {
            // An IOException stops the encoding, but the bytes written so far are still returned.
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    public TextLine getTextLine() {
        return textLine;
    }

    /**
     * Returns this so the call can be chained with toBytes.
     */
    public TextLineEncoder setTextLine(TextLine textLine) {
        this.textLine = textLine;
        return this;
    }

    /**
     * Writes one unit's commands in a fixed order: font sizes, alignment, scale, style, spacing,
     * absolute position, then the text. currentOffset is the absolute start, already adjusted for
     * alignment by toBytes.
     */
    private byte[] unitToBytes(ITextLine.ITextUnit textUnit, int currentOffset) {
        if (textUnit.getText() == null)
            return new byte[0];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (textUnit.getAsciiSize() != null)
                baos.write(asciiSizeBytes(textUnit.getAsciiSize()));

            if (textUnit.getChineseSize() != null)
                baos.write(chineseSizeBytes(textUnit.getChineseSize()));

            // Always sends LEFT whatever the unit's alignment, because toBytes already placed the
            // text through the absolute offset.
            if (textUnit.getAlign() != null)
                baos.write(alignBytes(EAlign.LEFT));

            // Packs both scales into one size value: height-1 in the low four bits and width-1 in
            // the high four. Height 2 and width 3 give 0x01 | 0x20 = 0x21. With neither scale set,
            // 0 is still sent.
            int tempVar = 0;
            if (textUnit.getScaleHeight() != null) {
                if ((textUnit.getScaleHeight() < 1) || (textUnit.getScaleHeight() > 8)) {
                    GLExtPrinterDebug.logError(TAG, "text is " + textUnit.getText() + ", verticalScale:" + textUnit.getScaleHeight() + " should be >=1 && <=8");
                    textUnit.setScaleHeight(1);
                }
                tempVar |= textUnit.getScaleHeight() - 1;
            }

            if (textUnit.getScaleWidth() != null) {
                if ((textUnit.getScaleWidth() < 1) || (textUnit.getScaleWidth() > 8)) {
                    GLExtPrinterDebug.logError(TAG, "text is " + textUnit.getText() + ", horizontalScale:" + textUnit.getScaleWidth() + " should be >=1 && <=8");
                    textUnit.setScaleWidth(1);
                }
                // 高位
                tempVar |= (textUnit.getScaleWidth() - 1) << 4;
            }
            baos.write(PrinterCommands.setTextSize(tempVar));

            // Each style bit turns its feature on or off explicitly, so all three commands are
            // sent whenever a style is given. A null style sends no style commands.
            if (textUnit.getStyle() != null) {
                if ((textUnit.getStyle() & 0x01) != 0) { // bold
                    baos.write(PrinterCommands.BOLD_ON);
                } else {
                    baos.write(PrinterCommands.BOLD_OFF);
                }

                if ((textUnit.getStyle() & 0x02) != 0) { // italic
                    baos.write(PrinterCommands.ITALIC_ON);
                } else {
                    baos.write(PrinterCommands.ITALIC_OFF);
                }

                if ((textUnit.getStyle() & 0x04) != 0) { // underline
                    baos.write(PrinterCommands.UNDERLINE_ON);
                } else {
                    baos.write(PrinterCommands.UNDERLINE_OFF);
                }
            }

            if (textUnit.getCharSpacing() != null) {
                if (textUnit.getCharSpacing() < 0) {
                    GLExtPrinterDebug.logError(TAG, "text is " + textUnit.getText() + ", charSpacing:" + textUnit.getCharSpacing() + " should be >=0");
                    textUnit.setCharSpacing(0);
                }
                baos.write(PrinterCommands.setRightSideCharacterSpacing(textUnit.getCharSpacing()));
            }

            // The position goes directly before the text bytes. The text is GBK-encoded, and an
            // unsupported charset surfaces as the IOException caught below.
            baos.write(PrinterCommands.setAbsolutePrintPosition(currentOffset));
            //文本以GBK编码输出
            baos.write(textUnit.getText().getBytes("GBK"));

        } catch (IOException e) {
            GLExtPrinterDebug.logError(TAG, "(printText) ByteArrayOutputStream write IOException: " + e.getMessage());
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * 将ASCII字体大小转为指令打印样式的bytes
     *
     * @param eAsciiFontSize 字体大小
     * @return 打印bytes
     */
    private byte[] asciiSizeBytes(EAsciiFontSize eAsciiFontSize) {
        byte[] result;
        // default shares the NORMAL branch, so any other constant maps to the normal font; the
        // caller has already excluded null.
        switch (eAsciiFontSize) {
            default:
            case NORMAL:
                result = PrinterCommands.ASCII_FONT_NORMAL;
                break;
            case SMALL:
                result = PrinterCommands.ASCII_FONT_SMALL;
                break;
        }
        return result;
    }

    /**
     * 将中文字体大小转为指令打印样式的bytes
     *
     * @param eChineseFontSize 字体大小
     * @return 打印bytes
     */
    private byte[] chineseSizeBytes(EChineseFontSize eChineseFontSize) {
        byte[] result;
        switch (eChineseFontSize) {
            default:
            case NORMAL:
                result = PrinterCommands.CHINESE_FONT_NORMAL;
                break;
            case SMALL:
                result = PrinterCommands.CHINESE_FONT_SMALL;
                break;
        }
        return result;
    }

    /**
     * 将对齐方式转为指令打印样式的bytes
     *
     * @param align 对齐
     * @return 打印bytes
     */
    private byte[] alignBytes(EAlign align) {
        byte[] result;
        // Only LEFT reaches this method from unitToBytes; the other branches map CENTER and RIGHT
        // to their own commands.
        switch (align) {
            default:
            case LEFT:
                result = PrinterCommands.ALIGN_LEFT;
                break;
            case CENTER:
                result = PrinterCommands.ALIGN_CENTER;
                break;
            case RIGHT:
                result = PrinterCommands.ALIGN_RIGHT;
                break;
        }
        return result;

    }

}
