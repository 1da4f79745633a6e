/*
 * Typed constant for a transaction's state: seven predefined instances carry codes 0 to 6, and
 * getStateID returns the code. The constructor is package-private, so only package code can make
 * further values.
 */
package com.tellalix.chipdnamobile;

@SuppressWarnings("PointlessArithmeticExpression")
public class StateID {
    public static final StateID Uncommitted = new StateID(0);
    public static final StateID PartialCommit = new StateID(1);
    public static final StateID Committed = new StateID(2);
    public static final StateID RolledBack = new StateID(3);
    public static final StateID Voided = new StateID(4);
    public static final StateID ConfirmedManHold = new StateID(5);
    public static final StateID PotentialDuplicateTransactionHeld = new StateID(6);

    private int value;

    StateID(int v) {
        value = v;
    }

    public int getStateID() {
        return value;
    }
}
