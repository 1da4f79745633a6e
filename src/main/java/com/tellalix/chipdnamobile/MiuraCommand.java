/*
 * Builds a framed command as bytes. The add methods append payload bytes to a BlobAssembler in the
 * order the command needs. encode then wraps them as start byte 0x01, a zero byte, a one-byte
 * length, the payload, and an XOR checksum over all the bytes before it.
 */
package com.tellalix.chipdnamobile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class MiuraCommand {

    enum MiuraCommandType { Empty, GetConfiguration, ResetDevice, KeyboardStatus, CardStatus, DisplayText, SetContactlessLEDs,
        StartTransaction, StartContactlessTransaction, ContinueTransactionTRM, ContinueTransaction, SelectFile, UpdateBinary,
        StreamBinary, ReadBinary, GetSystemClock, GetNumericData, GetMenuOption, SetSystemClock, OnlinePin, P2PEStatus, P2PEInitialise,
        P2PEImport, GetDeviceInfo, UsbDisconnect, Abort, GetSecureData, GetStoredSecureData, ClearStoredSecureData, BatteryStatus,
        GetContactlessHashValues, GetEMVHashValues}

    static final byte START_BYTE = 0x01;
    private MiuraCommandType type;
    private BlobAssembler buffer;

    MiuraCommand(MiuraCommandType type) {
        buffer = new BlobAssembler();
        this.type = type;
    }

    MiuraCommandType getType() { return this.type; }

    void addByte(int c) {
        addByte((byte)c);
    }

    void addByte(byte c) {
        buffer.append(c);
    }

    /**
     * Each char goes through addByte(int) and keeps only its low 8 bits, so 'A' becomes 0x41 and
     * characters above 0xFF lose their high byte; null adds nothing.
     */
    void addString(String s) {
        if (s == null) return;
        char[] charArray = s.toCharArray();
        for (char c : charArray) {
            addByte(c);
        }
    }

    /**
     * If the windows-1252 charset is unsupported, the stack trace is printed and nothing is
     * appended.
     */
    void addCp1252String(String s) {
        if (s == null) return;
        try {
            addBytes(s.getBytes("windows-1252"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void addRawString(String s) {
        if (s == null)return;
        // Uses the platform default charset, unlike addCp1252String.
        addBytes(s.getBytes());
    }

    /**
     * Each Integer keeps only its low 8 bits, so 255 becomes 0xFF and 256 becomes 0x00.
     */
    void addBytes(ArrayList<Integer> byteAry) {
        byte[] b = new byte[byteAry.size()];
        for (int i = 0; i < byteAry.size(); i++) {
            b[i] = byteAry.get(i).byteValue();
        }
        addBytes(b);
    }

    void addBytes(byte[] bytes) {
        buffer.append(bytes, 0, bytes.length);
    }

    /**
     * Example: a payload A0 00 05 gives the frame 01 00 03 A0 00 05 followed by the checksum
     * 01^00^03^A0^00^05 = A7.
     */
    byte[] encode() {
        BlobAssembler temp = new BlobAssembler();
        temp.append(START_BYTE);
        temp.append((byte)0); //always 0
        temp.append((byte)(buffer.size())); //length
        temp.append(buffer.getBytes(), 0, buffer.size()); //data
        temp.append(computeChecksum(temp.getBytes())); //checksum
        return temp.getBytes();
    }

    private byte computeChecksum(byte[] data) {
        byte checksum = 0;
        for (int i = 0; i < data.length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }
}
