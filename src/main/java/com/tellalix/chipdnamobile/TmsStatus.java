/*
 * Holds the configuration update timing reported for the terminal, all as strings: a date-time
 * format plus the last update, days until required and required update values. Nothing here parses
 * them, so the format string is kept alongside for callers to read the others. Setters are
 * package-private, getters are public, and unset fields read as null.
 */
package com.tellalix.chipdnamobile;

public class TmsStatus {
  //Date time format specification
  private String dateTimeFormat;

  //Last config update date time
  private String lastConfigUpdateDateTime;

  //Required days until config update
  private String daysUntilConfigUpdateRequired;

  //Required config update date time
  private String requiredConfigUpdateDateTime;

  public String getDateTimeFormat() {
    return dateTimeFormat;
  }

  void setDateTimeFormat(String dateTimeFormat) {
    this.dateTimeFormat = dateTimeFormat;
  }

  public String getLastConfigUpdateDateTime() {
    return lastConfigUpdateDateTime;
  }

  void setLastConfigUpdateDateTime(String lastConfigUpdateDateTime) {
    this.lastConfigUpdateDateTime = lastConfigUpdateDateTime;
  }

  public String getDaysUntilConfigUpdateRequired() {
    return daysUntilConfigUpdateRequired;
  }

  void setDaysUntilConfigUpdateRequired(String daysUntilConfigUpdateRequired) {
    this.daysUntilConfigUpdateRequired = daysUntilConfigUpdateRequired;
  }

  public String getRequiredConfigUpdateDateTime() {
    return requiredConfigUpdateDateTime;
  }

  void setRequiredConfigUpdateDateTime(String requiredConfigUpdateDateTime) {
    this.requiredConfigUpdateDateTime = requiredConfigUpdateDateTime;
  }
}
