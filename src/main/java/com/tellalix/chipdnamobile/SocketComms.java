/*
 * Socket-based transport port run by three threads. A writer drains sendQueue to the socket
 * output, a reader pushes each chunk of up to 4096 bytes into receiveQueue, and a dispatcher moves
 * those chunks into getBuffer(), which read() drains. A subclass sets socket and then calls
 * startStreams, which starts the threads and blocks until the reader is running or the port
 * closes. closePort and I/O errors share the closed flag, and closePort wakes blocked threads with
 * zero-length arrays.
 */
package com.tellalix.chipdnamobile;

import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

abstract class SocketComms extends TransportPort {

	protected Socket socket;
	/**
	 * Set by closePort and checked by every worker thread, hence volatile.
	 */
	private volatile boolean closed;
	private Thread readerThread;
	private Thread dataThread;
	private Thread writerThread;
	private LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
	private LinkedBlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>();

	private final Object lock = new Object();
	/**
	 * Set by the reader under lock once it begins reading; startThreads waits on lock until it is
	 * set.
	 */
	private volatile boolean ready = false;
	
	SocketComms(CommsSettings settings) {
		super(settings);
	}

	protected void startStreams() throws IOException {
		closed = false;
		startWriter();
		startThreads();
		
		// Reports false when the wait ended because the port closed before the reader signalled.
		if(ready)
			listener.onConnectionChanged(isOpen());
		else
			listener.onConnectionChanged(false);
	}

	private void startThreads() throws IOException {
		receiveQueue.clear();
		// Cleared before the reader starts, so its first signal can't be lost.
		ready = false;

		dataThread = new Thread(new DispatchTask());
		readerThread = new Thread(new ReaderTask(socket.getInputStream()));
		dataThread.start();
		readerThread.start();
		
		synchronized(lock) {
			while (!ready) {
				try {
					// An interrupt does not end the wait; only ready or closed does.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(closed)
					break;
			}
		}
	}

	private void startWriter() throws IOException {
		sendQueue.clear();
		writerThread = new Thread(new WriterTask(socket.getOutputStream()));
		writerThread.start();
	}

	@Override
	void closePort() {
		closed = true;
		synchronized (lock) {
			// Wakes startThreads if it is still waiting for the reader.
			lock.notifyAll();
		}

		try {
			if (socket != null) {
				if (!socket.isInputShutdown())
					socket.shutdownInput();
				if (!socket.isOutputShutdown())
					socket.shutdownOutput();
				socket.close();
			}

			if(dataThread != null) {
				receiveQueue.clear();
				// A zero-length chunk tells the dispatcher to stop; the reader never queues one,
				// because read returns at least one byte or -1.
				receiveQueue.add(new byte[0]);
			}
			
			if (sendQueue != null) {
				sendQueue.clear();
				// Unblocks the writer's take so it can see closed and leave.
				sendQueue.add(new byte[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		getBuffer().clear();
	}

	private class WriterTask implements Runnable {
		private final OutputStream output;

		WriterTask(OutputStream output) {
			this.output = output;
		}

		public void run() {
			try {
				Thread.currentThread().setName("SocketComms - Writer");
				while (isOpen()) {
					try {
						byte[] transmitData = sendQueue.take();

						// Checking closed after take keeps the zero-length shutdown array from
						// being written to the socket.
						if (closed)
							break;

						output.write(transmitData);
						output.flush();
					} catch (IOException | InterruptedException e) {
						onIoError();
						e.printStackTrace();
					}
				}
				if (output != null)
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			} catch (Exception e) {
				Timber.wtf(e);
				throw e;
			}
		}
	}

	private class DispatchTask implements Runnable {
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Thread.currentThread().setName("SocketComms - [ReadDataTransferThread]");
				while (true) {
					try {
						byte[] data = receiveQueue.take();
						if (data.length == 0)
							break;

						getBuffer().addBytes(data, data.length);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				Timber.wtf(e);
				throw e;
			}
		}
	}

	private class ReaderTask implements Runnable {
		final private static int BUFFER_SIZE = 4096;
		private final InputStream input;

		ReaderTask(InputStream input) {
			this.input = input;
		}

		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Thread.currentThread().setName("SocketComms - Reader");

				while (isOpen()) {
					try {
						synchronized (lock) {
							if (!ready) {
								ready = true;
								lock.notifyAll();
							}
						}
						byte[] buffer = new byte[BUFFER_SIZE];
						// Blocks until data arrives; at end of stream (-1) onIoError closes the
						// port, and the loop ends because isOpen is then false.
						int count = input.read(buffer);
						if (count == -1) {
							onIoError();
							continue;
						}
						// Only the bytes read are queued; a 10-byte read queues a 10-byte copy of
						// the 4096-byte buffer.
						receiveQueue.put(Arrays.copyOf(buffer, count));
					} catch (IOException | InterruptedException e) {
						onIoError();
						e.printStackTrace();
					}
				}
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			} catch (Exception e) {
				Timber.wtf(e);
				throw e;
			}
		}

	}

	@Override
	ArrayList<Integer> read() throws PortCommsIOException {
		return getBuffer().readAll();
	}

	@Override
	boolean isOpen() {
		// Every worker loop ends once any of these checks fails.
		if (!closed && (socket != null) && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()
				&& !socket.isOutputShutdown())
			return true;
		return false;
	}

	private void onIoError() {
		Thread.dumpStack();

		// Once the port is closed, later errors from other threads do nothing and onDisconnected
		// is not repeated.
		if (!closed) {
			closePort();

			if (listener != null)
				listener.onDisconnected();
		}
	}

	@Override
	void write(byte[] data) throws PortCommsIOException {
		try {
			// The array is queued by reference and written later by the writer thread, so the
			// caller must not change it after this call.
			sendQueue.put(data);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new PortCommsIOException();
		}
	}

	@Override
	void writeRange(byte[] data, int offset, int length) throws PortCommsIOException {
		// Copies the slice into its own array because the writer sends whole arrays; offset 2 and
		// length 3 of {a,b,c,d,e} queue {c,d,e}.
		final ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(data, offset, length);
		write(buffer.array());
	}
}
