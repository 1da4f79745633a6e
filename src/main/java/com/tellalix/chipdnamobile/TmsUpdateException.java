/*
 * Checked exception that carries a ChipDnaMobileErrorCode for a failed configuration update; it
 * sets no message or cause, so the code is its only detail.
 */
package com.tellalix.chipdnamobile;

class TmsUpdateException extends Exception {
  private static final long serialVersionUID = -1975756323481174984L;

  private final ChipDnaMobileErrorCode errorCode;

  TmsUpdateException(ChipDnaMobileErrorCode errorCode){
    this.errorCode = errorCode;
  }

  ChipDnaMobileErrorCode getErrorCode(){
    return this.errorCode;
  }

}
