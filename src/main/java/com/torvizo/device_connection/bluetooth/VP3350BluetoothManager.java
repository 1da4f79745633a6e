/*
 * Manages one BLE link to a device and exchanges framed commands over it. discoverDevice either
 * connects directly to a bonded device with the requested name or starts a name-filtered scan,
 * which BleScanCallback turns into a connection. GattCallback then discovers services and enables
 * notifications through setupCharacteristics. sendCommand writes a command in 20-byte pieces,
 * handleIncomingData assembles incoming notifications into complete frames, and read hands those
 * frames to the caller. The frame queue, partial data and responseReceived are shared between the
 * Bluetooth callback thread and callers, and are guarded by lock with wait/notifyAll.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class VP3350BluetoothManager implements IDeviceConnectionManagement
{
  /**
   * Created lazily by getInstance and shared by every caller.
   */
  private static VP3350BluetoothManager instance;
  private final BluetoothAdapter adapter;
  /**
   * Guards pendingChunks, responseQueue, assemblyBuffer and responseReceived; readers wait on it
   * and handleIncomingData notifies it.
   */
  final Object lock = new Object();
  private BluetoothLeScanner leScanner;
  private final Context context;
  private HashMap devicesByName;
  private boolean scanning;
  /**
   * stopScan clears this and discoverDevice recreates it before the next scan.
   */
  private BleScanCallback scanCallback = new BleScanCallback(this);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private HashMap devicesByAddress;
  private final GattCallback gattCallback = new GattCallback(this);
  BluetoothGatt gatt;
  private String statusText = "Disconnected";
  private BluetoothGattCharacteristic writeCharacteristic;
  private static final UUID writeCharUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
  private BluetoothGattCharacteristic notifyCharacteristic;
  static final UUID notifyCharUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
  private static final UUID serviceUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");

  public static int MAXBUFFERSIZE = 20000;
  /**
   * Concatenation of all pending chunks, rebuilt on each chunk; after assembly it holds the
   * unconsumed tail.
   */
  byte[] assemblyBuffer;
  /**
   * Volatile because sendCommand polls it without holding the lock.
   */
  volatile boolean writing = false;
  /**
   * When set, the next wait step in either read clears it and sends a cancel command to the
   * device.
   */
  public boolean cancelFlag = false;
  public boolean characteristicChanged = false;
  /**
   * Received bytes that do not yet form a complete frame; after each assembly it holds at most one
   * entry, the leftover.
   */
  private final ArrayList pendingChunks = new ArrayList();
  /**
   * Complete frames in arrival order; read removes from the front, and sendCommand empties it
   * before each write.
   */
  private final ArrayList responseQueue = new ArrayList();
  /**
   * Set together with notifyAll when a frame is extracted, so wait loops can stop early; the
   * consumer clears it.
   */
  private boolean responseReceived = false;

  private VP3350BluetoothManager(Context context) {
    BluetoothStateReceiver receiver = new BluetoothStateReceiver(this);
    this.context = context;
    BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService("bluetooth");
      this.adapter = bluetoothManager.getAdapter();
    boolean hasBle = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
      IntentFilter filter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
    filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    // The STATE_CHANGED action is added only when the adapter is missing or disabled, or the BLE
    // feature is absent; the pairing and bond-state actions are always registered.
    if (this.adapter == null || !this.adapter.isEnabled() || !hasBle) {
        new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    }

    context.registerReceiver(receiver, filter);
  }

  public static VP3350BluetoothManager getInstance(Context context) {
    // Only the first caller's Context is kept; later calls return the existing instance and ignore
    // their argument.
    if (instance == null) {
      instance = new VP3350BluetoothManager(context);
      }

     return instance;
  }

  /**
   * Called from onScanResult and by the 60-second timer posted in discoverDevice. The platform
   * scan is stopped only while scanning with a usable adapter and scanner, but the callback and
   * flag are reset in every case, so discoverDevice can start again.
   */
  final void stopScan()
  {
    if (this.scanning && this.adapter != null && this.adapter.isEnabled() && this.leScanner != null) {
      this.leScanner.stopScan(this.scanCallback);
      if (!this.devicesByAddress.isEmpty()) {
        for (String addr : (Set<String>)this.devicesByAddress.keySet()) {
        }
      }
    }
    this.scanCallback = null;
    this.scanning = false;
  }

  /**
   * Caches the service's write and notify characteristics, enables notifications locally, and
   * writes the enable value to the notify characteristic's descriptor with the fixed UUID.
   * CONNECTED is requested only when that write is accepted for sending; a missing service or
   * descriptor leaves the status unchanged.
   */
  static void setupCharacteristics(VP3350BluetoothManager manager, BluetoothGatt gatt) {
    BluetoothGattService service = gatt.getService(serviceUuid);
    if (service != null)  {
      manager.writeCharacteristic = service.getCharacteristic(writeCharUuid);
      manager.notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
      gatt.setCharacteristicNotification(manager.notifyCharacteristic, true);
      BluetoothGattDescriptor descriptor = manager.notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
      if (descriptor != null)  {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (gatt.writeDescriptor(descriptor)) {
          manager.setConnectionStatus(ConnectionState.CONNECTED);
           }
         }
      }
    }

  /**
   * Any previous connection is closed first, so only one gatt is open. connectGatt uses
   * autoConnect true, and discoverServices is requested at once and again by GattCallback when the
   * link reports connected.
   */
  static void connectToDevice(VP3350BluetoothManager manager, BluetoothDevice device) {
    if (manager.gatt != null) {
      manager.gatt.disconnect();
      manager.gatt.close();
      manager.gatt = null;
      }

     manager.gatt = device.connectGatt(manager.context, true, manager.gattCallback);
     manager.gatt.discoverServices();
  }

   // Collects notification chunks and splits them into complete frames (header byte 86, 16 bytes framing plus the length in bytes 12-13)
   static void handleIncomingData(VP3350BluetoothManager manager, byte[] data) {
    Object lock = manager.lock;
    if (manager.pendingChunks != null) {
      synchronized(lock) {
       manager.pendingChunks.add(data);

       int i = 0;
       int totalCount = 0;
       for(i = 0; i < manager.pendingChunks.size(); i++) {
       totalCount += ((byte[]) manager.pendingChunks.get(i)).length;
       }

       manager.assemblyBuffer = new byte[totalCount];
       int position = 0;
       for (i = 0; i < manager.pendingChunks.size(); i++) {
         System.arraycopy(manager.pendingChunks.get(i), 0, manager.assemblyBuffer, (position), ((byte[]) manager.pendingChunks.get(i)).length);
         position += ((byte[]) manager.pendingChunks.get(i)).length;
       }

       boolean extracted = false;
       // At least 14 bytes are needed before the big-endian length in bytes 12-13 can be read.
       // Example: 20 and then 20 bytes arrive, with bytes 12-13 equal to 0x00 0x10, so dataLength
       // is 16 and fullLength is 32; with 40 bytes buffered, one 32-byte frame is queued and 8
       // bytes remain.
       while (totalCount >= 14 && manager.assemblyBuffer[0] == 86) {
          int dataLength = ((manager.assemblyBuffer[12] & 0xFF) << 8) | (manager.assemblyBuffer[13] & 0xFF);
          int fullLength = dataLength + 16;
          Log.d("Bluetooth Manager", "thread id: "+android.os.Process.myTid()+"## totalCount = " + totalCount + " , frameLen = " + fullLength);
          // An incomplete frame leaves the whole buffer in place for the next chunk to extend.
          if (totalCount < fullLength) break;

          byte[] frame = new byte[fullLength];
          System.arraycopy(manager.assemblyBuffer, 0, frame, 0, fullLength);
          manager.responseQueue.add(frame);
          totalCount -= fullLength;

          // The remainder becomes the new buffer, so the next pass looks for a frame at offset 0;
          // when nothing remains, the old buffer is kept but is not put back into pendingChunks
          // below.
          if (totalCount > 0) {
            byte[] remaining = new byte[totalCount];
            System.arraycopy(manager.assemblyBuffer, fullLength, remaining, 0, totalCount);
             manager.assemblyBuffer = remaining;

          } else {
            totalCount = 0;
          }
          extracted = true;
        }

        // Replacing the list with the single leftover means the next call builds on it, not on
        // chunks already consumed.
        manager.pendingChunks.clear();
        if (totalCount > 0) {
          manager.pendingChunks.add(manager.assemblyBuffer);
        }

        if (extracted) {
        Log.d("Bluetooth Manager", "## ---notifyAll-----## Frames extracted: "+ manager.responseQueue.size());
          manager.responseReceived = true;
          // Wakes read or sendCommand, which test responseReceived once their wait returns.
          manager.lock.notifyAll();
        } else {
          // Leftover bytes that do not start with 86 are never split into frames; they stay
          // pending until sendCommand clears them.
          if (totalCount > 0) {
            byte[] buffer = (manager.assemblyBuffer);
             if (buffer[0] != 86) {
               manager.characteristicChanged = false;
            }
          }
        }
      }
    }
  }

  /**
   * Sends data as writes of at most 20 bytes. For example, 45 bytes give chunks 2 plus 1 for the
   * remainder, sent as 20, 20 and 5 bytes. Each piece gets up to 3 tries with 150 ms between
   * failures; a piece that fails all of them returns false, and each accepted piece is followed by
   * a 50 ms pause. Empty data writes nothing and returns true.
   */
  private boolean writeBytes(byte[] data)
   {
    if (data == null)
       return false;
    if (gatt == null)
        return false;
    try {
       if (writeCharacteristic == null)
          return false;
        int total = data.length;
       int chunks = total/ 20, remainder = total% 20;
       if (remainder > 0)  chunks++;
       else if (remainder == 0 && total == 20) chunks = 1;
       for(int i=0; i< chunks; i++) {
         int len = (i== chunks -1 && remainder > 0) ? remainder : 20;
          byte[] tmpData = new byte[len];
         System.arraycopy(data, i* 20,tmpData,0,len);
        writeCharacteristic.setValue(tmpData);

          boolean status = false;
          for(int j=0; j<3; j++)  {
             status = gatt.writeCharacteristic(writeCharacteristic);
             if (status) break;
             try   {
                Thread.sleep(150L);
             }catch (InterruptedException ie)   {
                   ie.printStackTrace();
             }
          }
          if (!status)
             return false;

          try  {
            Thread.sleep(50);
          }catch (InterruptedException ie) {
              ie.printStackTrace();
          }
          Log.d("Bluetooth Manager", "write TXchar - status="+status);
        }
         return true;
      }catch (Exception ex) {
         return false;
     }
   }

  @Override
  public String connectionStatus() {
    return statusText;
  }

  @Override
  public void disconnect() {
       // The status is set first, so listeners see DISCONNECTED even when no gatt exists.
       setConnectionStatus(ConnectionState.DISCONNECTED);
       if (this.gatt != null)  {
        this.gatt.disconnect();
        this.gatt.close();
        this.gatt = null;
        }
    }

  @Override
  public boolean discoverDevice(String devName, String devArg) {
        Object filter = this;
        if (scanning)
           return false;
         devicesByAddress = new HashMap();
         devicesByName = new HashMap();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice dev : pairedDevices) {
            if (dev.getName() != null && dev.getName().equals(devName)) {
                Log.d("Bluetooth Manager", "Device found in paired devices");
                devicesByAddress.put(dev.getAddress(), dev);
                devicesByName.put(devName, dev);
                if (gatt != null)  {
                  gatt.disconnect();
                  gatt.close();
                  gatt = null;
                }
                gatt = dev.connectGatt(context, true, gattCallback);
                gatt.discoverServices();
                try  {
                    Method method = dev.getClass().getMethod("isConnected");
                    return (Boolean)method.invoke(dev);
                }catch (Exception ex)  {
                    Log.e("Bluetooth Manager", "Error: "+ex.getMessage());
                    return false;
                }
            }
        }

        List<ScanFilter> scanFilters = new ArrayList<>();
        // The second setScanMode call replaces the first, so the scan uses mode 2.
        ScanSettings settings = (new ScanSettings.Builder()).setScanMode(1).setScanMode(2).build();
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null)
            return false;
        scanFilters.add(new ScanFilter.Builder().setDeviceName(devName).build());

        // stopScan nulls scanCallback, so each scan after the first gets a fresh one.
        if (scanCallback == null)
            scanCallback = new BleScanCallback((VP3350BluetoothManager)filter);
        leScanner.startScan(scanFilters, settings, scanCallback);
        scanning = true;

        Runnable task = this::stopScan;
        // Removing every pending message first leaves a single stop timer, belonging to the latest
        // scan.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, 60 * 1000L);
        return true;
    }

  @Override
  public boolean discoverUSBDevice(int vendorID, int productID) {
    return false;
  }

  @Override
  public boolean getCancelFlag() {
    return cancelFlag;
  }

  @Override
  public String getConnectionRequest(String devName)  {
        String strRequest = "<?xml version=\"1.0\"?>\n" +
                "<TStream>\n" +
                "\t<Admin>\n" +
                "<HostOrIP>Validation</HostOrIP><IpPort>9000</IpPort><MerchantID>Validation</MerchantID><UserTrace>Validation</UserTrace><POSPackageID>Validation</POSPackageID><ComPort>1</ComPort><SequenceNo>0010010010</SequenceNo><DisplayTextHandle>00190510</DisplayTextHandle>" +
                "\t\t<TranCode>BluetoothDeviceKeepalive</TranCode>\n" +
                "\t\t<SecureDevice>EMV_VP3350_TORVIZO</SecureDevice>\n" +
                "\t\t<BluetoothDeviceName>"+devName+"</BluetoothDeviceName>\n" +
                "\t</Admin>\n" +
                "</TStream>";
    return strRequest;
   }

   public static String getConnectionResponses(String strResponse, String devName) {
    // Any response containing the text Error anywhere yields the error stream, and every other
    // response yields the success stream; strResponse must not be null because contains is called
    // on it.
    String strResp = (strResponse.contains("Error"))
      ? ("<RStream>\n" +
       "<CmdResponse>\n" +
       "<ResponseOrigin>Client</ResponseOrigin>\n" +
       "<DSIXReturnCode>003406 </DSIXReturnCode>\n" +
       "<CmdStatus>Error</CmdStatus>\n" +
       "<TextResponse>COULD NOT CONNECT TO DEVICE - "+devName+"</TextResponse>\n" +
       "</CmdResponse>\n" +
       "</RStream>")
      : ("<RStream>\n" +
       "<CmdResponse>\n" +
       "<ResponseOrigin>Client</ResponseOrigin>\n" +
       "<DSIXReturnCode>000000</DSIXReturnCode>\n" +
       "<CmdStatus>Success</CmdStatus>\n" +
       "<TextResponse>CONNECTED TO DEVICE - "+devName+"</TextResponse>\n" +
       "</CmdResponse>\n" +
       "</RStream>");
     return strResp;
   }

  @Override
  public String getConnectionResponse(String strResponse, String devName) {
    return getConnectionResponses(strResponse,devName);
  }

  public ChangeListener getListener() {return listener;  }

    public boolean isCancelFlag() {
        return cancelFlag;
    }

    @Override
    public boolean isConnected() {
        // True only when the label last accepted by setConnectionStatus equals "Connected";
        // statusText starts as "Disconnected".
        return statusText.equals("Connected");
    }

    @Override
    public boolean isInterfaceEnabled()  {
        return adapter != null && adapter.isEnabled();
   }

  /**
   * Returns the number of bytes copied, or 0 on timeout or interrupt. A queued frame is returned
   * at once. Otherwise the wait runs in 20 ms steps, ceil(timeout/20) of them and at least one:
   * 1000 ms gives 50 steps, 45 ms gives 3, and 0 gives 1. lock.wait releases the lock, which lets
   * handleIncomingData queue frames and notify.
   */
  public int read(byte[] responseBuffer, long timeout)  {
       synchronized (lock)  {
         try {
            if (responseQueue.size()> 0) {
               responseReceived = false;
               byte[] frame = (byte[]) responseQueue.remove(0);
                 return copyFrame(frame, responseBuffer);
           }

          // Wait in 20 ms steps until a frame is assembled or the timeout runs out
          long timeStep = 20; // ms
          long maxSteps = timeout / timeStep + (timeout % timeStep != 0 ? 1 : 0);
          if (maxSteps < 1) maxSteps = 1;

          for (long step = 0; step < maxSteps; step++)  {
            if (cancelFlag) {
               cancelFlag = false;
               // The flag is cleared before the write, so one setCancelFlag(true) sends the cancel
               // once, from inside the lock.
               byte[] cancelCmd = BluetoothUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]);
                writeBytes(cancelCmd);
            }

            lock.wait(timeStep);

            if (responseReceived)  {
              responseReceived = false;
              break;
            }
         }

         if (responseQueue.size()<=0) {
            Log.i("Bluetooth Manager", "## No Resp ");
            return 0;
         }

           byte[] frame = (byte[]) responseQueue.remove(0);
           return copyFrame(frame, responseBuffer);
      }catch (InterruptedException e) {
           return 0;
        }
     }
  }

  private static int copyFrame(byte[] frame, byte[] responseBuffer) {
    // Copies only what fits: a 40-byte frame into a 32-byte buffer returns 32, and the rest is
    // lost because the frame was already removed from the queue.
    int length = Math.min(frame.length, responseBuffer.length);
    System.arraycopy(frame, 0, responseBuffer, 0, length);
    return length;
  }

  @Override
  public byte[] read(long timeout)  {
    synchronized (lock) {
       try  {
         if (responseQueue.size()> 0)  {
           responseReceived = false;
           byte[] frame = (byte[]) responseQueue.remove(0);
           Log.i("Bluetooth Manager", "## Resp (queued) = "+ StringUtils.getHexStringFromBytes(frame) );
           Log.i("Bluetooth Manager", "## Resp in Ascii = "+ StringUtils.getAsciiFromByte(frame) );
           return frame;
         }

          // Wait in 20 ms steps until a frame is assembled or the timeout runs out
          long timeStep = 20; // ms
          long maxSteps = timeout / timeStep + (timeout % timeStep != 0 ? 1 : 0);
          if (maxSteps < 1) maxSteps = 1;
          for (long step = 0; step < maxSteps; step++) {
            if (cancelFlag) {
               cancelFlag = false;
               byte[] cancelCmd = BluetoothUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]);
               writeBytes(cancelCmd);
            }

            lock.wait(timeStep);

            if (responseReceived) {
              responseReceived = false;
              break;
            }
         }
          if (responseQueue.size() <= 0)  {
            Log.i("Bluetooth Manager", "## No Resp ");
            return "".getBytes();
          }
           Log.i("Bluetooth Manager", "## Resp = "+ StringUtils.getHexStringFromBytes((byte[]) responseQueue.get(0)) );
           Log.i("Bluetooth Manager", "## Resp in Ascii = "+ StringUtils.getAsciiFromByte((byte[]) responseQueue.get(0)) );
           return (byte[]) responseQueue.remove(0);
        }catch (InterruptedException e) {
           e.printStackTrace();
           return "".getBytes();
        }
    }
  }

  @Override
  public boolean sendCommand(byte[] data, int timeout)  {
      if (!isConnected()) return false;
      while (writing) {
          try { Thread.sleep(100);}
          catch (InterruptedException e)  {
            e.printStackTrace();
          }
      }
      Log.i("**send command**", StringUtils.base16Encode(data));
      synchronized (lock) {
        pendingChunks.clear();
        responseQueue.clear();
        assemblyBuffer = null;
        responseReceived = false;
      }
      // A cancel requested before sending is discarded here.
      cancelFlag = false;
      boolean status = writeBytes(data);
      if (!status) return false;
      synchronized (lock) {
         long timeStep = 20; // ms
        long maxSteps = timeout / timeStep + (timeout % timeStep != 0 ? 1 : 0);
        if (maxSteps < 1) maxSteps = 1;

        for (long step = 0; step < maxSteps; step++) {
          try {
            lock.wait(timeStep);
          } catch (InterruptedException e) {
              e.printStackTrace();
              return false;
          }

          if (responseReceived)  break;
        }
      }
      return true;
   }

  @Override
public void setCancelFlag(boolean cancelFlag)  {
    this.cancelFlag = cancelFlag;
  }

  public void setConnectionStatus(ConnectionState connectionState)  {
    // DISCONNECTED is always applied. Any other state is applied only while a gatt exists and its
    // device's bond state is 12; otherwise the call does nothing and the listener is not told.
    // Each applied call notifies the listener, even if the label did not change.
    if (connectionState == ConnectionState.DISCONNECTED)  {
      this.statusText = connectionState.label;
      if (this.listener != null) this.listener.onChange();
      return;
     }
    if (this.gatt != null && this.gatt.getDevice().getBondState() == 12)  {
      this.statusText = connectionState.label;
      if (this.listener != null) this.listener.onChange();
      }
     }

  public void setListener(ChangeListener listener)  {
    this.listener = listener;
  }

  /**
   * Called on whatever thread calls setConnectionStatus, which includes the thread GattCallback
   * runs on.
   */
  private ChangeListener listener;

  public interface ChangeListener  {
    void onChange();
  }
}
