package com.pax.multilane.dal.scanner;

/**
 * 扫码事件监听接口定义，在扫码结束后回调
 */

public interface OnScanListener {

    /** 正常结束，回调{@link #onError(int, String)}的第一个参数，表示扫码结束 */
    int ERR_CODE_FINISH = 0;

    /** 取消扫码操作，回调{@link #onError(int, String)}的第一个参数，表示取消 */
    int ERR_CODE_CANCEL = -1;

    /**
     * 扫码成功回调接口
     * @param content 扫码内容
     * @param encodingType 扫码类型
     */
    void onSucc(String content, String encodingType);

    /**
     * 扫码异常回调接口
     * @param errCode 错误码
     * @param errMsg 错误描述
     */
    void onError(int errCode, String errMsg);
}
