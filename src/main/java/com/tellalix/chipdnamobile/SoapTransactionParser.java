/*
 * Turns comma-separated text from a RecordReader into transaction objects by field position. An
 * extended transaction is read from the first record only, while lists of transactions or
 * statistics treat each '|' as a record break and build one object per record. A missing field
 * throws ArrayIndexOutOfBoundsException and a non-numeric value in a numeric position throws
 * NumberFormatException, so one bad record fails the whole list.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class SoapTransactionParser {
    /**
     * Returns null when the input yields no record. Pipes are not converted here, so only the
     * first line-delimited record counts.
     */
    static SOAPExtendedTransaction parseExtendedTransaction(String csv) throws IOException {
        RecordReader recordReader = new RecordReader(new StringReader(csv));
        String[] fields = recordReader.readNext();
        if (fields != null) {
            return toExtendedTransaction(fields);
        }
        return null;
    }

    static List<SOAPTransaction> parseTransactions(String csv) throws IOException {
        List<SOAPTransaction> transactions = new ArrayList<>();

        // Every '|', wherever it appears, becomes a line break before reading.
        String parsableInput = csv.replace("|", "\n");
        RecordReader recordReader = new RecordReader(new StringReader(parsableInput));
        String[] fields;
        while ((fields = recordReader.readNext()) != null) {
            transactions.add(toTransaction(fields));
        }

        return transactions;
    }

    static List<SOAPTransactionStatistics> parseTransactionStatistics(String csv) throws IOException {
        List<SOAPTransactionStatistics> statistics = new ArrayList<>();

        String parsableInput = csv.replace("|", "\n");
        RecordReader recordReader = new RecordReader(new StringReader(parsableInput));
        String[] fields;
        while ((fields = recordReader.readNext()) != null) {
            statistics.add(toTransactionStatistics(fields));
        }

        return statistics;
    }

    /**
     * Example: the fields 1,2,3,abc,4,5,6.5 give ResultID 1, StateID 2, TransactionTypeID 3,
     * "abc", 4, 5 and 6.5.
     */
    private static SOAPTransactionStatistics toTransactionStatistics(String[] fields) {
        return new SOAPTransactionStatistics(
                new ResultID(Integer.parseInt(fields[0])),
                new StateID(Integer.parseInt(fields[1])),
                new TransactionTypeID(Integer.parseInt(fields[2])),
                fields[3],
                Integer.parseInt(fields[4]),
                Integer.parseInt(fields[5]),
                Double.parseDouble(fields[6])
        );
    }

    /**
     * Fields 1 and 6 pass through DateUtils.fileToDisplay; fields past index 6 are ignored.
     */
    private static SOAPTransaction toTransaction(String[] fields) {
        return new SOAPTransaction(
                fields[0],
                DateUtils.fileToDisplay(fields[1]),
                fields[2],
                Integer.parseInt(fields[3]),
                Float.parseFloat(fields[4]),
                fields[5],
                DateUtils.fileToDisplay(fields[6])
        );
    }

    /**
     * Needs at least 18 fields. Fields 15 and 16 are true only for "true" in any case and never
     * throw, unlike the numeric fields.
     */
    private static SOAPExtendedTransaction toExtendedTransaction(String[] fields) {
        return new SOAPExtendedTransaction(
                fields[0],
                DateUtils.fileToDisplay(fields[1]),
                fields[2],
                Integer.parseInt(fields[3]),
                Float.parseFloat(fields[4]),
                fields[5],
                new ResultID(Integer.parseInt(fields[6])),
                new StateID(Integer.parseInt(fields[7])),
                new SettlementStateID(Integer.parseInt(fields[8])),
                fields[9],
                CardSchemeID.fromSchemeId(Integer.parseInt(fields[10])),
                new CardTypeID(Integer.parseInt(fields[11])),
                new TransactionTypeID(Integer.parseInt(fields[12])),
                Integer.parseInt(fields[13]),
                fields[14],
                Boolean.parseBoolean(fields[15]),
                Boolean.parseBoolean(fields[16]),
                DateUtils.fileToDisplay(fields[17])
        );
    }
}
