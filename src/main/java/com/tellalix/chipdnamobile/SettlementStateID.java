/*
 * Typed constant for a transaction's settlement state, with two predefined values whose integer
 * codes are 0 and 1, read through getSettlementStateID.
 */
package com.tellalix.chipdnamobile;

@SuppressWarnings("PointlessArithmeticExpression")
public class SettlementStateID {
    public static final SettlementStateID NotSettledUnknown = new SettlementStateID(0);
    public static final SettlementStateID Settled = new SettlementStateID(1);

    private int value;

    SettlementStateID(int v) {
        value = v;
    }

    public int getSettlementStateID() {
        return value;
    }

}
