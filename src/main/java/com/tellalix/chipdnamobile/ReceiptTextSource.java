package com.tellalix.chipdnamobile;

/**
 * Supplies text strings for receipt formatting. In the receipt classes seen here, it is passed to
 * formatReceipt, getFieldText, getAgreementText and getSignatureLine. FirstDataReceiptData reads
 * getSignatureText from it, and only when its own signature label is not in use.
 */
interface ReceiptTextSource {

	public abstract String getLabels();
	public abstract String getFieldMap();
	public abstract String getOrganisationText();

	public abstract String getMerchantText();
    public abstract String getWarningText();
    public abstract String getBalanceText();
    public abstract String getUtilityText();
    public abstract String getVersionText();
    public abstract String getExtraText();
    public abstract String getCustomerText();
    public abstract String getDateText();
    public abstract String getFlagText();
    public abstract String getMessageText();
    public abstract String getDescription();
    public abstract String getInfoText();
    public abstract String getReferenceText();
    public abstract String getSwipeText();

    public abstract String getIncentiveText();

    public abstract String getFooterText();
    public abstract String getPrintText();
    public abstract String getNetworkText();
    public abstract String getNumberLabel();
	public abstract String getEmvLabel();
	public abstract String getCardAcceptorName();
	public abstract String getReceiptText();
	/**
	 * Used as the signature prompt when the receipt has no prompt label of its own; a null here
	 * falls back to that label.
	 */
	public abstract String getSignatureText();
	public abstract String getDeclineText();
	public abstract String getTaxText();
	public abstract String getQuantityText();
	public abstract String getSeparatorText();
	public abstract String getLineText();
	public abstract String getTitle();
	public abstract String getGreetingText();
	public abstract String getOtherText();
	public abstract String getLogoText();
	public abstract String getTransactionLabel();
	public abstract String getRawText();

}
