package com.tellalix.chipdnamobile;

/**
 * A receipt printer that builds its command bytes between start and getOutput.
 */
interface PrinterDevice {
    void start();

    BlobAssembler getOutput();

    void release();

    void printLine(String data);

    void printText(String data);

    void printLines(String data);
}
