/*
 * A PinPad base whose overrides send no command to a device: both connect overloads throw
 * ConnectionFailed, transaction and status steps throw InvalidState, and configuration throws
 * PinPadNotConnected. Capability queries report no contactless, contact EMV or online PIN support.
 * Stop, cancel and verification instead defer to inherited PinPad helpers, so those calls complete
 * without an error.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;

/**
 * Base of the reader drivers whose protocol is not part of this library (its transports are, unused):
 * Bluepad50, IdTechPinPad and MiuraPinPad. A connect fails and nothing is sent to a device.
 */
abstract class PlaceholderPinPad extends PinPad {
    PlaceholderPinPad(String name, Context ctx, ConnectionType connectionType) {
        super(name, ctx, connectionType);
    }

    /**
     * The protocol of this reader family is not part of this library, so a connect fails and
     * nothing is sent to a device.
     */
    @Override
    protected void doConnect(int resetSetting) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
    }

    /**
     * Ignores the manager, reset setting and duration and fails like the plain connect.
     */
    @Override
    protected void doConnect(BluetoothManager btManager, int resetSetting, int connectDuration) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
    }

    /**
     * Reports disconnected, matching connect overloads that always throw.
     */
    @Override boolean isConnected() { return false; }
    /**
     * Still runs the inherited disconnect handling although no link was opened.
     */
    @Override protected void stop() { handleDisconnect(); }
    @Override void requestStatus() throws PaymentDeviceException { throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState); }
    /**
     * A silent no-op, unlike the other transaction steps, which throw.
     */
    @Override void prepareSignatureCapture() throws PaymentDeviceException { }
    @Override void abort() throws PaymentDeviceException { throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState); }
    /**
     * Only clears the pending flags kept by PinPad and never throws.
     */
    @Override void cancel() { clearPendingFlags(); }
    @Override void beginTransaction() throws PaymentDeviceException { throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState); }
    @Override void selectApplication(String application, int index) throws PaymentDeviceException { throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState); }
    /**
     * Hands the result and operator PIN straight to the inherited completion.
     */
    @Override void handleVerification(boolean result, String operatorPin) throws TransactionException { completeSignatureVerification(result, operatorPin); }
    @Override protected void configureDevice(boolean force, boolean init) throws ConfigurationException { throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected); }
    @Override protected void fetchPinPadInfo() throws PaymentDeviceException { throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState); }
    @Override protected void resetCheckListForRetry() { }
    @Override protected void resetPinPad() { }
    /**
     * Builds default capabilities on the first call and caches them in the inherited field for
     * later calls.
     */
    @Override protected DeviceCapabilities getDeviceCapabilities() { if (deviceCapabilities == null) deviceCapabilities = new DeviceCapabilities(); return deviceCapabilities; }
    /**
     * A fresh empty map on each call, so no tags are mapped.
     */
    @Override protected HashMap<String, String> getDataMapping() { return new HashMap<>(); }
    @Override protected HashMap<String, Boolean> getBooleanMapping() { return new HashMap<>(); }
    /**
     * Nothing from here down is supported: the flags are false and the type and product names are
     * null.
     */
    @Override protected boolean supportsOnlinePin() { return false; }
    @Override protected String getOnlinePinType() { return null; }
    @Override protected String getDukptProduct() { return null; }
    @Override protected String getOnlinePinProduct() { return null; }
    @Override protected boolean isContactlessSupported() { return false; }
    @Override protected boolean isContactEmvSupported() { return false; }
}
