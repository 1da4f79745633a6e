/*
 * Turns an ECommException constant into a checked DALException tagged COMM, with its code and
 * localized text.
 */
package com.pax.multilane.dal.exceptions;

public class CommException extends DALException {

    private static final String MODULE = "COMM";
    private static final long serialVersionUID = 1L;

    public CommException(ECommException e) {
        super(MODULE, e.getErrCodeFromBasement(), e.getErrMsg());
    }
}
