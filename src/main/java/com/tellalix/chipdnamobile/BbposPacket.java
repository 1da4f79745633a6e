/*
 * Builds a reader packet as a byte array. The append methods grow the payload. serialize() puts a
 * four-byte header in front, made of the packet type ordinal and the payload length at two bytes
 * each, and an LRC byte at the end. splitIntoChunks() cuts that serialized body into blocks of at
 * most 200 bytes, each framed with its own sequence, length and LRC. The trailer field is scratch
 * space for both steps. splitIntoChunks assumes serialize has already run, because it strips the
 * header and LRC that serialize added.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;

class BbposPacket {
    /**
     * Largest data block per chunk. Framing adds five bytes, so a full chunk is 205 bytes long.
     */
    private static final int MAX_CHUNK = 200;

    private BBPOSConsts.BBPOSCommandType commandType;
    private BBPOSConsts.BBPOSPacketType packetType;
    private byte[] payload;
    private byte[] trailer;
    private boolean enabled;

    BbposPacket(BBPOSConsts.BBPOSCommandType commandType, BBPOSConsts.BBPOSPacketType packetType){
        this.commandType = commandType;
        this.packetType = packetType;
        this.enabled = true;
    }

    BbposPacket(BBPOSConsts.BBPOSCommandType commandType){
        this.commandType = commandType;
        this.packetType = BBPOSConsts.BBPOSPacketType.Normal;
        this.enabled = true;
    }

    void setEnabled(boolean state){ this.enabled = state;}

    boolean isEnabled(){
        return this.enabled;
    }

    void setCommandType(BBPOSConsts.BBPOSCommandType type){
        this.commandType = type;
    }

    /**
     * Grows the payload by one byte through a full copy. A null payload becomes a one-byte array.
     */
    private void appendByte(byte b){
        if (this.payload != null) {
            byte[] tmp = new byte[this.payload.length + 1];

            for (int i = 0; i < tmp.length; i++) {
                if (i < this.payload.length) {
                    tmp[i] = this.payload[i];
                } else {
                    tmp[i] = b;
                }
            }

            this.payload = tmp;
        }
        else{
            this.payload = new byte[1];
            this.payload[0] = b;
        }
    }

    private void appendTrailerByte(byte b) {
        if (this.trailer != null) {
            byte[] tmp = new byte[this.trailer.length + 1];

            for (int i = 0; i < tmp.length; i++) {
                if (i < this.trailer.length) {
                    tmp[i] = this.trailer[i];
                } else {
                    tmp[i] = b;
                }
            }

        this.trailer = tmp;
        }
        else{
            this.trailer = new byte[1];
            this.trailer[0] = b;
        }
    }

    /**
     * Keeps only the low eight bits of v: 0x1234 appends 0x34, and -1 appends 0xFF.
     */
    void appendInt(int v){
        if (this.payload != null) {
            byte[] tmp = new byte[this.payload.length + 1];

            for (int i = 0; i < tmp.length; i++) {
                if (i < this.payload.length) {
                    tmp[i] = this.payload[i];
                } else {
                    tmp[i] = (byte) v;
                }
            }

            this.payload = tmp;
        }
        else{
            this.payload = new byte[1];
            this.payload[0] = (byte) v;
        }
    }

    /**
     * When there is no payload yet, the given array itself becomes the payload rather than a copy
     * of it. Later appends or prepends replace it with a new array.
     */
    void appendBytes(byte[] bytes) {
        if(this.payload != null) {
            byte[] tmp = new byte[this.payload.length + bytes.length];
            System.arraycopy(this.payload, 0, tmp, 0, this.payload.length);
            System.arraycopy(bytes, 0, tmp, this.payload.length, bytes.length);
            this.payload = tmp;
        } else {
            this.payload = bytes;
        }
    }

    /**
     * Works like appendBytes, after the string is converted by TlvCodec.hexToBytes.
     */
    void appendHex(String hex){
        byte[] bytes = TlvCodec.hexToBytes(hex);

        if(this.payload != null) {
            byte[] tmp = new byte[this.payload.length + bytes.length];
            System.arraycopy(this.payload, 0, tmp, 0, this.payload.length);
            System.arraycopy(bytes, 0, tmp, this.payload.length, bytes.length);
            this.payload = tmp;
        } else {
            this.payload = bytes;
        }
    }

    private void prependBytes(byte[] bytes) {

        if (this.payload != null) {
            byte[] tmp = new byte[bytes.length + this.payload.length];
            System.arraycopy(bytes, 0, tmp, 0, bytes.length);
            System.arraycopy(this.payload, 0, tmp, bytes.length, this.payload.length);
            this.payload = tmp;
        } else {
            this.payload = bytes;
        }
    }

    private void appendTrailerBytes(byte[] bytes) {

        if (this.trailer != null) {
            byte[] tmp = new byte[this.trailer.length + bytes.length];
            System.arraycopy(this.trailer, 0, tmp, 0, this.trailer.length);
            System.arraycopy(bytes, 0, tmp, this.trailer.length, bytes.length);
            this.trailer = tmp;
        } else {
            this.trailer = bytes;
        }
    }

    public byte[] getPayload(){
        return this.payload;
    }

    BBPOSConsts.BBPOSCommandType getCommandType(){
        return this.commandType;
    }

    byte[] serialize()
    {
        // A None packet goes out as the bare payload, with no header and no LRC.
        if (packetType == BBPOSConsts.BBPOSPacketType.None) {
            return payload;
        }

        // Type ordinal 1 with a 3-byte payload gives the header bytes 00 01 00 03. The length
        // counts only the payload, because it is taken before the header and LRC are added.
        byte[] commandTag = TlvCodec.hexToBytes(String.format("%04x", packetType.ordinal()));
        byte[] length = TlvCodec.hexToBytes(String.format("%04x", payload.length));

        appendTrailerBytes(commandTag);
        appendTrailerBytes(length);
        prependBytes(trailer);
        // The header is prepended before this line, so the LRC covers header and payload. The
        // 3-byte example ends as 8 bytes: 4 header, 3 payload and 1 LRC.
        appendByte((byte) Lrc.calculate(payload));

        return payload;
    }

    /**
     * Splits the body of an already serialized packet into framed chunks. An empty body still
     * yields one chunk with length 0000.
     */
    ArrayList<byte[]> splitIntoChunks() {

        // Drops the four header bytes and the final LRC written by serialize, leaving only the
        // original payload.
        byte[] data = Arrays.copyOfRange(payload, 4, payload.length - 1);
        ArrayList<byte[]> chunks = new ArrayList<byte[]>();

        int size = data.length;

        int chunkTotal = 0;
        // chunkTotal is size / 200 rounded up, at least 1. 200 bytes give 1 chunk, 201 give 2, 450
        // give 3.
        do {
            chunkTotal++;
        } while (size > MAX_CHUNK * chunkTotal);

        int remain = data.length;
        int offset = 0;

        for (int i = 0; i < chunkTotal; i++) 
        {
            int current = MAX_CHUNK;

            // Only the last chunk can be shorter: 450 bytes split as 200, 200 and 50.
            if (remain <= MAX_CHUNK) {
                current = remain;
            }

            remain -= current;

            // Each count is one hex digit. With 3 chunks, chunk 1 gives "0021", the bytes 00 21.
            byte[] sequence = TlvCodec.hexToBytes(String.format("00%x%x", chunkTotal-1, i));
            byte[] length = TlvCodec.hexToBytes(String.format("%04x", current));
            byte[] block = Arrays.copyOfRange(data, offset, offset + current);

            // Each chunk starts from a new empty array. appendTrailerBytes then allocates fresh
            // arrays, so every chunk added to the list is a separate array that later chunks do
            // not change.
            this.trailer = new byte[0];

            appendTrailerBytes(sequence);
            appendTrailerBytes(length);
            appendTrailerBytes(block);
            // This LRC covers only this chunk's sequence, length and block. A 50-byte block yields
            // a 55-byte chunk.
            appendTrailerByte((byte) Lrc.calculate(this.trailer));

            offset += current;

            chunks.add(this.trailer);
        }

        return chunks;
    }
}
