/*
 * Connection states returned by IComm.getConnectStatus; the constants carry no codes.
 */
package com.pax.multilane.dal.entity;

/**
 * 连接状态:未连接，正在连接，已连接
 */
public enum EConnectStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
