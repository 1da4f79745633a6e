package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Represents a Bluetooth payment device.
 */
class BluetoothPaymentDevice extends TransportPort 
{
	private final BluetoothAdapter bluetoothAdapter;
	BluetoothConnectThread connectThread;
	/**
	 * Shared by the connect thread, the stream thread and callers. It is volatile so the read loop
	 * sees a close. Nothing in this class sets it back to false.
	 */
	private volatile boolean closed;
	private volatile BluetoothStreamThread streamThread;
	/**
	 * Limits the insecure-socket fallback to one attempt per device instance.
	 */
	private boolean fallbackAttempted = false;
	/**
	 * Linear back-off: the waits between the 5 attempts are 500, 1000, 1500 and 2000 ms, 5000 ms
	 * in total.
	 */
	private static int retryDelayMs = 500; 
	private static int maxConnectAttempts = 5;
	
	/**
	 * Initializes a new BluetoothPaymentDevice instance
	 * @param deviceName Name of the Bluetooth device to open a connection to (this must exactly match the 
	 * name of an existing paired device, An error will occur if there is no paired device).
	 * @param settings Comms settings
	 * @throws PaymentDeviceException 
	 */
    BluetoothPaymentDevice(String deviceName, CommsSettings settings) throws PaymentDeviceException
    {
    	super(settings);
    	
    	// brief delay before the connection attempt
    	try {
			// An interrupt only cuts this delay short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
    	
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    	if (bluetoothAdapter == null) {
    		throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
    	}
    	else if (!bluetoothAdapter.isEnabled()) {
    		throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
    	}

    	Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices(); 
    	findPairedDevice(devices, deviceName);
    }
    
    protected void findPairedDevice(Set<BluetoothDevice> devices, String deviceName) 
    		throws PaymentDeviceException 
    {
    	boolean found = false;

    	if (!devices.isEmpty()) {
    		for(BluetoothDevice device: devices) {

    			if (device == null || device.getName() == null) {
    				Timber.w("Bluetooth device or device name is null");
        			continue;
    			}
    			// The match is exact and case-sensitive, and the first matching device wins.
    			// Devices with a null name are skipped.
    			if(device.getName().equals(deviceName)) {
    				connectThread = createConnectThread(device);
    				found = true;
    				break;

    			}
    		}
    	}
    	if (!found){
    		throw new PaymentDeviceException(PaymentDeviceErrorCode.DeviceNotPaired);
    	}
    }
    
    /**
     * The returned object has already started its connection thread.
     */
    protected BluetoothConnectThread createConnectThread(BluetoothDevice device) throws PaymentDeviceException {
    	return new BluetoothConnectThread(device);
    }

    /**
     * Thread to open the Bluetooth serial socket
     */
	class BluetoothConnectThread implements Runnable 
	{
		private BluetoothDevice device;
		private BluetoothSocket socket;
		
		BluetoothConnectThread(BluetoothDevice device) throws PaymentDeviceException
		{
			this.device = device;
			createSocket();
			Thread connectThread = new Thread(this);
			connectThread.start();
		}
		
		private void createSocket() throws PaymentDeviceException
		{	
			// default: createRfcommSocketToServiceRecord
			try {
				socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

			}
			catch (IOException e) {

				// Falls back to the insecure socket only once per device.
				if (fallbackAttempted) {
					throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
				}
				else {
					createInsecureSocket();
				}
			}
		}
		
		private void createInsecureSocket() throws PaymentDeviceException
		{	
			// fallback: createInsecureRfcommSocket
			try {
				Method nativeMethod;
				// Set before the reflective call so that a failed lookup still counts as the
				// single fallback.
				fallbackAttempted = true;
				nativeMethod = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
				// Always uses RFCOMM channel 1.
				socket = (BluetoothSocket) nativeMethod.invoke(device, Integer.valueOf(1));
			}
			catch (Exception fallbackException) {
				throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
			}
		}
		
		private void fallbackConnect() throws PaymentDeviceException 
		{
			createInsecureSocket();
			Thread connectThread = new Thread(this);
			// run(), not start(), so the retry loop repeats on the current connect thread.
			connectThread.run();
		}



		@Override
		public void run() 
		{
			try {
					// Cancel discovery before connecting
					bluetoothAdapter.cancelDiscovery();

					// Connect the device through the socket. This will block
					// until it succeeds or throws an exception
					boolean isConnected = false;
					int attempt = 0;
					while (!isConnected && attempt < maxConnectAttempts) {
						try {
							socket.connect();
							isConnected = true;
						}
						catch(IOException e) {
		
							attempt ++;
							if (attempt < maxConnectAttempts) {
								try {
									int delay = retryDelayMs * attempt;
									Timber.i("Bluetooth socket connection failed. Waiting " + delay 
		                					+ "ms before re-attempting connection.");
									Thread.sleep(delay);
								}
								catch (InterruptedException ex) {}
							}
						}
					}
					
					// After the secure socket exhausts its attempts, one pass is made with the
					// insecure socket. Its outcome is reported from that nested run.
					if (!isConnected) {
		                if (!fallbackAttempted) {
		                	try {
		                		socket.close();
		                	} catch (IOException e) {}
		                	try {
		                		fallbackConnect();
		                	}
		                	catch (PaymentDeviceException ex) {
		                		if (listener != null) {
		                            listener.onConnectionChanged(isOpen());
		                		}
		                	}
		                	return;
		                }
						closeSocket();
					}
					
					if (isConnected){
						// attempt counts failures, so success after two failures logs attempt 3.
						Timber.i("Bluetooth socket connected on attempt " + (attempt + 1));
					}
					
					try {
						streamThread = new BluetoothStreamThread(socket);
					}
					catch (IOException e) {
						closeSocket();
					}
	
					if (listener != null) {
                        // Reports true only if the stream thread was created and nothing closed
                        // the port.
                        listener.onConnectionChanged(isOpen());
					}
			} 
			catch (Exception e) {
				Timber.wtf(e);
				// Only unchecked exceptions reach here. They are logged and rethrown, so the
				// thread still terminates.
				throw e;
			}
		}

		private void closeSocket()
		{
			closed = true;
			try {
				this.socket.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Thread that manages reading data from the Bluetooth socket and passing it to the port's data 
	 * buffer
	 */
	private class BluetoothStreamThread implements Runnable 
	{
		private static final int bufferSize = 32768;	// maximum number of bytes written per chunk
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		/**
		 * Initializes a new BluetoothStreamThread instance
		 * @param socket Bluetooth socket to read data from
		 * @throws IOException If an I/O error occurs when obtaining the stream
		 */
		BluetoothStreamThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			new Thread(this).start();
		}

		/**
		 * Main Bluetooth stream thread method
		 */
		@Override
		public void run() {
			try {
				int byteRead;
				while (!closed) {
					try {
						byteRead = inputStream.read();
						
						// End of stream means the remote side disconnected.
						if (byteRead == -1) {
							handleDisconnect();
						}
						else
						{
							getBuffer().addByte(byteRead);
						}
					} 
					catch (IOException e) {
						Timber.w(e, "Socket closed");
						handleDisconnect();
					}
				}
			} 
			catch (Exception e) {
				Timber.wtf(e);
				throw e;
			}
		}

		private void handleDisconnect() {
			// A local close sets closed before the blocked read fails, so the listener hears only
			// of remote disconnects.
			if (closed) {
				return;
			}
			close();
			getBuffer().clear();
			
			if (listener != null) {
				listener.onDisconnected();
			}
		}

		
		/**
		 * Write bytes to the output stream and flush
		 * @param data
		 * @throws BluetoothIOException  If an I/O error occurs while the data is written
		 */
		void write(byte[] data) throws BluetoothIOException {
			writeChunked(data, 0, data.length);
		}

		void writeByte(int value) throws BluetoothIOException {
			try {
				outputStream.write(value);
				outputStream.flush();
			} catch (IOException e) {
				throw new BluetoothIOException();
			}
		}

		/**
		 * Write bytes to the output stream and flush
		 * @param data
		 * @param count The number of bytes to write
		 * @throws BluetoothIOException  If an I/O error occurs while the data is written
		 */
		void write(byte[] data, int count) throws BluetoothIOException {
			writeChunked(data, 0, count);
		}
		
		void writeChunked(byte[] data, int offset, int count) throws BluetoothIOException
		{
			try {
				int writeOffset = 0;
				while (writeOffset < count) {
					// Writes at most 32768 bytes per flush. For example, 70000 bytes go out as
					// 32768, 32768 and 4464.
					int numBytes = bufferSize;
					if (writeOffset + bufferSize > count) {
						numBytes = count - writeOffset;
					}
					outputStream.write(data, writeOffset + offset, numBytes);
					outputStream.flush();
					writeOffset += bufferSize;
				}
			} catch (IOException e) {
				throw new BluetoothIOException();
			}
		}

		/**
		 * Close the Bluetooth socket
		 */
		void close() {
			closed = true;
			try {
				this.socket.close();
			} catch (IOException ex) {}
		}
	}
	    	
    /**
     * Returns true if the port is open
     * @return True if the port is open; otherwise, false
     */
    @Override
    boolean isOpen() {
    	// streamThread is null until a connection succeeds, so a port still connecting reads as
    	// closed.
    	return !closed && streamThread != null;
    }
    
    /**
     * Reads data from the port
     * @return The data read from the port
     * @throws PortCommsIOException Generic Port Comms IO Exception
     */
	@Override
    ArrayList<Integer> read() throws PortCommsIOException {
		return getBuffer().readAll();
    }

    /**
     * Writes data to the port
     * @param data Data to write
     * @throws BluetoothIOException If an I/O error occurs during the write
     */
	@Override
    void write(byte[] data) throws BluetoothIOException {
		// Guards the streamThread dereference while not yet connected or after close.
		if (!isOpen()) {
			throw new BluetoothIOException();
		}
    	streamThread.write(data);
    }
	
	@Override 
	void writeRange(byte[] data, int offset, int length) throws BluetoothIOException
	{
		if (!isOpen()) {
			throw new BluetoothIOException();
		}
		streamThread.writeChunked(data, offset, length);
	}

	/**
	 * Closes the connection and clears the port's data buffer
	 */
	@Override
	void closePort() {
		// connectThread is non-null whenever construction succeeded, because findPairedDevice
		// throws otherwise.
		connectThread.closeSocket();
		if (streamThread != null) {
			streamThread.close();
		}
		getBuffer().clear();
	}
}
