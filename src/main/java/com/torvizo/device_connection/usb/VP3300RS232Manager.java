/*
 * Talks to a device over one fixed serial port, behind the same connection interface as the USB
 * manager. Discovery opens the port once and caches its streams. sendCommand frames a command and
 * writes it whole, or in 64-byte chunks when it is longer. read polls the input stream and
 * rebuilds a reply whose length sits in its first chunk. The reading flag is raised around each
 * stream access so close can wait for it to drop, and the synchronized cancel flag lets another
 * thread stop a read or its polls.
 */
package com.torvizo.device_connection.usb;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VP3300RS232Manager implements IDeviceConnectionManagement {

    /**
     * Static, so this count and the tunables below are shared by every instance.
     */
    public static int readCount =0;
    /**
     * Number of 50 ms polls of available() before waiting for a chunk gives up; 6 gives about 300
     * ms per chunk.
     */
    public static int readTries = 6;
    public static int postSendDelay = 300; //time after a send to wait before reading
    public static int preSendDelay = 0; //time to wait before a send before doing it
    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Holds a copy of the last framed command that was sent.
     */
    private final byte[] buffer = new byte[4096];
    /**
     * Raised while a stream is in use; close polls it every 50 ms.
     */
    private boolean reading = false;
    /**
     * Once close sets it, reads and writes skip stream access.
     */
    private boolean _closed = false;
    private boolean cancelFlag = false;

    /**
     * The context is not used; the port path is fixed.
     */
    public VP3300RS232Manager(Context context)
    {

    }

    public boolean close()
    {
        // Set before the wait so that no new stream access starts while close waits for the
        // current one.
        _closed = true;
        //wait for read thread to complete before closing file
        do
        {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while (reading);

        // Streams are dropped together with the port, so connectionStatus reports Disconnected and
        // the next discovery reopens the port.
        if(serialPort != null)
        {
            serialPort.close();
            serialPort = null;
            inputStream = null;
            outputStream = null;
        }
        System.gc();
        return true;
    }

    @Override
    public String connectionStatus() {
        if(serialPort == null) {
            return "Disconnected";
        }
        else {
            return "Connected";
        }
    }

    @Override
    public void disconnect() { }

    @Override
    public boolean discoverDevice(String vendorId, String productId) {

        // The ids are ignored because the serial device is fixed.
        return discoverRS232Device();
    }

    /**
     * Opens the port only when none is open, so repeated calls reuse the same streams; a failure
     * to open leaves the manager disconnected and returns false.
     */
    public boolean discoverRS232Device() {

        if (serialPort == null) {
            try {
                File f = new File("/dev/ttyHSL3");
                // 115200 baud; the third argument is passed through as is.
                serialPort = new SerialPort(f, 115200, 2);
            } catch (SecurityException e) {
                serialPort = null;
                return false;
            } catch (IOException e) {
                serialPort = null;
                return false;
            }
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        }
        return true;

    }

    @Override
    public boolean discoverUSBDevice(int vendorId, int productId)
    {
        return discoverRS232Device();
    }

    @Override
    public synchronized boolean getCancelFlag() { return cancelFlag; }

    @Override
    public boolean isConnected() {
        // True when connectionStatus returns its Connected literal, that is, while a port is open.
        return (connectionStatus() == "Connected");
    }

    @Override
    public boolean isInterfaceEnabled() {
        // False only when the native serial library failed to load.
        return !SerialPort.FAILED_TO_LOAD_LIB;
    }

    /**
     * Polls until a full reply arrives, the timeout passes or the cancel flag is set. Each chunk
     * is 64 bytes, and its lead byte is dropped. Bytes 13 and 14 of the first chunk give a length,
     * and 16 is added to it to get the reply size.
     */
    @Override
    public byte[] read(long timeout) {

        byte[] result = null;
        int totalRead = 0;
        byte[] fullPacket = new byte[4096];

        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        long timePassed;

        // Counted on every call, before any early exit.
        readCount++;

        while (true) {

            // currentTime is refreshed only at the end of a pass, so a pass that starts inside the
            // timeout always runs to completion.
            timePassed = currentTime - startTime;
            if (timePassed > timeout || getCancelFlag()) {
                break;
            }

            // Leaving by break packetRead skips the reset below and keeps totalRead; every other
            // way out of this block reaches the reset.
            packetRead:
            {
                // any failed step below leaves the attempt and discards the packet
                readAttempt:
                if((serialPort != null) && (inputStream!= null)) {

                    // One chunk on the wire: a lead byte plus up to 63 data bytes.
                    byte[] tempBuffer = new byte[64];
                    int readSize = 0;
                    if(!_closed) {

                        // Raised so that close waits until this read is over.
                        reading = true;

                        int available = 0;

                        int sleepCount = 0;
                        // sleep until available
                        try {
                            // Each poll sleeps 50 ms, even when data is already available.
                            while (available == 0 && sleepCount < readTries && !getCancelFlag()) {
                                available = inputStream.available();

                                try {
                                    int sleepInterval = 50;
                                    Thread.sleep(sleepInterval);
                                } catch (InterruptedException e) {
                                }

                                sleepCount++;

                            }

                            // Reaching the poll limit, or a cancel, drops this attempt; the outer
                            // loop tries again until the timeout.
                            if (sleepCount >= readTries || getCancelFlag()) {
                                reading = false;
                                break readAttempt;
                            }

                            // An IOException leaves readSize at 0, so the attempt is dropped
                            // below.
                            readSize = inputStream.read(tempBuffer);

                        } catch (IOException e) {
                        }
                        reading = false;
                    }

                    if (readSize > 0) {
                        // Example: header bytes 0x00 0x0A give 10, so totalRead is 26 and one
                        // chunk is enough. Bytes 0x00 0x64 give 116, which needs 63 bytes from the
                        // first chunk and 53 from the next. Indexes 13 and 14 count the lead byte.
                        totalRead = (((tempBuffer[13] & 0xFF) << 8) | (tempBuffer[14] & 0xFF)) + 16;  // Extracts the full packet len

                        // Check for 1 packet or more
                        if (totalRead <= 63) {
                            // Data starts after the lead byte, at index 1.
                            System.arraycopy(tempBuffer, 1, fullPacket, 0, totalRead);
                        } else {

                            // Copy first packet. (63) bytes are used from first packet
                            System.arraycopy(tempBuffer, 1, fullPacket, 0, 63);
                            int currLoc = 63;

                            // Bytes still needed; with totalRead 116 this is 53, so the middle
                            // loop is skipped.
                            int chunksLeft = totalRead - currLoc;

                            // Each middle chunk carries a full 63 data bytes.
                            while (chunksLeft > 63) {

                                // A cancel ends the middle loop early; the final-chunk wait below
                                // then sees the flag and drops the attempt.
                                if(getCancelFlag()) {
                                    break;
                                }

                                if(_closed) {
                                    break readAttempt;
                                }

                                reading = true;

                                // Copy next full chunk (64)
                                try {
                                    int available = 0;
                                    int sleepCount = 0;
                                    while (available == 0 && sleepCount < readTries && !getCancelFlag()) {
                                        available = inputStream.available();

                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                        }

                                        sleepCount++;
                                    }

                                    if (sleepCount >= readTries || getCancelFlag()) {
                                        reading = false;
                                        break readAttempt;
                                    }

                                    // A middle chunk must arrive whole; a short read drops the
                                    // packet.
                                    if (inputStream.read(tempBuffer) < tempBuffer.length) {
                                        reading = false;
                                        break readAttempt;
                                    }
                                } catch (IOException e) {
                                }
                                reading = false;

                                // Keeps the copy inside the 4096-byte fullPacket.
                                if (currLoc + 63 > fullPacket.length) {
                                    break readAttempt;
                                }
                                System.arraycopy(tempBuffer, 1, fullPacket, currLoc, 63);
                                currLoc += 63;
                                chunksLeft = totalRead - currLoc;

                            }

                            // Get the next chunk, will be small.
                            if(_closed) {
                                break readAttempt;
                            }

                            reading = true;
                            try {
                                int available = 0;
                                int sleepCount = 0;
                                while (available == 0 && sleepCount < readTries && !getCancelFlag()) {
                                    available = inputStream.available();

                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }

                                    sleepCount++;
                                }

                                if (sleepCount >= readTries || getCancelFlag()) {
                                    reading = false;
                                    break readAttempt;
                                }

                                // The final chunk must hold the remaining bytes plus its lead
                                // byte; in the 116 example that is at least 54 bytes.
                                if (inputStream.read(tempBuffer) < totalRead - currLoc + 1) {
                                    reading = false;
                                    break readAttempt;
                                }
                            } catch (IOException e) {
                            }
                            reading = false;

                            // A length above 4096 would overflow fullPacket, so the packet is
                            // dropped.
                            if (totalRead > fullPacket.length) {
                                break readAttempt;
                            }

                            int lastChunkSize = totalRead - currLoc;
                            System.arraycopy(tempBuffer, 1, fullPacket, currLoc, lastChunkSize);
                        }
                        break packetRead;
                    }
                }
                // Reached on every path except break packetRead, including when the port is closed
                // or missing.
                totalRead = 0;
            }

            try
            {
                //small pause in case msg still coming
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A complete packet ends the loop; otherwise pause and poll again.
            if(totalRead > 0) {
                break;
            }

            // pause before going back to beginning of loop
            try
            {
                //give time to check for responses
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            currentTime = System.currentTimeMillis();
        }


        // A single zero byte marks a timeout or a cancel, even when the cancel arrives after a
        // full packet was read.
        if((getCancelFlag()) || (timePassed > timeout)) {
            result = new byte[] {0};
        }
        else {
            if (totalRead > 0) {
                result = new byte[totalRead];
                System.arraycopy(fullPacket, 0, result, 0, totalRead);
            }
        }

        return result;

    }

    /**
     * Waits preSendDelay, clears the cancel flag, frames the command through StringUtils and
     * writes it, then waits postSendDelay before returning. Returns false when no port is open or
     * a write fails; writes skipped after close still return true.
     */
    @Override
    public boolean sendCommand(byte[] command, int timeout) {

        if(serialPort != null) {

            try {
                Thread.sleep(preSendDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            setCancelFlag(false);

            if (command != null) {

                //sending to the RS232 device

                byte[] buff = StringUtils.makeCommand(StringUtils.base16Encode(command));
                // A frame of up to 64 bytes goes out in one write.
                int buff_len = buff.length;
                if(buff_len > 0) {
                    if((serialPort != null) && (outputStream != null)) {
                        if(buff_len > 64)
                        {
                            // A longer frame drops its first byte and splits the rest into 63-byte
                            // chunks, each preceded by a marker: 0x02 on the first chunk, 3 on
                            // middle ones and 0x04 on the last.
                            int chunkSize = 63;
                            int packSize = buff_len - 1; //-1 for prefix
                            // One marker per chunk plus the data. Example: buff_len 130 gives
                            // packSize 129, buffsize 2 + 1 + 129 = 132 and chunksNum 2, so chunks
                            // start at 0, 64 and 128, and the last one holds 3 data bytes.
                            int buffsize = (packSize/chunkSize) + 1 + packSize;
                            int chunksNum = buffsize/64;
                            byte[] newBuffer = new byte[buffsize];
                            for (int i = 0; i < chunksNum+1; i++) {
                                // The last chunk takes what is left, packSize minus i*63 bytes;
                                // when packSize is a multiple of 63 (126, say), it carries only
                                // its marker.
                                if (i == chunksNum) {
                                    //Send End Chunk
                                    newBuffer[i*64]= 0x04;
                                    System.arraycopy(buff, i*chunkSize + 1, newBuffer, i*64 + 1, packSize-i*chunkSize);
                                }
                                else if(i == 0){
                                    //Send first chunk
                                    newBuffer[0] = 0x02;
                                    System.arraycopy(buff, 1, newBuffer, 1, chunkSize);
                                }
                                else
                                {
                                    //send middle chunk
                                    newBuffer[i*64] = 3;
                                    System.arraycopy(buff, i*chunkSize + 1, newBuffer, i*64 + 1, chunkSize);
                                }
                            }
                            int i = 0;

                            while(true) {
                                if (i*64 >= buffsize){
                                    break;
                                }
                                // Splits newBuffer into 64-byte writes; the tail write is shorter,
                                // 4 bytes in the 132 example.
                                byte[] dataPackToSend = new byte[64];
                                if(((i+1)*64) > buffsize){
                                    System.arraycopy(newBuffer,i*64,dataPackToSend,0,buffsize-(i*64));
                                }
                                else{
                                    System.arraycopy(newBuffer,i*64,dataPackToSend,0,64);
                                }

                                i++;

                                if(!_closed) {

                                    // reading is raised for writes as well, so close also waits
                                    // for them.
                                    reading = true;

                                    try {
                                        // i has already been advanced, so i*64 > buffsize picks
                                        // out the partial tail.
                                        if(((i)*64) > buffsize){
                                            outputStream.write(dataPackToSend, 0, buffsize-((i-1)*64));
                                        }
                                        else
                                            outputStream.write(dataPackToSend, 0, 64);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        reading = false;
                                        return false;
                                    }

                                    reading = false;
                                }
                            }
                        }
                        else {

                            if(!_closed) {

                                reading = true;

                                try {
                                    outputStream.write(buff, 0, buff_len);
                                } catch (IOException e) {
                                    reading = false;
                                    return false;
                                }

                                reading = false;
                            }

                        }
                    }
                }

                // Keeps a copy of the last framed command in buffer.
                System.arraycopy(buff, 0, buffer, 0, buff.length);
            }

            try
            {
                //give time to send msgs
                Thread.sleep(postSendDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            return false;
        }

        return true;
    }

    @Override
    public synchronized void setCancelFlag(boolean value) { this.cancelFlag = value; }

    @Override
    public String getConnectionRequest(String requestType) {
        // This link has no connection request or response exchange, so both methods return null.
        return null;
    }

    @Override
    public String getConnectionResponse(String responseType, String initResponse) {
        return null;
    }

}
