package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Builds the SOAP envelopes of the transaction history web service. Every call goes through its
 * one operation, CallNameValue, which names the call and passes its arguments as name-value pairs;
 * the answer comes back as CallNameValueResult (see XmlResponseParser).
 */
class SoapRequestBuilder {

    static String buildLoginRequest(String terminalId, String secretKey) {
        return build("Login", "TerminalId", terminalId, "TransactionKey", secretKey);
    }

    static String buildSessionResetRequest() {
        return build("SessionReset");
    }

    static String buildTransactionsRequest(String settlementUtc, String transactionUtc) {
        return build("GetTransactions", "SettlementUtc", settlementUtc, "TransactionUtc", transactionUtc);
    }

    static String buildTransactionStatisticsRequest(String startUtc, String endUtc) {
        return build("GetTransactionStatistics", "StartUtc", startUtc, "EndUtc", endUtc);
    }

    static String buildExtendedTransactionRequest(String guid, String onlyGuidsInList) {
        return build("GetExtendedTransaction", "Guid", guid, "OnlyGuidsInList", onlyGuidsInList);
    }

    /**
     * A null value leaves its pair out.
     */
    private static String build(String call, String... nameValues) {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        try {
            writer.writeStartDocument();
            writer.writeStartElement("soap:Envelope");
            writer.writeAttributeString("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
            writer.writeStartElement("soap:Body");
            writer.writeStartElement("CallNameValue");
            writer.writeElementString("Call", call);
            writer.writeStartElement("NameValues");
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                if (nameValues[i + 1] == null) continue;
                writer.writeStartElement("NameValue");
                writer.writeElementString("Name", nameValues[i]);
                writer.writeElementString("Value", nameValues[i + 1]);
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
