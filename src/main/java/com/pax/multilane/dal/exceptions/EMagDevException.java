/*
 * Lists card-swipe reader failure kinds, each with a numeric code plus English and Chinese text
 * chosen at lookup time by Utils.isZh().
 */
package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

public enum EMagDevException {

    /**
     * unexpected error.
     */
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),

    /**
     * invalid argument error.
     */
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error", "参数错误"),

    /**
     * connect error.
     */
    DEVICES_ERR_CONNECT(99, "connect error", "RPC I/O 连接异常"),

    /**
     * not support error.
     */
    DEVICES_ERR_NO_SUPPORT(100, "not support error", "不支持"),

    /**
     * permission error.
     */
    DEVICES_ERR_NO_PERMISSION(101, "no permission error", "无权限异常"),

    /**
     * disabled error
     */
    ERROR_DISABLED(102, "module disabled", "模块被禁用"),

    /**
     * detect Swiped Timeout
     */
    MAG_ERR_DETECT_TIMEOUT(1, "detect swiped out of time", "检测刷卡超时"),

    /**
     * detect Swiped Cancel
     */
    MAG_ERR_DETECT_CANCEL(2, "detect swiped cancel", "检测刷卡取消"),
    /**
     * The semicolon ends the constant list; codes so far are 1 and 2 for swipe detection and 97 to
     * 102 for general device errors.
     */
    ;

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Takes English text before Chinese, the reverse of the field declarations, so new constants
     * must follow that order.
     */
    private EMagDevException(int typeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = typeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * Returns errMsgCn when Utils.isZh() is true, else errMsgEn; for MAG_ERR_DETECT_CANCEL the
     * English result is detect swiped cancel.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        }
        return errMsgEn;
    }
}
