/*
 * Enumerates scanner error conditions, each with a numeric code and an English and a Chinese
 * message; the message is picked per call by locale through Utils.isZh.
 */
package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

public enum EScannerDevException {
    /**
     * This 97–102 block repeats the printer enum's shared codes and texts exactly, so a caller
     * needs the module to tell the two apart.
     */
    DEVICES_ERR_UNEXPECTED      (97, "unexpected error", "未知异常"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error", "参数错误"),
    DEVICES_ERR_CONNECT         (99, "connect error", "RPC I/O 连接异常"),
    DEVICES_ERR_NO_SUPPORT      (100, "not support error", "不支持"),
    DEVICES_ERR_NO_PERMISSION   (101, "no permission error", "无权限异常"),
    ERROR_DISABLED              (102, "module disabled", "模块被禁用"),

    /**
     * Scanner-specific codes run from 1 to 9 and never reach the shared block, so each code
     * identifies a single constant here.
     */
    SCANNER_ERR_COMMUNICATION(1, "decoding serial device communication error", "解码串口设备通讯失败"),
    SCANNER_ERR_EXECUTE(2, "execute error", "执行错误"),
    SCANNER_ERR_NO_MODULE(3, "no module error", "无模块错误"),
    SCANNER_ERR_OUT_OF_TIME(4, "out of time", "执行超时"),
    SCANNER_ERR_SEND_SIGNAL(5, "decoding trigger signal send error", "解码触发信号发送失败"),
    SCANNER_ERR_SERVICE_NOT_AVAILABLE(6, "service not available", "服务不可用错误"),
    SCANNER_ERR_CANCEL(7, "scanner cancel", "执行取消"),
    SCANNER_ERR_OPEN(8, "open error", "打开失败"),
    SCANNER_ERR_IS_OPENED(9, "scanner has been opened", "已打开");

    private int errCodeFromBasement;    //底层返回错误码
    private String errMsgCn;  //异常错误信息中文
    private String errMsgEn;  //异常错误信息英文

    /**
     * The English text is the second argument and the Chinese text the third, even though errMsgCn
     * is assigned first.
     */
    EScannerDevException(int errCodeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return this.errCodeFromBasement;
    }

    /**
     * Each call reevaluates the locale, so the same constant can return different text if the
     * default locale changes.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return this.errMsgCn;
        } else {
            return this.errMsgEn;
        }
    }
}
