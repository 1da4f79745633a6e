/*
 * Lists magnetic-card progress events, each with a numeric code and an English and a Chinese
 * message. getMessage returns the Chinese text when Utils.isZh() is true and the English text
 * otherwise.
 */
package com.pax.multilane.dal.entity;

import com.pax.multilane.dal.utils.Utils;

public enum EProgress {
    /** MAG detect swiping card while inserting */
    MAG_INSERT_DETECTED(3, "detect swiping card while inserting", "插入时检测到刷卡"),
    /** MAG undetect swiping card while inserting */
    MAG_INSERT_UNDETECT(4, "undetect swiping card while inserting", "插入时未检测到刷卡"),
    /** MAG card pulled out */
    MAG_PULLOUT_CARD(5, "card pulled out", "卡片被拔出");

    int code;
    String messageEn;
    String messageCn;

    private EProgress(int code, String messageEn, String messageCn) {
        this.code = code;
        this.messageCn = messageCn;
        this.messageEn = messageEn;
    }

    public int getCode() {
        return code;
    }

    /**
     * Chooses the language on every call, so the choice follows whatever Utils.isZh reports at
     * that moment.
     */
    public String getMessage() {
        if (Utils.isZh()) {
            return messageCn;
        } else {
            return messageEn;
        }
    }
}
