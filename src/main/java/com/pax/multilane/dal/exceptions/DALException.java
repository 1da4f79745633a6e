package com.pax.multilane.dal.exceptions;

/**
 * Base class of the per-module DAL errors. The same code number can appear in several modules, so
 * the module and the code together identify an error.
 */
class DALException extends Exception {

    private static final long serialVersionUID = 1L;
    private String errModule;
    private int errCode;
    private String errMsg;

    /**
     * @param errModule module of DAL
     * @param errCode error code
     * @param errMsg error description
     */
    public DALException(String errModule, int errCode, String errMsg) {
        // The message format is module#code(msg), for example "COMM#2(send error)".
        super(errModule + '#' + errCode + '(' + errMsg + ')');
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     *
     * @param errModule Module of DAL
     * @param errCode Error code
     * @param errMsg Error description
     * @param extra Extra information
     */
    public DALException(String errModule, int errCode, String errMsg, String extra) {
        // The extra text appears only in the message, as a trailing [extra]; no getter returns it.
        super(errModule + '#' + errCode + '(' + errMsg + ")[" + extra + "]");
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     *
     * @param errModule Module of DAL
     * @param errCode Error code
     * @param errMsg Error description
     * @param throwable Parent throwable object
     */
    public DALException(String errModule, int errCode, String errMsg, Throwable throwable) {
        // The cause is available from getCause(), and the message has no extra part.
        super(errModule + '#' + errCode + '(' + errMsg + ')', throwable);
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     *
     * @param errModule Module of DAL
     * @param errCode Error code
     * @param errMsg Error Description
     * @param extra Extra information
     * @param throwable Parent throwable object
     */
    public DALException(String errModule, int errCode, String errMsg, String extra, Throwable throwable) {
        super(errModule + '#' + errCode + '(' + errMsg + ")[" + extra + "]", throwable);
        this.errModule = errModule;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     *
     * @return Name of DAL Module in which the error occurred
     */
    public String getErrModule() {
        return errModule;
    }

    /**
     *
     * @return Error code
     */
    public int getErrCode() {
        return errCode;
    }

    /**
     *
     * @return Error description
     */
    public String getErrMsg() {
        return errMsg;
    }
}
