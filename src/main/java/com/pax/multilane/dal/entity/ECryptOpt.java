package com.pax.multilane.dal.entity;

/**
 * 加解密操作<br>
 *
 */
public enum ECryptOpt {
    /**
     * CBC操作
     */
    CBC,
    /**
     * ECB操作
     */
    ECB,
    /**
     * OFB操作
     */
    OFB
}
