package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import timber.log.Timber;

/**
 * Receives and unpacks frames, reassembling multi-part messages and handing unsolicited
 * messages to a listener. This class extends {@link Transport}.
 */
class FrameReceiver extends Transport {

    /**
     * Receives every message that onMessage does not consume as the awaited response. Delivery
     * runs on pool threads.
     */
    private ResponseListener listener;

    /**
     * Collects the data bytes of continuation frames until a frame that completes the message
     * arrives. onMessage also stores the awaited response frame here.
     */
    private ArrayList<Integer> pendingBuffer = new ArrayList<>();

    private boolean awaitingResponse;

    private ThreadPoolExecutor executor;

    private Object lock2 = new Object();

    /**
     * Creates an instance of this class.
     *
     * @param io An implementation of {@link TransportPort} for physical frame I/O.
     * @param listener The listener to receive the unpacked messages.
     */
    FrameReceiver(TransportPort io, ResponseListener listener) {
        super(io);
        this.listener = listener;
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    @Override
    ArrayList<Integer> extractMessage(ArrayList<Integer> byteList)
    {
        // A frame that fails verification yields null. A good frame is returned whole, still
        // holding SOH, FCT, LEN and CSUM.
        if (verifyFrame(byteList) == -1)
        {
            return null;
        }
        return byteList;
    }

    @Override
    TransportVerdict classify(ArrayList<Integer> message) {
        // Assumes a frame that passed verifyFrame, so indices 0 to 3 exist and FCT is at index 1.
        int fct = message.get(1);

        //if this is a final packet (fct bits 0 = 0) and pendingBuffer is empty
        if ((fct & 0x01) == 0 && pendingBuffer.isEmpty()) {
            // FCT bit 6 (0x40) marks an unsolicited message. Without it the message is a response.
            TransportVerdict.Type type = ((fct & 0x40) == 0x40)?
                    TransportVerdict.Type.Unsolicited : TransportVerdict.Type.Response;

            // Drops SOH, FCT and LEN (indices 0-2) and the trailing checksum. A 6-entry frame
            // yields subList(3, 5), which is 2 data bytes.
            ArrayList<Integer> payload = new ArrayList<>(message.subList(3, 3 + message.get(2)));

            return new TransportVerdict(type, payload);
        }

        //check if it's the final transmission - if it is then assemble pendingBuffer and create TransportMessage
        //if it's not the final transmission then add message to pendingBuffer and return Discard TransportMessage for the real message
        pendingBuffer.addAll(new ArrayList<>(message.subList(3, 3 + message.get(2))));
        // Any FCT with bit 0 set is held back as Discard. Its data stays in pendingBuffer until a
        // later frame takes the else branch.
        if((fct & 0x01) == 0x01) {
            return new TransportVerdict(TransportVerdict.Type.Discard, message);
        }else {
            TransportVerdict.Type type = ((fct & 0x40) == 0x40)?
                    TransportVerdict.Type.Unsolicited : TransportVerdict.Type.Response;

            ArrayList<Integer> payload = new ArrayList<>(pendingBuffer);

            // A fresh list stops later continuation frames from appending to the payload just
            // returned.
            pendingBuffer = new ArrayList<>();

            return new TransportVerdict(type, payload);
        }

    }

    /**
     * Checks whether an error frame (FCT bit 7 set) is shorter than the data length it declares.
     * @param message the message to check for errors.
     * @return the error to be incorporated into an error response, or null
     * if there is no error.
     */
    @Override
    PaymentDeviceErrorCode errorFor(ArrayList<Integer> message) {
        // Messages of 2 entries or fewer are never reported as errors.
        if (message.size() > 2) {
            int fct = message.get(1);
            if ((fct & 0x80) != 0x80) {
                //Bit 7 must be set for an error
                return null;
            }

            // The low 7 bits of FCT give the declared data length, counted from index 2. FCT 0x83
            // declares 3 bytes, so the message needs at least 5 entries.
            int dataLen = fct & 0x7F;
            int dataPos = 2;
            while (dataLen-- > 0) {
                if (dataPos >= message.size()) {
                    return PaymentDeviceErrorCode.PinPadResponseInvalid;
                }
                ++dataPos;
            }

        }
        return null;
    }

    @Override
    void onMessage(ArrayList<Integer> message) {
        // lock2 guards awaitingResponse and the hand-off. notify wakes a thread waiting on lock2.
        synchronized (lock2) {
            if (awaitingResponse && classify(message).getType() == TransportVerdict.Type.Response) {
                this.pendingBuffer = message;
                this.awaitingResponse = false;
                lock2.notify();
                return;
            }
        }

        // Anything not taken as the awaited response is delivered to the listener asynchronously.
        Timber.i("Unsolicited Response: %s", "");

        PaymentDeviceErrorCode errorCode = errorFor(message);

        // A Vector copy means the task does not share the caller's list.
        DeliveryTask task = new DeliveryTask(new Vector<>(message), errorCode);
        // A cached pool may run several deliveries at once. Listener calls can therefore overlap
        // and need not keep arrival order.
        executor.execute(task);
    }

    private class DeliveryTask implements Runnable {

        private Vector<Integer> byteList;
        private PaymentDeviceErrorCode pde;

        DeliveryTask(Vector<Integer> byteList, PaymentDeviceErrorCode pde) {
            this.byteList = byteList;
            this.pde = pde;
        }

        @Override
        public void run() {

            try {
                listener.onResponse(new ResponseMessage(new ArrayList<>(byteList), pde));
            } catch (Exception exception) {
                Timber.wtf(exception, "Unexpected exception thrown");
                // Precise rethrow compiles here only because just unchecked exceptions can reach
                // this catch. Rethrowing ends this task.
                throw exception;
            }

        }

    }

    /**
     * Verifies integrity of a frame of data. There must be at least 4
     * bytes: the SOH byte, FCT byte, LEN byte and the CSUM byte. The SOH and FCT bytes are examined
     * for correctness and LEN is examined to verify the overall length of the frame. Then the CSUM is
     * checked to make sure the frame is undamaged.
     * @param bytes The frame of data to be verified.
     * @return If successful the length of the data is returned. If the frame of data fails
     * verification then -1 is returned.
     */
    int verifyFrame(ArrayList<Integer> bytes) {

        int byteListLen = bytes.size();

        // The minimum frame is SOH, FCT, LEN and CSUM.
        if (byteListLen < 4) {
            return -1;
        }
        if (bytes.get(0) != 0x01) {
            return -1;
        }
        // Only FCT 0x00, 0x40, 0x01 and 0x41 pass. A frame with bit 7 set never verifies here.
        if (    bytes.get(1) != 0x00 &&
                bytes.get(1) != 0x40 &&
                bytes.get(1) != 0x01 &&
                bytes.get(1) != 0x41) {
            return -1;
        }

        int len = bytes.get(2);
        // LEN must be in the range 1 to 254.
        if (len < 1 || len >= 255) {
            return -1;
        }
        // With LEN 3 the frame needs at least 7 entries. Entries after the checksum are ignored.
        if (byteListLen < 4 + len) {
            return -1;
        }

        // The checksum sits at index LEN+3 and covers indices 0 to LEN+2, SOH included. For 01 00
        // 01 05 the XOR is 05, so CSUM must be 05.
        int off = len + 3;
        int csum = xorChecksum(bytes, off);

        if (csum != bytes.get(off)) {
            return -1;
        }
        return len;
    }

    /**
     * Calculates an XOR based checksum over the leading entries of the specified list of bytes.
     * @param bytes The list of bytes to calculate the checksum for.
     * @param len The number of leading entries to include.
     * @return The calculated checksum.
     */
    int xorChecksum(ArrayList<Integer> bytes, int len) {
        // With len 0 the loop does not run and the result is 0.
        int result = 0x00;
        for (int i = 0; i < len; ++i) {
            result ^= bytes.get(i);
        }
        return result;
    }

}
