package com.pax.multilane.dal.entity;

/**
 * The result of one IScannerLite.startDecode. Nothing in the app reads its contents.
 */
public class ScanResult {
}
