/*
 * Enumerates printer error conditions, each pairing a numeric code with an English and a Chinese
 * message. PrinterDevException reads the code and the message chosen for the current locale when
 * it is constructed.
 */
package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

/**
 * 打印异常枚举类
 */
public enum EPrintDevException {
    /**
     * Codes 97 to 102 form a block shared with EScannerDevException, with identical texts, so the
     * number alone does not tell which module raised the error.
     */
    DEVICES_ERR_UNEXPECTED      (97, "unexpected error", "未知异常"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error", "参数错误"),
    DEVICES_ERR_CONNECT         (99, "connect error", "RPC I/O 连接异常"),
    DEVICES_ERR_NO_SUPPORT      (100, "not support error", "不支持"),
    DEVICES_ERR_NO_PERMISSION   (101, "no permission error", "无权限异常"),
    ERROR_DISABLED              (102, "module disabled", "模块被禁用"),

    /**
     * Printer-specific codes run from 1 to 10 and do not overlap the 97–102 block, so each code
     * maps to exactly one constant in this enum.
     */
    PRINTER_ERR_BUSY                (1, "busy error", "打印机忙"),
    PRINTER_ERR_OUT_OF_PAPER        (2, "out of paper error", " 打印机缺纸"),
    PRINTER_ERR_DATA_PACKET_ERROR   (3, "data packet error", "打印数据包格式错"),
    PRINTER_ERR_PRINTER_PROBLEMS    (4, "printer error", "打印机故障"),
    PRINTER_ERR_PRINTER_OVER_HEATING(5, "printer over heating", " 打印机过热"),
    PRINTER_ERR_PRINT_UNFINISHED    (6, "print unfinished error", "打印未完成"),
    PRINTER_ERR_LACK_OF_FONT        (7, "lack of font error", "打印机未装字库"),
    PRINTER_ERR_TOO_LONG            (8, "too long error", "数据包过长"),
    PRINTER_ERR_VOLTAGE_TOO_LOW     (9, "voltage is too low", "打印机电压过低"),
    PRINTER_ERR_CUT_PAPER           (10, "cut paper error", "切纸异常");

    private int errCodeFromBasement;    //底层返回错误码
    private String errMsgCn;  //异常错误信息中文
    private String errMsgEn;  //异常错误信息英文

    /**
     * Arguments come English first and Chinese second, while the fields are assigned in the other
     * order; new constants must follow the argument order.
     */
    EPrintDevException(int errCodeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return this.errCodeFromBasement;
    }

    /**
     * The language is chosen through Utils.isZh on every call, so a change of default locale after
     * the enum is loaded still affects later messages.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return this.errMsgCn;
        } else {
            return this.errMsgEn;
        }
    }
}
