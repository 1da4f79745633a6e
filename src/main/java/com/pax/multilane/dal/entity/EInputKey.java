/*
 * Maps the cancel, enter and clear keys to the int values 0, 1 and 2.
 */
package com.pax.multilane.dal.entity;

public enum EInputKey {
    //取消键 enter键 清除键
    CANCEL(0x00),ENTER(0x01), CLEAR(0x02);

    private int value;

    private EInputKey(int value) {
        this.value = value;
    }



    public int getValue() {
        return value;
    }


}
