/*
 * Turns an EPiccDevException constant into a checked DALException tagged PICC, carrying that
 * constant's code and localized message text.
 */
package com.pax.multilane.dal.exceptions;

public class ContactlessICCReaderException extends DALException {

    private static final String MODULE = "PICC";
    private static final long serialVersionUID = 1L;

    public ContactlessICCReaderException(EPiccDevException e) {
        super(MODULE, e.getErrCodeFromBasement(), e.getErrMsg());
    }
}
