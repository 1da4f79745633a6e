/*
 * Defines a base operation type with two nested kinds: a command that collects payload bytes
 * through its append methods and turns them into a frame with toBytes, and an action that records
 * only its action type. A command is built with its type, filled by appending values in the order
 * they should be sent, then serialised. toBytes does not write the command type, so only appended
 * bytes reach the payload.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class Bluepad50Operation {
    static class Bluepad50Command extends Bluepad50Operation {
        enum Bluepad50CommandType {
            StartEMVTransaction,
            ContinueEMVTransaction,
            StartContactlessTransaction,
            Abort,
            GetInformation,
            DisplayText,
            GetDateAndTime,
            SetDateAndTime,
            RetrieveNumber,
            SetLanguage,
            RestartDevice,
            CardStatus,
            KeyboardStatus,
            StartFileLoad,
            WriteFile,
            EndFileLoad,
            KeyStatus,
            OnlinePin
        }

        static final byte protocolVersion = 1;
        private Bluepad50CommandType commandType;
        private BlobAssembler payloadBuffer = new BlobAssembler();

        Bluepad50Command(Bluepad50CommandType commandType) {
            this.commandType = commandType;
        }

        Bluepad50CommandType getCommandType() {
            return this.commandType;
        }

        /**
         * Keeps only the low 8 bits, so 300 becomes 44 and -1 becomes 0xFF.
         */
        void appendInt(int i) {
            appendByte((byte)i);
        }

        /**
         * Elements must be non-null, because a null Integer throws NullPointerException when it is
         * unboxed.
         */
        void appendIntList(ArrayList<Integer> intList) {
            for (Integer i : intList)
                appendInt(i);
        }

        void appendByte(byte b) {
            payloadBuffer.append(b);
        }

        /**
         * A null string appends nothing. Each char is cut to its low byte, so any character above
         * U+00FF loses its high byte.
         */
        void appendString(String s) {
            char[] chars = s != null ? s.toCharArray() : null;

            if (chars != null)
                for (int i = 0; i < chars.length; i++)
                    appendInt(chars[i]);
        }

        /**
         * bytes must be non-null, since its length is read.
         */
        void appendBytes(byte[] bytes) {
            payloadBuffer.append(bytes, 0, bytes.length);
        }

        byte[] toBytes() {
            // header bytes, payload, then a two-byte checksum (high byte first)
            BlobAssembler buffer = new BlobAssembler();
            buffer.append(protocolVersion);
            buffer.append((byte)0);
            buffer.append(payloadBuffer.toByteArray(), 0, payloadBuffer.size());

            // The CRC covers the version byte, the zero byte and the payload, but not itself. With
            // an empty payload the frame is 4 bytes long. payloadBuffer is not cleared, so a later
            // call also includes any bytes appended since.
            int crc = Crc16.calculate(buffer.toByteArray());

            // A crc of 0x1234 is written as 0x12 and then 0x34.
            buffer.append((byte)((crc >> 8) & 0xFF));
            buffer.append((byte)(crc & 0xFF));

            return buffer.toByteArray();
        }
    }

    static class Bluepad50Action extends Bluepad50Operation {
        enum Bluepad50ActionType {
            StartTransaction,
            OnlineAuthorisation,
            OnlineConfirmation,
            OnlineVoid,
            OfflineNotification,
            VoiceReferralNotification,
            MerchantTerminate,
            PinPadTerminate,
            ContactlessConfiguration,
            CloseConnection,
            CheckConfiguration,
            SignatureVerificationCallback,
            VoiceReferralCallback,
            IdVerificationCallback,
            PartialApprovalCallback,
            SignatureCaptureCallback
        }

        private Bluepad50ActionType actionType;

        Bluepad50Action(Bluepad50ActionType actionType) {
            this.actionType = actionType;
        }

        Bluepad50ActionType getActionType() {
            return this.actionType;
        }
    }
}
