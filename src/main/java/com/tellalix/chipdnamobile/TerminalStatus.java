/*
 * Carries a terminal's enabled flag, identifiers, keys and web account credentials as plain
 * fields. Getters are public and setters package-private, so only code in this package fills a
 * status while callers elsewhere read it. Every field is null or false until it is set.
 */
package com.tellalix.chipdnamobile;

public class TerminalStatus {
  private boolean enabled;

  /**
   * Identifiers are held as strings exactly as set, without parsing or checks.
   */
  private String terminalId;
  private String serialNumber;
  private String transactionKey;

  private String apiKey;

  private String webMisUserName;
  private String webMisPassword;

  public boolean isEnabled() {
    return enabled;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getTerminalId() {
    return terminalId;
  }

  void setTerminalId(String terminalId) {
    this.terminalId = terminalId;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getApiKey() {
    return apiKey;
  }

  void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getTransactionKey() {
    return transactionKey;
  }

  void setTransactionKey(String transactionKey) {
    this.transactionKey = transactionKey;
  }

  public String getWebMisUserName() {
    return webMisUserName;
  }

  void setWebMisUserName(String webMisUserName) {
    this.webMisUserName = webMisUserName;
  }

  public String getWebMisPassword() {
    return webMisPassword;
  }

  void setWebMisPassword(String webMisPassword) {
    this.webMisPassword = webMisPassword;
  }
}
