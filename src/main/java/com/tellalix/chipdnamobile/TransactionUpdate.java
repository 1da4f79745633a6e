/*
 * Defines a closed set of named progress updates for a transaction, each carrying a string
 * returned by getValue; for every constant here that string spells exactly the field's own name.
 * The class is final and its constructor private, so these constants are the only instances and
 * can be compared by reference. No equals or string-to-constant lookup is defined, so a value
 * arriving as text must be matched against getValue.
 */
package com.tellalix.chipdnamobile;

public final class TransactionUpdate {
    /**
     * Set once in the constructor and never changed; it is the only per-instance state.
     */
    private final String value;
    /**
     * Static fields are initialized in textual order when the class loads, so every constant
     * exists before any code outside the class can read one.
     */
    public static final TransactionUpdate StartingTransaction = new TransactionUpdate("StartingTransaction");
    public static final TransactionUpdate OnlineAuthorisation = new TransactionUpdate("OnlineAuthorisation");
    /**
     * The card-entry updates run from here through CardTapped; getValue exposes the strings, not
     * the field positions, so reordering these lines changes no value.
     */
    public static final TransactionUpdate CardEntryPrompted = new TransactionUpdate("CardEntryPrompted");
    public static final TransactionUpdate PANKeyEntryStarted = new TransactionUpdate("PANKeyEntryStarted");
    public static final TransactionUpdate PANKeyEntryCompleted = new TransactionUpdate("PANKeyEntryCompleted");
    public static final TransactionUpdate SmartcardInserted = new TransactionUpdate("SmartcardInserted");
    public static final TransactionUpdate SmartcardRemovePrompted = new TransactionUpdate("SmartcardRemovePrompted");
    public static final TransactionUpdate SmartcardRemoved = new TransactionUpdate("SmartcardRemoved");
    public static final TransactionUpdate CardEntryBypassed = new TransactionUpdate("CardEntryBypassed");
    public static final TransactionUpdate CardEntryTimedOut = new TransactionUpdate("CardEntryTimedOut");
    public static final TransactionUpdate CardEntryAborted = new TransactionUpdate("CardEntryAborted");
    public static final TransactionUpdate CardSwiped = new TransactionUpdate("CardSwiped");
    public static final TransactionUpdate CardSwipeError = new TransactionUpdate("CardSwipeError");
    public static final TransactionUpdate CardTapped = new TransactionUpdate("CardTapped");
    public static final TransactionUpdate ApplicationSelectionStarted = new TransactionUpdate("ApplicationSelectionStarted");
    public static final TransactionUpdate ApplicationSelectionCompleted = new TransactionUpdate("ApplicationSelectionCompleted");
    /**
     * The PIN updates run through LastPinEntry, which does not follow the PinEntry prefix, so a
     * prefix match on "PinEntry" would miss it.
     */
    public static final TransactionUpdate PinEntryStarted = new TransactionUpdate("PinEntryStarted");
    public static final TransactionUpdate PinEntryCompleted = new TransactionUpdate("PinEntryCompleted");
    public static final TransactionUpdate PinEntryAborted = new TransactionUpdate("PinEntryAborted");
    public static final TransactionUpdate PinEntryBypassed = new TransactionUpdate("PinEntryBypassed");
    public static final TransactionUpdate PinEntryTimedOut = new TransactionUpdate("PinEntryTimedOut");
    public static final TransactionUpdate PinEntryIncorrect = new TransactionUpdate("PinEntryIncorrect");
    public static final TransactionUpdate LastPinEntry = new TransactionUpdate("LastPinEntry");
    public static final TransactionUpdate AmountConfirmationStarted = new TransactionUpdate("AmountConfirmationStarted");
    public static final TransactionUpdate AmountConfirmationCompleted = new TransactionUpdate("AmountConfirmationCompleted");
    public static final TransactionUpdate AmountConfirmationAborted = new TransactionUpdate("AmountConfirmationAborted");
    public static final TransactionUpdate AmountConfirmationBypassed = new TransactionUpdate("AmountConfirmationBypassed");
    public static final TransactionUpdate AmountConfirmationTimedOut = new TransactionUpdate("AmountConfirmationTimedOut");
    public static final TransactionUpdate SignatureVerificationStarted = new TransactionUpdate("SignatureVerificationStarted");
    public static final TransactionUpdate SignatureVerificationCompleted = new TransactionUpdate("SignatureVerificationCompleted");
    public static final TransactionUpdate VoiceReferralStarted = new TransactionUpdate("VoiceReferralStarted");
    public static final TransactionUpdate VoiceReferralCompleted = new TransactionUpdate("VoiceReferralCompleted");
    public static final TransactionUpdate GratuityStarted = new TransactionUpdate("GratuityStarted");
    public static final TransactionUpdate GratuityCompleted = new TransactionUpdate("GratuityCompleted");
    public static final TransactionUpdate IdVerificationStarted = new TransactionUpdate("IdVerificationStarted");
    public static final TransactionUpdate IdVerificationCompleted = new TransactionUpdate("IdVerificationCompleted");
    public static final TransactionUpdate ForcedAcceptanceStarted = new TransactionUpdate("ForcedAcceptanceStarted");
    public static final TransactionUpdate ForcedAcceptanceCompleted = new TransactionUpdate("ForcedAcceptanceCompleted");
    public static final TransactionUpdate PartialApprovalConfirmationStarted = new TransactionUpdate("PartialApprovalConfirmationStarted");
    public static final TransactionUpdate PartialApprovalConfirmationCompleted = new TransactionUpdate("PartialApprovalConfirmationCompleted");
    public static final TransactionUpdate GetCardDetailsStarted = new TransactionUpdate("GetCardDetailsStarted");
    public static final TransactionUpdate GetCardDetailsCompleted = new TransactionUpdate("GetCardDetailsCompleted");
    /**
     * The strings keep the spelling of their names: "Authorization" here, but "Authorisation" in
     * OnlineAuthorisation. Text comparisons must use the exact spelling.
     */
    public static final TransactionUpdate DeferredAuthorizationStarted = new TransactionUpdate("DeferredAuthorizationStarted");
    public static final TransactionUpdate DeferredAuthorizationCompleted = new TransactionUpdate("DeferredAuthorizationCompleted");
    public static final TransactionUpdate SignatureCaptureStarted = new TransactionUpdate("SignatureCaptureStarted");
    /**
     * Unlike the other paired updates, this one ends in "Complete" rather than "Completed", and
     * its string matches that, so a suffix test on "Completed" would not find it.
     */
    public static final TransactionUpdate SignatureCaptureComplete = new TransactionUpdate("SignatureCaptureComplete");

    /**
     * Private, so no instance beyond the constants above can be created, even from this package.
     */
    private TransactionUpdate(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
