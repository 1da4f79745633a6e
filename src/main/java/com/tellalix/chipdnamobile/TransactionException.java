/*
 * Checked exception that carries a TransactionErrorCode; it sets no message or cause, so callers
 * read the code through getErrorCode.
 */
package com.tellalix.chipdnamobile;

class TransactionException extends Exception{

  private static final long serialVersionUID = -6029113795640755434L;

  private final TransactionErrorCode errorCode;

  TransactionException(TransactionErrorCode errorCode){
    this.errorCode = errorCode;
  }

  public TransactionErrorCode getErrorCode(){
    return this.errorCode;
  }

}
