package com.pax.multilane.dal.printer;

import android.graphics.Bitmap;

/**
 * 打印功能接口定义
 */
public interface IPrinter {

    /***
     * 打印位图
     * @param bitmap 位图
     * @param listener {@link OnPrintListener}
     */
    void print(Bitmap bitmap, OnPrintListener listener);
}
