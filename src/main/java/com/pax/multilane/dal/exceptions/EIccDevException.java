package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

/**
 * ICC error codes. Codes 97 to 102 are device-level; codes 1 to 12 are ICC-specific. Code 98 means
 * an invalid argument here but a null parameter in the channel and COMM enums, so always read a
 * code together with its enum.
 */
public enum EIccDevException {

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
     * IC Error Communication timeout
     */
    ICC_ERR_TIMEOUT(1, "Communication timeout error", "通信超时"),

    /**
     * IC Error pullout card when transcation
     */
    ICC_ERR_PULLOUT_CARD(2, "pullout card error", "交易中卡被拨出"),

    /**
     * IC Communications Parity error
     */
    ICC_ERR_PARITY(3, "parity error", "奇偶错误"),

    /**
     * IC Invalid card channel
     */
    ICC_ERR_CHANNEL(4, "channel error", "选择通道错误"),

    /**
     * Data Length error
     */
    ICC_ERR_DATA_LEN(5, "data length error", "发送数据太长(LC)"),

    /**
     * Card protocol error
     */
    ICC_ERR_PROTOCOL(6, "protocol error", "卡片协议错误(不为T＝0或T＝1)"),

    /**
     * IC No Reset
     */
    ICC_ERR_NO_RESET(7, "no reset error", "没有复位卡片"),

    /**
     * IC Not Call
     */
    ICC_ERR_NOT_CALL(8, "not call error", "不能通信或没上电"),

    /**
     * check Overtime
     */
    ICC_ERR_DETECT_TIMEOUT(9, "detect out of time", "检测卡超时"),

    /**
     * check Cancel
     */
    ICC_ERR_DETECT_CANCEL(10, "detect cancel", "检测卡取消"),

    /**
     * check No Card
     */
    ICC_ERR_NO_CARD(11, "no card detected", "未检测到卡片"),

    /**
     * IC RESET TIMEOUT
     */
    ICC_RESET_TIMEOUT(12, "RESET TIMEOUT", "复位等待超时"),

    ;

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * The argument order is code, English, Chinese. The fields are assigned by name, so swapping
     * the two strings in a constant swaps the languages.
     */
    private EIccDevException(int typeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = typeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        // Returns the Chinese text when Utils.isZh() is true and the English text otherwise.
        if (Utils.isZh()) {
            return errMsgCn;
        }
        return errMsgEn;
    }

}
