/*
 * Receives callbacks from the card-reader library and turns each swipe result, EMV result code,
 * LCD prompt and connection event into an ActionMessage queued on the pin pad's action processor.
 * As it does so, it updates the transaction state, error list, attempt counter and application
 * list held on the shared IdTechPinPad. Connect and disconnect events go to ConnectionCallbacks
 * through a single background executor. A "TERMINATED" prompt starts a timed wait on a shared
 * lock. If an EMV result sets fallbackRequested or resetPending and notifies that lock during the
 * wait, no termination is queued. The declined flag from a "DECLINED" prompt turns later
 * read-reset results into terminations.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.StructConfigParameters;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Most handlers wrap their body in try/catch that logs and rethrows, so a failure is recorded and
 * still propagates to the calling library thread.
 */
class PinPadEventHandler implements OnReceiverListener, OnReceiverListenerPIN {
    /**
     * With a single thread, connection callbacks run in the order they were submitted and outside
     * connectionLock, so a slow callback cannot block the library's next connect or disconnect
     * call.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Monitor for the termination wait thread started from lcdDisplay; emvTransactionData and
     * resetAfterRead notify it to end the wait early.
     */
    final Object lock = new Object();
    /**
     * Both flags are cleared when a termination wait starts and read when it ends, so only events
     * that arrive during that wait can cancel the termination.
     */
    boolean fallbackRequested = false;
    boolean resetPending = false;
    /**
     * Set on the first handled connect; after that, deviceConnected only logs, so the receiver is
     * registered and onConnected is sent once.
     */
    volatile boolean connectionHandled = false;

    IdTechPinPad pinPad;
    /**
     * Set by the "DECLINED" prompt and cleared by results 16, 17 and 9 when a new card is
     * presented; while set, read-reset results terminate the transaction instead of resetting the
     * reader.
     */
    boolean declined = false;

    /**
     * Makes the lastBleDevice check, the flag update and the receiver registration or removal in
     * deviceConnected and deviceDisconnected run as one step with respect to each other.
     */
    private final Object connectionLock = new Object();
    ConnectionCallbacks callbacks;

    /**
     * Implementations are called on the executor thread, never on the thread that delivered the
     * device event.
     */
    interface ConnectionCallbacks {
        void onUnexpectedConnect();

        void onConnected();

        void onDisconnected();
    }

    public PinPadEventHandler(IdTechPinPad pinPad, ConnectionCallbacks callbacks) {
        this.pinPad = pinPad;
        this.callbacks = callbacks;
    }

    /**
     * Handles a swipe or tap read result: 0 queues the magstripe read, 10 either declines or
     * resets the interface, and 65535 and any other code are only logged.
     */
    @Override
    public void swipeMSRData(IDTMSRData cardData) {
        try {
            Timber.i("Swipe MSR Data Callback, result: %s", cardData.result);

            // Without an action processor every queueAction call below would fail, so the event is
            // dropped with a warning.
            if (pinPad.getActionProcessor() == null) {
                Timber.w("Action Processor not initialised yet");
                return;
            }

            switch (cardData.result) {
                case 10:
                    // For result 10, the first byte of tag DFEE02 is compared with known
                    // contactless statuses. An unsupported card gets a notice and then falls
                    // through to the reset below. A card-generated AAC marks the transaction
                    // declined and returns early, so no reset is queued.
                    if (cardData.unencryptedTags.containsKey("DFEE02")) {
                        byte deviceStatus = cardData.unencryptedTags.get("DFEE02")[0];

                        if (deviceStatus == IdTechContactlessErrorCode.CARD_RETURNED_ERROR_STATUS.getValue() ||
                            deviceStatus == IdTechContactlessErrorCode.UNSUPPORTED_CARD.getValue()) {
                            // Card not supported, display error message to cardholder
                            pinPad.sendUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                        } else if (deviceStatus == IdTechContactlessErrorCode.CARD_GENERATED_AAC.getValue()) {
                            pinPad.transactionResult = TransactionResultEnum.Declined;
                            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.CompleteMSRTransactionDeclined, cardData));
                            return;
                        }
                    }

                    // The reset targets the interface the card used, contactless or contact.
                    if (cardData.isCTLS) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetContactlessCardInterface, true));
                    } else {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetCardInterface, true));
                    }
                    break;
                case 0:
                    if (!pinPad.transactionState.cardPresented) {
                        pinPad.transactionState.cardPresented = true;
                    }

                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessMagstripeCardRead, cardData));
                    break;
                case 65535:
                    Timber.w("Received unknown error code");
                    break;
                default:
                    Timber.w("Not yet processed");
            }
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    @Override
    public void lcdDisplay(int mode, String[] lines, int active_line) {}

    /**
     * Removes empty prompt lines, then acts on the mode: 1 builds the application list, 8 asks for
     * a language, and 3 matches the first remaining line against known prompt texts.
     */
    @Override
    public void lcdDisplay(int mode, String[] lines, int active_line, byte[] data, byte code) {
        try {
            // Compacts the non-empty lines to the front in order, with j counting them; for
            // example {"VISA", "", "MC"} becomes {"VISA", "MC", null} with j = 2.
            int lineCount = lines.length;
            String[] notEmptyLines = new String[lineCount];
            int j = 0;
            for (int i = 0; i < lineCount; i++) {
                String line = lines[i];
                if (!line.isEmpty()) {
                    notEmptyLines[j++] = line;
                }
            }

            Timber.i("LCD Display received, mode: %s", mode);

            // Runs over the full length but skips the null slots left at the end by the
            // compaction.
            for (int i = 0; i < lineCount; i++) {
                if (notEmptyLines[i] != null) {
                    Timber.i("LCD Display: %s", notEmptyLines[i]);
                }
            }

            // Mode 1 numbers the applications from 1 in prompt order (VISA = 1, MC = 2 in the
            // example above) and stores them on the pin pad before queuing SelectApplication with
            // the active line.
            if (mode == 1) {
                ArrayList<Application> availableApplications = new ArrayList<>();
                int applicationId = 1;

                for (int i = 0; i < j; i++) {
                    String line = notEmptyLines[i];
                    availableApplications.add(new Application(line, applicationId));
                    applicationId++;
                }

                pinPad.applications = availableApplications;

                // A card is only reported as inserted the first time it is presented in this
                // transaction.
                if (!pinPad.transactionState.cardPresented) {
                    pinPad.transactionState.cardPresented = true;

                    pinPad.sendTransactionUpdate(TransactionUpdate.SmartcardInserted);
                }

                pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.SelectApplication, active_line));
            } else if (mode == 8) {
                pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.SelectTransactionLanguage));
            } else if (mode == 3) {
                // Prompt texts are compared exactly, case included, against the first non-empty
                // line only.
                if (notEmptyLines[0].equals("USE MAGSTRIPE")) {
                    // cardReadAttempts is also raised by EMV result 12292. Starting from 0, the
                    // first two prompts reset the card interface; the third enables magstripe
                    // fallback with no reset.
                    pinPad.cardReadAttempts += 1;

                    if (pinPad.cardReadAttempts == 3) {
                        pinPad.sendUserNotification(UserNotification.MSRFallback);
                        pinPad.transactionState.magstripeFallbackEnabled = true;
                    } else {
                        pinPad.sendUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetCardInterface, true));
                    }
                } else if (notEmptyLines[0].equals("INSERT CARD AGAIN")) {
                    // Uses the same counter, but the third failure queues ProcessFallback instead
                    // of only enabling it.
                    pinPad.cardReadAttempts += 1;

                    if (pinPad.cardReadAttempts == 3) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessFallback, true));
                    }else {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetCardInterface, true));
                    }
                } else if (notEmptyLines[0].equals("SEE MOBILE PHONE")) {
                    pinPad.sendUserNotification(UserNotification.ReferToDevice);
                } else if (notEmptyLines[0].equals("NOT ACCEPTED")) {
                    // Card not accepted
                    if (pinPad.applications != null && !pinPad.applications.isEmpty()) {
                        // With applications already listed, only a log line is written and the
                        // existing state is kept; with none, magstripe fallback is enabled.
                        Timber.w("Selected card not accepted, prompting for application selection again");
                    } else {
                        pinPad.transactionState.magstripeFallbackEnabled = true;
                    }
                } else if (notEmptyLines[0].equals("DECLINED")) {
                    // Only recorded here; resetAfterRead, result 19572 and the termination wait
                    // read it later.
                    declined = true;
                } else if (notEmptyLines[0].equals("TERMINATED")) {
                    // The wait runs on its own thread so the library's callback thread is not
                    // blocked. Refunds wait 5 seconds and everything else waits 1 second. Because
                    // lock.wait releases the monitor, EMV results can enter synchronized(lock) and
                    // notify during the wait.
                    new Thread(() -> {
                        synchronized (lock) {
                            try {
                                fallbackRequested = false;
                                resetPending = false;

                                if (pinPad.transactionType == TransactionTypeEnum.REFUND){
                                    lock.wait(5000);
                                }else {
                                    lock.wait(1000);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait early and goes straight on to the
                                // same termination check.
                                Timber.d("Termination wait interrupted by fallback");
                            }

                            // Only terminate if nothing else has handled the event during the wait
                            if(!declined && !pinPad.transactionState.ignoreTermination && !fallbackRequested && !resetPending) {
                                // A generic termination code is added only when no earlier error
                                // was recorded, so the first specific cause stays first in the
                                // list.
                                if (pinPad.errorCodes.isEmpty()) {
                                    pinPad.errorCodes.add(TransactionErrorCode.PinPadTransactionTerminated);
                                }

                                pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
                            }
                        }
                    }).start();
                } else if (notEmptyLines[0].equals("USE CHIP READER")) {
                    // Both of the last two prompts only notify the cardholder and queue nothing.
                    pinPad.sendUserNotification(UserNotification.ICCFallforward);
                } else if (notEmptyLines[0].equals("TRY AGAIN")) {
                    pinPad.sendUserNotification(UserNotification.TryCardAgain);
                }
            }
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    @Override
    public void ctlsEvent(byte event, byte applyPreprocessingResult, byte preprocessingResult) {
        Timber.i("Ctls Event Callback");
    }

    /**
     * Maps each library result code to pin pad state changes and a queued action; any code not
     * listed terminates the transaction.
     */
    @Override
    public void emvTransactionData(IDTEMVData emvData) {
        Timber.i("EMV Transaction Data Callback, result: %s", emvData.result);

        try {
            switch (emvData.result) {
                case 0:
                    // Result 0 records the card's decision. If the card data was already
                    // processed, the transaction completes as offline approved; otherwise the card
                    // read is processed first.
                    pinPad.transactionState.cardDecisionReceived = true;

                    if (pinPad.transactionState.cardDataProcessed) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessOfflineApproved, emvData));
                    } else {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                    }

                    break;
                // Result 1 records the card decision and then falls into the decline path of
                // result 3, which does not record it.
                case 1:
                    pinPad.transactionState.cardDecisionReceived = true;
                    // fall through
                case 3:
                    pinPad.transactionResult = TransactionResultEnum.Declined;
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.CompleteTransactionDeclined, emvData));
                    break;
                case 2:
                    // For result 2 a partial approval from the online response wins first. Next,
                    // unprocessed card data is read. Only then is the transaction completed as
                    // online approved.
                    if (pinPad.onlineResponse != null && pinPad.onlineResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessPartialApproval, emvData));
                    } else if (!pinPad.transactionState.cardDataProcessed) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                    } else {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessOnlineApproved, emvData));
                    }

                    break;
                case 4:
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                    break;
                case 7:
                    // For result 7, a magstripe read is queued only when the inner swipe result is
                    // 60928; any other inner result does nothing.
                    if (emvData.msr_cardData.result == 60928) {
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessMagstripeCardRead, emvData.msr_cardData));
                    }

                    break;
                case 256:
                    resetAfterRead(emvData);
                    break;
                case 19572:
                    // Follows the same three branches as resetAfterRead, with the contactless
                    // branch written inline.
                    if (declined) {
                        pinPad.errorCodes.add(TransactionErrorCode.PinPadTransactionTerminated);
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated, emvData));
                        break;
                    }

                    if (emvData.msr_cardData.isCTLS) {
                        // The flag is set before notify so the woken termination thread sees it
                        // and skips terminating.
                        resetPending = true;

                        synchronized (lock) {
                            lock.notify();
                        }

                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.CheckMastercardContactlessRefundElseReset, emvData));
                        break;
                    }

                    resetAfterRead(emvData);
                    break;
                case 18:
                    // No action required
                    break;
                case 4097:
                    pinPad.errorCodes.add(TransactionErrorCode.ConfigurationError);
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
                    break;
                case 20534:
                    // Records the blocked-card error without queuing any action.
                    pinPad.errorCodes.add(TransactionErrorCode.ChipCardBlocked);
                    break;
                case 20517:
                case 24580:
                    // Both codes report card removal, add the no-card error and terminate.
                    pinPad.sendTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    pinPad.errorCodes.add(TransactionErrorCode.NoSmartcardInSlotError);
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
                    break;
                case 8:
                case 12307:
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTimeout));
                    break;
                case 12292:
                    Timber.d("Fallback situation");

                    // Set before notify for the same reason as resetPending, so a pending
                    // "TERMINATED" wait is cancelled.
                    fallbackRequested = true;

                    synchronized (lock) {
                        lock.notify();
                    }

                    // Shares the attempt counter with the LCD retry prompts, so mixed retries
                    // count together; reaching exactly 3 terminates with a fallback-not-possible
                    // error.
                    pinPad.cardReadAttempts++;

                    if (pinPad.cardReadAttempts == 3) {
                        pinPad.errorCodes.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
                    } else {
                        pinPad.sendUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);

                        if (emvData.msr_cardData.isCTLS) {
                            // The contactless reset passes false and the contact reset passes
                            // true, unlike the swipe handler, which passes true for both.
                            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetContactlessCardInterface, false));
                        } else {
                            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetCardInterface, true));
                        }
                    }

                    break;
                case 20485:
                    fallbackRequested = true;

                    synchronized (lock) {
                        lock.notify();
                    }

                    // Passes false, while the "INSERT CARD AGAIN" prompt path passes true to the
                    // same action.
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessFallback, false));
                    break;
                case 16:
                    // A new card being inserted clears any earlier decline so the next read is not
                    // turned into a termination.
                    declined = false;

                    if (!pinPad.transactionState.cardPresented) {
                        pinPad.transactionState.cardPresented = true;

                        pinPad.sendTransactionUpdate(TransactionUpdate.SmartcardInserted);
                    }

                    break;
                case 17:
                    declined = false;

                    if (!pinPad.transactionState.cardPresented) {
                        pinPad.transactionState.cardPresented = true;
                    }

                    // Result 17 takes its card data from emvData.msr_cardData rather than from a
                    // separate swipe callback.
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessMagstripeCardRead, emvData.msr_cardData));
                    break;
                case 12306:
                    pinPad.errorCodes.add(TransactionErrorCode.SwipeReadFailure);
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
                    break;
                case 9:
                    // For result 9, an inner result of 60963 or 0 is a good tap and is read as
                    // EMV. An inner result of 60938 resets via resetAfterRead. Any other value
                    // terminates with a chip read failure.
                    if (emvData.msr_cardData.result == 60963 || emvData.msr_cardData.result == 0) {
                        declined = false;

                        if (!pinPad.transactionState.cardPresented) {
                            pinPad.transactionState.cardPresented = true;
                        }

                        pinPad.sendTransactionUpdate(TransactionUpdate.CardTapped);
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                    } else if (emvData.msr_cardData.result == 60938) {
                        resetAfterRead(emvData);
                    } else {
                        Timber.w("Error encountered during contactless read: %s", emvData.msr_cardData.result);
                        pinPad.errorCodes.add(TransactionErrorCode.ChipReadFailure);
                        pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated, emvData));
                    }

                    break;
                default:
                    Timber.w("Not yet processed: %s", emvData.result);
                    // Any unlisted code is logged, adds UnexpectedRequestFromPinpad and
                    // terminates.
                    pinPad.errorCodes.add(TransactionErrorCode.UnexpectedRequestFromPinpad);
                    pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
            }
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * Chooses among three outcomes after a read: terminate if declined, run the contactless refund
     * check with resetPending raised if the read was contactless, otherwise reset the contact
     * interface.
     */
    private void resetAfterRead(IDTEMVData emvData) {
        if (declined) {
            pinPad.errorCodes.add(TransactionErrorCode.PinPadTransactionTerminated);
            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated, emvData));
        } else if (emvData.msr_cardData.isCTLS) {
            resetPending = true;

            synchronized (lock) {
                lock.notify();
            }

            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.CheckMastercardContactlessRefundElseReset, emvData));
        } else {
            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.ResetCardInterface, true));
        }
    }

    /**
     * Checks lastBleDevice before connectionHandled, so a connect that arrives while a BLE device
     * reference is held is always reported as unexpected, even the first time.
     */
    @Override
    public void deviceConnected() {
        try {
            synchronized (connectionLock) {
                Timber.i("Device connected callback");

                if (pinPad.lastBleDevice != null) {
                    Timber.d("Unexpected deviceConnected callback");
                    executor.submit(() -> {
                        callbacks.onUnexpectedConnect();
                    });
                } else if (connectionHandled) {
                    Timber.d("Duplicate called to deviceConnected()");
                } else {
                    connectionHandled = true;

                    if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
                        // Watch for Bluetooth being turned off while connected
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        // The Bluetooth state receiver is registered only for BLE and only on the
                        // first handled connect; deviceDisconnected removes it.
                        pinPad.context.registerReceiver(bluetoothStateReceiver, filter);
                    }

                    executor.submit(() -> {
                        callbacks.onConnected();
                    });
                }
            }
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * Reports a disconnect when the adapter reaches STATE_OFF. Other states, and a missing extra
     * (read as ERROR), are ignored.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    executor.submit(() -> {
                        callbacks.onDisconnected();
                    });
                }
            }
        }
    };

    /**
     * Skips the disconnect while a BLE device reference is still held. Otherwise it reports the
     * disconnect and, for BLE, removes the state receiver.
     */
    @Override
    public void deviceDisconnected() {
        try {
            synchronized (connectionLock) {
                Timber.i("Device disconnected callback");

                if (pinPad.lastBleDevice != null) {
                    Timber.d("Ignoring deviceDisconnected callback, still have reference to last BLE device");
                } else {
                    executor.submit(() -> {
                        callbacks.onDisconnected();
                    });

                    if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
                        try {
                            // unregisterReceiver throws IllegalArgumentException when the receiver
                            // is not registered, for example when a disconnect arrives before any
                            // handled connect, so that case is logged and ignored.
                            pinPad.context.unregisterReceiver(bluetoothStateReceiver);
                        } catch (IllegalArgumentException e) {
                            // Receiver may not be registered
                            Timber.w(e, "Failed to unregister bluetooth state receiver");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * Any library timeout, whatever its code, adds TimeOutError and terminates the transaction.
     */
    @Override
    public void timeout(int code) {
        try {
            pinPad.errorCodes.add(TransactionErrorCode.TimeOutError);
            pinPad.getActionProcessor().queueAction(new IdTechPinPad.ActionMessage(IdTechPinPad.ActionType.TransactionTerminated));
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * This callback and the ones below it only write a log line and change no state.
     */
    @Override
    public void autoConfigCompleted(StructConfigParameters structConfigParameters) {
        Timber.i("Auto Config Completed Callback");
    }

    @Override
    public void autoConfigProgress(int i) {
        Timber.i("Auto Config Progress Callback");
    }

    @Override
    public void msgRKICompleted(String s) {
        Timber.i("RKI Completed Callback");
    }

    @Override
    public void ICCNotifyInfo(byte[] bytes, String s) {
        Timber.i("ICC Notify Info Callback");
    }

    @Override
    public void msgBatteryLow() {
        Timber.i("Battery Low Callback");
    }

    @Override
    public void LoadXMLConfigFailureInfo(int i, String s) {
        Timber.i("Load XML Config Failure Callback");
    }

    @Override
    public void msgToConnectDevice() {
        Timber.i("Message to Connected Device Callback");
    }

    @Override
    public void msgAudioVolumeAjustFailed() {
        Timber.i("Message Audio Volume Adjust Failed Callback");
    }

    @Override
    public void dataInOutMonitor(byte[] bytes, boolean b) {
        Timber.d("Data In Out Monitor Callback");
    }

    @Override
    public void pinpadData(byte[] bytes) {
        Timber.i("PinPad Data Callback");
    }
}
