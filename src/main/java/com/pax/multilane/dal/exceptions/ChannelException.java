/*
 * Turns an EChannelException constant into a checked DALException tagged CHANNEL, carrying that
 * constant's code and localized text.
 */
package com.pax.multilane.dal.exceptions;

public class ChannelException extends DALException {

    private static final String MODULE = "CHANNEL";
    private static final long serialVersionUID = 1L;

    public ChannelException(EChannelException e) {
        super(MODULE, e.getErrCodeFromBasement(), e.getErrMsg());
    }
}
