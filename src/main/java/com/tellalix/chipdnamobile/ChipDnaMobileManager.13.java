package com.tellalix.chipdnamobile;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import com.tellalix.internal.XMLWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {

    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();

    private boolean active;

    private Context context;
    private ChipDnaMobileProperties properties;

    private PinPad pinPad;
    private TapToMobile tapToMobile;
    private TransactionLockManager completionHandler;
    private volatile boolean forceTmsUpdate;

    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    static TimberFileLogger bleScanner = null;
    static ManageLogs cachedSession = null;

    private static int retryLimit = 5;

    private static ChipDnaMobileManager instance;

    static Object lock = new Object();

    /**
     * Callers must initialise first; otherwise this throws rather than returning null.
     */
    public static synchronized ChipDnaMobileManager getInstance() {
        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        return instance;
    }

    public static synchronized boolean isInitialised() {
        return instance != null;
    }

    public static synchronized Parameters dispose(final Parameters parameters) {
        try {
            // Null parameters are accepted here and logged as an empty string.
            Timber.i("dispose: %s", parameters == null ? "" : parameters.describe());

            // Disposal is refused unless the library is Idle, so a running operation is never torn
            // down.
            if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                Parameters response = new Parameters();
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");

                return response;
            }

            // Disposing when not initialised is allowed and still returns RESULT True.
            if (ChipDnaMobileManager.isInitialised()) {

                if (instance.tapToMobile != null) {
                    instance.tapToMobile.dispose();
                }

                if (instance.pinPad != null) {
                    instance.pinPad.disconnect();
                }

                if (instance.completionHandler != null) {
                    instance.completionHandler.release();
                }

                instance.stopCallbackWorker();

                ChipDnaMobileProperties.releaseInstance();

                TmsState.clearInstance();
                FirmwareUpdateProperty.dispose();

                SOAPTransactionHistory.dispose();

                ChipDnaDatabase.releaseInstance();

                // The file logger is uprooted before closing, so Timber never writes to a closed
                // logger.
                if (bleScanner != null && Timber.forest().contains(bleScanner)) {
                    Timber.uproot(bleScanner);
                    bleScanner.close();
                    bleScanner = null;
                }

                if (Timber.forest().contains(debugTree)) {
                    Timber.uproot(debugTree);
                }

                // The instance is cleared only after every release step succeeds. If any step
                // throws, the catch returns RESULT False and isInitialised stays true.
                instance = null;
                // The static retry limit goes back to 5 for the next initialisation.
                retryLimit = 5;
            }

            Parameters response = new Parameters();
            response.add("RESULT", "True");

            Timber.i("dispose response: %s", response.describe());

            return response;
        } catch (Exception e) {
            Parameters response = new Parameters();
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());

            Timber.w(e, "dispose response: %s", response.describe());

            return response;
        }
    }

    private boolean tryConnectPinPad(String address)
    {
        // With a connected pin pad the USB scan is skipped entirely.
        if (isPinPadReady()) {
            return pinPad != null;
        } else {
            AbstractChipDnaMobileErrorCode lastErrorCode = null;
            HashMap<String, UsbDevice> usbDevices = findUsbPinPads();

            try {
                // HashMap order is unspecified, so devices are tried in no fixed order. With no
                // known USB devices nothing is notified and the result rests on the existing
                // pinPad field.
                for (String usbDevice : usbDevices.keySet()) {
                    PinPad pinPadnew = null;
                    try {
                        pinPadnew = PinPad.createForUsbDevice(properties, context, usbDevices.get(usbDevice));
                        ChipDnaMobileManager.this.raiseUserNotification("CONNECTING");

                        pinPadnew.connect(properties.getConnectionSetting());

                        // Status changes are made under the status holder's lock.
                        synchronized (ChipDnaMobileStatusHolder.lock) {
                            ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        DeviceStatusHolder deviceStatusHolder = pinPadnew.requestPinPadInformation(properties);

                        ChipDnaMobileManager.this.raiseUserNotification("VERIFYING_PIN_PAD");

                        // Bad pin pad information ends the whole scan at once.
                        // Connect-and-configure listeners get RESULT False, status goes back to
                        // Idle, the inner finally disconnects this candidate, and the outer
                        // finally still reports any error recorded from earlier devices.
                        if (deviceStatusHolder == null || !deviceStatusHolder.isEnabled() || deviceStatusHolder.getStatus() == null || deviceStatusHolder.getStatus().getSerialNumber() == null) {
                            Timber.w(usbDevice + " - PinPadInformationResponse error");
                            Parameters errorResponse = new Parameters();
                            if (deviceStatusHolder != null && deviceStatusHolder.getMessage() != null) {
                                errorResponse.addError(deviceStatusHolder.getMessage());
                            }
                            errorResponse.add("RESULT", "False");

                            synchronized (ChipDnaMobileStatusHolder.lock) {
                                ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinished(errorResponse);
                            return false;
                        }

                        String identifier = deviceStatusHolder.getStatus().getSerialNumber();
                        // The identifier is the make, a space, then the last three characters of
                        // the serial number; make "AB" with serial "1234567" gives "AB 567". The
                        // serial must hold at least three characters.
                        identifier = String.format("%s %s", deviceStatusHolder.getStatus().getMake(), identifier.substring(identifier.length() - 3, identifier.length()));
                        // The address is matched against this short form case-insensitively, so
                        // "ab 567" also selects the pin pad above.
                        if (address.equalsIgnoreCase(identifier)) {
                            storeDeviceStatus(deviceStatusHolder.getStatus());

                            pinPad = pinPadnew;
                            // The matching pin pad stays connected; the remaining devices are still checked
                            pinPadnew = null;
                            // This clears an error from an earlier device. A later device that
                            // fails still sets it again, which makes the call return false and
                            // report a connect failure even though a pin pad was kept.
                            lastErrorCode = null;
                        }
                    } catch (PaymentDeviceException e) {
                        Timber.w(e, usbDevice);
                        lastErrorCode = e.getErrorCode();
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, usbDevice);
                        lastErrorCode = e.getChipDnaMobileErrorCode();
                    } finally {
                        // Every candidate that was not adopted is disconnected, including after an
                        // exception or early return.
                        if (pinPadnew != null) {
                            pinPadnew.disconnect();
                        }
                    }
                }
            } finally {
                // Only the last recorded error is reported, once, after every device has been
                // tried.
                if (lastErrorCode != null) {
                    notifyConnectFailed(lastErrorCode);
                }
            }

            // Success needs a matched pin pad and no error from any later device.
            return pinPad != null && lastErrorCode == null;
        }
    }

    private boolean shouldUpdate() {
        TmsState tmsState = TmsState.getInstance();
        // Any terminal-state status is updated when a status or config update is due. A
        // non-terminal state or a forced update always triggers one.
        return tmsState.isStatusUpdateDue() ||
                (tmsState.isTerminalState() && tmsState.isConfigUpdateDue()) ||
                !tmsState.isTerminalState() ||
                 forceTmsUpdate;
    }

    private void writeEmailRequest(XMLWriter xml, String terminalId, String transactionKey, String configVersion, String toEmailAddress, String subject, String body, String fromEmailAddress, String fromName, String cardEaseReference)
            throws IOException {
        xml.writeStartDocument();
        // CardEaseTms
        xml.writeStartElement("CardEaseTms");
        xml.writeAttributeString("version", "1.0.0");

        // Request
        xml.writeStartElement("Request");
        xml.writeAttributeString("type", "email");

        // Application
        xml.writeStartElement("Application");
        xml.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        xml.writeAttributeString("revision", configVersion);
        xml.writeString(ChipDnaMobileProperties.getApplicationName());
        xml.writeEndElement(); // Application

        // Platform
        xml.writeStartElement("Platform");
        xml.writeAttributeString("version", Build.VERSION.RELEASE);
        xml.writeString("Android");
        xml.writeEndElement(); // Platform

        // Manufacturer
        xml.writeElementString("Manufacturer", Build.MANUFACTURER);

        // Device
        xml.writeStartElement("Device");
        xml.writeString(Build.MODEL);
        xml.writeEndElement(); // Device

        // Terminal
        xml.writeStartElement("Terminal");
        xml.writeAttributeString("format", "cardease");
        xml.writeElementString("TerminalId", terminalId);
        xml.writeElementString("TransactionKey", transactionKey);
        xml.writeEndElement(); // Terminal

        // PinPad
        xml.writeStartElement("PinPad");
        // The version attribute is always written, empty when the pin pad version is null or
        // empty.
        if (properties.getPinPadVersion() != null && properties.getPinPadVersion().length() > 0) {
            xml.writeAttributeString("version", properties.getPinPadVersion());
        } else {
            xml.writeAttributeString("version", "");
        }

        // Models recognised by isDbpName are sent under a composed name; model "M1" on a
        // contactless device gives "Datecs-BluePad-50-Ctls-M1". Other models send the pin pad name
        // unchanged.
        if (DeviceModelDetector.isDbpName(properties.getPinPadModel())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xml.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadModel());
            } else {
                xml.writeString("Datecs-BluePad-50-" + properties.getPinPadModel());
            }
        } else {
            xml.writeString(properties.getPinPadName());
        }
        xml.writeEndElement(); // PinPad

        // Response
        xml.writeStartElement("Response");
        xml.writeAttributeString("type", "application/x-deflate");
        xml.writeEndElement(); // Response

        // CardEaseReference
        if (cardEaseReference != null) {
            xml.writeStartElement("CardEaseReference");
            xml.writeString(cardEaseReference);
            xml.writeEndElement(); // CardEaseReference
        }

        // Email
        xml.writeStartElement("Email");

        // Body
        xml.writeStartElement("Body");
        xml.writeAttributeString("format", "text/plain,text/html,application/pdf");
        xml.writeString(body);
        xml.writeEndElement(); // Body

        // From
        xml.writeStartElement("From");

        // Name
        xml.writeStartElement("Name");
        xml.writeString(fromName);
        xml.writeEndElement(); // Name

        // From Address
        xml.writeStartElement("Address");
        xml.writeString(fromEmailAddress);
        xml.writeEndElement(); // Address

        xml.writeEndElement(); // From

        // Subject
        xml.writeStartElement("Subject");
        xml.writeString(subject);
        xml.writeEndElement(); // Subject

        // Tos
        xml.writeStartElement("Tos");

        // To
        xml.writeStartElement("To");
        xml.writeString(toEmailAddress);
        xml.writeEndElement(); // To

        xml.writeEndElement(); // Tos

        Vector<String> bccEmailAddresses = properties.getBccEmailAddresses();
        // The BCCs element appears only when there is at least one address.
        if (bccEmailAddresses != null && !bccEmailAddresses.isEmpty()) {
            // BCCs
            xml.writeStartElement("BCCs");

            // BCC
            for (String bcc : bccEmailAddresses) {
                xml.writeStartElement("BCC");
                xml.writeString(bcc);
                xml.writeEndElement(); // BCC
            }

            xml.writeEndElement(); // BCCs
        }

        xml.writeEndElement(); // Email

        xml.writeEndElement(); // Request

        xml.writeEndElement(); // CardEaseTms

        // The writer is closed here, so each XMLWriter serves one request.
        xml.close();
    }

    private void writeSmsRequest(XMLWriter xml, String terminalId, String transactionKey, String configVersion, String phoneNumber, String body, String from, String cardEaseReference)
            throws IOException {
        xml.writeStartDocument();
        // CardEaseTms
        xml.writeStartElement("CardEaseTms");
        xml.writeAttributeString("version", "1.0.0");

        // Request
        xml.writeStartElement("Request");
        xml.writeAttributeString("type", "sms");

        // Application
        xml.writeStartElement("Application");
        xml.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        xml.writeAttributeString("revision", configVersion);
        xml.writeString(ChipDnaMobileProperties.getApplicationName());
        xml.writeEndElement(); // Application

        // Platform
        xml.writeStartElement("Platform");
        xml.writeAttributeString("version", Build.VERSION.RELEASE);
        xml.writeString("Android");
        xml.writeEndElement(); // Platform

        // Manufacturer
        xml.writeElementString("Manufacturer", Build.MANUFACTURER);

        // Device
        xml.writeStartElement("Device");
        xml.writeString(Build.MODEL);
        xml.writeEndElement(); // Device

        // Terminal
        xml.writeStartElement("Terminal");
        xml.writeAttributeString("format", "cardease");
        xml.writeElementString("TerminalId", terminalId);
        xml.writeElementString("TransactionKey", transactionKey);
        xml.writeEndElement(); // Terminal

        // PinPad
        xml.writeStartElement("PinPad");
        if (properties.getPinPadVersion() != null && properties.getPinPadVersion().length() > 0) {
            xml.writeAttributeString("version", properties.getPinPadVersion());
        } else {
            xml.writeAttributeString("version", "");
        }

        if (DeviceModelDetector.isDbpName(properties.getPinPadModel())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xml.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadModel());
            } else {
                xml.writeString("Datecs-BluePad-50-" + properties.getPinPadModel());
            }
        } else {
            xml.writeString(properties.getPinPadName());
        }
        xml.writeEndElement(); // PinPad

        // Response
        xml.writeStartElement("Response");
        xml.writeAttributeString("type", "application/x-deflate");
        xml.writeEndElement(); // Response

        // CardEaseReference
        if (cardEaseReference != null) {
            xml.writeStartElement("CardEaseReference");
            xml.writeString(cardEaseReference);
            xml.writeEndElement(); // CardEaseReference
        }

        // Sms
        xml.writeStartElement("Sms");

        // Body
        xml.writeStartElement("Body");
        xml.writeString(body);
        xml.writeEndElement(); // Body

        // From
        xml.writeStartElement("From");
        xml.writeString(from);
        xml.writeEndElement(); // From

        // PhoneNumbers
        xml.writeStartElement("PhoneNumbers");

        // PhoneNumber
        xml.writeStartElement("PhoneNumber");

        // Numbers already starting with "+" are sent as given.
        if (!phoneNumber.startsWith("+")) {
            if (phoneNumber.startsWith("00")) {
                // A "00" international prefix is swapped for "+", so "0044123" becomes "+44123".
                phoneNumber = "+" + phoneNumber.substring(2);
            } else {
                // Without the national prefix the number is taken as already international;
                // "44123" becomes "+44123".
                if (!phoneNumber.startsWith(properties.getNationalPrefix()) && properties.getNationalPrefix().length() != 0) {
                    phoneNumber = "+" + phoneNumber;
                } else {
                    // A national number gets the country code in place of the prefix; with prefix
                    // "0" and code "44", "0123456" becomes "+44123456". An empty prefix always
                    // lands here, adding the country code in front of the whole number.
                    phoneNumber = "+" + properties.getCountryCode() + phoneNumber.substring(properties.getNationalPrefix().length());
                }
            }
        }

        xml.writeString(phoneNumber);
        xml.writeEndElement(); // PhoneNumber

        xml.writeEndElement(); // PhoneNumbers

        xml.writeEndElement(); // Sms

        xml.writeEndElement(); // Request

        xml.writeEndElement(); // CardEaseTms

        xml.close();
    }

    private HashMap<String, UsbDevice> findUsbPinPads() {
        HashMap<String, UsbDevice> dbpUsbDevices = new HashMap<>();

        // A null UsbManager yields an empty map, so no USB pin pad is tried.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (DeviceModelDetector.isKnownUsbDevice(device)) {

                    // Devices are keyed by device name, and only those isKnownUsbDevice accepts
                    // are kept.
                    dbpUsbDevices.put(device.getDeviceName(), device);

                }
            }
        }

        return dbpUsbDevices;
    }

    private boolean isPinPadReady() {
        // Calling this while active is set throws instead of reporting a state.
        if (active) {
            throw new InvalidInstanceException();
        }

        return pinPad != null ? pinPad.isConnected() : false;
    }
}
