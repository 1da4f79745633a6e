/*
 * Turns an EPrintDevException constant into a DALException tagged PRINTER, carrying its code and
 * the message chosen for the current locale.
 */
package com.pax.multilane.dal.exceptions;

/**
 * 打印异常类
 */
public class PrinterDevException extends DALException {
    private static final long serialVersionUID = 1L;
    private static final String MODULE = "PRINTER";

    public PrinterDevException(EPrintDevException e) {
        super(MODULE,e.getErrCodeFromBasement(), e.getErrMsg());
    }

}
