/*
 * Seven request kinds, Sale through RecoveryVoid, with no behaviour of their own.
 */
package com.tellalix.chipdnamobile;

public enum CCInternalOfflineRequestType {
    Sale, SaleConf, SaleVoid, Refund, RefundConf, RefundVoid, RecoveryVoid
}
