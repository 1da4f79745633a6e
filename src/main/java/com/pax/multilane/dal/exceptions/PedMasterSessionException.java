/*
 * Builds DALException instances tagged PEDMS, either from an EPedDevException constant or from a
 * raw code and message. The second form accepts codes that have no enum constant.
 */
package com.pax.multilane.dal.exceptions;

/**
 * PIN异常类: 继承{@link DALException}类
 */
public class PedMasterSessionException extends DALException {
    private static final long serialVersionUID = 1L;
    private static final String MODULE = "PEDMS";

    public PedMasterSessionException(EPedDevException e) {
        super(MODULE,e.getErrCodeFromBasement(), e.getErrMsg());
    }

    public PedMasterSessionException(int errorCodeFromBasement, String msg) {
        super(MODULE,errorCodeFromBasement, msg);
    }

}
