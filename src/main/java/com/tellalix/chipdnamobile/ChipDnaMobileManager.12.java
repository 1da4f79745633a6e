package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import com.tellalix.ExtendedProperty;
import com.tellalix.PointOfInteraction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

class ChipDnaMobileManager implements ChipDnaMobileApi {

		/**
		 * Listener sets are HashSets, so adding the same listener twice has no effect and one null
		 * entry is accepted. The notify loops skip null entries.
		 */
		private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
		private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
		private HashSet<ITransactionUpdateListener> transactionUpdateListeners = new HashSet<>();
		private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
		private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
		private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
		private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
		private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
		private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
		private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
		private HashSet<ICardDetailsListener> cardDetailsListeners = new HashSet<>();
		private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
		private HashSet<IProcessReceiptFinishedListener> processReceiptFinishedListeners = new HashSet<>();
		private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
		private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
		private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
		private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
		private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
		private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<>();
        private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

		private Context context;
		private BluetoothManager bluetoothManager;
		private final Object lock = new Object();
		private final Object configLock;
		private PinPad pinPad;
		private LogUploader connectionManager;
		private SessionController sessionController;
		private ChipDnaMobileProperties properties;
		private TapToMobile tapToMobile;
		private PaymentPlatformStatus paymentPlatformStatus = null;
		static boolean enabled;
		private static final String logTag;
        static Object callbackLock = new Object();
        private static ChipDnaMobileManager instance;
        private static Hashtable<String, String> stringTable;
        private volatile boolean running;
		private volatile boolean busy;
		private volatile boolean forceTmsUpdate;
		private volatile List<ListenerCallback> pendingCallbacks;
        static TimberFileLogger bleScanner = null;
        private boolean active;
		static LogUploadManager cachedSession = null;
		/**
		 * Shared by all instances because it is static.
		 */
		private static int retryLimit = 5;


		@Override
		public void removeListener(IAvailablePinPadsListener listener) {
			availablePinPadsListeners.remove(listener);
		}

		@Override
		public void clearAvailablePinPadsListeners() {
			availablePinPadsListeners.clear();
		}

    private void notifyAvailablePinPads(final Parameters parameters) {
            // With null parameters, an empty string is logged, and listeners still receive null.
            Timber.i("availablePinPads notification: %s",  parameters == null ? "" : parameters.describe());

			for (IAvailablePinPadsListener listener : availablePinPadsListeners) {
				if (listener != null) {
					listener.onAvailablePinPads(parameters);
				}
			}
		}
		
		@Override
		public void addListener(IConnectAndConfigureFinishedListener listener) {
			connectAndConfigureListeners.add(listener);
		}
		
		@Override
		public void removeListener(IConnectAndConfigureFinishedListener listener) {
			connectAndConfigureListeners.remove(listener);
		}

		@Override
		public void clearConnectAndConfigureFinishedListeners() {
			connectAndConfigureListeners.clear();
		}
			
		private void notifyConnectAndConfigureFinished(final Parameters parameters) {
            Timber.i("connectionAndConfigureFinished notification: %s", parameters == null ? "" : parameters.describe());

            for (IConnectAndConfigureFinishedListener listener : connectAndConfigureListeners) {
                if (listener != null) {
                    listener.onConnectAndConfigureFinished(parameters);
                }
			}
		}

	/**
	 * The order is disconnect, then Idle, then notify. Listeners of a failed connect therefore see
	 * a disconnected pin pad and an Idle status.
	 */
	private void notifyConnectFailed(final AbstractChipDnaMobileErrorCode chipDnaMobileErrorCode) {
		Parameters parameters = new Parameters();
		parameters.addError(chipDnaMobileErrorCode.getErrorString());
		parameters.add("RESULT", "False");
		if (isPinPadConnected()) {
			pinPad.disconnect();
		}
		synchronized (ChipDnaMobileStatusHolder.lock) {
			ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
		}
		notifyConnectAndConfigureFinished(parameters);
	}
	
	@Override
	public void addListener(IDeviceUpdateListener listener) {
		deviceUpdateListeners.add(listener);
	}
	
	@Override
	public void removeListener(IDeviceUpdateListener listener) {
		deviceUpdateListeners.remove(listener);
	}

	@Override
	public void clearDeviceUpdateListeners() {
		deviceUpdateListeners.clear();
	}
		
	void notifyDeviceUpdate(final Parameters parameters) {
        Timber.i("deviceUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (IDeviceUpdateListener listener : deviceUpdateListeners) {
            if (listener != null) {
                listener.onDeviceUpdate(parameters);
            }
        }
	}
	
	@Override
	public void addListener(IConfigurationUpdateListener listener) {
        configurationUpdateListeners.add(listener);
	}
	
	@Override
	public void removeListener(IConfigurationUpdateListener listener) {
        configurationUpdateListeners.remove(listener);
	}

	@Override
	public void clearConfigurationUpdateListeners() {
        configurationUpdateListeners.clear();
	}
	
	private void notifyConfigurationUpdate(final Parameters parameters) {
        Timber.i("configurationUpdate notification: %s", parameters == null ? "" : parameters.describe());

        if (parameters != null && parameters.containsKey("CONFIGURATION_UPDATE")) {
            String value = parameters.getValue("CONFIGURATION_UPDATE");
            // The status is moved only while an operation is in progress. Configuration notices
            // that arrive while Idle leave it unchanged. Security configuration maps to the same
            // status as pin pad configuration.
            if (ChipDnaMobileStatusHolder.currentStatus != ChipDnaMobileStatusEnum.Idle) {
                if (value.equals("UPDATING_PIN_PAD_CONFIGURATION") || value.equals("UPDATING_SECURITY_CONFIGURATION")) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadConfiguration);
                } else if (value.equalsIgnoreCase("UPDATING_PIN_PAD_FIRMWARE")) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadFirmware);
                }
            }
        }

        for (IConfigurationUpdateListener listener : configurationUpdateListeners) {
            if (listener != null) {
                listener.onConfigurationUpdateListener(parameters);
            }
        }
	}
	
	/**
	 * Wraps a single status string so it passes through the same status mapping as device-reported
	 * updates.
	 */
	private void notifyConfigurationUpdateStatus(String status){
		Parameters parameters = new Parameters();
		parameters.add("CONFIGURATION_UPDATE", status);
		notifyConfigurationUpdate(parameters);
	}
	
	@Override
	public void addListener(ITransactionUpdateListener listener) {
        transactionUpdateListeners.add(listener);
	}
	
	@Override
	public void removeListener(ITransactionUpdateListener listener) {
		transactionUpdateListeners.remove(listener);
	}

	@Override
	public void clearTransactionUpdateListeners() {
		transactionUpdateListeners.clear();
	}
	
	private void notifyTransactionUpdate(final Parameters parameters) {
        Timber.i("transactionUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (ITransactionUpdateListener listener : transactionUpdateListeners) {
            if (listener != null) {
                listener.onTransactionUpdateListener(parameters);
            }
        }
	}
	
	@Override
	public void addListener(ITransactionFinishedListener listener) {
		transactionFinishedListeners.add(listener);
	}
	
	@Override
	public void removeListener(ITransactionFinishedListener listener) {
		transactionFinishedListeners.remove(listener);
	}

	@Override
	public void clearTransactionFinishedListeners() {
		transactionFinishedListeners.clear();
	}
		
	private void notifyTransactionFinished(final Parameters parameters) {
        Timber.i("transactionFinished notification: %s",  parameters == null ? "" : parameters.describe());
        // The status goes back to Idle before any listener runs, so a listener that starts the
        // next operation from this callback already sees Idle.
        ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);

        // Listeners are called on a copy of the set, so a listener may add or remove finished
        // listeners inside its callback without the HashSet iterator throwing
        // ConcurrentModificationException.
        HashSet<ITransactionFinishedListener> listeners = new HashSet<>(transactionFinishedListeners);
        for (ITransactionFinishedListener listener : listeners) {
            if (listener != null) {
                listener.onTransactionFinishedListener(parameters);
            }
        }
	}

    @Override
    public void addListener(IDeferredAuthorizationListener listener) {
		deferredAuthorizationListeners.add(listener);
	}
	
	@Override
	public void removeListener(IDeferredAuthorizationListener listener) {
        deferredAuthorizationListeners.remove(listener);
	}

	@Override
	public void clearDeferredAuthorizationListeners() {
        deferredAuthorizationListeners.clear();
	}

	private void notifyDeferredAuthorization(final Parameters parameters) {
        Timber.i("deferredAuthorization notification: %s",  parameters == null ? "" : parameters.describe());

        for (IDeferredAuthorizationListener listener : deferredAuthorizationListeners) {
            if (listener != null) {
                listener.onDeferredAuthorizationListener(parameters);
            }
        }
	}
	
	@Override
	public void addListener(ISignatureVerificationListener listener) {
        signatureVerificationListeners.add(listener);
	}
	
	@Override
	public void removeListener(ISignatureVerificationListener listener) {
        signatureVerificationListeners.remove(listener);
	}

	@Override
	public void clearSignatureVerificationListeners() {
        signatureVerificationListeners.clear();
	}

	private void notifySignatureVerification(final Parameters parameters) {
        Timber.i("signatureVerification notification: %s", parameters == null ? "" : parameters.describe());

        for (ISignatureVerificationListener listener : signatureVerificationListeners) {
            if (listener != null) {
                listener.onSignatureVerification(parameters);
            }
        }
	}

	@Override
	public void addListener(ISignatureCaptureListener listener) {
		signatureCaptureListeners.add(listener);
	}
	
	@Override
	public void removeListener(ISignatureCaptureListener listener) {
		signatureCaptureListeners.remove(listener);
	}

	@Override
	public void clearSignatureCaptureListeners() {
		signatureCaptureListeners.clear();
	}

	private void notifySignatureCapture(final Parameters parameters) {
        Timber.i("signatureCapture notification: %s", parameters == null ? "" : parameters.describe());

        for (ISignatureCaptureListener listener : signatureCaptureListeners) {
            if (listener != null) {
                listener.onSignatureCapture(parameters);
            }
        }
	}
	
	@Override
	public void addListener(IFirmwareUpdateListener listener) {
		firmwareUpdateListeners.add(listener);
	}
	
	@Override
	public void removeListener(IFirmwareUpdateListener listener) {
		firmwareUpdateListeners.remove(listener);
	}

	@Override
	public void clearFirmwareUpdateListeners() {
		firmwareUpdateListeners.clear();
	}

	private void notifyFirmwareUpdate(final Parameters parameters) {
        Timber.i("firmwareUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (IFirmwareUpdateListener listener : firmwareUpdateListeners) {
            if (listener != null) {
                listener.onFirmwareUpdate(parameters);
            }
        }
	}

	@Override
	public void addListener(IVoiceReferralListener listener) {
		voiceReferralListeners.add(listener);
	}
	
	@Override
	public void removeListener(IVoiceReferralListener listener) {
		voiceReferralListeners.remove(listener);
	}

	@Override
	public void clearVoiceReferralListeners() {
		voiceReferralListeners.clear();
	}

	private void notifyVoiceReferral(final Parameters parameters) {
        Timber.i("voiceReferral notification: %s", parameters == null ? "" : parameters.describe());

        for (IVoiceReferralListener listener : voiceReferralListeners) {
            if (listener != null) {
                listener.onVoiceReferral(parameters);
            }
        }
	}
	
	@Override
	public void addListener(IPartialApprovalListener listener) {
		partialApprovalListeners.add(listener);
	}
	
	@Override
	public void removeListener(IPartialApprovalListener listener) {
		partialApprovalListeners.remove(listener);
	}

	@Override
	public void clearPartialApprovalListeners() {
		partialApprovalListeners.clear();
	}

	private void notifyPartialApproval(final Parameters parameters) {
        Timber.i("partialApproval notification: %s", parameters == null ? "" : parameters.describe());

        for (IPartialApprovalListener listener : partialApprovalListeners) {
            if (listener != null) {
                listener.onPartialApproval(parameters);
            }
        }
	}

	@Override
	public void addListener(IForceAcceptanceListener listener) {
		forceAcceptanceListeners.add(listener);
	}
	
	@Override
	public void removeListener(IForceAcceptanceListener listener) {
		forceAcceptanceListeners.remove(listener);
	}

	@Override
	public void clearForceAcceptanceListeners() {
		forceAcceptanceListeners.clear();
	}

	private void notifyForceAcceptance(final Parameters parameters) {
        Timber.i("forcedAccpetance notification: %s", parameters == null ? "" : parameters.describe());

        for (IForceAcceptanceListener listener : forceAcceptanceListeners) {
            if (listener != null) {
                listener.onForceAcceptance(parameters);
            }
        }
	}

	@Override
	public void addListener(IVerifyIdListener listener) {
		verifyIdListeners.add(listener);
	}
	
	@Override
	public void removeListener(IVerifyIdListener listener) {
		verifyIdListeners.remove(listener);
	}

	@Override
	public void clearVerifyIdListeners() {
		verifyIdListeners.clear();
	}

	private void notifyVerifyId(final Parameters parameters) {
        Timber.i("verifyId notification: %s", parameters.describe());

        for (IVerifyIdListener listener : verifyIdListeners) {
            if (listener != null) {
                listener.onVerifyId(parameters);
            }
        }
	}
	
	@Override
	public void addListener(ICardDetailsListener listener) {
		cardDetailsListeners.add(listener);
	}
	
	@Override
	public void removeListener(ICardDetailsListener listener) {
		cardDetailsListeners.remove(listener);
	}

	@Override
	public void clearCardDetailsListeners() {
		cardDetailsListeners.clear();
	}

	private void notifyCardDetails(final Parameters parameters) {
        Timber.i("cardDetail notification: %s", parameters == null ? "" : parameters.describe());
		
		// A card read that is part of a transaction keeps the ProcessingTransaction status. Any
		// other card read returns the status to Idle.
		synchronized (ChipDnaMobileStatusHolder.lock) {
			if (ChipDnaMobileStatusHolder.getStatus() != ChipDnaMobileStatusEnum.ProcessingTransaction) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}
		}

        for (ICardDetailsListener listener : cardDetailsListeners) {
            if (listener != null) {
                listener.onCardDetails(parameters);
            }
        }
	}
	
	@Override
	public void addListener(ITmsUpdateListener listener) {
        tmsUpdateListeners.add(listener);
	}
	
	@Override
	public void removeListener(ITmsUpdateListener listener) {
        tmsUpdateListeners.remove(listener);
	}

	@Override
	public void clearTmsUpdateListeners() {
        tmsUpdateListeners.clear();
	}

	private void notifyTmsUpdate(final Parameters parameters) {
        Timber.i("tmsUpdate notification: %s", parameters == null ? "" : parameters.describe());

        for (ITmsUpdateListener listener : tmsUpdateListeners) {
            if (listener != null) {
                listener.onTmsUpdate(parameters);
            }
        }
	}

    /**
     * Unlike a failed connect, this leaves the pin pad connection and the status as they are. It
     * only reports the error with RESULT False.
     */
    private void notifyTmsUpdateFailed(final AbstractChipDnaMobileErrorCode chipDnaMobileErrorCode) {
        Parameters parameters = new Parameters();
        parameters.addError(chipDnaMobileErrorCode.getErrorString());
        parameters.add("RESULT", "False");
        notifyTmsUpdate(parameters);
    }
	
	@Override
	public void addListener(IProcessReceiptFinishedListener listener) {
        processReceiptFinishedListeners.add(listener);
	}
	
	@Override
	public void removeListener(IProcessReceiptFinishedListener listener) {
        processReceiptFinishedListeners.remove(listener);
	}

	@Override
	public void clearProcessReceiptFinishedListeners() {
        processReceiptFinishedListeners.clear();
	}

	private void notifyProcessReceiptFinished(final Parameters parameters) {
        Timber.i("processReceiptFinished notification: %s", parameters == null ? "" : parameters.describe());

        for (IProcessReceiptFinishedListener listener : processReceiptFinishedListeners) {
            if (listener != null) {
                listener.onProcessReceiptFinishedListener(parameters);
            }
        }
	}

    @Override
    public void addListener(IApplicationSelectionListener listener) {
		applicationSelectionListeners.add(listener);
	}
	
	@Override
	public void removeListener(IApplicationSelectionListener listener) {
		applicationSelectionListeners.remove(listener);
	}

	@Override
	public void clearApplicationSelectionListeners() {
		applicationSelectionListeners.clear();
	}

	private void notifyApplicationSelection(final Parameters parameters) {
        Timber.i("applicationSelection notification: %s", parameters == null ? "" : parameters.describe());

        for (IApplicationSelectionListener listener : applicationSelectionListeners) {
            if (listener != null) {
                listener.onApplicationSelection(parameters);
            }
        }
	}
	
    @Override
    public void addListener(IUserNotificationListener listener) {
		userNotificationListeners.add(listener);
	}
	
	@Override
	public void removeListener(IUserNotificationListener listener) {
		userNotificationListeners.remove(listener);
	}

	@Override
	public void clearUserNotificationListeners() {
		userNotificationListeners.clear();
	}

	@Override
    public void addListener(IRequestActivityListener listener) {
        requestActivityListeners.add(listener);
    }

	@Override
    public void removeListener(IRequestActivityListener listener) {
        requestActivityListeners.remove(listener);
    }

	@Override
    public void clearRequestActivityListeners() {
        requestActivityListeners.clear();
    }

    private void notifyRequestActivity() {
        Timber.i("RequestActivityListener notification: notify %s registered listeners", requestActivityListeners.size());

        for (IRequestActivityListener listener : requestActivityListeners) {
            if (listener != null) {
                listener.onRequestActivity();
            }
        }
    }
	
	private void notifyUserNotification(final Parameters parameters) {
        Timber.i("userNotification notification: %s", parameters == null ? "" : parameters.describe());

        for (IUserNotificationListener listener : userNotificationListeners) {
            if (listener != null) {
                listener.onUserNotification(parameters);
            }
        }
	}

	/**
	 * Records the connected device as the known POI and clears both check flags, so the same
	 * device is not checked again. Revision, OS version and kernels hash are kept locally.
	 */
	private void storeDeviceStatus(DeviceStatus deviceStatus) throws ChipDnaMobileException {
		//set poinfo
		PointOfInteraction newKnownPointOfInteraction = new PointOfInteraction();
		newKnownPointOfInteraction.setMake(deviceStatus.getMake());
		newKnownPointOfInteraction.setModel(deviceStatus.getModel());
		newKnownPointOfInteraction.setSerialNumber(deviceStatus.getSerialNumber());
		newKnownPointOfInteraction.setFirmwareName(deviceStatus.getFirmwareName());
		newKnownPointOfInteraction.setFirmwareVersion(deviceStatus.getFirmwareVersion());
		properties.setPointOfInteraction(newKnownPointOfInteraction);
		properties.setPoiCheckRequired(false);
		ChipDnaMobileLocalProperties.INSTANCE.setPinPadCheckRequired(false);
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadRevision(deviceStatus.getRevision());
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadOsVersion(deviceStatus.getOsVersion());
		ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadKernelsHash(deviceStatus.getKernelsHash());
	}

	/**
	 * The make and model are fixed. The firmware version is the Android release string, and the
	 * serial number is this device's own.
	 */
	private void setTapToMobilePoiInformation() {
		Timber.d("setTapToMobilePoiInformation");

		PointOfInteraction poi = new PointOfInteraction();
		poi.setMake("chipdna");
		poi.setModel("cots-android");
		poi.setFirmwareName("Android");
		poi.setFirmwareVersion(Build.VERSION.RELEASE);
		poi.setSerialNumber(properties.getDeviceSerialNumber());

		properties.setPointOfInteraction(poi);
	}

	private void setTapToMobileOnly(boolean tapToMobileOnly) throws ChipDnaMobileException {
		Timber.d("setTapToMobileOnly ? %s", tapToMobileOnly);

		// Choosing tap-to-mobile-only disconnects and drops the pin pad. Turning it off leaves any
		// pin pad as it is. The setting is saved in both cases.
		if (tapToMobileOnly) {
			if (pinPad != null && pinPad.isConnected()) {
				pinPad.disconnect();
			}
			pinPad = null;
			properties.setTapToMobileOnlyEnabled(true);
		} else {
			properties.setTapToMobileOnlyEnabled(false);
		}

		properties.save();
	}

	private void connectToTapToMobile(final Parameters parameters, boolean checkJwtExpiry, boolean fullCfgUpdate) throws ChipDnaMobileException {
		Timber.d("connectToTapToMobile forceTmsUpdate ? %s, fullTmsUpdate ? %s", checkJwtExpiry, fullCfgUpdate);

		// An unsupported device fails here, before any TapToMobile instance is created.
		if (!properties.isTapToMobileSupported()) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TapToMobileNotSupported);
		}

		// The instance is created lazily and reused. It is cleared only when configuration fails.
		if (tapToMobile == null) {
			tapToMobile = TapToMobile.getNewTapToMobile(context);
		}

		// The JWT is refreshed when it has expired, or when either flag asks for it, even if it is
		// still valid.
		if (tapToMobile.isJwtExpired(true) || checkJwtExpiry || fullCfgUpdate) {
			tapToMobile.updateJwt(properties);
		}

		if (tapToMobile.isUpdateRequired(properties)) {
			// On failure, the callback adds RESULT False and the message to the caller's
			// parameters. It then drops both the tap-to-mobile instance and a connected pin pad.
			// Success and failure both end with Idle and one connect-finished notice.
			configureTapToMobile((status, message) -> {
                if (!status) {
                    parameters.add("RESULT", "False");
                    parameters.addError(message);
                    if (tapToMobile != null) {
                        tapToMobile.dispose();
                        tapToMobile = null;
                    }
                    if (pinPad != null && pinPad.isConnected()) {
                        pinPad.disconnect();
                        pinPad = null;
                    }
                }

                synchronized (ChipDnaMobileStatusHolder.lock) {
                    ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
                }

                notifyConnectAndConfigureFinished(parameters);
            });

		} else {
			synchronized (ChipDnaMobileStatusHolder.lock) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}

			notifyConnectAndConfigureFinished(parameters);
		}
	}

	private boolean registerTapToMobile() throws ChipDnaMobileException {
		Timber.d("registerTapToMobile");

		// For a PaymentDevice registration, the device POI is saved here and put back in the
		// finally block, even if registration throws. For other registration types, the
		// tap-to-mobile POI stays in place afterwards.
		PointOfInteraction poiSetForRegistration = null;
		boolean registered;

		if (properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
			Timber.d("registerTapToMobile - save PaymentDevice POI");

			poiSetForRegistration = properties.getPointOfInteraction();
		}

		setTapToMobilePoiInformation();

		try {
			registered = registerWithPaymentGateway(true);

			Timber.d("registerTapToMobile - register with success ? %s", registered);

		} finally {
			if (poiSetForRegistration != null) {
				Timber.d("registerTapToMobile - reset PaymentDevice POI");

				properties.setPointOfInteraction(poiSetForRegistration);
			}
		}

		if (!registered) {
			return false;
		}

		// The tap-to-mobile registration flag is cleared and saved only after a successful
		// registration. A failed attempt leaves it set, so registration runs again next time.
		properties.setTapToMobileRegistrationRequired(false);
		properties.save();

		return true;
	}

	private boolean registerWithPaymentGateway(boolean tapToMobile) {
		Timber.d("registerWithPaymentGateway - tapToMobileSpecific ? %s", tapToMobile);

		OnlineRequestClient onlineRequestClient = new OnlineRequestClient(properties);
		RequestResponse requestResponse = onlineRequestClient.register(tapToMobile);

		// Any error code counts as failure, even if the online result is Approved. On this path,
		// listeners are notified first and the status is set to Idle afterwards.
		if (requestResponse.getErrorCodes() != null && !requestResponse.getErrorCodes().isEmpty()) {
			Parameters parameters = new Parameters();
			// The RegistrationRequired error is added only while properties still mark
			// registration as required.
			if (properties.isRegistrationRequired()) {
				requestResponse.addErrorCode(TransactionErrorCode.RegistrationRequired);
			}
			for (int i = 0; i < requestResponse.getErrorCodes().size(); i++) {
				parameters.addError(requestResponse.getErrorCodes().get(i).getErrorString());
			}
			notifyConnectAndConfigureFinished(parameters);
			synchronized (ChipDnaMobileStatusHolder.lock) {
				ChipDnaMobileStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
			}
		} else {
			try {
				// Only Approved counts as success, and registration is marked done only after its
				// credentials are processed. A refusal or a processing error goes through
				// notifyConnectFailed, which also disconnects a connected pin pad.
				if (requestResponse.getOnlineResult() == OnlineResult.Approved) {
					processSuccessfulRegistration(requestResponse, tapToMobile);
					properties.setRegistrationRequired(false);
					properties.save();
					return true;
				} else {
					notifyConnectFailed(ChipDnaMobileErrorCode.RegistrationFailed);
				}
			} catch (ChipDnaMobileException e) {
				notifyConnectFailed(e.getChipDnaMobileErrorCode());
			}
		}

		return false;
	}

    private void processSuccessfulRegistration(final RequestResponse requestResponse, boolean tapToMobile) throws ChipDnaMobileException {
        Timber.d("processSuccessfulRegistration - tapToMobileSpecific ? %s", tapToMobile);

        String terminalId = null;
        String transactionKey = null;

        // A null or empty property list fails with RegistrationFailed before any credential is
        // read or stored.
        if (requestResponse.getExtendedProperties() != null && !requestResponse.getExtendedProperties().isEmpty()) {
            Iterator<ExtendedProperty> iterator = requestResponse.getExtendedProperties().iterator();

            while (iterator.hasNext()) {
                ExtendedProperty extendedProperty = iterator.next();

                // Names are matched ignoring case. If a name repeats, the last value wins. The
                // tms-update entry sets forceTmsUpdate whatever its value, and stays set even if a
                // later check below throws.
                if (extendedProperty.getName().equalsIgnoreCase("terminalid")) {
                    terminalId = extendedProperty.getValue();
                } else if (extendedProperty.getName().equalsIgnoreCase("transactionkey")) {
                    transactionKey = extendedProperty.getValue();
                } else if (extendedProperty.getName().equalsIgnoreCase("tms-update")) {
                    forceTmsUpdate = true;
                }
            }
        } else {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailed);
        }

        // Both credentials are checked before either is written, so a response missing one of them
        // never leaves half a pair stored.
        if (terminalId == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTerminalId);
        }

        if (transactionKey == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTransactionKey);
        }

        if (tapToMobile) {
            Timber.d("processSuccessfulRegistration - set TapToMobile TerminalId & TransactionKey");

            properties.setTapToMobileTerminalId(terminalId);
            properties.setTapToMobileTransactionKey(transactionKey);
        }

		// A PaymentDevice registration leaves the main terminal ID and transaction key unchanged.
		// With tapToMobile true, it stores only the tap-to-mobile pair.
		if (properties.getRegistrationType() != ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
			Timber.d("processSuccessfulRegistration - set CardEase TerminalId & TransactionKey");

			properties.setTerminalId(terminalId);
			properties.setTransactionKey(transactionKey);
		}
    }

	/**
	 * The check passes when serial checking is off, when there is no whitelist for this make and
	 * model, when the whitelist is empty, or when the POI has no serial number.
	 */
	private boolean verifyPinPadSerialAllowed() {
		if (properties.isPinPadSerialCheckEnabled()) {
			String allowedPinPadSerial = properties.getPointOfInteraction().getSerialNumber();

            ArrayList<String> whitelistSerialNumbers = properties.getPinPadSettings().getWhitelistedSerialNumbers(properties.getPointOfInteraction().getMake(), properties.getPointOfInteraction().getModel());

            if (whitelistSerialNumbers != null &&
                    !whitelistSerialNumbers.isEmpty() &&
                    allowedPinPadSerial != null &&
                    !whitelistSerialNumbers.contains(allowedPinPadSerial)) {
                // A rejected serial number is recorded and a TMS configuration update is flagged.
                // If saving that flag fails, the error is only printed, and the serial is still
                // rejected.
                PinPadSerialStore.getInstance().setRejectedSerialNumber(allowedPinPadSerial);
                TmsState tmsState = TmsState.getInstance();
                tmsState.setConfigUpdateRequired("True");
                try {
                    tmsState.save();
                } catch (ChipDnaMobileException e) {
                    e.printStackTrace();
                }
				return false;
			}
		}

		return true;
	}
}
