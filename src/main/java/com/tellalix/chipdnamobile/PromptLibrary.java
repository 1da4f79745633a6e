/*
 * Resolves display prompts by key, where each prompt is an array of text lines. Lookup goes
 * through three tiers: the selected language's table, then the English ("en") table, then built-in
 * defaults from PromptTexts. The constructor fills the defaults and selects a language, and
 * setLanguage can switch it later by changing only which table currentTexts points at. getPrompt
 * walks the tiers and can substitute <$name$> placeholders case-insensitively. getCodeTable uses
 * the same tiers to pick a table's code-table entry. The caller supplies the language tables as a
 * map from language code to a prompt-key map.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PromptLibrary {

    static final String LANGUAGE_CODE_KEY = "Language_code";
    static final String CODE_TABLE_KEY = "Code_table";
    static final String PIN_PAD_DISPLAY_PROMPTS_KEY = "PinPadDisplayPrompts";

    /**
     * Table for the selected language, or the English or default table when that language is
     * missing; getPrompt tries it first.
     */
    private Hashtable<String, String[]> currentTexts;
    /**
     * Caller-supplied map from language code, such as "en", to that language's prompt-key table.
     * It must be non-null because setLanguage and getPrompt call get on it.
     */
    private Hashtable<String, Hashtable<String, String[]>> languages;
    /**
     * Built-in fallback holding every PromptKeys entry plus CODE_TABLE_KEY, so getPrompt finds a
     * value for any PromptKeys key even when no language table has it.
     */
    private Hashtable<String, String[]> defaultTexts;

    /**
     * Defaults are filled before setLanguage runs because setLanguage may fall back to
     * defaultTexts itself.
     */
    PromptLibrary(Hashtable<String, Hashtable<String, String[]>> languagePrompts, String selectedLanguage) {

        languages = languagePrompts;
        defaultTexts = new Hashtable<>();

        defaultTexts.put(PromptKeys.CONTACTLESS_START, PromptTexts.CONTACTLESS_START_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_INSERT_OR_SWIPE_CARD, PromptTexts.PLEASE_INSERT_OR_SWIPE_CARD_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_INSERT_OR_SWIPE_CARD_CNTL, PromptTexts.PLEASE_INSERT_OR_SWIPE_CARD_CNTL_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_INSERT_CARD, PromptTexts.PLEASE_INSERT_CARD_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_INSERT_CARD_CNTL, PromptTexts.PLEASE_INSERT_CARD_CNTL_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_SWIPE_CARD, PromptTexts.PLEASE_SWIPE_CARD_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_SWIPE_CARD_CNTL, PromptTexts.PLEASE_SWIPE_CARD_CNTL_TEXT);
        defaultTexts.put(PromptKeys.ENTER_GRATUITY, PromptTexts.ENTER_GRATUITY_TEXT);
        defaultTexts.put(PromptKeys.PROCESSING_TRANSACTION, PromptTexts.PROCESSING_TRANSACTION_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_REMOVE_CARD, PromptTexts.PLEASE_REMOVE_CARD_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_REMOVE_CARD_ONE_LINE, PromptTexts.PLEASE_REMOVE_CARD_ONE_LINE_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_REMOVE_AND_SWIPE_CARD, PromptTexts.PLEASE_REMOVE_AND_SWIPE_CARD_TEXT);
        defaultTexts.put(PromptKeys.CHECKING_SECURITY_CONFIGURATION, PromptTexts.CHECKING_SECURITY_CONFIGURATION_TEXT);
        defaultTexts.put(PromptKeys.UPDATING_SECURITY_CONFIGURATION, PromptTexts.UPDATING_SECURITY_CONFIGURATION_TEXT);
        defaultTexts.put(PromptKeys.UPDATING, PromptTexts.UPDATING_TEXT);
        defaultTexts.put(PromptKeys.UPDATE_COMPLETE, PromptTexts.UPDATE_COMPLETE_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_APPROVED, PromptTexts.TRANSACTION_APPROVED_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_APPROVED_SPENDING_AMOUNT, PromptTexts.TRANSACTION_APPROVED_SPENDING_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_DECLINED, PromptTexts.TRANSACTION_DECLINED_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_DECLINED_SPENDING_AMOUNT, PromptTexts.TRANSACTION_DECLINED_SPENDING_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_TERMINATED, PromptTexts.TRANSACTION_TERMINATED_TEXT);
        defaultTexts.put(PromptKeys.PARTIAL_APPROVAL_AMOUNT, PromptTexts.PARTIAL_APPROVAL_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.PARTIAL_APPROVAL_AMOUNT_CARD, PromptTexts.PARTIAL_APPROVAL_AMOUNT_CARD_TEXT);
        defaultTexts.put(PromptKeys.PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT, PromptTexts.PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT, PromptTexts.PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD, PromptTexts.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_TEXT);
        defaultTexts.put(PromptKeys.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT, PromptTexts.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT_TEXT);
        defaultTexts.put(PromptKeys.CNTL_TRY_AGAIN_EMVSWIPE, PromptTexts.CNTL_TRY_AGAIN_EMVSWIPE_TEXT);
        defaultTexts.put(PromptKeys.CNTL_TRY_AGAIN_EMV, PromptTexts.CNTL_TRY_AGAIN_EMV_TEXT);
        defaultTexts.put(PromptKeys.CNTL_TRY_AGAIN_SWIPE, PromptTexts.CNTL_TRY_AGAIN_SWIPE_TEXT);
        defaultTexts.put(PromptKeys.CTL_TRY_AGAIN, PromptTexts.CTL_TRY_AGAIN_TEXT);
        defaultTexts.put(PromptKeys.CHECKING_CONFIGURATION, PromptTexts.CHECKING_CONFIGURATION_TEXT);
        defaultTexts.put(PromptKeys.PLEASE_CONFIRM_AMOUNT2, PromptTexts.PLEASE_CONFIRM_AMOUNT2_TEXT);
        defaultTexts.put(PromptKeys.PRESS_C_TO_CANCEL, PromptTexts.PRESS_C_TO_CANCEL_TEXT);
        // CODE_TABLE_KEY is stored alongside the prompts so the last fallback in getCodeTable
        // finds an entry.
        defaultTexts.put(PromptLibrary.CODE_TABLE_KEY, PromptTexts.CODE_TABLE_TEXT);

        // A null selection is treated as "en", and setLanguage then falls back further if that
        // table is missing.
        if (selectedLanguage != null)
            setLanguage(selectedLanguage);
        else
            setLanguage("en");
    }

    /**
     * Same lookup with no placeholder substitution, so the array held by the table is returned as
     * is.
     */
    String[] getPrompt(String key) {
        return getPrompt(key, null);
    }

    /**
     * Example: with no language tables, key PARTIAL_APPROVAL_AMOUNT yields {"", "Partial
     * Approval", "<$amount$>"}. With replacements {"amount" -> "12.50"}, the third line becomes
     * "12.50". A key found in no tier yields null when no replacements are given.
     */
    String[] getPrompt(String key, HashMap<String, String> replacements) {

        // When the selected language is "en", the English lookup below repeats the same miss,
        // which changes nothing.
        String[] text = currentTexts.get(key);
        if (text == null && languages.get("en") != null)
            text = languages.get("en").get(key);

        if (text == null)
            text = defaultTexts.get(key);


        if (replacements != null && !replacements.isEmpty()) {
            // Work on a copy so that every replacement is applied in turn
            String[] formattedText = text.clone();
            for (String replacementKey : replacements.keySet()) {
                // For key "offlineamount" this builds "<$offlineamount$>", which matches the text
                // in "Balance: <$offlineamount$>".
                String placeholder = "<$" + replacementKey + "$>";

                // The loop reads from formattedText, so lines already changed for an earlier key
                // are searched again for later keys.
                for (int i = 0; i < text.length; i++) {
                    String line = formattedText[i];
                    // Upper-casing both sides makes the check case-insensitive, to agree with the
                    // (?i) flag used in the replacement, so "<$AMOUNT$>" is also found.
                    if (line.toUpperCase().contains(placeholder.toUpperCase())) {
                        String value = replacements.get(replacementKey);
                        // Pattern.quote stops "$" in the placeholder from being read as a regex
                        // anchor. Matcher.quoteReplacement stops a value such as "$5" from being
                        // read as a group reference. Every occurrence in the line is replaced.
                        formattedText[i] = line.replaceAll("(?i)" + Pattern.quote(placeholder), Matcher.quoteReplacement(value));
                    } else {
                        formattedText[i] = line;
                    }
                }
            }

            text = formattedText;
        }

        return text;
    }

    /**
     * Picks the first tier whose table contains key: the selected table, then English, then
     * defaults. It returns the first element of that table's CODE_TABLE_KEY array, not the prompt
     * for key.
     */
    String getCodeTable(String key) {

        if (currentTexts.containsKey(key))
            return currentTexts.get(CODE_TABLE_KEY)[0];

        if (languages.get("en") != null && languages.get("en").containsKey(key))
            return languages.get("en").get(CODE_TABLE_KEY)[0];

        return defaultTexts.get(CODE_TABLE_KEY)[0];
    }

    /**
     * For an unknown code such as "xx" there is no table, so English is used; if English is also
     * absent, the built-in defaults are used. currentTexts is never left null after this method.
     */
    void setLanguage(String selectedLanguage) {
        currentTexts = languages.get(selectedLanguage);
        if (currentTexts == null)
            currentTexts = languages.get("en");

        if (currentTexts == null)
            currentTexts = defaultTexts;
    }

    /**
     * Keys used both in defaultTexts and in caller-supplied language tables; each value equals its
     * constant name.
     */
    static class PromptKeys {
        static final String TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT";
        static final String CHECKING_CONFIGURATION = "CHECKING_CONFIGURATION";
        static final String CHECKING_SECURITY_CONFIGURATION = "CHECKING_SECURITY_CONFIGURATION";
        static final String PLEASE_INSERT_OR_SWIPE_CARD = "PLEASE_INSERT_OR_SWIPE_CARD";
        static final String TRANSACTION_APPROVED_SPENDING_AMOUNT = "TRANSACTION_APPROVED_SPENDING_AMOUNT";
        static final String TRANSACTION_DECLINED = "TRANSACTION_DECLINED";
        static final String CNTL_TRY_AGAIN_EMV = "CNTL_TRY_AGAIN_EMV";
        static final String PARTIAL_APPROVAL_AMOUNT_CARD = "PARTIAL_APPROVAL_AMOUNT_CARD";
        static final String PARTIAL_APPROVAL_AMOUNT = "PARTIAL_APPROVAL_AMOUNT";
        static final String ENTER_GRATUITY = "ENTER_GRATUITY";
        static final String CTL_TRY_AGAIN = "CTL_TRY_AGAIN";
        static final String UPDATING = "UPDATING";
        static final String CNTL_TRY_AGAIN_EMVSWIPE = "CNTL_TRY_AGAIN_EMVSWIPE";
        static final String CONTACTLESS_START = "CONTACTLESS_START";
        static final String UPDATE_COMPLETE = "UPDATE_COMPLETE";
        static final String PLEASE_REMOVE_CARD = "PLEASE_REMOVE_CARD";
        static final String PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT = "PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT";
        static final String PLEASE_INSERT_OR_SWIPE_CARD_CNTL = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
        static final String PROCESSING_TRANSACTION = "PROCESSING_TRANSACTION";
        static final String PLEASE_SWIPE_CARD_CNTL = "PLEASE_SWIPE_CARD_CNTL";
        static final String PLEASE_INSERT_CARD_CNTL = "PLEASE_INSERT_CARD_CNTL";
        static final String TRANSACTION_DECLINED_SPENDING_AMOUNT = "TRANSACTION_DECLINED_SPENDING_AMOUNT";
        static final String TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD";
        static final String TRANSACTION_TERMINATED = "TRANSACTION_TERMINATED";
        static final String PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT = "PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT";
        static final String PRESS_C_TO_CANCEL = "PRESS_C_TO_CANCEL";
        static final String CNTL_TRY_AGAIN_SWIPE = "CNTL_TRY_AGAIN_SWIPE";
        static final String TRANSACTION_APPROVED = "TRANSACTION_APPROVED";
        static final String PLEASE_SWIPE_CARD = "PLEASE_SWIPE_CARD";
        static final String PLEASE_REMOVE_AND_SWIPE_CARD = "PLEASE_REMOVE_AND_SWIPE_CARD";
        static final String UPDATING_SECURITY_CONFIGURATION = "UPDATING_SECURITY_CONFIGURATION";
        static final String PLEASE_REMOVE_CARD_ONE_LINE = "PLEASE_REMOVE_CARD_ONE_LINE";
        static final String PLEASE_CONFIRM_AMOUNT2 = "PLEASE_CONFIRM_AMOUNT2";
        static final String PLEASE_INSERT_CARD = "PLEASE_INSERT_CARD";
    }

    /**
     * Built-in English lines, one array entry per line. Most prompts have four entries and some
     * have one to three. Placeholders appear as <$amount$> and <$offlineamount$> for getPrompt to
     * fill.
     */
    private static class PromptTexts {
        static final String[] CONTACTLESS_START_TEXT = {"Press OK For", "Contactless", "", "Press C to cancel"};
        static final String[] PLEASE_INSERT_OR_SWIPE_CARD_TEXT = {"Please Insert or", "Swipe Card", "", "Press C to cancel"};
        static final String[] PLEASE_INSERT_OR_SWIPE_CARD_CNTL_TEXT = {"Insert or Swipe Card", "or Press OK", "for Contactless", "Press C to cancel"};
        static final String[] PLEASE_INSERT_CARD_TEXT = {"", "Please Insert Card", "", "Press C to cancel"};
        static final String[] PLEASE_INSERT_CARD_CNTL_TEXT = {"Please Insert Card", "or Press OK", "for Contactless", "Press C to cancel"};
        static final String[] PLEASE_SWIPE_CARD_TEXT = {"", "Please Swipe Card", "", "Press C to cancel"};
        static final String[] PLEASE_SWIPE_CARD_CNTL_TEXT = {"Please Swipe Card", "or Press OK", "for Contactless", "Press C to cancel"};
        static final String[] ENTER_GRATUITY_TEXT = {"", "Add Gratuity?", "", "Press C to cancel"};
        static final String[] PROCESSING_TRANSACTION_TEXT = {"Processing", "Transaction", "", "Please wait..."};
        static final String[] PLEASE_REMOVE_CARD_TEXT = {"", "Please Remove Card", "", "Press C to cancel"};
        static final String[] PLEASE_REMOVE_CARD_ONE_LINE_TEXT = {"Please Remove Card"};
        static final String[] PLEASE_REMOVE_AND_SWIPE_CARD_TEXT = {"Please Remove and", "Swipe Card", "", "Press C to cancel"};
        static final String[] CHECKING_SECURITY_CONFIGURATION_TEXT = {"", "Checking Security", "Configuration..."};
        static final String[] UPDATING_SECURITY_CONFIGURATION_TEXT = {"", "Updating Security", "Configuration..."};
        static final String[] UPDATING_TEXT = {"", "Updating...", ""};
        static final String[] UPDATE_COMPLETE_TEXT = {"", "Updating Complete"};
        static final String[] TRANSACTION_APPROVED_TEXT = {"", "Transaction", "Approved"};
        static final String[] TRANSACTION_APPROVED_SPENDING_AMOUNT_TEXT = {"Transaction", "Approved", "", "Balance: <$offlineamount$>"};
        static final String[] TRANSACTION_DECLINED_TEXT = {"", "Transaction", "Declined"};
        static final String[] TRANSACTION_DECLINED_SPENDING_AMOUNT_TEXT = {"Transaction", "Declined", "", "Balance: <$offlineamount$>"};
        static final String[] TRANSACTION_TERMINATED_TEXT = {"", "Transaction", "Terminated"};
        static final String[] PARTIAL_APPROVAL_AMOUNT_TEXT = {"", "Partial Approval", "<$amount$>"};
        static final String[] PARTIAL_APPROVAL_AMOUNT_CARD_TEXT = {"Partial Approval", "<$amount$>", "", "Please Remove Card"};
        static final String[] PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT_TEXT = {"Partial Approval", "<$amount$>", "Balance: <$offlineamount$>"};
        static final String[] PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT_TEXT = {"Partial Approval", "<$amount$>", "Balance: <$offlineamount$>", "Please Remove Card"};
        static final String[] TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_TEXT = {"Transaction", "Approved", "", "Please Remove Card"};
        static final String[] TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT_TEXT = {"Transaction", "Approved", "Balance: <$offlineamount$>", "Please Remove Card"};
        static final String[] CNTL_TRY_AGAIN_EMVSWIPE_TEXT = {"Insert or Swipe Card", "or Press OK", "to Try Again", "Press C to cancel"};
        static final String[] CNTL_TRY_AGAIN_SWIPE_TEXT = {"Please Swipe Card", "or Press OK ", "to Try Again", "Press C to cancel"};
        static final String[] CNTL_TRY_AGAIN_EMV_TEXT = {"Please Insert Card", "or Press OK", "to Try Again", "Press C to cancel"};
        static final String[] CTL_TRY_AGAIN_TEXT = {"Press OK", "to Try Again", "", "Press C to cancel"};
        static final String[] CHECKING_CONFIGURATION_TEXT = {"", "Checking", "Configuration"};
        static final String[] PLEASE_CONFIRM_AMOUNT2_TEXT = {"Please confirm amount", "<$amount$>", "", "Press C to cancel"};
        static final String[] PRESS_C_TO_CANCEL_TEXT = {"Press C to cancel"};
        static final String[] CODE_TABLE_TEXT = {"00"};
    }
}
