package com.pax.multilane.dal.scanner;

import android.content.Context;

import com.pax.multilane.dal.entity.ScanResult;

/**
 * Lower-level scanner interface, returned by IScannerManager.getScannerLite.
 */
public interface IScannerLite {

    /**
     * 初始化扫码设备
     * @param context Context
     * @return true表示成功，false表示失败
     */
    boolean init(Context context);

    /**
     * 反初始化扫码设备
     */
    void unInit();


    /**
     * Takes the timeout as a byte array, unlike IScanner.start, which takes milliseconds as an
     * int.
     */
    ScanResult startDecode(byte[] timeout);
}
