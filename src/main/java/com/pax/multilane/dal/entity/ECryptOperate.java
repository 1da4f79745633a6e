/*
 * Maps encrypt and decrypt to one-byte codes, 0x01 for encrypt and 0x00 for decrypt, read through
 * getCryptOperate.
 */
package com.pax.multilane.dal.entity;

public enum ECryptOperate {
    ENCRYPT(((byte) 0x01)),
    DECRYPT((byte) 0x00);

    private byte cryptOperate;

    private ECryptOperate(byte cryptOperate) {
        this.cryptOperate = cryptOperate;
    }

    public byte getCryptOperate() {
        return cryptOperate;
    }
}
