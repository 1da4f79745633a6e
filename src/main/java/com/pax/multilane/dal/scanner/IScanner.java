package com.pax.multilane.dal.scanner;

/**
 * Scan events arrive through the listener passed to start; stop ends the scan.
 */
public interface IScanner {

    /**
     * 开启后台监听扫码线程，扫码事件在{@link OnScanListener}返回
     * @param timeoutMills 超时时间，单位：毫秒
     * @param listener {@link OnScanListener}
     */
    void start(int timeoutMills, OnScanListener listener);

    /**
     * 停止扫码
     */
    void stop();

}
