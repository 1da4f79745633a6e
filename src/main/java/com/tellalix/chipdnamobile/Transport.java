package com.tellalix.chipdnamobile;

import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * Frames bytes from a TransportPort into messages on a reader thread and sends queued data on a
 * writer thread. sendSync takes the next Response verdict, and everything else goes to onMessage.
 */
abstract class Transport {
    void startWriting() {
        writeThread = new Thread(new WriteThread());
        writeThread.start();
    }

    void startReading() {
        readThread = new Thread(new ReadThread());
        readThread.start();
    }

    class ReadThread implements Runnable {
        public void run() {
            try {
                Timber.i("Running Read Thread");
                //message storage
                ArrayList<Integer> messageData = new ArrayList<>();
                //main Loop
                while (isConnected()) {
                    ArrayList<Integer> packet;
                    //read data
                    try {

                        // A read error keeps the loop running. It ends once isConnected() turns
                        // false after the port closes.
                        packet = port.read();
                    } catch (PortCommsIOException e) {
                        Timber.w(e, "Port Exception");
                        continue;
                    }
                    if (packet == null) {
                        Timber.i("Read Failed");
                        continue;
                    }
                    if (packet.isEmpty()) {
                        Timber.i("Read Failed");
                        continue;
                    }
                    // Bytes accumulate across packets, so a message split over several reads is
                    // assembled before extraction.
                    messageData.addAll(packet);
                    while (!messageData.isEmpty() && isConnected()) {
                        //hand data off to extract message method
                        ArrayList<Integer> msg = extractMessage(messageData);
                        //if message was found do something with it
                        if (msg != null && !msg.isEmpty()) {
                            //check if message is a response to our request (and we are waiting) or if it is an incoming message
                            TransportVerdict verdict = classify(msg);

                            //remove what we read from the buffer and do something with it
                            messageData = new ArrayList<>(messageData.subList(msg.size(), messageData.size()));
                            // The message is taken as a prefix of the buffer: msg.size() bytes
                            // were dropped from the front even when the verdict is Discard.
                            if (verdict.getType() != TransportVerdict.Type.Discard) {
                                // A Response arriving while no sendSync is waiting is handed to
                                // onMessage instead.
                                if (waitingForResponse && verdict.getType() == TransportVerdict.Type.Response) {
                                    synchronized (lock) {
                                        // Set under the lock so the waiter sees the response and
                                        // the cleared flag together.
                                        response = verdict.getData();
                                        waitingForResponse = false;
                                        lock.notifyAll();
                                    }
                                } else {
                                    onMessage(verdict.getData());
                                }
                            }
                        } else {
                            // An incomplete message stays buffered until more bytes arrive.
                            break;
                        }
                    }
                }
                Timber.i("Read Thread exiting.");
            } catch (Exception ex) {
                Timber.wtf(ex);
                throw ex;
            }
        }
    }

    protected static final boolean DEBUG = false;

    class WriteThread implements Runnable {
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Thread.currentThread().setName("Transport - [SynchronousWriteThread]");
                Timber.i("Running Write Thread");
                while (isConnected()) {
                    try {
                        // Blocks until data is queued. The interrupt from close() ends the thread
                        // here.
                        byte[] data = outgoing.take();

                        port.write(data);

                    } catch (PortCommsIOException e) {
                        // A failed write is logged and dropped, not retried.
                        Timber.w(e);
                    }
                }
                Timber.i("Synchronous Write Thread exiting.");

            } catch (InterruptedException e) {
                Timber.w(e);
            } catch (Exception ex) {
                Timber.wtf(ex);
                throw ex;
            }
            Timber.i("Exiting Transport Write");
        }
    }

    //Extracts one complete message from the front of the buffer; null or empty when none is complete yet.
    abstract ArrayList<Integer> extractMessage(ArrayList<Integer> buffer);

    //Override to determine the error if the error concerns the last transaction
    abstract PaymentDeviceErrorCode errorFor(ArrayList<Integer> response);

    private ArrayList<Integer> response;
    private BlockingQueue<byte[]> outgoing;
    private final Object lock = new Object();
    //returns a verdict on the message parsed
    abstract TransportVerdict classify(ArrayList<Integer> msg);
    abstract void onMessage(ArrayList<Integer> msg);
    protected volatile boolean waitingForResponse;

    private Thread writeThread;
    private Thread readThread;
    private static final int MAX_ATTEMPTS = 3;
    private TransportPort port;

    Transport(TransportPort port) {
        this.port = port;
        response = new ArrayList<>();
        outgoing = new LinkedBlockingQueue<>();
    }

    //sends data and waits for a reply up to a timeout
    ResponseMessage sendSync(byte[] data, int timeout) {
        //clear the previous response
        try {
            // lock.wait releases this lock, so the reader thread can store the response meanwhile.
            synchronized (lock) {
                response.clear();
                if (isConnected()) {
                    waitingForResponse = true;
                    //wait up to n*timeout
                    int attempt = 0;
                    // Sends the same data up to MAX_ATTEMPTS times, each waiting up to timeout ms:
                    // timeout 2000 allows about 6 s in all. A timeout of 0 waits until notified.
                    while (waitingForResponse && attempt < MAX_ATTEMPTS && isConnected()) {
                        Timber.i("Host attempt %d: Sending Sync: %s", attempt, listToHex(new ArrayList<>()));
                        outgoing.put(data);
                        lock.wait(timeout);
                        attempt++;
                    }
                    // Clearing the flag sends any late reply to onMessage.
                    waitingForResponse = false;
                }
            }
        } catch (InterruptedException e) {
            Timber.w(e);
            // Clearing the flag sends any late reply to onMessage.
            waitingForResponse = false;
        }
        //timed out or successfully finished
        if (isConnected()) {
            //Look for special errors first

            //return the response
            ArrayList<Integer> result;
            synchronized (lock) {
                result = response;
            }
            PaymentDeviceErrorCode err = errorFor(result);
            // After a timeout this is the list cleared above, so errorFor sees it empty.
            return new ResponseMessage(result, err);
        }
        //we are not connected due to failure
        return new ResponseMessage(null, PaymentDeviceErrorCode.ConnectionFailed);
    }

    //asynchronously sends data
    void sendAsync(byte[] data)  {
        Timber.i("Host: Sending Async: %s", listToHex(new ArrayList<>()));

        try {
            outgoing.put(data);
        } catch (InterruptedException e) {
            Timber.w(e);
        }
    }


    boolean isConnected(){
        return this.port != null && this.port.isOpen();
    }

    String listToHex(ArrayList<Integer> data){
        StringBuilder sb = new StringBuilder();
        for(int b:data){
            // Values 0..255 give two digits each, so 10 becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    String bytesToHex(byte[] data){
        StringBuilder sb = new StringBuilder();
        for(byte b:data){
            // A negative byte prints as its unsigned value, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    void close(){
        Timber.i( "close");
        //stop the writer and reader threads
        if(writeThread != null)
            writeThread.interrupt();
        // readAll ignores interrupts. The reader actually stops when closePort() signals the
        // buffer and the next read throws.
        if(readThread != null)
            readThread.interrupt();
        //cause any waits to wake up
        synchronized (lock){
            // Wakes a sendSync waiter before its timeout.
            lock.notifyAll();
        }
        //close the port
        if(this.port != null) {
            this.port.closePort();
        }
    }
    void open() throws PaymentDeviceException {
        Timber.i("open port comms");
        port.open();
    }
}
