/*
 * Lists channel failure kinds, each pairing a numeric code with English and Chinese text;
 * ChannelException reads a constant through getErrCodeFromBasement and getErrMsg to build its
 * message.
 */
package com.pax.multilane.dal.exceptions;

import com.pax.multilane.dal.utils.Utils;

public enum EChannelException {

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
     * invalid Channel parameter
     */
    CHANNEL_ERR_INVALID(1, "channel invalid error", "无效的通讯通道"),

    /**
     * Channel Not Ready
     */
    CHANNEL_ERR_NOT_READY(2, "channel not ready error", "通讯通道未准备好"),

    /**
     * enable Channel error.
     */
    CHANNEL_ERR_ENABLE(3, "channel enable error", "使能通讯通道错误"),

    /**
     * disable Channel error.
     */
    CHANNEL_ERR_DISABLE(4, "channel disable error", "关闭通讯通道错误"),

    /**
     * Ethernet not connected
     */
    CHANNEL_ERR_ETH_LINK(5, "channel eth link error", "以太网线未连接"),

    /**
     * Codes 97 to 100 are general device errors and 1 to 5 are channel errors; new constants go
     * above this semicolon.
     */
    ;

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Arguments come English first, then Chinese, the reverse of the field order, so a new
     * constant must keep that order.
     */
    private EChannelException(int typeFromBasement, String errMsgEn, String errMsgCn) {
        this.errCodeFromBasement = typeFromBasement;
        this.errMsgCn = errMsgCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * The language is chosen on each call, so ChannelException gets the text matching Utils.isZh()
     * when it is built; for CHANNEL_ERR_ETH_LINK a false result gives channel eth link error.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        }
        return errMsgEn;
    }
}
