/*
 * Wraps a HashMap of String keys to String values, with add, getValue and remove access, a list
 * view and a summary for logging. describe() joins entries into a bracketed string and replaces
 * the values of the keys in sensitiveKeys by their length. addError keeps a comma-separated list
 * without repeats under ParameterKeys.Errors and relies on hasError for the duplicate check.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parameters {

    /**
     * Keys whose values describe() masks. The fixed-size list is built once and searched with a
     * linear contains for each entry.
     */
    private static List<String> sensitiveKeys = Arrays.asList(ParameterKeys.Password, ParameterKeys.SignatureData,
            ParameterKeys.TerminalStatus, ParameterKeys.TransactionKey, ParameterKeys.ApiKey, ParameterKeys.CardHolderFirstName,
            ParameterKeys.CardHolderLastName, ParameterKeys.OperatorPin, ParameterKeys.ClientId, ParameterKeys.ClientSecret);

    private HashMap<String, String> values = new HashMap<>();

    public void add(String key, String value) { values.put(key, value); }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void remove(String key) { values.remove(key); }

    public int count() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

    public boolean containsKey(String key) { return values.containsKey(key); }

    /**
     * Returns null both for an absent key and for a key stored with a null value; containsKey
     * tells the two apart.
     */
    public String getValue(String key) {
        if (containsKey(key)) { return values.get(key); }
        else { return null; }
    }

    public List<Parameter> toList()
    {
        List<Parameter> parameters = new ArrayList<>();
        for(Map.Entry<String, String> entry : values.entrySet()) {
            parameters.add(new Parameter(entry.getKey(), entry.getValue()));
        }
        return parameters;
    }

    String describe() {
        StringBuilder errorsDescription = new StringBuilder();

        if(values != null && values.size() > 0) {
            errorsDescription.append("[");
            for (String key : values.keySet()) {
                String value = values.get(key);
                // Sensitive values are only shown by their length
                if (sensitiveKeys.contains(key) && value != null) {
                    value = String.format("L=%d", value.length());
                }
                errorsDescription.append(String.format("%s : %s, ", key, value));
            }
            // Cuts the trailing ", " left by the loop, so {AMOUNT=100, PASSWORD=secret} gives
            // "[AMOUNT : 100, PASSWORD : L=6]", in HashMap order. An empty map gives "".
            errorsDescription.delete(errorsDescription.lastIndexOf(", "), errorsDescription.length());
            errorsDescription.append("]");
        }

        return errorsDescription.toString();
    }

    /**
     * addError("A"), then "B", then "A" again leaves Errors as "A,B".
     */
    void addError(String error) {
        if(values.get(ParameterKeys.Errors) == null || values.get(ParameterKeys.Errors).length() <= 0) {
            values.put(ParameterKeys.Errors, error);
        } else if(!hasError(error)){
            values.put(ParameterKeys.Errors, String.format("%s,%s", values.get(ParameterKeys.Errors), error));
        }
    }

    private boolean hasError(String error) {
        if(values.get(ParameterKeys.Errors) != null && values.get(ParameterKeys.Errors).length() > 0) {
            // Entries are split on commas, so an error text that itself contains a comma never
            // matches and is appended again.
            String[] errors = values.get(ParameterKeys.Errors).split(",");
            for (String errorEntry : errors) {
                if (errorEntry.equals(error)) {
                    return true;
                }
            }
        }
        return false;
    }
}
