package com.pax.multilane.dal.scanner;

import android.content.Context;

/**
 * Single entry point for the scanner interfaces. Only the front and rear camera scanners take a
 * Context.
 */
public interface IScannerManager {

    /**
     * 获取底层扫码接口
     * @return {@link IScannerLite}
     */
    IScannerLite getScannerLite();

    /**
     * 获取硬解码接口
     * @return {@link IScanner}
     */
    IScanner getHwScanner();

    /**
     * 获取前向摄像头扫码接口
     * @param cxt Context
     * @return {@link IScanner}
     */
    IScanner getFrontScanner(Context cxt);

    /**
     * 获取后向摄像头扫码接口
     * @param cxt Context
     * @return {@link IScanner}
     */
    IScanner getRearScanner(Context cxt);


}
