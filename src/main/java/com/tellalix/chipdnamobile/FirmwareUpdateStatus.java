/*
 * Immutable holder for firmware update status: a date-time format, the days until an update is
 * required and the required update time, all kept as strings, plus the files that need updating.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

public class FirmwareUpdateStatus{

    private final String dateTimeFormat;
    private final String daysUntilUpdateRequired;
    private final String requiredUpdateTime;
    private final List<String> filesRequiringUpdate;

    FirmwareUpdateStatus(String dateTimeFormat, String daysUntilUpdateRequired, String requiredUpdateTime, List<String> filesRequiringUpdate){
        this.dateTimeFormat = dateTimeFormat;
        this.daysUntilUpdateRequired = daysUntilUpdateRequired;
        this.requiredUpdateTime = requiredUpdateTime;
        // The list reference is stored as given and returned unchanged, so the caller's later
        // changes show through the getter.
        this.filesRequiringUpdate = filesRequiringUpdate;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getDaysUntilFirmwareUpdateRequired(){
        return daysUntilUpdateRequired;
    }

    public String getRequiredFirmwareUpdateTime(){
        return requiredUpdateTime;
    }

    public List<String> getFilesRequiringUpdate(){
        return filesRequiringUpdate;
    }
}
