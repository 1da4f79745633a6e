/*
 * Tracks one device's firmware-update state: whether an update is available, a countdown in days,
 * attempt and completion flags, timestamps and the files that need updating. initialise must
 * create the shared companion instance before the device constructor or save is used. The device
 * constructor copies state from that instance when the device matches, or otherwise loads a stored
 * record from ChipDnaDatabase. Mutator methods change flags in memory only, and save pushes part
 * of that state back into the shared instance and writes a FirmwareUpdateRequest row. Criticality
 * and days remaining are derived from firmwareAvailableSince plus timeFrame.
 */
package com.tellalix.chipdnamobile

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import timber.log.Timber

class FirmwareUpdateProperty(
    firmwareAvailableSince: Long = 0,
    device: String = "",
    timeFrame: Int = -1,
    firmwareUpdateComplete: Boolean = false,
    firmwareUpdateIncomplete: Boolean = false,
    firmwareUpdateAttempted: Boolean = false,
    firmwareUpdateAvailable: Boolean = false,
    lastAttemptedFirmwareUpdateTime: Long = 0,
    lastSuccessfulFirmwareUpdateTime: Long = 0,
    filesRequiringUpdate: List<String> = emptyList()
) {

    /**
     * Throws IllegalStateException unless initialise has run. On a device match, only the flags,
     * times and time frame are copied, so device, available-since and the file list keep their
     * defaults; for any other device the state comes from load.
     */
    internal constructor(device: String) : this() {
        sharedInstance?.let { instance ->
            if (instance.device == device) {
                copyInstanceVariables(instance, this)
            } else {
                load(device)
            }
        } ?: throw IllegalStateException("FirmwareUpdateProperty not initialized")
    }

    private var firmwareAvailableSince : Long = firmwareAvailableSince // milliseconds since 1 Jan 1970
    private var device: String = device
    /**
     * A value of -1 means no time frame is configured yet; 0 makes isFirmwareUpdateCritical return
     * true whatever the dates are.
     */
    private var timeFrame : Int = timeFrame // Time frame in days to complete firmware update
    private var firmwareUpdateAvailable : Boolean = firmwareUpdateAvailable // If a firmware update is available
    private var firmwareUpdateComplete : Boolean = firmwareUpdateComplete // If the firmware update has completed
    private var firmwareUpdateIncomplete : Boolean = firmwareUpdateIncomplete // If the firmware update has not completed
    private var firmwareUpdateAttempted = firmwareUpdateAttempted

    private var lastAttemptedFirmwareUpdateTime : Long = lastAttemptedFirmwareUpdateTime // Milliseconds since 1 Jan 1970
    private var lastSuccessfulFirmwareUpdateTime : Long = lastSuccessfulFirmwareUpdateTime // Milliseconds since 1 Jan 1970

    private var filesRequiringUpdate : List<String> = filesRequiringUpdate

    /**
     * Stored times are strings parsed with toLong, which throws on non-numeric text. When no
     * record exists, every loaded field is reset to its default. firmwareUpdateAttempted is not
     * touched in either branch.
     */
    private fun load(requestedDevice: String) {
        ChipDnaDatabase.getInstance().getFirmwareRequest(requestedDevice)?.let { request ->
            device = request.deviceID
            timeFrame = request.timeFrame
            firmwareUpdateComplete = request.updateComplete
            firmwareUpdateIncomplete = request.updateIncomplete
            firmwareUpdateAvailable = request.updateRequired
            lastAttemptedFirmwareUpdateTime = request.lastAttemptedDateTime.toLong()
            lastSuccessfulFirmwareUpdateTime = request.lastSuccessfulDateTime.toLong()
            firmwareAvailableSince = request.updateAvailableDate.toLong()
            filesRequiringUpdate = request.fileRequiringUpdate.split(",")
        } ?: run {
            device = requestedDevice
            timeFrame = -1
            firmwareUpdateComplete = false
            firmwareUpdateIncomplete = false
            firmwareUpdateAvailable = false
            lastAttemptedFirmwareUpdateTime = 0
            lastSuccessfulFirmwareUpdateTime = 0
            firmwareAvailableSince = 0
            filesRequiringUpdate = mutableListOf()
        }
    }

    /**
     * Because state is copied into the shared instance first, getInstance throws if dispose has
     * run. A completed row is deleted, so the following lookup finds nothing and a fresh row is
     * inserted. Database failures of type ChipDnaMobileException are logged and swallowed.
     */
    fun save() {
        copyInstanceVariables(this, getInstance())
        val request = toRequest()
        val database = ChipDnaDatabase.getInstance()
        try {
            if (firmwareUpdateComplete) {
                database.deleteFirmwareRequest(request)
            }
            if (database.getFirmwareRequest(device) == null) {
                database.insertFirmwareRequest(toRequest())
            } else {
                database.updateFirmwareRequest(request)
            }
        } catch(ex: ChipDnaMobileException) {
            Timber.w(ex, "Failed to store firmware update data [device=%s, error=%s]",
                device, ex.message)
        }
    }

    /**
     * Setting timeFrame to -1 makes the next setTimeFrame call mark a new update available and
     * restart the countdown.
     */
    fun setFirmwareUpdateComplete() {
        firmwareUpdateComplete = true
        timeFrame = -1
        firmwareAvailableSince = 0
        lastSuccessfulFirmwareUpdateTime = System.currentTimeMillis()
        firmwareUpdateAvailable = false
        firmwareUpdateAttempted = false
        firmwareUpdateIncomplete = false
        lastAttemptedFirmwareUpdateTime = 0
        filesRequiringUpdate = mutableListOf()
    }

    fun setFirmwareUpdateAttempted() {
        firmwareUpdateComplete = false
        firmwareUpdateAttempted = true
        lastAttemptedFirmwareUpdateTime = System.currentTimeMillis()
        // Once timeFrame is 0, isFirmwareUpdateCritical returns true until setTimeFrame or
        // setFirmwareUpdateComplete changes it.
        timeFrame = 0 // Clear the countdown if an update is attempted
    }

    fun setFirmwareUpdateIncomplete() {
        firmwareUpdateComplete = false
        firmwareUpdateIncomplete = true
    }

    fun isFirmwareUpdateAvailable(): Boolean {
        return firmwareUpdateAvailable
    }

    // Has the countdown timer exceeded the time frame or has the firmware update timeframe been forced to 0
    fun isFirmwareUpdateCritical(): Boolean {

        // Both values are whole days since the epoch, counted in UTC. For example, if availableDay
        // is 19000 and timeFrame is 7, the update becomes critical from day 19007.
        val today = System.currentTimeMillis() / (1000 * 60 * 60 * 24)
        val availableDay = (firmwareAvailableSince / 1000) / (60 * 60 * 24)

        return (firmwareUpdateAvailable && timeFrame > 0 && today >= (availableDay + timeFrame)) || timeFrame == 0
    }

    fun isFirmwareUpdateIncomplete(): Boolean {
        // An update counts as incomplete when it is flagged as such, or when an attempt was
        // recorded with no completion after it.
        return firmwareUpdateIncomplete || (firmwareUpdateAttempted && !firmwareUpdateComplete)
    }

    fun setFilesRequiringUpdate(newFiles: List<String>) {
        filesRequiringUpdate = newFiles.toMutableList().toList()
    }

    fun setTimeFrame(firmwareUpdateConfiguration: FirmwareUpdateConfiguration) {

        // The countdown restarts from now when no frame is set or the configured frame differs
        // from the current one. For example, after setFirmwareUpdateAttempted sets 0, a configured
        // 7 restarts the countdown, while an unchanged frame leaves it alone.
        if ((timeFrame < 0) || (firmwareUpdateConfiguration.timeFrame != timeFrame)) {
            firmwareUpdateAvailable = true
            firmwareUpdateComplete = false
            timeFrame = firmwareUpdateConfiguration.timeFrame
            firmwareAvailableSince = System.currentTimeMillis()
        }
    }

    /**
     * Returns 0 when there is no available date. Otherwise it returns the whole days strictly
     * between the current day and the critical day in the default time zone, never less than 0.
     */
    internal fun daysUntilFirmwareUpdateCritical(currentDate : Date = Date()) : Int {

        // Calculate the date
        val criticalDate = getCriticalDate()

        var days = 0

        if (criticalDate != null) {

            // Calculate the number of days from now until the critical date
            val startCalendar = Calendar.getInstance()

            startCalendar.time = currentDate
            clearTimeOfDay(startCalendar)

            val endCalendar = Calendar.getInstance()

            endCalendar.time = criticalDate
            clearTimeOfDay(endCalendar)

            days = daysBetween(startCalendar.time, endCalendar.time)
        }

        return days
    }

    /**
     * The critical date is the available-since instant plus timeFrame calendar days in the default
     * time zone; it is null when firmwareAvailableSince is 0.
     */
    private fun getCriticalDate() : Date? {

        if (firmwareAvailableSince == 0L) {
            return null
        }

        val date = Date(firmwareAvailableSince)

        val calendar = Calendar.getInstance()

        calendar.time = date
        calendar.add(Calendar.DAY_OF_YEAR, timeFrame)

        return calendar.time
    }

    private fun clearTimeOfDay(calendar : Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    private fun daysBetween(startDate: Date, endDate: Date) : Int {

        val timeZone: TimeZone = TimeZone.getDefault()

        val calendar = Calendar.getInstance(timeZone)
        calendar.time = startDate
        clearTimeOfDay(calendar)

        val endCalendar = Calendar.getInstance(timeZone)
        endCalendar.time = endDate
        clearTimeOfDay(endCalendar)

        // Return the day's difference, not including the start day.
        return max((endCalendar.timeInMillis - calendar.timeInMillis + (1000 * 60 * 60 * 12)).div(1000 * 60 * 60 * 24).toInt() - 1, 0)
    }

    /**
     * The derived isFirmwareUpdateIncomplete is stored instead of the raw flag, so an unfinished
     * attempt persists as incomplete. Files are comma-joined here and split back in load.
     */
    private fun toRequest() : FirmwareUpdateRequest =
        FirmwareUpdateRequest(device,
            firmwareAvailableSince.toString(),
            firmwareUpdateAvailable,
            isFirmwareUpdateIncomplete(),
            firmwareUpdateComplete,
            lastAttemptedFirmwareUpdateTime.toString(),
            lastSuccessfulFirmwareUpdateTime.toString(),
            filesRequiringUpdate.joinToString(","),
            timeFrame)

    /**
     * Returns the days remaining and the critical date formatted with DateTimeFormat, along with
     * the pattern itself so a reader can parse it back. The critical date is an empty string when
     * no available date is set.
     */
    fun getFirmwareUpdateStatus(): FirmwareUpdateStatus {

        val formatter = SimpleDateFormat(DateTimeFormat, Locale.getDefault())
        val criticalDate = getCriticalDate()?.let {
            formatter.format(it) } ?: ""

        return FirmwareUpdateStatus(DateTimeFormat,
            daysUntilFirmwareUpdateCritical().toString(),
            criticalDate,
            filesRequiringUpdate
        )
    }

    companion object {

        const val DateTimeFormat = "yyyyMMddHHmmss"

        /**
         * Holds the process-wide state; it is null until initialise runs and again after dispose.
         */
        private var sharedInstance: FirmwareUpdateProperty? = null

        @JvmStatic
        @Synchronized
        fun initialise() {
            // Repeated calls keep the existing instance.
            if (sharedInstance == null) {
                sharedInstance = FirmwareUpdateProperty()
            }
        }

        @JvmStatic
        @Synchronized
        fun dispose() {
            sharedInstance = null
        }

        fun getInstance() : FirmwareUpdateProperty {
            return sharedInstance ?: throw IllegalStateException("FirmwareUpdateProperty not initialized")
        }

        /**
         * Only the three flags plus completion, both timestamps and timeFrame are copied; device,
         * firmwareAvailableSince and filesRequiringUpdate stay as they were in newProperties.
         */
        fun copyInstanceVariables(instance: FirmwareUpdateProperty, newProperties: FirmwareUpdateProperty) {
            newProperties.firmwareUpdateAvailable = instance.firmwareUpdateAvailable
            newProperties.firmwareUpdateAttempted = instance.firmwareUpdateAttempted
            newProperties.firmwareUpdateIncomplete = instance.firmwareUpdateIncomplete
            newProperties.firmwareUpdateComplete = instance.firmwareUpdateComplete
            newProperties.lastAttemptedFirmwareUpdateTime = instance.lastAttemptedFirmwareUpdateTime
            newProperties.lastSuccessfulFirmwareUpdateTime = instance.lastSuccessfulFirmwareUpdateTime
            newProperties.timeFrame = instance.timeFrame
        }

    }
}
