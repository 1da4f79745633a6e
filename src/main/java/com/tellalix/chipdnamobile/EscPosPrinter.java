/*
 * Builds ESC/POS command bytes for a receipt printer into a BlobAssembler. start() creates a fresh
 * buffer and writes ESC @ (initialise) and ESC = (peripheral select). The print methods and
 * formatting helpers then append text and command bytes in call order. getOutput() appends a final
 * ESC J paper feed of feedUnits dots and returns the buffer, and release() drops it. Every write
 * goes to output, so a helper called before start() or after release() fails on a null buffer.
 */
package com.tellalix.chipdnamobile;

abstract class EscPosPrinter implements PrinterDevice
{
    BlobAssembler output;
    /**
     * peripheralSelect and feedUnits are package fields that stay 0 until a subclass or other
     * package code sets them; start and getOutput read them at call time.
     */
    byte peripheralSelect;
    byte feedUnits;

    @Override
    public void start()
    {
        output = new BlobAssembler();
        initPrinter();
        selectPeripheral(peripheralSelect);
    }

    @Override
    public BlobAssembler getOutput()
    {
        // The feed is appended on each call, so calling getOutput twice adds two feeds to the same
        // buffer.
        feedDots(feedUnits);
        return output;
    }

    @Override
    public void release()
    {
        output = null;
    }

    @Override
    public void printLine(String data)
    {
        writeString(data);
        newLine();
    }

    @Override
    public void printText(String data)
    {
        writeString(data);
    }

    @Override
    public void printLines(String data)
    {
        // split drops trailing empty strings, so "a\nb\n" prints two lines, while "a\n\nb" keeps
        // the blank middle line.
        String[] lines = data.split("\n");
        for(String line : lines)
        {
            writeString(line);
            newLine();
        }
    }

    void initPrinter()
    {
        byte[] cmd = new byte[] { 0x1B, 0x40 };
        output.append(cmd, 0, cmd.length);
    }

    void selectPeripheral(byte perSel)
    {
        byte[] cmd = new byte[] { 0x1B, 0x3D, perSel };
        output.append(cmd, 0, cmd.length);
    }

    void writeString(String data)
    {
        // getBytes() encodes with the platform default charset rather than any printer code page.
        byte[] cmd = data.getBytes();
        output.append(cmd, 0, cmd.length);
    }

    void newLine()
    {
        byte[] cmd = new byte[] { 0x0A };
        output.append(cmd, 0, cmd.length);
    }

    void feedLines(byte count)
    {
        byte[] cmd = new byte[] { 0x1B, 0x64, count };
        output.append(cmd, 0, cmd.length);
    }

    void feedDots(byte dots)
    {
        byte[] cmd = new byte[] { 0x1B, 0x4A, dots };
        output.append(cmd, 0, cmd.length);
    }

    void horizontalTab()
    {
        byte[] cmd = new byte[] { 0x09 };
        output.append(cmd, 0, cmd.length);
    }

    void setJustification(EpsonJustification justification)
    {
        byte[] cmd = new byte[] { 0x1B, 0x61, (byte)justification.getValue() };
        output.append(cmd, 0, cmd.length);
    }

    void resetLineSpacing()
    {
        byte[] cmd = new byte[] { 0x1B, 0x32 };
        output.append(cmd, 0, cmd.length);
    }

    void setLineSpacing(byte dotHeight)
    {
        byte[] cmd = new byte[] { 0x1B, 0x33, dotHeight };
        output.append(cmd, 0, cmd.length);
    }

    void setRightSideSpacing(byte charSpacing)
    {
        byte[] cmd = new byte[] { 0x1B, 0x20, charSpacing };
        output.append(cmd, 0, cmd.length);
    }

    void setUnderline(boolean enabled)
    {
        byte[] cmd = new byte[] { 0x1B, 0x5F, (byte)(enabled ? 1 : 0) };
        output.append(cmd, 0, cmd.length);
    }

    void setEmphasized(boolean enabled)
    {
        byte[] cmd = new byte[] { 0x1B, 0x45, (byte)(enabled ? 1 : 0) };
        output.append(cmd, 0, cmd.length);
    }

    void setDoubleStrike(boolean enabled)
    {
        byte[] cmd = new byte[] { 0x1B, 0x47, (byte)(enabled ? 1 : 0) };
        output.append(cmd, 0, cmd.length);
    }

    void setReverse(boolean enabled)
    {
        byte[] cmd = new byte[] { 0x1D, 0x42, (byte)(enabled ? 1 : 0) };
        output.append(cmd, 0, cmd.length);
    }

    void setCharacterSize(byte width, byte height)
    {
        // Width goes in the high nibble and height in the low nibble, each minus one: width 2 and
        // height 3 give (1 << 4) + 2 = 0x12, and 1 and 1 give 0.
        byte sizeByte = (byte)(((width - 1) << 4) + (height - 1));
        byte[] cmd = new byte[] { 0x1D, 0x21, sizeByte };
        output.append(cmd, 0, cmd.length);
    }

    void setFont(EpsonFontRatio fontRatio)
    {
        byte[] cmd = new byte[] { 0x1B, 0x4D, (byte)fontRatio.getValue() };
        output.append(cmd, 0, cmd.length);
    }
}
