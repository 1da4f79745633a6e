package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The currency json structure returned from the service platform
 * <p>
   "currency":  {
              "numeric-code" : "826",
              "symbol" : "Â£",
               "char-code" : "UKP",
              "exponent" : "2"
       }
 */
public class Currency implements Parcelable, Serializable {

    /**
     * The class is both Parcelable and Serializable, so any field change must be reflected in
     * writeToParcel, the Parcel constructor and serialization.
     */
    private static final long serialVersionUID = 479272012289729658L;
    private String numericCode;
    private String symbol;
    private String charCode;
    private int exponent;

    private class ResponseKeys {
        static final String numericCodeKey = "numeric-code";
        static final String charCodeKey = "char-code";
        static final String exponentKey = "exponent";
        static final String symbolKey = "symbol";
    }


    /**
     * Goes through setNumericCode again. A null argument throws.
     */
    Currency(Currency currency) {
        this(currency.numericCode, currency.symbol, currency.charCode, currency.exponent);
    }

    Currency(String numericCode, String symbol, String charCode, int exponent) {
        setNumericCode(numericCode);
        this.symbol = symbol;
        this.charCode = charCode;
        this.exponent = exponent;
    }

    /**
     * A missing or non-numeric "exponent" makes parseInt throw NumberFormatException. Other
     * missing keys just leave null fields.
     */
    Currency(HashMap<String, String> responseData) {
        setNumericCode(responseData.get(ResponseKeys.numericCodeKey));
        symbol = responseData.get(ResponseKeys.symbolKey);
        charCode = responseData.get(ResponseKeys.charCodeKey);
        exponent = Integer.parseInt(responseData.get(ResponseKeys.exponentKey));
    }

    /**
     * Set numericCode value. Handles null or shorter numericCode strings
     * by padding with 0s up to 3 characters.
     *
     * @param value currency numericCode value from Service Platform.
     */
    private void setNumericCode(String value) {
        this.numericCode = value;

        // Only codes shorter than 3 characters are padded with '0' up to 3. Null and longer codes
        // are stored unchanged.
        if(value != null && value.length() < 3) {
            this.numericCode = ChipDnaMobileUtils.padLeft(value,'0',3);
        }
    }

    /**
     * Returns the currency's numeric (ISO 4217) code.  (e.g "826")
     * @return Currency's numeric Code.
     */
    String getNumericCode() {
        return numericCode;
    }

    /**
     * Returns the currency's symbol. (e.g "Â£")
     * @return Currency's symbol. 
     * */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Returns the currency's character (CHP DNA CODE (ISO 4217) code. i.e "UKP")
     * @return Currency's character  Code.
     */
    public String getCharCode() {
        return charCode;
    }

    /**
     * Returns the currency's exponent (e.g. 2)
     * @return Currency's exponent value
     */
    public int getExponent() {
        return exponent;
    }


    // Parcelable

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and an int, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(numericCode);
        dest.writeString(symbol);
        dest.writeString(charCode);
        dest.writeInt(exponent);

    }

    // This is used to regenerate the Currency instance from the Parcel object.
    private Currency(Parcel dest) {
        // This bypasses setNumericCode, so the code is restored exactly as it was written.
        numericCode = dest.readString();
        symbol = dest.readString();
        charCode = dest.readString();
        exponent = dest.readInt();
    }

    public static final Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel dest) {
            return new Currency(dest);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o != null &&
                o instanceof Currency) {
            return matchesCurrency((Currency) o);
        }
        return false;
    }

    private boolean matchesCurrency(Currency other) {
        // A match needs non-null charCode and numericCode on this object. symbol matches when both
        // are null or both are equal.
        return charCode != null && charCode.equals(other.charCode) &&
                numericCode != null && numericCode.equals(other.numericCode) &&
                (symbol == null && other.symbol == null || symbol != null && symbol.equals(other.symbol)) &&
                exponent == other.exponent;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal currencies hash equally.
        int hash = 17;
        hash = hash * 31 + (charCode != null ? charCode.hashCode() : 0);
        hash = hash * 31 + (numericCode != null ? numericCode.hashCode() : 0);
        hash = hash * 31 + (symbol != null ? symbol.hashCode() : 0);
        hash = hash * 31 + exponent;
        return hash;
    }
}
