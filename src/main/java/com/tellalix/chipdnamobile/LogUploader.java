/*
 * Talks to a remote terminal management server over HTTPS and applies what it sends back. Each
 * network method builds a TmsRequest, and sendRequest posts it as XML and feeds the reply into a
 * response object chosen by the caller, which is then read for results. The configuration download
 * path is the longest. Its reply lands in a temporary file, which parseResponse walks with a pull
 * parser, handing each Property element to parseProperty to update ChipDnaMobileProperties or
 * TmsState, and ending with consistency checks. describeProperty and the two name sets decide how
 * much of each property value reaches the log.
 */
package com.tellalix.chipdnamobile;

import libcore.io.Base64_2;

import android.content.Context;

import com.tellalix.TLSSocketFactory;
import com.tellalix.internal.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Holds no instance fields. Everything a call changes lives in the ChipDnaMobileProperties and
 * TmsState objects passed in, and the two static name sets are never modified here, so calls on
 * one instance share no state.
 */
class LogUploader {

    /**
     * Property names whose values describeProperty writes to the log verbatim. It holds the same
     * names as PROPERTY_NAMES except OperatorPin, SoapPassword, TtmClientId and TtmClientSecret,
     * so those four are logged by length only. Adding a name here alone has no effect, because
     * describeProperty checks PROPERTY_NAMES first.
     */
    private static final Set<String> LOGGABLE_PROPERTY_NAMES = new HashSet<>(Arrays.asList(
            "AccountVerificationAmount",
            "AccountVerificationCvmRequired",
            "AccountVerificationSignatureCheckRequired",
            "AutoConfirmSupported",
            "BacklightEnabled",
            "BinRangeWhitelistSupported",
            "CardDataInputCapability",
            "CashSupported",
            "CertificationIdentifier",
            "ChequeSupported",
            "CollisionDetectionRate",
            "DeferredAuthDeclineRetryPeriod",
            "DeferredAuthRequestPeriod",
            "DeferredAuthsSupported",
            "DelayOnlineProcessingSupported",
            "FloorLimits",
            "ForcedAcceptanceSupported",
            "InternationalDiallingCode",
            "JwtAuthenticationUrl",
            "JwtExpiryPadding",
            "JwtExpiryTime",
            "LinkedRefundsSupported",
            "LogFileStoreCountLimit",
            "LowPowerModeEnabled",
            "MagstripeAccountTypesSupported",
            "ManualCardDataInputCapability",
            "MaximumAmount",
            "MaximumDaysBetweenTmsUpdates",
            "MerchantAccounts",
            "MerchantNameAndLocation",
            "MinimumAmount",
            "MinimumMinutesBetweenStatusChecks",
            "MobilePos",
            "NoCvmRefundsSupported",
            "OfflineAuthsSupported",
            "OfflineRequestRetryMaximumTimeInterval",
            "OfflineRequestRetryMinimumTimeInterval",
            "OfflineSupport",
            "OfflineTransactionVolumeLimits",
            "OnDeviceTippingAmountConfirmationEnabled",
            "OperationHeadTimeout",
            "OperationPollTimeout",
            "OperationPostTimeout",
            "OperatorPinRequiredRefunds",
            "OperatorPinRequiredVerification",
            "PanKeyEntrySupported",
            "PartialApprovalsCompletionSupport",
            "PartialApprovalsSupported",
            "PaymentPlatformStatusInterval",
            "PciP2PESupported",
            "PinPadConnectionTimeout",
            "PinPadIdleMessageTimeout",
            "PinPadName",
            "PinPadVersion",
            "PreAuthsSupported",
            "ReceiptCopyToEmailAddresses",
            "ReceiptFooter",
            "ReceiptHeader",
            "ReceiptSourceEmail",
            "ReceiptSourceSms",
            "RefundAmountConfirmationRequired",
            "RefundSignatureCheckRequired",
            "RegisterMaintenanceSettings",
            "RequestQueueMaximumTimeInterval",
            "RequestQueueMinimumTimeInterval",
            "RequestQueueRandomTimeInterval",
            "RkiKeyIsAvailable",
            "SaleAmountConfirmationRequired",
            "ServerTimeout",
            "ServerUrl",
            "SignatureCaptureSupported",
            "SignatureCheckRequired",
            "SignatureCheckRequiredWhenNoCvm",
            "SoapUsername",
            "SpeedOptimisationFeaturesSupported",
            "StandaloneRefundsSupported",
            "TapToMobileServerUrl",
            "TapToMobileSupported",
            "TerminalCountryAlphaCodes",
            "TerminalCountryCode",
            "TerminalCurrency",
            "TerminalLanguage",
            "TerminalSerialNumber",
            "TestReceiptSelectorOverride",
            "TippingSupported",
            "UsCommonDebitSelectionMode",
            "VoiceReferralsSupported"
    ));

    /**
     * Every property name describeProperty recognises; a name outside this set is logged as
     * unused, showing neither value nor length. Keep it a superset of LOGGABLE_PROPERTY_NAMES.
     * When parseProperty gains a new setting, add its name here and decide separately whether its
     * value may be logged.
     */
    private static final Set<String> PROPERTY_NAMES = new HashSet<>(Arrays.asList(
            "AccountVerificationAmount",
            "AccountVerificationCvmRequired",
            "AccountVerificationSignatureCheckRequired",
            "AutoConfirmSupported",
            "BacklightEnabled",
            "BinRangeWhitelistSupported",
            "CardDataInputCapability",
            "CashSupported",
            "CertificationIdentifier",
            "ChequeSupported",
            "CollisionDetectionRate",
            "DeferredAuthDeclineRetryPeriod",
            "DeferredAuthRequestPeriod",
            "DeferredAuthsSupported",
            "DelayOnlineProcessingSupported",
            "FloorLimits",
            "ForcedAcceptanceSupported",
            "InternationalDiallingCode",
            "JwtAuthenticationUrl",
            "JwtExpiryPadding",
            "JwtExpiryTime",
            "LinkedRefundsSupported",
            "LogFileStoreCountLimit",
            "LowPowerModeEnabled",
            "MagstripeAccountTypesSupported",
            "ManualCardDataInputCapability",
            "MaximumAmount",
            "MaximumDaysBetweenTmsUpdates",
            "MerchantAccounts",
            "MerchantNameAndLocation",
            "MinimumAmount",
            "MinimumMinutesBetweenStatusChecks",
            "MobilePos",
            "NoCvmRefundsSupported",
            "OfflineAuthsSupported",
            "OfflineRequestRetryMaximumTimeInterval",
            "OfflineRequestRetryMinimumTimeInterval",
            "OfflineSupport",
            "OfflineTransactionVolumeLimits",
            "OnDeviceTippingAmountConfirmationEnabled",
            "OperationHeadTimeout",
            "OperationPollTimeout",
            "OperationPostTimeout",
            "OperatorPin",
            "OperatorPinRequiredRefunds",
            "OperatorPinRequiredVerification",
            "PanKeyEntrySupported",
            "PartialApprovalsCompletionSupport",
            "PartialApprovalsSupported",
            "PaymentPlatformStatusInterval",
            "PciP2PESupported",
            "PinPadConnectionTimeout",
            "PinPadIdleMessageTimeout",
            "PinPadName",
            "PinPadVersion",
            "PreAuthsSupported",
            "ReceiptCopyToEmailAddresses",
            "ReceiptFooter",
            "ReceiptHeader",
            "ReceiptSourceEmail",
            "ReceiptSourceSms",
            "RefundAmountConfirmationRequired",
            "RefundSignatureCheckRequired",
            "RegisterMaintenanceSettings",
            "RequestQueueMaximumTimeInterval",
            "RequestQueueMinimumTimeInterval",
            "RequestQueueRandomTimeInterval",
            "RkiKeyIsAvailable",
            "SaleAmountConfirmationRequired",
            "ServerTimeout",
            "ServerUrl",
            "SignatureCaptureSupported",
            "SignatureCheckRequired",
            "SignatureCheckRequiredWhenNoCvm",
            "SoapPassword",
            "SoapUsername",
            "SpeedOptimisationFeaturesSupported",
            "StandaloneRefundsSupported",
            "TapToMobileServerUrl",
            "TapToMobileSupported",
            "TerminalCountryAlphaCodes",
            "TerminalCountryCode",
            "TerminalCurrency",
            "TerminalLanguage",
            "TerminalSerialNumber",
            "TestReceiptSelectorOverride",
            "TippingSupported",
            "TtmClientId",
            "TtmClientSecret",
            "UsCommonDebitSelectionMode",
            "VoiceReferralsSupported"
    ));

    /**
     * Posts one XML request to the environment's endpoint and parses the reply into the object
     * supplied, returning that same object so the caller keeps its concrete type. Each failing
     * stage is mapped to its own ChipDnaMobileErrorCode inside a TmsUpdateException: opening the
     * URL, installing the TLS factory, configuring the connection, writing the body, reading the
     * status and reading the body. From the status read onward, the connection is disconnected on
     * every outcome.
     */
    private <T extends CompressedXmlParser> T sendRequest(
            final ChipDnaMobileProperties chipDnaMobileProperties,
            final TmsRequest request,
            final T compressedResponseParser)
            throws TmsUpdateException {

        final HttpsURLConnection conn;
        try {
            // Production takes priority when both environment flags are set, and the third
            // endpoint is used when neither is. Only the host differs between branches, and the
            // development URL carries an explicit port.
            if (chipDnaMobileProperties.isProductionEnvironment()) {
                final URL u = new URL("https://tms.cardeasexml.com");
                conn = (HttpsURLConnection) u.openConnection();
            } else {
                if (chipDnaMobileProperties.isDevelopmentEnvironment()) {
                    final URL u = new URL("https://dev.cardeasexml.com:22443");
                    conn = (HttpsURLConnection) u.openConnection();
                } else {
                    final URL u = new URL("https://testtms.cardeasexml.com");
                    conn = (HttpsURLConnection) u.openConnection();
                }
            }

            // Any exception from building the socket factory, checked or not, is caught here
            // first. It therefore reports UnableToCreateTLSSockets rather than falling to the
            // outer UnableToOpenURL mapping.
            try {
                // Always use the custom TLS socket factory.
                conn.setSSLSocketFactory(new TLSSocketFactory());
            } catch (final Exception ex) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
            }
        } catch (final MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it has to be caught ahead of
            // the general IOException handler below for its more specific code to be reported.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.SpecifiedUrlMalformed);
        } catch (final IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }

        try {
            // Timeouts are in milliseconds: 10 seconds to connect and 45 seconds per read. These
            // settings and the request method must be applied before getOutputStream below opens
            // the connection, because HttpURLConnection rejects them once connected.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(45000);
            conn.setDoOutput(true);
            // setRequestMethod is the call in this block that can throw ProtocolException. The
            // content type marks the posted body as XML.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("CONTENT-TYPE", "text/xml");
        } catch (final ProtocolException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }

        try {
            // getOutputStream connects using the settings above. The request object writes its own
            // XML body through XMLWriter, and the writer is closed before the status code is
            // requested below.
            final OutputStream os = conn.getOutputStream();

            final XMLWriter writer = new XMLWriter(new OutputStreamWriter(os));
            request.writeRequest(writer);
            writer.close();
        } catch (final IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSendRequest);
        }

        try {
            // getResponseCode waits for the reply headers. Only status 200 counts as success; any
            // other code, including other 2xx values, disconnects and reports
            // UnsuccessfulHttpRequest without reading the body.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest);
            }
        } catch (final IOException e) {
            conn.disconnect();
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToGetHttpResponseCode);
        }

        try {
            // The inner finally closes the body stream even when parsing throws. The outer finally
            // disconnects on success, on a read failure and on any exception the parser raises.
            // Only IOException is mapped to UnableToReadResponse; other exceptions from parse pass
            // through unchanged.
            final InputStream is = conn.getInputStream();
            try {
                compressedResponseParser.parse(is);
            } finally {
                is.close();
            }

            // Returns the caller's own instance, now filled by parse, so each caller reads its
            // results from the object it created for this request.
            return compressedResponseParser;
        } catch (final IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Asks the server for the current configuration status and copies it into TmsState: whether an
     * application update is required, the terminal state, when a config update is required, and
     * the log capture window. ChipDnaMobileProperties is only used to build the request and choose
     * the endpoint. The returned date is the server UTC reported by TmsPropertiesParser.
     */
    Date fetchConfigUpdate(
            final ChipDnaMobileProperties properties,
            final TmsState propertyService)
            throws TmsUpdateException, ConfigurationException {

        final TmsRequest request = new ConfigRequest(properties);
        final TmsPropertiesParser responseParser =
                sendRequest(properties, request, new TmsPropertiesParser());

        final Date serverUtc = responseParser.getUtc();
        propertyService.setApplicationUpdateRequired(responseParser.getApplicationState());
        propertyService.parseTerminalState(responseParser.getTerminalState());
        propertyService.setConfigUpdateRequired(responseParser.getConfigRequiredUtc());

        // The log capture window is stored as four separate values, a begin time and an end time,
        // each with its own format, exactly as the parser reports them.
        propertyService.setLogCaptureBeginUtc(responseParser.getLogCaptureBeginUtc());
        propertyService.setLogCaptureBeginUtcFormat(responseParser.getLogCaptureBeginFormat());
        propertyService.setLogCaptureEndUtc(responseParser.getLogCaptureEndUtc());
        propertyService.setLogCaptureEndUtcFormat(responseParser.getLogCaptureEndFormat());

        return serverUtc;
    }

    /**
     * Downloads the full configuration and applies it. The reply is first written by
     * InflatedResponseWriter to a temporary file, which is then parsed with parseResponse.
     * isLogCaptureRequested goes into the request and also forces the configuration reset below.
     * Sending failures surface as TmsUpdateException from sendRequest before any local state is
     * reset. Returns the server UTC from the Utc property, or null if none parsed.
     */
    Date downloadConfigUpdate(
            final ChipDnaMobileProperties chipDnaMobileProperties,
            final TmsState propertyService,
            final Context context,
            final boolean isLogCaptureRequested)
            throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {

        final TmsRequest request = new ConfigDownloadRequest(
                chipDnaMobileProperties,
                propertyService,
                isLogCaptureRequested);
        final InflatedResponseWriter responseWriter = sendRequest(
                chipDnaMobileProperties,
                request,
                new InflatedResponseWriter(context));

        try {
            // A new namespace-aware pull parser is built for every download. An
            // XmlPullParserException raised here, from setInput or during parsing, maps to
            // ErrorParsingResponseXml.
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser xpp = factory.newPullParser();

            propertyService.logProperties();
            // The stored configuration is wiped and marked as a full update only when three things
            // hold: the downloaded file exists, it is non-empty, and either a full update is
            // required or log capture was requested. An empty reply never triggers the reset.
            if (responseWriter.tempFile.exists()
                    && responseWriter.tempFile.length() > 0
                    && (propertyService.isFullConfigUpdateRequired() || isLogCaptureRequested)) {
                chipDnaMobileProperties.resetConfiguration();
                chipDnaMobileProperties.setFullConfigUpdate(true);
            }

            // Opening a missing file throws FileNotFoundException, an IOException, which maps to
            // UnableToReadResponseXml. The reader decodes with the platform default charset.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(responseWriter.tempFile)));
            try {
                xpp.setInput(reader);
                // The reader is closed in the inner finally before the outer finally deletes the
                // temporary file, so the file is no longer open when deletion runs.
                return parseResponse(chipDnaMobileProperties, propertyService, xpp);
            } finally {
                reader.close();
            }
        } catch (final XmlPullParserException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        } catch (final IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        } finally {
            // Runs after success and after every failure in this block, so the temporary file does
            // not outlive the call. A failed delete is only logged as a warning and never changes
            // the result or the exception thrown.
            if (!responseWriter.deleteTempFile()) {
                Timber.w("Failed to delete config update temp file");
            }
        }
    }

    /**
     * Sends the caller's map, keyed by string with a list of integers per key, and returns the
     * updates that FileVersionsResponse parsed from the reply. Network and parsing failures
     * surface as TmsUpdateException from sendRequest.
     */
    TmsFileUpdates fetchFileVersions(
            final ChipDnaMobileProperties properties,
            final HashMap<String, ArrayList<Integer>> smFileMap)
            throws TmsUpdateException {

        final TmsRequest request = new FilesElementWriter(properties, smFileMap);
        final FileVersionsResponse responseParser =
                sendRequest(properties, request, new FileVersionsResponse());
        return responseParser.getFileUpdates();
    }

    /**
     * Follows the same exchange as fetchFileVersions with a different request and response pair.
     * It takes the same map shape and also returns a TmsFileUpdates.
     */
    TmsFileUpdates fetchFileHashes(
            final ChipDnaMobileProperties properties,
            final HashMap<String, ArrayList<Integer>> smFileMap)
            throws TmsUpdateException {

        final TmsRequest request = new FileHashesRequest(properties, smFileMap);
        final FileHashesResponse responseParser =
                sendRequest(properties, request, new FileHashesResponse());
        return responseParser.getFileUpdates();
    }

    /**
     * Reports the per-file outcomes in statusList, keyed by string with a Boolean each, together
     * with the updates they refer to. The parsed FileStatusResponse is discarded, so only a thrown
     * TmsUpdateException tells the caller the report failed.
     */
    void reportFileStatus(
            final ChipDnaMobileProperties properties,
            final HashMap<String, Boolean> statusList,
            final TmsFileUpdates smUpdates) throws TmsUpdateException {

        final TmsRequest request = new FileResultWriter(properties, smUpdates, statusList);
        sendRequest(properties, request, new FileStatusResponse());
    }

    /**
     * Sends the given files inside a LogFilesSection request. As with reportFileStatus, the parsed
     * reply is not returned, so success only means sendRequest returned without throwing.
     */
    void uploadFiles(
            final ChipDnaMobileProperties properties,
            final ArrayList<File> logFiles)
            throws TmsUpdateException {

        final TmsRequest request = new LogFilesSection(properties, logFiles);
        sendRequest(properties, request, new FileUploadResponse());
    }

    /**
     * Returns the string-to-string map that XmlPropertiesParser built from the reply to a
     * FirmwareKeysRequest. The log line records only that the request was made, not what came
     * back.
     */
    HashMap<String, String> fetchFirmwareEncryptionKeys(final ChipDnaMobileProperties properties, final TmsPointOfInteraction localizationPoiInformation) throws TmsUpdateException {
        Timber.i("Requesting Firmware Encryption Keys");
        final TmsRequest request = new FirmwareKeysRequest(properties, localizationPoiInformation);
        final XmlPropertiesParser result = sendRequest(properties, request, new XmlPropertiesParser());
        return result.getProperties();
    }

    /**
     * Walks the downloaded configuration XML event by event. Each Property start tag is counted
     * and its text read. A Property named Utc sets the returned server time, every other one goes
     * to parseProperty, and a LastUpdateUtc element's text is stored in TmsState. After the walk
     * it rejects a reply with no Property elements and checks that TerminalConfiguration and
     * PciP2PEConfig were supplied whenever the resulting settings require them.
     */
    private static Date parseResponse(
            final ChipDnaMobileProperties chipDnaMobileProperties,
            final TmsState propertyService,
            final XmlPullParser xpp)
            throws XmlPullParserException, IOException, TmsUpdateException, ConfigurationException, ChipDnaMobileException {

        // Counts Property elements of any name, including Utc and names parseProperty ignores. It
        // is used only by the zero check after the loop.
        int properties = 0;
        Date serverUtc = null;

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                Timber.i("TMS Response Parse - Start document");
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                Timber.i("TMS Response Parse - End document");
            } else if (eventType == XmlPullParser.START_TAG) {
                final String name = xpp.getName();
                // Attributes are copied into a fresh table for each start tag, so parseProperty
                // can look them up by name after the parser has moved on to the element's text.
                final Hashtable<String, String> attributes = new Hashtable<>();
                String value = "";

                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                    attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                }

                // Element names are compared case-insensitively here, but name attribute values
                // such as Utc must match case exactly.
                if (name.equalsIgnoreCase("Property")) {
                    properties++;
                    try {
                        // nextText reads the element's text and leaves the parser on its END_TAG.
                        // A nested start tag inside the element makes it throw, which becomes
                        // ErrorParsingPropertiesXML.
                        value = xpp.nextText();
                    } catch (XmlPullParserException e) {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }
                    // The Utc property is consumed here and never reaches parseProperty. It is
                    // read with the pattern yyyyMMddHHmmss in the UTC zone and the US locale, so
                    // the device's own time zone does not shift it.
                    if (attributes.containsKey("name") && attributes.get("name").equals("Utc")) {
                        try {
                            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // A value that fails to parse is ignored, and serverUtc keeps what it
                            // held before, which is null if no earlier Utc parsed. With several
                            // Utc properties, the last one that parses wins.
                            serverUtc = dateFormatter.parse(value);
                        } catch (final ParseException ex) {
                            // Do Nothing.
                        }
                    } else {
                        // Every other property is handed on, with its raw text and attributes, in
                        // document order. An exception from parseProperty aborts the whole walk.
                        parseProperty(chipDnaMobileProperties, propertyService, value, attributes);
                    }
                } else if (name.equalsIgnoreCase("LastUpdateUtc")) {
                    try {
                        value = xpp.nextText();
                    } catch (XmlPullParserException e) {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }
                    // The text is passed on without any date parsing, unlike the Utc property
                    // above.
                    propertyService.setLastConfigUpdateUtc(value);
                }

                // Move to next tag
                if (xpp.getEventType() != XmlPullParser.END_TAG) {
                    // After nextText the parser already sits on the END_TAG, so this extra step
                    // runs only for start tags whose text was not read, such as the root or any
                    // element other than the two handled above.
                    xpp.next();
                }
            }

            // Read next event
            eventType = xpp.next();
        }

        // A reply with no Property element counts as empty. For example, a reply holding only a
        // LastUpdateUtc element leaves the count at 0 and fails here, even though it already set
        // the last update time in TmsState.
        if (properties == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        } else if (DeviceModelDetector.isMiuraName(chipDnaMobileProperties.getPinPadName()) && (chipDnaMobileProperties.getTerminalConfiguration() == null && chipDnaMobileProperties.isPinPadNotRequired() == false)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        } else if (chipDnaMobileProperties.isPciP2PESupported() && chipDnaMobileProperties.getPciP2PEConfig() == null) {
            throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
        }

        // Null when the reply had no Utc property that parsed.
        return serverUtc;
    }

    /**
     * Stores a file whose name carries a category prefix, removing that prefix first; a null
     * prefixToRemove keeps the full name. Callers must pass only a prefix the name actually starts
     * with, because the cut is made by length alone and the text is not checked.
     */
    private static void storeVersionedFile(
            final String fileName,
            final String prefixToRemove,
            final String fileVersion,
            final ChipDnaMobileProperties.FileCategory category,
            final String value,
            final ChipDnaMobileProperties chipDnaMobileProperties)
            throws ConfigurationException, ChipDnaMobileException {
        // For example, a 12-character prefix and a 15-character name leave the last 3 characters
        // as the stored name.
        final String carrierFilename = prefixToRemove != null ? fileName.substring(prefixToRemove.length()) : fileName;

        String carrierFileVersion = null;
        String fileHash = null;
        if (fileVersion != null) {
            // The version attribute holds up to two pipe-separated fields, version then hash, and
            // any further fields are ignored. For example, 7|ab gives version 7 and hash ab, and 7
            // alone gives a null hash. An empty string gives an empty version and a null hash,
            // because split then returns one empty element.
            final String[] splitData = fileVersion.split("\\|");
            carrierFileVersion = splitData.length > 0 ? splitData[0] : null;
            fileHash = splitData.length > 1 ? splitData[1] : null;
        }

        // Every stored file uses the key from getFileStoreKey on the same properties object. A
        // null version attribute passes null for both version and hash.
        chipDnaMobileProperties.storeFile(carrierFilename, category, value, carrierFileVersion, fileHash, chipDnaMobileProperties.getFileStoreKey());
    }

    /**
     * The file hash taken from the version attribute is used as the file entry name.
     */
    private static void storeFileEntry(
            final String fileVersion,
            final ChipDnaMobileProperties.FileCategory category,
            final String value,
            final ChipDnaMobileProperties chipDnaMobileProperties)
            throws ConfigurationException, ChipDnaMobileException {

        // Splits the version attribute exactly as storeVersionedFile does. The element's name
        // attribute is not used anywhere in this method.
        String carrierFileVersion = null;
        String fileHash = null;
        if (fileVersion != null) {
            final String[] splitData = fileVersion.split("\\|");
            carrierFileVersion = splitData.length > 0 ? splitData[0] : null;
            fileHash = splitData.length > 1 ? splitData[1] : null;
        }

        // fileHash fills both the name and the hash arguments, so a version with no pipe field, or
        // no version at all, passes null for both.
        chipDnaMobileProperties.storeFile(fileHash, category, value, carrierFileVersion, fileHash, chipDnaMobileProperties.getFileStoreKey());
    }

    /**
     * Applies one non-Utc Property element. Elements of type file carry file content or encoded
     * documents and are dispatched by name prefix or exact name. All others are plain settings:
     * they are logged through describeProperty, then matched to one setter by exact,
     * case-sensitive name. The first matching branch wins, and a name matching no branch is
     * ignored without error.
     */
    private static void parseProperty(
            final ChipDnaMobileProperties chipDnaMobileProperties,
            final TmsState propertyService,
            final String value,
            final Hashtable<String, String> attributes)
            throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {

        // A missing name or type attribute defaults to an empty string, so the equals and
        // startsWith calls below never see a null name. An element with no name matches no branch.
        final String name = attributes.containsKey("name") ? attributes.get("name") : "";
        final String type = attributes.containsKey("type") ? attributes.get("type") : "";

        // The type comparison ignores case, unlike the name comparisons below.
        if (type.equalsIgnoreCase("file")) {
            final String hash = attributes.get("hash");
            final String version = attributes.get("version");

            // Both strings are built even when their attribute is null, but each is logged only
            // when its attribute is present. A missing hash or version therefore just drops that
            // part of the log line.
            final String hashLogString = String.format(" - File hash: %s", hash);
            final String versionLogString = String.format(" - Version: %s", version);

            // Save each incoming TMS file
            Timber.i("TMS Response Parse - [Start file %s%s%s]",
                    name,
                    (hash == null ? "" : hashLogString),
                    (version == null ? "" : versionLogString));

            // Prefix branches are tested in order and the first match wins. The two configuration
            // prefixes here cannot both match one name, since neither is a prefix of the other.
            if (name.startsWith("MiuraConfig_")) {
                storeVersionedFile(name, "MiuraConfig_", version, ChipDnaMobileProperties.FileCategory.Configuration, value, chipDnaMobileProperties);
            } else if (name.startsWith("MiuraCtlsConfig_")) {
                storeVersionedFile(name, "MiuraCtlsConfig_", version, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, value, chipDnaMobileProperties);
            } else if (name.startsWith("MiuraSoftware_")) {
                // 14 is the length of the software prefix tested just above, so this is the name
                // with that prefix removed, the same value storeVersionedFile computes. newVersion
                // is the part of the version attribute before the first pipe.
                final String carrierSoftwareName = name.substring(14);
                String newVersion = null;
                if (version != null) {
                    final String[] splitVersion = version.split("\\|");
                    newVersion = splitVersion.length > 0 ? splitVersion[0] : null;
                }

                storeVersionedFile(name, "MiuraSoftware_", version, ChipDnaMobileProperties.FileCategory.Software, value, chipDnaMobileProperties);
                // Only one exact software name updates the recorded pin pad firmware version. A
                // null version attribute records an empty string rather than null.
                if (carrierSoftwareName.equals("M000-MPI")) {
                    chipDnaMobileProperties.setPinPadFirmwareVersion(newVersion == null ? "" : newVersion);
                }
            } else if (name.equals("CAPublicKeys")) {
                try {
                    // The value is base64 text, decoded and stored as a UTF-8 string. A decode
                    // failure reported as IOException maps to CAPublicKeysFormatError, and each
                    // later base64 branch maps it to its own format error code in the same way.
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setCaPublicKeys(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
                }
            } else if (name.startsWith("DatecsConfig_")) {
                // This second family of prefixes is stored with storeFileEntry, so the entry is
                // named by the hash from the version attribute, and the name attribute only
                // selects the category.
                storeFileEntry(version, ChipDnaMobileProperties.FileCategory.Configuration, value, chipDnaMobileProperties);
            } else if (name.startsWith("DatecsCtlsConfig_")) {
                storeFileEntry(version, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, value, chipDnaMobileProperties);
            } else if (name.startsWith("DatecsSoftware_")) {
                String newVersion = null;
                if (version != null) {
                    final String[] splitVersion = version.split("\\|");
                    newVersion = splitVersion.length > 0 ? splitVersion[0] : null;
                }

                // Stored the same way as the entries above. Only the exact name ending in
                // PaymentApplication also records the first version field as the pin pad firmware
                // version.
                storeFileEntry(version, ChipDnaMobileProperties.FileCategory.Software, value, chipDnaMobileProperties);
                if (name.equals("DatecsSoftware_PaymentApplication")) {
                    chipDnaMobileProperties.setPinPadFirmwareVersion(newVersion == null ? "" : newVersion);
                }
            } else if (name.startsWith("BBPOSSoftware_Firmware")) {
                // Every name with this firmware prefix is passed whole to its dedicated store
                // method, along with the unsplit version attribute. Only the bare prefix name,
                // with no suffix, also records that version as the pin pad firmware version, and
                // here the version is not cut at a pipe.
                chipDnaMobileProperties.storeBbposFirmware(name, version, value);
                if (name.equals("BBPOSSoftware_Firmware")) {
                    chipDnaMobileProperties.setPinPadFirmwareVersion(version == null ? "" : version);
                }
            } else if (name.startsWith("IDTechSoftware_Firmware")) {
                // Stored through its own method with the raw version. Unlike the firmware branch
                // above, it never updates the pin pad firmware version.
                chipDnaMobileProperties.storeIdTechFirmware(name, version, value);
            } else if (name.equals("PinPadDisplayPrompts")) {
                // An exact name with a null prefix, so the whole name is kept as the stored file
                // name.
                storeVersionedFile(name, null, version, ChipDnaMobileProperties.FileCategory.Configuration, value, chipDnaMobileProperties);
            } else if (name.equals("TerminalConfiguration")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setTerminalConfiguration(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
                }
            } else if (name.equals("BBPOSTmsConfiguration")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setBbposTmsConfiguration(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.BbposTmsConfigurationFormatError);
                }
            } else if (name.equals("CardRemovalNotification")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setCardRemovalNotification(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.CardRemovalNotificationFormatError);
                }
            } else if (name.equals("DefaultAmounts")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setDefaultAmounts(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.DefaultAmountsFormatError);
                }
            } else if (name.equals("FirmwareUpdateConfiguration")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setFirmwareUpdateConfiguration(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError);
                }
            } else if (name.equals("PciP2PEConfig")) {
                try {
                    final String decodedBase64 = new String(Base64_2.decode(value), StandardCharsets.UTF_8);
                    chipDnaMobileProperties.setPciP2PEConfig(decodedBase64);
                } catch (final IOException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
                }
            } else if (name.equals("XmlEncryptionCertificate")) {
                // Stored as received, with no base64 decoding, unlike the other single-document
                // properties in this chain.
                chipDnaMobileProperties.setXmlEncryptionCertificate(value);
            }
        } else {
            // Plain settings are logged before dispatch, so each one appears in the log even when
            // no branch below uses it.
            final String logString = describeProperty(name, value);

            // Save each incoming TMS property
            Timber.i(logString);

            // Each setter receives the raw text, and any conversion of it is left to the setter. A
            // name that matches no branch is dropped after logging.
            if (name.equals("InternationalDiallingCode")) {
                chipDnaMobileProperties.setInternationalDiallingCode(value);
            } else if (name.equals("MaximumDaysBetweenTmsUpdates")) {
                // This scheduling value goes to TmsState rather than ChipDnaMobileProperties, as
                // MinimumMinutesBetweenStatusChecks does further down.
                propertyService.setMaximumDaysBetweenConfigUpdates(value);
            } else if (name.equals("MerchantNameAndLocation")) {
                chipDnaMobileProperties.setMerchantNameAndLocation(value);
            } else if (name.equals("ReceiptCopyToEmailAddresses")) {
                chipDnaMobileProperties.setReceiptCopyToEmailAddresses(value);
            } else if (name.equals("ReceiptFooter")) {
                chipDnaMobileProperties.setReceiptFooter(value);
            } else if (name.equals("ReceiptHeader")) {
                chipDnaMobileProperties.setReceiptHeader(value);
            } else if (name.equals("ReceiptSourceEmail")) {
                chipDnaMobileProperties.setReceiptSourceEmail(value);
            } else if (name.equals("ReceiptSourceSms")) {
                chipDnaMobileProperties.setReceiptSourceSms(value);
            } else if (name.equals("ServerTimeout")) {
                chipDnaMobileProperties.setServerTimeout(value);
            } else if (name.equals("ServerUrl")) {
                chipDnaMobileProperties.setServerUrl(value);
            } else if (name.equals("SignatureCheckRequired")) {
                chipDnaMobileProperties.setSignatureCheckRequired(value);
            } else if (name.equals("SignatureCaptureSupported")) {
                chipDnaMobileProperties.setSignatureCaptureSupported(value);
            } else if (name.equals("SignatureCheckRequiredWhenNoCvm")) {
                chipDnaMobileProperties.setSignatureCheckRequiredWhenNoCvm(value);
            } else if (name.equals("TerminalCountryCode")) {
                chipDnaMobileProperties.setTerminalCountryCode(value);
            } else if (name.equals("TerminalSerialNumber")) {
                chipDnaMobileProperties.setTerminalSerialNumber(value);
            } else if (name.equals("TerminalLanguage")) {
                chipDnaMobileProperties.setTerminalLanguage(value);
            } else if (name.equals("VoiceReferralsSupported")) {
                chipDnaMobileProperties.setVoiceReferralsSupported(value);
            } else if (name.equals("PinPadName") && !chipDnaMobileProperties.isPinPadNotRequired()) {
                if (value.isEmpty()) {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            } else if (name.equals("PinPadVersion") && !chipDnaMobileProperties.isPinPadNotRequired()) {
                if (value.isEmpty()) {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            } else if (name.equals("OperatorPin")) {
                chipDnaMobileProperties.setOperatorPin(value);
            } else if (name.equals("LinkedRefundsSupported")) {
                chipDnaMobileProperties.setLinkedRefundsSupported(value);
            } else if (name.equals("StandaloneRefundsSupported")) {
                chipDnaMobileProperties.setStandaloneRefundsSupported(value);
            } else if (name.equals("MinimumMinutesBetweenStatusChecks")) {
                propertyService.setMinimumMinutesBetweenStatusChecks(value);
            } else if (name.equals("NoCvmRefundsSupported")) {
                chipDnaMobileProperties.setNoCvmRefundsSupported(value);
            } else if (name.equals("RefundSignatureCheckRequired")) {
                chipDnaMobileProperties.setRefundSignatureCheckRequired(value);
            } else if (name.equals("OperatorPinRequiredVerification")) {
                chipDnaMobileProperties.setOperatorPinRequiredVerification(value);
            } else if (name.equals("OperatorPinRequiredRefunds")) {
                chipDnaMobileProperties.setOperatorPinRequiredRefunds(value);
            } else if (name.equals("CashSupported")) {
                chipDnaMobileProperties.setCashSupported(value);
            } else if (name.equals("ChequeSupported")) {
                chipDnaMobileProperties.setChequeSupported(value);
            } else if (name.equals("SoapUsername")) {
                chipDnaMobileProperties.setSoapUsername(value);
            } else if (name.equals("SoapPassword")) {
                chipDnaMobileProperties.setSoapPassword(value);
            } else if (name.equals("OfflineSupport")) {
                chipDnaMobileProperties.setOfflineSupport(value);
            } else if (name.equals("FloorLimits")) {
                chipDnaMobileProperties.setFloorLimits(value);
            } else if (name.equals("OfflineTransactionVolumeLimits")) {
                chipDnaMobileProperties.setOfflineTransactionVolumeLimits(value);
            } else if (name.equals("OfflineRequestRetryMaximumTimeInterval")) {
                chipDnaMobileProperties.setOfflineRequestRetryMaximumTimeInterval(value);
            } else if (name.equals("OfflineRequestRetryMinimumTimeInterval")) {
                chipDnaMobileProperties.setOfflineRequestRetryMinimumTimeInterval(value);
            } else if (name.equals("OfflineAuthsSupported")) {
                chipDnaMobileProperties.setOfflineAuthsSupported(value);
            } else if (name.equals("ForcedAcceptanceSupported")) {
                chipDnaMobileProperties.setForcedAcceptanceSupported(value);
            } else if (name.equals("MaximumAmount")) {
                chipDnaMobileProperties.setMaximumAmount(value);
            } else if (name.equals("MinimumAmount")) {
                chipDnaMobileProperties.setMinimumAmount(value);
            } else if (name.equals("CardDataInputCapability")) {
                chipDnaMobileProperties.setCardDataInputCapability(value);
            } else if (name.equals("MagstripeAccountTypesSupported")) {
                chipDnaMobileProperties.setMagstripeAccountTypesSupported(value);
            } else if (name.equals("PartialApprovalsSupported")) {
                chipDnaMobileProperties.setPartialApprovalsSupported(value);
            } else if (name.equals("PartialApprovalsCompletionSupport")) {
                chipDnaMobileProperties.setPartialApprovalsCompletionSupport(value);
            } else if (name.equals("BinRangeWhitelistSupported")) {
                chipDnaMobileProperties.setBinRangeWhitelistSupported(value);
            } else if (name.equals("PinPadConnectionTimeout")) {
                chipDnaMobileProperties.setPinPadConnectionTimeout(value);
            } else if (name.equals("MerchantAccounts")) {
                chipDnaMobileProperties.setMerchantAccounts(value);
            } else if (name.equals("TestReceiptSelectorOverride")) {
                chipDnaMobileProperties.setTestReceiptSelectorOverride(value);
            } else if (name.equals("TippingSupported")) {
                chipDnaMobileProperties.setTippingSupported(value);
            } else if (name.equals("BacklightEnabled")) {
                chipDnaMobileProperties.setBacklightEnabled(value);
            } else if (name.equals("RkiKeyIsAvailable")) {
                chipDnaMobileProperties.setRkiKeyIsAvailable(value);
            } else if (name.equals("UsCommonDebitSelectionMode")) {
                chipDnaMobileProperties.setUsCommonDebitSelectionMode(value);
            } else if (name.equals("SaleAmountConfirmationRequired")) {
                chipDnaMobileProperties.setSaleAmountConfirmationRequired(value);
            } else if (name.equals("RefundAmountConfirmationRequired")) {
                chipDnaMobileProperties.setRefundAmountConfirmationRequired(value);
            } else if (name.equals("DeferredAuthsSupported")) {
                chipDnaMobileProperties.setDeferredAuthsSupported(value);
            } else if (name.equals("DeferredAuthRequestPeriod")) {
                chipDnaMobileProperties.setDeferredAuthRequestPeriod(value);
            } else if (name.equals("DeferredAuthDeclineRetryPeriod")) {
                chipDnaMobileProperties.setDeferredAuthDeclineRetryPeriod(value);
            } else if (name.equals("MobilePos")) {
                chipDnaMobileProperties.setMobilePos(value);
            } else if (name.equals("RequestQueueMaximumTimeInterval")) {
                chipDnaMobileProperties.setRequestQueueMaximumTimeInterval(value);
            } else if (name.equals("RequestQueueMinimumTimeInterval")) {
                chipDnaMobileProperties.setRequestQueueMinimumTimeInterval(value);
            } else if (name.equals("RequestQueueRandomTimeInterval")) {
                chipDnaMobileProperties.setRequestQueueRandomTimeInterval(value);
            } else if (name.equals("OperationHeadTimeout")) {
                chipDnaMobileProperties.setOperationHeadTimeout(value);
            } else if (name.equals("OperationPostTimeout")) {
                chipDnaMobileProperties.setOperationPostTimeout(value);
            } else if (name.equals("OperationPollTimeout")) {
                chipDnaMobileProperties.setOperationPollTimeout(value);
            } else if (name.equals("PciP2PESupported")) {
                chipDnaMobileProperties.setPciP2PESupported(value);
            } else if (name.equals("PaymentPlatformStatusInterval")) {
                chipDnaMobileProperties.setPaymentPlatformStatusInterval(value);
            } else if (name.equals("RegisterMaintenanceSettings")) {
                chipDnaMobileProperties.setRegisterMaintenanceSettings(value);
            } else if (name.equals("ManualCardDataInputCapability")) {
                chipDnaMobileProperties.setManualCardDataInputCapability(value);
            } else if (name.equals("LogFileStoreCountLimit")) {
                chipDnaMobileProperties.setLogFileStoreCountLimit(value);
            } else if (name.equals("PanKeyEntrySupported")) {
                chipDnaMobileProperties.setPanKeyEntrySupported(value);
            } else if (name.equals("AutoConfirmSupported")) {
                chipDnaMobileProperties.setAutoConfirmSupported(value);
            } else if (name.equals("TerminalCurrency")) {
                chipDnaMobileProperties.setTerminalCurrency(value);
            } else if (name.equals("AccountVerificationCvmRequired")) {
                chipDnaMobileProperties.setAccountVerificationCvmRequired(value);
            } else if (name.equals("AccountVerificationSignatureCheckRequired")) {
                chipDnaMobileProperties.setAccountVerificationSignatureCheckRequired(value);
            } else if (name.equals("PreAuthsSupported")) {
                chipDnaMobileProperties.setPreAuthsSupported(value);
            } else if (name.equals("DelayOnlineProcessingSupported")) {
                chipDnaMobileProperties.setDelayOnlineProcessingSupported(value);
            } else if (name.equals("PinPadIdleMessageTimeout")) {
                chipDnaMobileProperties.setPinPadIdleMessageTimeout(value);
            } else if (name.equals("OnDeviceTippingAmountConfirmationEnabled")) {
                chipDnaMobileProperties.setOnDeviceTippingAmountConfirmationEnabled(value);
            } else if (name.equals("CertificationIdentifier")) {
                chipDnaMobileProperties.setCertificationIdentifier(value);
            } else if (name.equals("LowPowerModeEnabled")) {
                chipDnaMobileProperties.setLowPowerModeEnabled(value);
            } else if (name.equals("SpeedOptimisationFeaturesSupported")) {
                chipDnaMobileProperties.setSpeedOptimisationFeaturesSupported(value);
            } else if (name.equals("CollisionDetectionRate")) {
                chipDnaMobileProperties.setCollisionDetectionRate(value);
            } else if (name.equals("AccountVerificationAmount")) {
                chipDnaMobileProperties.setAccountVerificationAmount(value);
            } else if (name.equals("TapToMobileSupported")) {
                chipDnaMobileProperties.setTapToMobileSupported(value);
            } else if (name.equals("TapToMobileServerUrl")) {
                chipDnaMobileProperties.setTapToMobileServerUrl(value);
            } else if (name.equals("JwtAuthenticationUrl")) {
                chipDnaMobileProperties.setJwtAuthenticationUrl(value);
            } else if (name.equals("JwtExpiryPadding")) {
                chipDnaMobileProperties.setJwtExpiryPadding(value);
            } else if (name.equals("TtmClientId")) {
                chipDnaMobileProperties.setTtmClientId(value);
            } else if (name.equals("TtmClientSecret")) {
                chipDnaMobileProperties.setTtmClientSecret(value);
            } else if (name.equals("TerminalCountryAlphaCodes")) {
                chipDnaMobileProperties.setTerminalCountryAlphaCodes(value);
            } else if (name.equals("JwtExpiryTime")) {
                chipDnaMobileProperties.setJwtExpiryTime(value);
            }
        }
    }

    /**
     * Builds the log line for one plain property. ServerUrl shows its full value. OperatorPin with
     * a four-character value shows length=4. A name such as Foo, found in neither set, gets the
     * unused line without its value.
     */
    public static String describeProperty(String name, String value) {
        if (PROPERTY_NAMES.contains(name)) {
            if (LOGGABLE_PROPERTY_NAMES.contains(name)) {
                // A null value appears as the text null here, because %s formats null that way.
                return String.format("TMS Response Parse - [Start property %s - %s]",
                        name,
                        value);
            } else {
                // A null value is reported as length 0 rather than causing an exception.
                final int valueLength = value != null ? value.length() : 0;
                // The %d conversion follows the default locale, so the digits of the length are
                // written in the device's locale.
                return String.format(Locale.getDefault(), "TMS Response Parse - [Start property %s - length=%d]",
                        name,
                        valueLength);
            }
        } else {
            // Only the name is logged for unrecognised properties; the value is left out entirely.
            return String.format("TMS Response Parse - [Received property %s (Unused)]",
                    name);
        }
    }
}
