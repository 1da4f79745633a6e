package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {

    @Override
    public Parameters startVerification(Parameters parameters) {
        try {
            Parameters response = new Parameters();

            if (parameters == null) {
                parameters = new Parameters();
            }

            Timber.i("getAvailablePinPads: %s", parameters.describe());

            // An empty parameter set means a classic Bluetooth search only. Once any parameter is
            // given, each search type, including classic Bluetooth, runs only when its key is
            // "True", compared case-insensitively.
            boolean searchBluetooth = parameters.count() == 0 || "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH"));
            final boolean searchBluetoothLe = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH_LE"));
            final boolean searchUsb = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_USB"));
            final boolean onlyOnlineLe = "True".equalsIgnoreCase(parameters.getValue("SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS"));
            final String bleScanTime = parameters.getValue("BLE_SCAN_TIME");

            // The search runs on its own thread, so the response returned here carries no pads.
            // Results and errors reach the caller only through notifyAvailablePinPads.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Parameters bluetoothPinPadsParams = new Parameters();
                        HashMap<String, ArrayList<String>> resultMap = new HashMap<>();

                        // With a stored serial and a pad already set, nothing is scanned. The
                        // result holds just that serial under the stored connection type.
                        if (properties.getPinPadSerial() != null && !properties.getPinPadSerial().isEmpty() && properties.isPinPadSet()) {
                            Timber.i("getAvailablePinPads: Pin PAD already set, return set Pin PAD");
                            ArrayList<String> currentPinPad = new ArrayList<>();
                            currentPinPad.add(properties.getPinPadSerial());
                            resultMap.put(properties.getConnectionType(), currentPinPad);

                        } else {

                            if (searchBluetooth) {
                                // A duplicate device name keeps only one entry, because the map is
                                // keyed by name.
                                HashMap<String, BluetoothDevice> pairedDevices = getPairedBluetoothDevices();

                                resultMap.put("BLUETOOTH_CONNECTION_TYPE", new ArrayList<String>());
                                for (String device : pairedDevices.keySet()) {
                                    resultMap.get("BLUETOOTH_CONNECTION_TYPE").add(device);
                                }
                            }
                            if (searchBluetoothLe) {

                                // The scan time is checked before the adapter is touched. An
                                // invalid value ends the search with BLEScanTimeValueInvalid even
                                // when Bluetooth is off.
                                int bleScanTimeMillis = getBleScanTimeMillis(bleScanTime);

                                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                if (bluetoothAdapter == null) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
                                }
                                if (!bluetoothAdapter.isEnabled()) {
                                    throw  new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
                                }
                                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                                // This local variable hides the static bleScanner field of the
                                // same name. Only the local scanner is used in this block.
                                BleScanner bleScanner = new BleScanner(scanner,bleScanTimeMillis);
                                bleScanner.startScan();

                                Map<String, BluetoothDevice> pairedDevices = bleScanner.getScanResults();

                                // Bonded LE devices are merged into the scan results by name, so a
                                // bonded device that was also scanned appears once.
                                ArrayList<BluetoothDevice> devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                                resultMap.put("BLUETOOTH_LE_CONNECTION_TYPE", new ArrayList<String>());
                                for (BluetoothDevice device : devices) {
                                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && (DeviceModelDetector.isChbName(device.getName()) || DeviceModelDetector.isIdtechName(device.getName()))) {
                                        // A bonded pad whose name isDetector treats as Idtech is
                                        // listed only when
                                        // SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS is not "True".
                                        // A CHB-named LE device is always added.
                                        if (DeviceModelDetector.isIdtechName(device.getName()) && device.getBondState() == BluetoothDevice.BOND_BONDED && !onlyOnlineLe) {
                                            pairedDevices.put(device.getName(), device);
                                        } else if (!DeviceModelDetector.isIdtechName(device.getName())) {
                                            pairedDevices.put(device.getName(), device);
                                        }
                                    }
                                }
                                for (String device : pairedDevices.keySet()) {
                                    resultMap.get("BLUETOOTH_LE_CONNECTION_TYPE").add(device);
                                }

                            }
                            if (searchUsb) {
                                HashMap<String, UsbDevice> usbDevices = findUsbPinPads();
                                resultMap.put("USB_CONNECTION_TYPE", new ArrayList<String>());
                                for (String devName : usbDevices.keySet()) {
                                    // Before an Idtech USB device is probed, a connected Idtech
                                    // USB pad held by the manager is disconnected, but only while
                                    // the status is Idle. In any other status the whole search
                                    // fails with IDTechPinPadSearchUnavailable.
                                    if (DeviceModelDetector.isIdtechUsbDevice(usbDevices.get(devName))
                                            && pinPad!= null && DeviceModelDetector.isIdtechUsbDevice(pinPad.usbDevice)
                                            && pinPad.isConnected()
                                            && ChipDnaMobileStatusHolder.getStatus() == ChipDnaMobileStatusEnum.Idle) {
                                        pinPad.disconnect();
                                    } else if (DeviceModelDetector.isIdtechUsbDevice(usbDevices.get(devName))
                                            && pinPad!= null && DeviceModelDetector.isIdtechUsbDevice(pinPad.usbDevice)
                                            && pinPad.isConnected()){
                                            throw new PaymentDeviceException(PaymentDeviceErrorCode.IDTechPinPadSearchUnavailable);
                                    }
                                    try {
                                        // This local pinPad hides the field. The probe opens its
                                        // own device and does not replace the manager's connected
                                        // pad.
                                        PinPad pinPad = PinPad.create(null, context, usbDevices.get(devName));
                                        pinPad.setConfigKey(properties.getPinPadKey());
                                        DeviceStatusHolder status = pinPad.readDeviceStatus(properties);
                                        if (!status.isEnabled()) {
                                            Timber.w("Failed to get USB pinpad info [error = %s]", status.getMessage() != null ? status.getMessage() : "");
                                            Timber.w("PIN pad may not be in USB mode.");
                                        } else {
                                            pinPad.close();
                                            if (ChipDnaMobileUtils.isSupportedModel(status.getStatus().getModel())) {
                                                String devSerialNumber = status.getStatus().getSerialNumber();
                                                String devMake = status.getStatus().getMake();
                                                // The label is the make plus the last three
                                                // characters of the serial. For example, make "X"
                                                // and serial "1234567" give "X 567".
                                                String virtualComPort = String.format("%s %s", devMake, devSerialNumber.substring(devSerialNumber.length() - 3));
                                                resultMap.get("USB_CONNECTION_TYPE").add(virtualComPort);
                                            }
                                        }
                                    } catch (PaymentDeviceException | ChipDnaMobileException e) {
                                        Timber.w(e);
                                    }
                                }
                            }
                        }

                        // Only the search types that ran appear as keys. A type that ran but found
                        // nothing maps to an empty list.
                        bluetoothPinPadsParams.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serialize(resultMap));
                        notifyAvailablePinPads(bluetoothPinPadsParams);
                    } catch (ChipDnaMobileException ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    } catch (PaymentDeviceException ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ex.getErrorCode().getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    } catch (Exception ex) {
                        Parameters errorParameters = new Parameters();
                        errorParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                        errorParameters.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(errorParameters);
                    }
                }
            }.start();
            Timber.i("getAvailablePinPads response: %s", response.describe());
            return response;
        } catch (Exception e) {
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "getAvailablePinPads response: %s", response.describe());
            return response;
        }
    }

    /**
     * The value is taken as whole seconds and defaults to 5 seconds when absent. For example, "10"
     * gives 10000 ms. A value rejected by isValidDays throws instead of falling back to the
     * default.
     */
    private int getBleScanTimeMillis(String bleScanTime) throws ChipDnaMobileException {
        int bleScanTimeMillis = 5 * 1000;
        if (bleScanTime != null) {
            if (ChipDnaMobileUtils.isValidDays(bleScanTime)) {
                bleScanTimeMillis = Integer.parseInt(bleScanTime) * 1000;
            } else {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid);
            }

        }
        return bleScanTimeMillis;
    }

    /**
     * This uses the default adapter, not bluetoothManager. With no adapter it returns an empty
     * map, and only bonded devices whose names DeviceModelDetector accepts are kept.
     */
    private HashMap<String, BluetoothDevice> getPairedBluetoothDevices() {
        HashMap<String, BluetoothDevice> devices = new HashMap<>();
        BluetoothAdapter mBluetooth  = BluetoothAdapter.getDefaultAdapter();
        if (mBluetooth  != null) {
            Set<BluetoothDevice> bondedDevices = mBluetooth.getBondedDevices();
            if (!bondedDevices.isEmpty()) {
                for (BluetoothDevice device : bondedDevices) {
                   String name = device.getName();
                    if (DeviceModelDetector.isMiuraName(name) || DeviceModelDetector.isDbpName(name)) {
                        devices.put(name, device);
                    }
                }
            }
        }
        return devices;
    }

    @Override
    public Parameters startQuery(Parameters parameters) {
        Parameters result = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("requestTmsUpdate: %s", parameters.describe());

        // Checking Idle and claiming UpdatingFromTMS under one lock lets only one caller start an
        // update. Every path that does not start the thread must put the status back to Idle.
        synchronized (ChipDnaMobileStatusHolder.lock) {
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("requestTmsUpdate response: %s", result.describe());
                return result;
            } else {
                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingFromTMS);
            }
        }

        try {
            try
            {
                if (RootDetector.isDeviceRooted(context)) {
                    result.add("RESULT", "False");
                    result.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
                    Timber.i("requestTmsUpdate response: %s", result.describe());
                    return result;
                }

                // A registration that is still pending, with a non-empty token, blocks the update
                // before the configuration checks run.
                if (properties.isRegistrationPending() && properties.getRegistrationToken() != null && properties.getRegistrationToken().length() > 0)
                {
                    result.add("RESULT", "False");
                    result.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("requestTmsUpdate response: %s", result.describe());
                    return result;
                }


                String terminalId = properties.getTerminalId();
                String transactionKey = properties.getTransactionKey();

                // The checks below accumulate errors instead of stopping at the first one, so the
                // caller sees every missing setting at once.
                if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                    result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                }

                if (ChipDnaMobileLocalProperties.INSTANCE.getPinPadCheckRequired() && !properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.ConnectAndConfigureRequired.getErrorString());
                }

                if ((pinPad == null || pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) && !properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }

                if (tapToMobile == null && properties.isTapToMobileActive()) {
                    result.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
                }

                if (terminalId == null || terminalId.length() == 0) {
                    result.addError(ConfigurationErrorCode.TerminalIdNotConfigured.getErrorString());
                }

                if (transactionKey == null || transactionKey.length() == 0) {
                    result.addError(ConfigurationErrorCode.TransactionKeyNotConfigured.getErrorString());
                }


                // FULL_TMS_UPDATE defaults to false. APPLY_FIRMWARE_UPDATE defaults to true and is
                // false only when set to "False". The firmware check further down runs only when
                // that key is present at all.
                final boolean fullTmsUpdate = (parameters.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(parameters.getValue("FULL_TMS_UPDATE")));
                final boolean applyFirmwareUpdateSet = parameters.containsKey("APPLY_FIRMWARE_UPDATE");
                final boolean applyFirmwareUpdate = !applyFirmwareUpdateSet || !"False".equalsIgnoreCase(parameters.getValue("APPLY_FIRMWARE_UPDATE"));

                if (result.getValue("ERRORS") != null &&
                        !result.getValue("ERRORS").isEmpty()) {
                    result.add("RESULT", "False");
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                } else {
                    // From here on the thread owns the status and resets it to Idle in its finally
                    // block. The outer finally leaves it alone because RESULT is "True".
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Parameters params = performTmsUpdate(true, fullTmsUpdate);

                                if (!properties.isTapToMobileActive() && pinPad != null && pinPad.isConnected()) {
                                    try {
                                        // Configure the connected PIN pad, otherwise disconnect it
                                        if (verifyPinPadSerialAllowed() && (!params.getValue("RESULT").equals("False") || !shouldUpdate())) {
                                            Parameters paramsConfigure = pinPad.configure(properties, true, applyFirmwareUpdate);

                                            if ("False".equals(paramsConfigure.getValue("RESULT"))) {
                                                Timber.i("PIN pad failed to configure [error=%s]", paramsConfigure.getValue("ERRORS"));
                                                if (paramsConfigure.getValue("ERRORS").contains(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString())) {
                                                    params.addError(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                                                } else {
                                                    params.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                                                }
                                            }

                                            if (applyFirmwareUpdateSet) {
                                                checkFirmwareUpdate(params);
                                            }
                                        } else {
                                            pinPad.disconnect();
                                        }
                                    } catch (ConfigurationException e) {
                                        Timber.w(e);
                                        pinPad.disconnect();
                                    }
                                }

                                if (tapToMobile != null) {
                                    try {
                                        tapToMobile.updateJwt(properties);

                                        // With a tap-to-mobile session, the update is reported
                                        // from this callback, after configuration, rather than
                                        // directly.
                                        configureTapToMobile((result, errMessage) -> {
                                            if (!result) {
                                                params.addError(errMessage);
                                            }

                                            notifyTmsUpdate(params);
                                        });
                                    } catch (ChipDnaMobileException ex) {
                                        notifyTmsUpdateFailed(ex.getChipDnaMobileErrorCode());
                                    }
                                } else {
                                   notifyTmsUpdate(params);
                                }

                            } catch (TmsUpdateException ex) {
                                notifyTmsUpdateFailed(ex.getErrorCode());
                            } catch (ConfigurationException ex) {
                                notifyTmsUpdateFailed(ex.getErrorCode());
                            } catch (ChipDnaMobileException ex) {
                                notifyTmsUpdateFailed(ex.getChipDnaMobileErrorCode());
                            } catch (Exception ex) {
                                Timber.w(ex);
                                notifyTmsUpdateFailed(ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                            } finally {
                                synchronized (ChipDnaMobileStatusHolder.lock) {
                                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                                }
                            }
                        }
                    }.start();

                    // "True" means only that the update was started. The outcome arrives through
                    // notifyTmsUpdate or notifyTmsUpdateFailed.
                    result.add("RESULT", "True");
                }

                Timber.i("requestTmsUpdate response: %s", result.describe());
            } catch (Exception e) {
                result = new Parameters();
                result.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                result.add("RESULT", "False");
                Timber.w(e, "responseTmsUpdate response: %s", result.describe());
            }
        } finally
        {
            // This also covers the early returns and the exception path above, all of which leave
            // RESULT missing or "False".
            if (!result.containsKey("RESULT") || !"True".equalsIgnoreCase(result.getValue("RESULT") )) {
                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }

        return result;
    }

    /**
     * FIRMWARE_UPDATE_AVAILABLE is always set. The status and the event are added only when an
     * update exists, and the given params object is modified and returned.
     */
    private Parameters checkFirmwareUpdate(Parameters params) {
        FirmwareUpdateProperty property = new FirmwareUpdateProperty(properties.getPinPadSerial());
        params.add("FIRMWARE_UPDATE_AVAILABLE", property.isFirmwareUpdateAvailable() ? "True" : "False");

        if (property.isFirmwareUpdateAvailable()) {
            String firmwareUpdateStatus = ChipDnaMobileSerializer.serialize(property.getFirmwareUpdateStatus());
            params.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);
            sendFirmwareUpdateEvent(firmwareUpdateStatus);
        }

        return params;
    }

    private void sendFirmwareUpdateEvent(String firmwareUpdateStatus) {
        Parameters parameters = new Parameters();
        parameters.add("FIRMWARE_UPDATE_AVAILABLE", "True");
        parameters.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);
        notifyFirmwareUpdate(parameters);
    }

    /**
     * startQuery always passes forceTmsUpdate as true, so both the status fetch and the config
     * download run on that path.
     */
    private Parameters performTmsUpdate(boolean forceTmsUpdate, boolean fullTmsUpdate) throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {
        TmsState state = TmsState.getInstance();
        Parameters parameters = new Parameters();

        Date tmsUpdateUtc = null;

        if (state.isStatusUpdateDue() || forceTmsUpdate || !state.isTerminalState())
        {
            // The attempt is saved before the network call, so a fetch that throws still leaves a
            // recorded attempt without a recorded success.
            state.markStatusAttempted();
            state.save();

            tmsUpdateUtc = connectionManager.fetchConfigUpdate(properties, state);

            state.markStatusUpdated();
            state.save();

            applyTmsUpdateDates(state, properties);
        }

        if (!state.isTerminalState())
        {
            parameters.add("RESULT", "False");
            parameters.addError(ConfigurationErrorCode.TerminalDisabled.getErrorString());

            return parameters;
        }

        // A forced download is requested either through the argument or through the forceTmsUpdate
        // field. The field is cleared only after a download succeeds.
        if (state.isTerminalState() && (state.isConfigUpdateDue() || forceTmsUpdate || this.forceTmsUpdate))
        {
            // Delete old TMS file from cache
            File cacheDir = context.getCacheDir();

            // Cached response XML files are removed before the download. If any file cannot be
            // deleted, the update is aborted with TmsUpdateFailed.
            File[] files = cacheDir.listFiles((dir, name) -> name.contains("response") && name.contains(".xml"));
            for (File file : files)
            {
                if (!file.delete())
                {
                    throw new ConfigurationException(ConfigurationErrorCode.TmsUpdateFailed);
                }
            }

            tmsUpdateUtc = connectionManager.downloadConfigUpdate(properties, state, context, fullTmsUpdate);

            this.forceTmsUpdate = false;
            state.setTerminalState(true);
            properties.commit();
            properties.setTmsUpdated(true);
            state.resetAfterConfigUpdate();
            state.save();

            if (isInitialised())
            {
                applyConfiguration();
            }
        }

        parameters.add("RESULT", "True");

        if (tmsUpdateUtc != null)
        {
            parameters.add("DATE_TIME_FORMAT", "yyyyMMddHHmmss");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            parameters.add("TMS_UPDATE_UTC", sdf.format(tmsUpdateUtc));

            Date now = new Date();
            // 30 * 60000 ms is 30 minutes. A larger clock difference is only logged and does not
            // change the result.
            if (Math.abs(tmsUpdateUtc.getTime() - now.getTime()) > 30 * 60000) {
                Timber.w("Warning: mismatch between client time and TMS time, this might " +
                        "cause unexpected behaviour. TMS time: %s Client time: %s",
                        sdf.format(tmsUpdateUtc), sdf.format(now));
            }
        }

        return parameters;
    }

    private void applyTmsUpdateDates(TmsState state, ChipDnaMobileProperties properties)
    {
        // When the state gives no capture window at all, the session's capture dates are cleared.
        if (state.getLogCaptureBeginUtc() == null && state.getLogCaptureEndUtc() == null)
        {
            cachedSession.setCaptureDates(null, null, properties);
            return;
        }

        Date now = new Date();
        // A missing bound defaults to now. For example, with only an end date given, the window
        // runs from now to that end.
        Date logCaptureBegin = state.getLogCaptureBeginUtc() != null ? state.getLogCaptureBeginUtc() : now;
        Date logCaptureEnd = state.getLogCaptureEndUtc() != null ? state.getLogCaptureEndUtc() : now;

        // Rolling happens only when isOutOfRange reports a change, before the new dates are
        // stored.
        if (ChipDnaMobileUtils.isOutOfRange(now, logCaptureBegin, logCaptureEnd, cachedSession.getCaptureBegin(), cachedSession.getCaptureEnd())) {
            bleScanner.forceRoll();
        }

        cachedSession.setCaptureDates(logCaptureBegin, logCaptureEnd, properties);
    }

    private static int retryLimit = 5;
    private LogUploader connectionManager;
    private Context context;

    private boolean active;
    private ChipDnaMobileProperties properties;
    /**
     * These flags are volatile because they are read and cleared on the worker threads started
     * above.
     */
    private volatile boolean forceTmsUpdate;
    private volatile boolean busy;

    private PinPad pinPad;
    private TapToMobile tapToMobile;

    private PaymentPlatformStatus paymentPlatformStatus = null;
    /**
     * The listener sets are HashSets, so registering the same listener twice keeps a single entry.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();

    private BluetoothManager bluetoothManager;
    private static ChipDnaMobileManager instance;

    static boolean enabled;

    static Object lock = new Object();

    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    static TimberFileLogger bleScanner = null;

    static LogUploadManager cachedSession = null;
}
