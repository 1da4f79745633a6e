/*
 * Builds DALException instances tagged PEDCOMMON, either from an EPedDevException constant or from
 * a raw code and message. The second form lets a caller report a code with no matching enum
 * constant.
 */
package com.pax.multilane.dal.exceptions;

/**
 * PIN异常类: 继承{@link DALException}类
 */
public class PedCommonException extends DALException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "PEDCOMMON";

    public PedCommonException(EPedDevException e) {
        super(MODULE,e.getErrCodeFromBasement(), e.getErrMsg());
    }

    public PedCommonException(int errorCodeFromBasement, String msg) {
        super(MODULE,errorCodeFromBasement, msg);
    }

}
