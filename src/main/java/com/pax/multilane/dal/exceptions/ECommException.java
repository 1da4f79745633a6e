package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

/**
 * COMM error codes. Codes 97 to 100 repeat in the other DAL enums; codes 1 to 8 are COMM-specific.
 * COMM_ERR_CONNECT and DEVICES_ERR_CONNECT share the English text "connect error", so only the
 * code tells them apart.
 */
public enum ECommException {

    /**
     * unexpected error.
     */
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),

    /**
     * null point error.
     */
    DEVICES_ERR_NULL_POINT(98, "null point error", "RPC 参数为NULL"),

    /**
     * connect error.
     */
    DEVICES_ERR_CONNECT(99, "connect error", "RPC I/O 连接异常"),

    /**
     * not support error.
     */
    DEVICES_ERR_NO_SUPPORT(100, "not support error", "不支持"),

    /**
     * comm connect error
     */
    COMM_ERR_CONNECT(1, "connect error", "连接失败"),

    /**
     * comm send error
     */
    COMM_ERR_SEND(2, "send error", "发送失败"),

    /**
     * comm receive data error
     */
    COMM_ERR_RECV(3, "recv error", "接收失败"),

    /**
     * comm disconnect error
     */
    COMM_ERR_DISCONNECT(4, "disconnect error", "断开连接失败"),

    /**
     * comm http get error
     */
    COMM_ERR_HTTP_GET(5, "http get error", "HTTP GET失败"),

    /**
     * comm http post error
     */
    COMM_ERR_HTTP_POST(6, "http post error", "HTTP　POST失败"),

    /**
     * comm cancel
     */
    COMM_ERR_CANCEL(7,"canceled", "用户取消"),

    /**
     * comm key management error
     */
    COMM_ERR_KEY_MANAGEMENT(8, "key management error", "密钥管理错误"),
    ;

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    private ECommException(int typeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = typeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        // The text is chosen per call, so a message stored in an exception depends on the language
        // when that exception was built.
        if (Utils.isZh()) {
            return errMsgCn;
        }
        return errMsgEn;
    }
}
