/*
 * Serializable error code built from a fixed error string, with a description that can be changed
 * and stays null until setErrorDescription is called.
 */
package com.tellalix.chipdnamobile;

import java.io.Serializable;

abstract class AbstractChipDnaMobileErrorCode implements Serializable{

    private final String errorString;
    private String errorDescription;

    AbstractChipDnaMobileErrorCode(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return this.errorString;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String description) {
        this.errorDescription = description;
    }
}
