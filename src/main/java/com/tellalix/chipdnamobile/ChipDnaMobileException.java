package com.tellalix.chipdnamobile;

/**
 * Checked exception carrying the error code that a failed operation reports.
 */
public class ChipDnaMobileException extends Exception {

    private static final long serialVersionUID = 1L;

    private final AbstractChipDnaMobileErrorCode errorCode;

    ChipDnaMobileException(AbstractChipDnaMobileErrorCode errorCode) {
        super(errorCode == null ? null : errorCode.getErrorString());
        this.errorCode = errorCode;
    }

    public AbstractChipDnaMobileErrorCode getChipDnaMobileErrorCode() {
        return errorCode;
    }

    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return errorCode;
    }
}
