package com.magtek.mobile.android.mtlib;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the card reader SDK's reader object (the device's SDK is served by no registry).
 * Like a reader it answers through the app's Handler; msg.what: 0 connection state, 1 card-data
 * state, 2 swipe card data, 3 device response, 200 transaction status, 201 display message,
 * 203 ARQC, 204 transaction result, 205 EMV command result, 206 extended response.
 *
 * What the reader sees comes from system properties, read when needed (README, "Stand-ins"):
 * mtscra.readers - addresses of the readers switched on and in reach, comma-separated; opening
 * any other address ends Disconnected, an empty one Error.
 * mtscra.cards - card files presented in turn, comma-separated. A card with present=insert is
 * read by the next EMV transaction; one with present=swipe is swiped as soon as a reader is
 * connected, no transaction runs and the last swipe's data has been cleared (clearBuffers), or read
 * by a transaction whose card type takes swipes.
 * A card file holds key=value lines: present, track1, track2, track3 and the chip's EMV tags as
 * TAG=hex value, in card order.
 * The stand-in sends card data in clear (encryption type 00) and takes no host answer: an EMV
 * transaction ends with its ARQC.
 */
public class MTSCRA {

    private static final int STATE = 0, CARD_DATA_STATE = 1, CARD_DATA = 2, DEVICE_RESPONSE = 3,
            TRANSACTION_STATUS = 200, DISPLAY_MESSAGE = 201, ARQC = 203, TRANSACTION_RESULT = 204,
            EMV_COMMAND_RESULT = 205, EXTENDED_RESPONSE = 206;

    /** The mtscra.cards value the card queue was read from, and the next card's place in it. */
    private static String cards = "";
    private static int nextCard;
    /** Reads so far, over all readers: the KSN's counter. */
    private static int reads;

    private final Handler handler;
    private MTConnectionType connectionType;
    private String address = "";
    private boolean connected;
    /** Number of the transaction waiting for a card; 0 when none runs. */
    private int transaction;
    private int transactions;
    private Card swiped;
    private String ksn = "";

    public MTSCRA(Context context, Handler handler) {
        this.handler = handler;
    }

    public void setConnectionType(MTConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address.trim();
    }

    /** A reader in reach connects at once; there is nothing to retry. */
    public void setConnectionRetry(boolean retry) {
    }

    public void openDevice() {
        if (connected) {
            return;
        }
        post(STATE, MTConnectionState.Connecting);
        if (address.isEmpty() || connectionType == null) {
            post(STATE, MTConnectionState.Error);
            return;
        }
        if (!inReach(address)) {
            post(STATE, MTConnectionState.Disconnected);
            return;
        }
        connected = true;
        post(STATE, MTConnectionState.Connected);
        swipeIfPresented();
    }

    public void closeDevice() {
        if (connected) {
            connected = false;
            transaction = 0;
            post(STATE, MTConnectionState.Disconnected);
        }
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    /** Drops the last swipe's data. */
    public void clearBuffers() {
        swiped = null;
    }

    /** Command: hex text of command byte, data length, data. Answered by a device response. */
    public int sendCommandToDevice(String command) {
        if (!connected) {
            return 1;
        }
        byte[] bytes = hex(command);
        boolean valid = bytes != null && bytes.length >= 2 && (bytes[1] & 0xFF) == bytes.length - 2;
        post(DEVICE_RESPONSE, valid ? "0000" : "0100");
        if (valid) {
            swipeIfPresented();
        }
        return 0;
    }

    /** Extended command: hex text of a 2-byte command, 2-byte data length, data. */
    public int sendExtendedCommand(String command) {
        if (!connected) {
            return 1;
        }
        byte[] bytes = hex(command);
        boolean valid = bytes != null && bytes.length >= 4
                && (((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF)) == bytes.length - 4;
        post(EXTENDED_RESPONSE, valid ? "00000000" : "01000000");
        return 0;
    }

    /**
     * Starts an EMV transaction: timeLimit seconds to present a card, cardType bits 01 swipe,
     * 02 chip, 04 contactless; amount and cashBack 6 bytes BCD; currencyCode 2 bytes. The EMV
     * command result tells whether it started.
     */
    public int startTransaction(byte timeLimit, byte cardType, byte option, byte[] amount, byte transactionType,
                                byte[] cashBack, byte[] currencyCode, byte reportingOption) {
        if (!connected) {
            return 1;
        }
        if (transaction != 0) {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x8F});
        } else if ((cardType & 0x07) == 0) {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x85});
        } else if (!isBcd(amount)) {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x87});
        } else if (!isBcd(cashBack)) {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x89});
        } else if (currencyCode == null || currencyCode.length != 2) {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x8A});
        } else {
            post(EMV_COMMAND_RESULT, new byte[]{0x00, 0x00});
            final int number = ++transactions;
            transaction = number;
            post(TRANSACTION_STATUS, new byte[]{0x00, 0x00, 0x01});
            post(DISPLAY_MESSAGE, text((cardType & 0x01) != 0 ? "INSERT OR SWIPE CARD" : "INSERT CARD"));
            Card card = takeCard(cardType);
            if (card != null) {
                read(card);
            } else if (timeLimit != 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (transaction == number) {
                            end((byte) 0x22);
                        }
                    }
                }, (timeLimit & 0xFF) * 1000L);
            }
        }
        return 0;
    }

    /** Ends a transaction that waits for a card; without one the EMV command result says so. */
    public int cancelTransaction() {
        if (transaction != 0) {
            end((byte) 0x10);
        } else {
            post(EMV_COMMAND_RESULT, new byte[]{0x03, (byte) 0x8D});
        }
        return 0;
    }

    public String getTrack1() {
        return swiped == null ? "" : swiped.track1;
    }

    public String getTrack2() {
        return swiped == null ? "" : swiped.track2;
    }

    public String getTrack3() {
        return swiped == null ? "" : swiped.track3;
    }

    public String getTrack1Masked() {
        return swiped == null ? "" : mask(swiped.track1, "%B", '^');
    }

    public String getCardPAN() {
        return swiped == null ? "" : swiped.pan();
    }

    public int getCardPANLength() {
        return getCardPAN().length();
    }

    public String getCardName() {
        if (swiped == null || swiped.track1.split("\\^").length < 3) {
            return "";
        }
        return swiped.track1.split("\\^")[1].trim();
    }

    public String getCardServiceCode() {
        return swiped == null ? "" : swiped.serviceCode();
    }

    /** One digit a track: 0 read, 1 blank. */
    public String getCardStatus() {
        if (swiped == null) {
            return "";
        }
        return (swiped.track1.isEmpty() ? "1" : "0") + (swiped.track2.isEmpty() ? "1" : "0")
                + (swiped.track3.isEmpty() ? "1" : "0");
    }

    /** The card's fingerprint: the first 16 bytes of the SHA-256 of its tracks. */
    public String getMagnePrint() {
        if (swiped == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((swiped.track1 + swiped.track2 + swiped.track3).getBytes(StandardCharsets.US_ASCII));
            return hexText(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two hex digits a track: 00 decoded, 01 blank. */
    public String getTrackDecodeStatus() {
        if (swiped == null) {
            return "";
        }
        return (swiped.track1.isEmpty() ? "01" : "00") + (swiped.track2.isEmpty() ? "01" : "00")
                + (swiped.track3.isEmpty() ? "01" : "00");
    }

    /** The version of this stand-in. */
    public String getSDKVersion() {
        return "stand-in 1.0";
    }

    /** In percent; the stand-in reader is on mains power: 100 while connected, else 0. */
    public long getBatteryLevel() {
        return connected ? 100 : 0;
    }

    public String getMagnePrintStatus() {
        return swiped == null ? "" : "00000000";
    }

    public String getKSN() {
        return swiped == null ? "" : ksn;
    }

    /** The last 7 letters and digits of the reader's address. */
    public String getDeviceSerial() {
        String serial = address.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        serial = "0000000" + serial;
        return serial.substring(serial.length() - 7);
    }

    public String getSessionID() {
        return swiped == null ? "" : String.format(Locale.US, "%016X", reads);
    }

    private void swipeIfPresented() {
        if (!connected || transaction != 0 || swiped != null || !"swipe".equals(peekPresent())) {
            return;
        }
        swiped = takeCard((byte) 0x01);
        ksn = nextKsn();
        final Card card = swiped;
        final String masked = mask(card.track2, ";", '=');
        post(CARD_DATA_STATE, MTCardDataState.DataReady);
        post(CARD_DATA, new IMTCardData() {
            public String getTrack2() {
                return card.track2;
            }

            public String getTrack2Masked() {
                return masked;
            }

            public String getCardServiceCode() {
                return card.serviceCode();
            }
        });
    }

    /** Reads the card for the running transaction and sends its ARQC, which ends the transaction. */
    private void read(Card card) {
        boolean chip = "insert".equals(card.present);
        post(TRANSACTION_STATUS, new byte[]{0x00, 0x00, 0x07});
        post(DISPLAY_MESSAGE, text("PLEASE WAIT"));
        byte[] chipData = new byte[0];
        String track2 = card.track2;
        if (chip) {
            StringBuilder tags = new StringBuilder();
            for (Map.Entry<String, String> tag : card.tags.entrySet()) {
                tags.append(tlv(tag.getKey(), tag.getValue()));
            }
            chipData = hex(tags.toString());
            String equivalent = card.tags.get("57");
            track2 = equivalent == null ? ""
                    : ";" + equivalent.toUpperCase(Locale.US).replace('D', '=').replaceAll("F+$", "") + "?";
        }
        String data = tlv("DFDF25", hexText(getDeviceSerial().getBytes(StandardCharsets.US_ASCII)))
                + tlv("DFDF52", chip ? "05" : "01")
                + tlv("DFDF53", chip ? "00" : "01")
                + tlv("DFDF56", nextKsn())
                + tlv("DFDF57", "00");
        if (!track2.isEmpty()) {
            data += tlv("DFDF4D", hexText(track2.getBytes(StandardCharsets.US_ASCII)));
        }
        if (chipData.length > 0) {
            data += tlv("DFDF59", hexText(chipData)) + tlv("FA", tlv("70", hexText(chipData)));
        }
        byte[] arqc = hex(tlv("F9", data));
        byte[] message = new byte[arqc.length + 2];
        message[0] = (byte) (arqc.length >> 8);
        message[1] = (byte) arqc.length;
        System.arraycopy(arqc, 0, message, 2, arqc.length);
        post(TRANSACTION_STATUS, new byte[]{0x00, 0x00, 0x0D});
        transaction = 0;
        post(ARQC, message);
    }

    /** Ends the transaction waiting for a card with a result code (DFDF1A). */
    private void end(byte result) {
        transaction = 0;
        post(DISPLAY_MESSAGE, text("TRANSACTION TERMINATED"));
        byte[] tlv = hex(tlv("F8", tlv("DFDF1A", String.format(Locale.US, "%02X", result))));
        byte[] message = new byte[tlv.length + 3];
        message[1] = (byte) (tlv.length >> 8);
        message[2] = (byte) tlv.length;
        System.arraycopy(tlv, 0, message, 3, tlv.length);
        post(TRANSACTION_RESULT, message);
    }

    private void post(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    private String nextKsn() {
        reads++;
        return hexText(getDeviceSerial().getBytes(StandardCharsets.US_ASCII))
                + String.format(Locale.US, "%06X", reads & 0x1FFFFF);
    }

    private static boolean inReach(String address) {
        for (String reader : System.getProperty("mtscra.readers", "").split(",")) {
            if (reader.trim().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    private static String[] cardFiles() {
        String value = System.getProperty("mtscra.cards", "").trim();
        if (!value.equals(cards)) {
            cards = value;
            nextCard = 0;
        }
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static String peekPresent() {
        String[] files = cardFiles();
        return nextCard < files.length ? Card.load(files[nextCard].trim()).present : null;
    }

    /** The next card when the card type takes the way it is presented, else null. */
    private static Card takeCard(byte cardType) {
        String present = peekPresent();
        if (("insert".equals(present) && (cardType & 0x02) != 0) || ("swipe".equals(present) && (cardType & 0x01) != 0)) {
            return Card.load(cardFiles()[nextCard++].trim());
        }
        return null;
    }

    /** Masks a track's card number (after start, up to end) but its first 6 and last 4 digits. */
    private static String mask(String track, String start, char end) {
        int from = track.indexOf(start);
        if (from < 0) {
            return track;
        }
        from += start.length();
        int to = track.indexOf(end, from);
        if (to < 0) {
            to = track.indexOf('?', from);
        }
        if (to < 0) {
            to = track.length();
        }
        StringBuilder masked = new StringBuilder(track);
        for (int i = from + 6; i < to - 4; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    private static boolean isBcd(byte[] value) {
        if (value == null || value.length != 6) {
            return false;
        }
        for (byte b : value) {
            if ((b & 0x0F) > 9 || ((b >> 4) & 0x0F) > 9) {
                return false;
            }
        }
        return true;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String len = length < 0x80 ? String.format(Locale.US, "%02X", length)
                : length < 0x100 ? String.format(Locale.US, "81%02X", length) : String.format(Locale.US, "82%04X", length);
        return tag + len + value;
    }

    private static String hexText(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] hex(String text) {
        if (text == null || text.length() % 2 != 0 || !text.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A card file: present, track1-3 and the chip's tags. */
    private static final class Card {
        String present = "insert";
        String track1 = "";
        String track2 = "";
        String track3 = "";
        final Map<String, String> tags = new LinkedHashMap<>();

        static Card load(String file) {
            Card card = new Card();
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (line.trim().startsWith("#") || eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    if (key.equals("present")) {
                        card.present = value;
                    } else if (key.equals("track1")) {
                        card.track1 = value;
                    } else if (key.equals("track2")) {
                        card.track2 = value;
                    } else if (key.equals("track3")) {
                        card.track3 = value;
                    } else if (hex(key) != null && hex(value) != null) {
                        card.tags.put(key.toUpperCase(Locale.US), value.toUpperCase(Locale.US));
                    } else {
                        throw new IllegalArgumentException("card file " + file + ": not a track or TAG=hex value: " + line);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("card file " + file, e);
            }
            return card;
        }

        /** The card number of track 2, else of track 1. */
        String pan() {
            if (track2.startsWith(";")) {
                return track2.substring(1).split("[=?]")[0];
            }
            if (track1.startsWith("%B") && track1.contains("^")) {
                return track1.substring(2, track1.indexOf('^'));
            }
            return "";
        }

        /** The 3 digits after the expiry date (YYMM) of track 2, else of track 1. */
        String serviceCode() {
            int eq = track2.indexOf('=');
            if (eq >= 0 && track2.length() >= eq + 8) {
                return track2.substring(eq + 5, eq + 8);
            }
            String[] fields = track1.split("\\^");
            if (fields.length >= 3 && fields[2].length() >= 7) {
                return fields[2].substring(4, 7);
            }
            return "";
        }
    }
}
