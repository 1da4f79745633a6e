/*
 * Turns an EIccDevException constant into a checked DALException tagged ICC, with its code and
 * localized message.
 */
package com.pax.multilane.dal.exceptions;

public class ContactICCReaderException extends DALException {

    private static final String MODULE = "ICC";
    private static final long serialVersionUID = 1L;

    public ContactICCReaderException(EIccDevException e) {
        super(MODULE, e.getErrCodeFromBasement(), e.getErrMsg());
    }
}
