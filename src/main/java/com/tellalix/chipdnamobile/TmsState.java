/*
 * Holds TMS scheduling state persisted in the "tms_properties" table and decides when config
 * updates and status checks are due. initialise loads one master instance from ChipDnaDatabase,
 * and getInstance hands out a detached copy of it. Callers change that copy through setters and
 * mark methods, then commit it with save. save copies every field back to the master and writes
 * all of them in one database transaction, so changes to a copy stay invisible to other callers
 * until then. getInstance throws until initialise has been called, and clearInstance returns to
 * that state.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

class TmsState {
    /**
     * Pattern for stored UTC timestamps, the default log-capture formats and the TmsStatus output.
     */
    static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Master copy shared by all callers. initialise replaces it, clearInstance clears it, and save
     * writes into it.
     */
    private static TmsState instance;

    /**
     * Epoch milliseconds of the last successful config update. The default of 0 makes the fraction
     * checks report due at once.
     */
    private long lastSuccessfulConfigUpdateTime;
    private boolean requireFullConfigUpdate;
    private String lastConfigUpdateUtc;
    /**
     * With 0, the allowed interval is zero, so isConfigUpdateDueAfterFraction is true as soon as
     * any time has passed since the last update.
     */
    private int maximumDaysBetweenConfigUpdates;
    /**
     * Holds the version recorded when the server sent "0", or null; isApplicationUpdateRequired
     * compares it with the running version.
     */
    private String applicationUpdateRequired;
    private boolean configUpdateRequired;
    /**
     * Defaults to 60 when nothing is stored; both status timers are derived from it.
     */
    private int minimumMinutesBetweenStatusChecks;
    private long lastSuccessfulStatusUpdateTime;
    private long lastAttemptedStatusUpdateTime;
    private boolean terminalState;
    private String lastVersionConfigUpdatePerformed;
    private String logCaptureBeginUtc;
    private String logCaptureBeginUtcFormat;
    private String logCaptureEndUtc;
    private String logCaptureEndUtcFormat;

    /**
     * Reloads from the database, so a call after clearInstance restores the persisted values.
     */
    static synchronized void initialise() {
        instance = new TmsState();
    }

    static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * Returns a copy so edits stay private until save. isInitialised is called while the class
     * lock is already held, which is allowed because the lock is reentrant.
     */
    static synchronized TmsState getInstance() {
        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return new TmsState(instance);
    }

    static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Each field falls back to a default when absent. requireFullConfigUpdate defaults to true, so
     * a device with nothing stored reports a config update as due.
     */
    private TmsState() {
        ChipDnaDatabase db = ChipDnaDatabase.getInstance();

        lastSuccessfulConfigUpdateTime = db.getLong("tms_properties", "lastSuccessfulConfigUpdateTime", 0L);
        requireFullConfigUpdate = db.getBoolean("tms_properties", "requireFullConfigUpdate", true);
        lastConfigUpdateUtc = db.getString("tms_properties", "lastConfigUpdateUtc", null);
        maximumDaysBetweenConfigUpdates = db.getInt("tms_properties", "maximumDaysBetweenConfigUpdates", 0);
        applicationUpdateRequired = db.getString("tms_properties", "applicationUpdateRequired", null);
        configUpdateRequired = db.getBoolean("tms_properties", "configUpdateRequired", false);
        minimumMinutesBetweenStatusChecks = db.getInt("tms_properties", "minimumMinutesBetweenStatusChecks", 60);
        lastSuccessfulStatusUpdateTime = db.getLong("tms_properties", "lastSuccessfulStatusUpdateTime", 0L);
        lastAttemptedStatusUpdateTime = db.getLong("tms_properties", "lastAttemptedStatusUpdateTime", 0L);
        terminalState = db.getBoolean("tms_properties", "terminalState", false);
        lastVersionConfigUpdatePerformed = db.getString("tms_properties", "lastVersionConfigUpdatePerformed", null);
        logCaptureBeginUtc = db.getString("tms_properties", "logCaptureBeginUtc", null);
        logCaptureBeginUtcFormat = db.getString("tms_properties", "logCaptureBeginUtcFormat", DATE_FORMAT);
        logCaptureEndUtc = db.getString("tms_properties", "logCaptureEndUtc", null);
        logCaptureEndUtcFormat = db.getString("tms_properties", "logCaptureEndUtcFormat", DATE_FORMAT);

        // No save required since we only just initialised it

    }

    /**
     * Logs six of the fields through Timber at info level.
     */
    public void logProperties() {
        Timber.i("Tms Update Property - %s - %s","lastSuccessfulConfigUpdateTime ",this.lastSuccessfulConfigUpdateTime);
        Timber.i("Tms Update Property - %s - %s","requireFullConfigUpdate ",this.requireFullConfigUpdate);
        Timber.i("Tms Update Property - %s - %s","lastConfigUpdateUtc ",this.lastConfigUpdateUtc);
        Timber.i("Tms Update Property - %s - %s","configUpdateRequired ",this.configUpdateRequired);
        Timber.i("Tms Update Property - %s - %s","lastSuccessfulStatusUpdateTime ",this.lastSuccessfulStatusUpdateTime);
        Timber.i("Tms Update Property - %s - %s","lastAttemptedStatusUpdateTime ",this.lastAttemptedStatusUpdateTime);
    }

    /**
     * Clone constructor
     *
     * @param source the TmsState instance that the clone will be based on
     */
    private TmsState(TmsState source) {
        copyFields(source, this);
    }

    /**
     * Copies primitives and references field by field. A new field must be added here, in the
     * database constructor and in save, or it is lost on commit.
     */
    private static void copyFields(TmsState source, TmsState clone) {
        clone.lastSuccessfulConfigUpdateTime = source.lastSuccessfulConfigUpdateTime;
        clone.requireFullConfigUpdate = source.requireFullConfigUpdate;
        clone.lastConfigUpdateUtc = source.lastConfigUpdateUtc;
        clone.maximumDaysBetweenConfigUpdates = source.maximumDaysBetweenConfigUpdates;
        clone.applicationUpdateRequired = source.applicationUpdateRequired;
        clone.configUpdateRequired = source.configUpdateRequired;
        clone.minimumMinutesBetweenStatusChecks = source.minimumMinutesBetweenStatusChecks;
        clone.lastSuccessfulStatusUpdateTime = source.lastSuccessfulStatusUpdateTime;
        clone.lastAttemptedStatusUpdateTime = source.lastAttemptedStatusUpdateTime;
        clone.terminalState = source.terminalState;
        clone.lastVersionConfigUpdatePerformed = source.lastVersionConfigUpdatePerformed;
        clone.logCaptureBeginUtc = source.logCaptureBeginUtc;
        clone.logCaptureBeginUtcFormat = source.logCaptureBeginUtcFormat;
        clone.logCaptureEndUtc = source.logCaptureEndUtc;
        clone.logCaptureEndUtcFormat = source.logCaptureEndUtcFormat;
    }

    /**
     * Call on a copy from getInstance after initialise. The master is updated first, then all
     * fields are written between beginTransaction and endTransaction, with
     * setTransactionSuccessful marking the writes to be kept.
     */
    void save() throws ChipDnaMobileException {
        // Commit this tms state to the singleton instance of tms state
        copyFields(this, instance);

        ChipDnaDatabase db = ChipDnaDatabase.getInstance();
        db.beginTransaction();
        db.storeLong("tms_properties", "lastSuccessfulConfigUpdateTime", lastSuccessfulConfigUpdateTime);
        db.storeBoolean("tms_properties", "requireFullConfigUpdate", requireFullConfigUpdate);
        db.storeString("tms_properties", "lastConfigUpdateUtc", lastConfigUpdateUtc);
        db.storeInt("tms_properties", "maximumDaysBetweenConfigUpdates", maximumDaysBetweenConfigUpdates);
        db.storeString("tms_properties", "applicationUpdateRequired", applicationUpdateRequired);
        db.storeBoolean("tms_properties", "configUpdateRequired", configUpdateRequired);
        db.storeInt("tms_properties", "minimumMinutesBetweenStatusChecks", minimumMinutesBetweenStatusChecks);
        db.storeLong("tms_properties", "lastSuccessfulStatusUpdateTime", lastSuccessfulStatusUpdateTime);
        db.storeLong("tms_properties", "lastAttemptedStatusUpdateTime", lastAttemptedStatusUpdateTime);
        db.storeBoolean("tms_properties", "terminalState", terminalState);
        db.storeString("tms_properties", "lastVersionConfigUpdatePerformed", lastVersionConfigUpdatePerformed);
        db.storeString("tms_properties", "logCaptureBeginUtc", logCaptureBeginUtc);
        db.storeString("tms_properties", "logCaptureBeginUtcFormat", logCaptureBeginUtcFormat);
        db.storeString("tms_properties", "logCaptureEndUtc", logCaptureEndUtc);
        db.storeString("tms_properties", "logCaptureEndUtcFormat", logCaptureEndUtcFormat);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    void markFullConfigUpdateRequired() {
        requireFullConfigUpdate = true;
    }

    /**
     * Records a completed update: it clears both update flags, stamps the time and ties the update
     * to the running version, so the version check in isConfigUpdateDue stops firing.
     */
    void resetAfterConfigUpdate() {
        requireFullConfigUpdate = false;
        lastSuccessfulConfigUpdateTime = new Date().getTime();
        configUpdateRequired = false;
        lastVersionConfigUpdatePerformed = ChipDnaMobileProperties.getVersion();
    }

    /**
     * Due means a flag is set, the version changed, or 95% of the allowed interval has passed. For
     * 30 days that is 0.95 × 2,592,000,000 ms = 2,462,400,000 ms, about 28.5 days.
     */
    boolean isConfigUpdateDue() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return true;
        }

        if (!ChipDnaMobileProperties.getVersion().equals(lastVersionConfigUpdatePerformed)) {
            // The ChipDnaMobile version differs from the one that performed the last config update
            return true;
        }

        return isConfigUpdateDueAfterFraction(0.95);
    }

    /**
     * Same checks as isConfigUpdateDue but at the full interval, so for 30 days an update is due
     * about 1.5 days before it counts as overdue.
     */
    boolean isConfigUpdateOverdue() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return true;
        }

        if (!ChipDnaMobileProperties.getVersion().equals(lastVersionConfigUpdatePerformed)) {
            // The ChipDnaMobile version differs from the one that performed the last config update
            return true;
        }

        return isConfigUpdateDueAfterFraction(1.0);
    }


    /**
     * The 24L makes the product long; 30 days is 2,592,000,000 ms, which would not fit in an int.
     */
    boolean isConfigUpdateDueAfterFraction(double fraction) {
        return (new Date().getTime() - lastSuccessfulConfigUpdateTime) > (fraction * (maximumDaysBetweenConfigUpdates * 24L * 60L * 60L * 1000L));
    }

    boolean isFullConfigUpdateRequired() {
        return requireFullConfigUpdate;
    }

    String getLastConfigUpdateUtc() {
        return lastConfigUpdateUtc;
    }

    void setLastConfigUpdateUtc(String lastConfigUpdateUtc) {
        this.lastConfigUpdateUtc = lastConfigUpdateUtc;
    }

    /**
     * A non-numeric value such as "abc" raises ConfigurationException and leaves the stored value
     * unchanged.
     */
    void setMaximumDaysBetweenConfigUpdates(String maximumDaysBetweenConfigUpdates) throws ConfigurationException {
        try {
            this.maximumDaysBetweenConfigUpdates = Integer.parseInt(maximumDaysBetweenConfigUpdates);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumDaysBetweenConfigurationUpdatesFormatError);
        }
    }

    /**
     * An empty string, or any single character other than '0', stores null. Two or more characters
     * are rejected with ApplicationStateFormatError and leave the field unchanged.
     */
    void setApplicationUpdateRequired(String applicationUpdateRequired) throws ConfigurationException {
        // At most a single character is accepted

        if (applicationUpdateRequired.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ApplicationStateFormatError);
        }

        if (applicationUpdateRequired.length() == 1 && applicationUpdateRequired.charAt(0) == '0') {
            // A value of 0 records the current version, anything else clears it
            this.applicationUpdateRequired = ChipDnaMobileProperties.getVersion();
        } else {
            this.applicationUpdateRequired = null;
        }
    }

    /**
     * True only while the running version equals the one recorded for "0", so after a version
     * change the flag stops applying without being cleared.
     */
    boolean isApplicationUpdateRequired() {
        return applicationUpdateRequired != null && applicationUpdateRequired.equals(ChipDnaMobileProperties.getVersion());
    }

    /**
     * Any non-empty text, including "0", sets the flag; only an empty string clears it.
     */
    void setConfigUpdateRequired(String configUpdateRequired) {
        if (configUpdateRequired.length() > 0) {
            this.configUpdateRequired = true;
        } else {
            this.configUpdateRequired = false;
        }
    }

    /**
     * After parsing, only zero is rejected. The field is left unchanged on either rejection.
     */
    void setMinimumMinutesBetweenStatusChecks(String minimumMinutesBetweenStatusChecks) throws ConfigurationException {
        int minimum;
        try {
            minimum = Integer.parseInt(minimumMinutesBetweenStatusChecks);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);
        }

        if (minimum == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);
        }

        this.minimumMinutesBetweenStatusChecks = minimum;
    }

    /**
     * Measured from the last attempt. With 60 minutes, the wait is 3,600,000 × 1.5 = 5,400,000 ms,
     * i.e. 90 minutes.
     */
    boolean isStatusCheckRetryDue() {
        return (new Date().getTime() - lastAttemptedStatusUpdateTime) > ((minimumMinutesBetweenStatusChecks * 60L * 1000L) * 1.5);
    }

    /**
     * Measured from the last success, unlike the retry check, which is measured from the last
     * attempt.
     */
    boolean isStatusUpdateDue() {
        return (new Date().getTime() - lastSuccessfulStatusUpdateTime) > (minimumMinutesBetweenStatusChecks * 60L * 1000L);
    }

    void markStatusAttempted() {
        lastAttemptedStatusUpdateTime = new Date().getTime();
    }

    void markStatusUpdated() {
        // Sets both timestamps to the same instant, so a success also restarts the retry timer.
        lastSuccessfulStatusUpdateTime = lastAttemptedStatusUpdateTime = new Date().getTime();
    }

    /**
     * "1|1|1" enables the state and "1|0|1" disables it. "1-1-1" and "11|1" fail the format checks
     * with TerminalStateFormatError. Any character other than '0' counts as enabled, so "a|b|c"
     * also enables it.
     */
    void parseTerminalState(String terminalStateString) throws ConfigurationException {
        // Expect three single characters separated by '|'

        if (terminalStateString.length() != 5) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
        }

        if (terminalStateString.charAt(1) != '|' || terminalStateString.charAt(3) != '|') {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
        }

        // Enabled only when none of the three parts is '0'
        if (terminalStateString.charAt(0) != '0' && terminalStateString.charAt(2) != '0' && terminalStateString.charAt(4) != '0') {
            terminalState = true;
        } else {
            terminalState = false;
        }
    }

    void setTerminalState(boolean value) {
        terminalState = value;
    }

    boolean isTerminalState() {
        return terminalState;
    }

    /**
     * Whole days from now to getNextConfigUpdateDate, truncated, so 2.9 days gives 2. Because a
     * past next date is clamped to now, an overdue update gives 0.
     */
    int getDaysUntilConfigUpdate() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return 0;
        } else {
            Date nextConfigUpdateDate = getNextConfigUpdateDate();
            long nextConfigUpdateTime = nextConfigUpdateDate.getTime();
            Date currentDate = new Date();
            long currentTime = currentDate.getTime();
            return (int) (Math.abs(nextConfigUpdateTime - currentTime) / 86400000);
        }
    }

    /**
     * The next update is the parsed lastConfigUpdateUtc plus maximumDaysBetweenConfigUpdates days,
     * clamped to now when already past. A missing or unparsable timestamp, or a pending update
     * flag, gives now.
     */
    Date getNextConfigUpdateDate() {
        Date currentDate = new Date();
        Date result = currentDate;

        if (lastConfigUpdateUtc == null || requireFullConfigUpdate || configUpdateRequired) {
            // No last update recorded, or an update is already required:
            // the update is due "now"
        } else {
            // Calculate the date of the next update
            SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date lastConfigUpdateDate;
            try {
                lastConfigUpdateDate = dtf.parse(lastConfigUpdateUtc);
            } catch (ParseException e) {
                return currentDate;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastConfigUpdateDate);
            // Adding days through DAY_OF_YEAR relies on the lenient Calendar to roll over: day 360
            // plus 10 becomes day 5 of the next year when the year has 365 days.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + maximumDaysBetweenConfigUpdates);
            Date nextConfigUpdateDate = calendar.getTime();

            if (nextConfigUpdateDate.before(currentDate)) {
                result = currentDate;
            } else {
                result = calendar.getTime();
            }
        }

        return result;
    }

    /**
     * The day count and the required date both come from getNextConfigUpdateDate. The last update
     * time is passed through as stored.
     */
    TmsStatus toTmsStatus() {
        TmsStatus status = new TmsStatus();
        status.setDateTimeFormat(TmsState.DATE_FORMAT);
        status.setDaysUntilConfigUpdateRequired(String.valueOf(getDaysUntilConfigUpdate()));
        status.setLastConfigUpdateDateTime(lastConfigUpdateUtc);
        status.setRequiredConfigUpdateDateTime(new SimpleDateFormat(TmsState.DATE_FORMAT, Locale.US).format(getNextConfigUpdateDate()));
        return status;
    }

    void setLogCaptureBeginUtc(String value) {
        logCaptureBeginUtc = value;
    }

    void setLogCaptureBeginUtcFormat(String logCaptureBeginUtcFormat) {
        this.logCaptureBeginUtcFormat = logCaptureBeginUtcFormat;
    }

    /**
     * Parses the stored begin time with its own stored format, in UTC. Null, empty or unparsable
     * text gives null; unparsable text also logs a warning.
     */
    Date getLogCaptureBeginUtc() {
        if (logCaptureBeginUtc == null || logCaptureBeginUtc.length() <= 0) {
            return null;
        }

        try {
            SimpleDateFormat dtf = new SimpleDateFormat(logCaptureBeginUtcFormat, Locale.US);
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dtf.parse(logCaptureBeginUtc);
        } catch (ParseException e) {
            Timber.w(e, "Failed to parse LogCatpureBeingUtc");
            return null;
        }
    }

    void setLogCaptureEndUtc(String value) {
        logCaptureEndUtc = value;
    }

    void setLogCaptureEndUtcFormat(String logCaptureEndUtcFormat) {
        this.logCaptureEndUtcFormat = logCaptureEndUtcFormat;
    }

    /**
     * Parses the stored end time with its own stored format, in UTC. Null, empty or unparsable
     * text gives null; unparsable text also logs a warning.
     */
    Date getLogCaptureEndUtc() {
        if (logCaptureEndUtc == null || logCaptureEndUtc.length() <= 0) {
            return null;
        }

        try {
            SimpleDateFormat dtf = new SimpleDateFormat(logCaptureEndUtcFormat, Locale.US);
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dtf.parse(logCaptureEndUtc);
        } catch (ParseException e) {
            Timber.w(e, "Failed to parse LogCaptureEndUtc");
            return null;
        }
    }
}
