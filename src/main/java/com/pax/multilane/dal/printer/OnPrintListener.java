package com.pax.multilane.dal.printer;

/**
 * 打印事件监听接口定义
 */
public interface OnPrintListener {

    /**
     * Success callback; any failure is reported through onError instead.
     */
    void onSucc();

    /**
     * 如有异常，回调此方法
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    void onError(int errCode, String errMsg);

}
