package com.tellalix.chipdnamobile;

/**
 * Result ID of a transaction. The fixed values available are not exhaustive
 * as other values may be returned; their value can be found with {@link #getResultID()}
 */
public class ResultID {

    /**
     * Identity matters: equals is not overridden, and values outside these constants arrive as new
     * instances.
     */
    public static final ResultID Approved = new ResultID(0);
    public static final ResultID Declined = new ResultID(1);
    public static final ResultID VoiceReferral = new ResultID(2);
    public static final ResultID PartialApproval = new ResultID(10);

    private int value;

    /**
     * Compare results through getResultID(). For example, new ResultID(0) is a different object
     * from Approved.
     */
    ResultID(int value) {
        this.value = value;
    }

    /**
     * Retrieve this ResultID as an integer
     * @return int representation
     */
    public int getResultID() {
        return value;
    }

}
