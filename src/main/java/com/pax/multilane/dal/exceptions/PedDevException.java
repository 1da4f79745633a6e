/*
 * Turns an EPedDevException constant into a DALException tagged PED, carrying its code and the
 * message chosen for the current locale.
 */
package com.pax.multilane.dal.exceptions;

/**
 * PIN异常类: 继承{@link DALException}类
 */
public class PedDevException extends DALException {
    private static final long serialVersionUID = 1L;
    private static final String MODULE = "PED";

    public PedDevException(EPedDevException e) {
        super(MODULE,e.getErrCodeFromBasement(), e.getErrMsg());
    }
}
