/*
 * Wraps an EMagDevException constant in a DALException tagged with module MAG, carrying the
 * constant's code and its locale-chosen message.
 */
package com.pax.multilane.dal.exceptions;

/**
 * 磁条卡异常类
 */
public class MagneticStripeReaderException extends DALException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "MAG";

    public MagneticStripeReaderException(EMagDevException error) {
        super(MODULE,error.getErrCodeFromBasement(), error.getErrMsg());
    }
}
