/*
 * Base for byte transports to the payment device. A subclass's receive path pushes incoming bytes
 * into the shared ReadBuffer through addByte or addBytes. Readers drain that buffer with readAll,
 * which blocks until data is pending, the buffer is closed, or isOpen() turns false. The
 * CommsSettings object is kept as listener so subclasses can report connection changes.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

abstract class TransportPort {
    protected final CommsSettings listener;
    class ReadBuffer {
        protected ArrayList<Integer> bytes;
        private int pendingCount;
        private boolean closed;
        ReadBuffer(){
            bytes = new ArrayList<>();
        }
        //blocks until bytes are pending, the buffer is closed or the port is no longer open
        synchronized ArrayList<Integer> readAll() throws PortCommsIOException {
            // closed is reset on every entry, so close() only ends a wait already in progress; a
            // close made before the call is forgotten.
            closed = false;
            while( isOpen() && !closed && pendingCount == 0) {
                try {
                    // Interrupts are ignored and the loop simply waits again.
                    wait();
                } catch (InterruptedException ex) {
                }
            }

            // A closed port throws even when bytes are still pending.
            if(!isOpen())
            {
                throw new PortCommsIOException();
            }
            if (pendingCount > 0) {
                // Hands out a copy and empties the buffer, so each byte goes to exactly one read;
                // a wake-up from close() with nothing pending returns null.
                ArrayList<Integer> data = (ArrayList<Integer>)bytes.clone();
                bytes.clear();
                pendingCount = 0;
                return data;
            }
            return null;
        }
        synchronized void addByte(int val){
            pendingCount++;
            bytes.add(val);
            notifyAll();
        }
        synchronized void addBytes(byte[] vals, int len){
            pendingCount+=len;
            for(int i=0;i<len;i++){
                // Masks each signed byte into 0..255; for example, (byte)0xF0, which is -16,
                // becomes 240.
                bytes.add(vals[i] & 0xFF);
            }
            notifyAll();
        }
        /**
         * Wakes readers without adding data, so they recheck isOpen(); closePort in UsbTransport
         * calls this.
         */
        synchronized void signal(){
            notifyAll();
        }
        synchronized void close(){
            closed = true;
            notifyAll();
        }
        /**
         * Drops the bytes not yet read and wakes readers, so they recheck isOpen().
         */
        synchronized void clear(){
            bytes.clear();
            pendingCount = 0;
            notifyAll();
        }
    }
    private final ReadBuffer buffer = new ReadBuffer();
    protected ReadBuffer getBuffer(){return buffer;}
    TransportPort(CommsSettings settings) { listener = settings; }
    abstract void write(byte[] data) throws PortCommsIOException;
    abstract void writeRange(byte[] data, int offset, int length) throws PortCommsIOException;
    void markClosed(){
        buffer.close();
    }
    abstract void closePort();
    abstract boolean isOpen();
    void open() throws PaymentDeviceException {};
    abstract ArrayList<Integer> read() throws PortCommsIOException;
}
