/*
 * Java side of a JNI bridge to a native payment library, which it loads in the constructor before
 * exposing native request methods. It also owns the USB or Bluetooth connection manager built by a
 * factory and fans native responses out to registered listener lists. Transaction, card-data and
 * connection requests pass through the native methods, and their responses are copied to listeners
 * in registration order and returned to the caller. A background poller started by the constructor
 * calls IsConnected once per second, so the shared connectionManagement and connected fields are
 * read from that thread as well as the caller's. Phos app launches and results are delegated to a
 * PhosIntentHandler that receives the Activity, if one is available.
 */
package com.torvizo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torvizo.android.intents.PhosIntentHandler;
import com.torvizo.device_connection.DeviceConnectionManagementFactory;
import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.bluetooth.VP3300BluetoothManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class dsiEMVAndroid {
	/**
	 * Null means no device; set by the ConnectToDevice overloads and EstablishBluetoothConnection,
	 * and set back to null by Disconnect or a failed connection attempt.
	 */
	private IDeviceConnectionManagement connectionManagement;
	/**
	 * Last state reported to connection listeners; only IsConnected changes it, so listeners hear
	 * transitions rather than every poll.
	 */
	private boolean connected = false;
	private final Context context;
	private SAFEventListener safEventListener = null;

	/**
	 * Latest formatted connection response; notifyConnectionResponse writes it and
	 * EstablishBluetoothConnection stores the same value again.
	 */
	private String bluetoothResponse = "";
	private String lastResponse = "";	// Hold the most recent response that was stored in memory
	
	/**
	 * Raw lists are cast to their listener type when notified; duplicates are allowed, so a
	 * listener added twice is called twice.
	 */
	private final ArrayList displayMessageListeners;	// Listeners for changes to the display message
	private final ArrayList processTransactionListeners;	// Listeners for changes to the process transaction
	private final ArrayList collectCardDataListeners;	// Listeners for changes to the collect card data response
	private final ArrayList establishBluetoothListeners;	// Listeners for changes to the Bluetooth connections
	private final ArrayList bluetoothConnectionListeners;	// Listeners for IsConnected

	private final PhosIntentHandler intentHandler;
	/**
	 * 120000 ms is two minutes, passed to every launchIntent call.
	 */
	private static final int PHOS_TIMEOUT_MS = 120000;	// How long a Phos transaction may take
	
	public dsiEMVAndroid(Context context) {
		this.context = context;
		this.displayMessageListeners = new ArrayList();
		this.processTransactionListeners = new ArrayList();
		this.collectCardDataListeners = new ArrayList();
		this.establishBluetoothListeners = new ArrayList();
		this.bluetoothConnectionListeners = new ArrayList();

		// If the library cannot be loaded this throws UnsatisfiedLinkError, so the constructor
		// fails before the poller thread starts.
		System.loadLibrary("dsiEMVAndroid");
		// The poller holds this instance for as long as its endless loop runs, and its first
		// IsConnected call comes after a one-second sleep.
		new ConnectionPoller(this).start();

		// Initialize Phos intent handler.
		intentHandler = new PhosIntentHandler(context);

		// If context is an Activity, set it for intent result receiving.
		if (context instanceof Activity) {
			setActivity((Activity) context);
		}
	}

	/**
	 * Synchronized so adding cannot overlap the iteration over this list inside the synchronized
	 * IsConnected on the poller thread.
	 */
	public synchronized void AddBluetoothConnectionListener(BluetoothConnectionListener listener) {
		this.bluetoothConnectionListeners.add(listener);
	}

	public void AddCollectCardDataResponseListener(ProcessTransactionResponseListener listener) {
		this.collectCardDataListeners.add(listener);
	}

	public void AddDisplayMessageListener(DisplayMessageListener listener) {
		this.displayMessageListeners.add(listener);
	}
	
	public void AddEstablishBluetoothConnectionResponseListener(EstablishBluetoothConnectionResponseListener listener) {
		this.establishBluetoothListeners.add(listener);
	}

	public void AddProcessTransactionResponseListener(ProcessTransactionResponseListener listener) {
		this.processTransactionListeners.add(listener);
	}
	
	/**
	 * The cancel flag is set on the connection before the native cancel is requested; with no
	 * connection only the native cancel runs.
	 */
	public void CancelRequest() {
		// First set the cancel flag on the device connection.
		if (connectionManagement != null) connectionManagement.setCancelFlag(true);
		
		// Next, cancel the transaction.
		CancelAndroidTransaction();
	}
	
	public synchronized void ClearBluetoothConnectionListeners() {
		if (!this.bluetoothConnectionListeners.isEmpty()) {
			this.bluetoothConnectionListeners.clear();
		}
	}

	public void ClearCollectCardDataResponseListeners() {
		if (!this.collectCardDataListeners.isEmpty()) {
			this.collectCardDataListeners.clear();
		}
	}

	public void ClearDisplayMessageListeners() {
		if (!this.displayMessageListeners.isEmpty()) {
			this.displayMessageListeners.clear();
		}
	}
	
	public void ClearEstablishBluetoothConnectionResponseListeners() {
		if (!this.establishBluetoothListeners.isEmpty()) {
			this.establishBluetoothListeners.clear();
		}
	}

	public boolean ClearLineItems() {
		return ClearLineItemsAndroid();
	}
	
	public void ClearProcessTransactionResponseListeners() {
		if (!this.processTransactionListeners.isEmpty()) {
			this.processTransactionListeners.clear();
		}
	}
	
	/**
	 * Listeners receive the UTF-8 round-tripped copy, while the caller gets the raw native
	 * response, also kept in lastResponse.
	 */
	public String CollectCardData(String request) {
		lastResponse = CollectCardDataAndroid(request);
		String malLastResponse = GetEncodedUTF8String(lastResponse);
		
		Iterator i = this.collectCardDataListeners.iterator();
		while (i.hasNext()) {
		    ((ProcessTransactionResponseListener)i.next()).OnProcessTransactionResponseChanged(malLastResponse);
		}
		
		return lastResponse;
	}

	/**
	 * Returns true only when the factory gives a manager, its interface is enabled and the USB
	 * device is found; a failed discovery clears the field, but a disabled interface leaves the
	 * factory's manager stored.
	 */
	public boolean ConnectToDevice(int productId, int vendorId) {
		connectionManagement = new DeviceConnectionManagementFactory().getUsbManagement(vendorId, productId, context);
		
		if (connectionManagement != null && connectionManagement.isInterfaceEnabled()) {
			if (connectionManagement.discoverUSBDevice(vendorId, productId)) return true;
			else {
				connectionManagement = null;
				return false;
			}
		} else return false;
	}
	
    /**
     * The next IsConnected call sees null and, if the device was reported connected, tells
     * listeners false.
     */
    public void Disconnect() {
    	if (connectionManagement != null) {
    		connectionManagement.disconnect();
    		connectionManagement = null;
    	}

    }

	/**
	 * Without a manager it creates one, sends its connection request through the native
	 * transaction call and formats the reply; a raw reply containing "Error" drops the manager and
	 * lets IsConnected report the loss. With an unconnected manager it resends the request without
	 * that cleanup; with a connected one it formats a synthetic "Success". If the factory returns
	 * null, listeners are not notified.
	 */
	public String EstablishBluetoothConnection(String discoverableName) {
		String connectionRequest;
		String response;
		// If there is no connection yet, create one.
		if (connectionManagement == null) {
			
			connectionManagement = new DeviceConnectionManagementFactory().getBluetoothManagement(discoverableName, context);

			if (connectionManagement != null) {
				connectionRequest = connectionManagement.getConnectionRequest(discoverableName);
				response = ProcessAndroidTransaction(connectionRequest);
				bluetoothResponse = notifyConnectionResponse(response, discoverableName);
				
				//If the response is an error, disconnect and set the connection to null.
				if (response.contains("Error")) {
					if (connectionManagement != null) connectionManagement.disconnect();
					connectionManagement = null;
					//Verify and set the bluetoothConnectionFlag.
					IsConnected();
				} 
			} else bluetoothResponse = notifyConnectionResponse("Error", discoverableName);
		} else {
			if (!IsConnected()) {
				connectionRequest = connectionManagement.getConnectionRequest(discoverableName);
				response = ProcessAndroidTransaction(connectionRequest);
				bluetoothResponse = notifyConnectionResponse(response, discoverableName);
			} else bluetoothResponse = notifyConnectionResponse("Success", discoverableName);
		}

		return bluetoothResponse;
	}
	
	protected String GetBluetoothConnectionResponse() {
    	return bluetoothResponse;
    }
	
	protected String GetConnectionStatus() {
		if (connectionManagement != null) return connectionManagement.connectionStatus(); 
		else return "Disconnected";
	}
    
    public String GetDevicesInfo() {
    	return GetAndroidDevicesInfo();
    }
    
	/**
	 * Encoding to UTF-8 and decoding again keeps well-formed text unchanged; a null argument
	 * throws NullPointerException inside the try, so null is returned as is.
	 */
	protected String GetEncodedUTF8String(String unencoded)  {
		try {
			byte[] encoded = unencoded.getBytes("UTF-8");
			return new String(encoded, "UTF-8");
		} catch (Exception e) {
			return unencoded;
		}
	}
	
	public HashMap<String, String> GetPSCSNameValues() {
    	return GetPSCSParameterValues(); 
     }
	
    protected String GetResponse() {
    	return lastResponse;
    }
	
    protected Object GetSAFProcessListener() {
    	return safEventListener;
    }
    
    /**
     * The field is copied to a local so a concurrent Disconnect cannot null it between the check
     * and the call. Example: a poll that finds true after false notifies listeners once with true;
     * later polls that still find true notify no one. Callbacks run under this object's lock, so a
     * listener that adds or clears connection listeners from inside the callback changes the list
     * during iteration and triggers ConcurrentModificationException.
     */
    protected synchronized boolean IsConnected() {
    	IDeviceConnectionManagement manager = connectionManagement;
    	if (manager != null) {
    		boolean current = manager.isConnected();
			if (connected != current) {
	    		// The value has changed...
	    		connected = current;
	    		
	    		// Notify listeners of a change in value...
	    		Iterator i = this.bluetoothConnectionListeners.iterator();
				while (i.hasNext()) {
				    ((BluetoothConnectionListener)i.next()).OnBluetoothConnectionListenerChanged(connected);
				}
	    	}
			// Reached only when a manager exists; with no manager the method falls through and
			// returns false, after announcing false if it was previously true.
			return connected;
    	} else if (connected) {
    		connected = false;
    		
    		Iterator i = this.bluetoothConnectionListeners.iterator();
			while (i.hasNext()) {
			    ((BluetoothConnectionListener)i.next()).OnBluetoothConnectionListenerChanged(connected);
			}
    	}
    	return connected;
    }

	protected boolean IsPhosAppInstalled(String packageName) {
		return intentHandler.isAppInstalled(packageName);
	}

	/**
	 * The Activity is passed only when the constructor received one; otherwise the handler gets
	 * null.
	 */
	protected String LaunchPhosIntent(String packageName, String actionName, String intentDataJSON, int requestCode) {
		// Get the Activity if available.
		Activity activity = null;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		return intentHandler.launchIntent(packageName, actionName, intentDataJSON, PHOS_TIMEOUT_MS, activity);
	}

    /**
     * Same fan-out as CollectCardData but to the transaction listeners; lastResponse is
     * overwritten by either method.
     */
    public String ProcessTransaction(String request) {
		lastResponse = ProcessAndroidTransaction(request);
		String malLastResponse = GetEncodedUTF8String(lastResponse);
		
		Iterator i = this.processTransactionListeners.iterator();
		while (i.hasNext()) {
		    ((ProcessTransactionResponseListener)i.next()).OnProcessTransactionResponseChanged(malLastResponse);
		}
		
		return lastResponse;
    }
    
    /**
     * Without a connection the result is an empty array, which callers cannot tell apart from a
     * read of zero bytes.
     */
    public byte[] ReadResponse(int noOfBytesToRead){
    	if (connectionManagement != null) return connectionManagement.read(noOfBytesToRead);
    	else return "".getBytes();
    }

    public boolean SendCommand(byte[] command, int noOfBytesToRead) {
    	if (connectionManagement != null) return connectionManagement.sendCommand(command, noOfBytesToRead);
    	else return false;
    }
    
    public void SetDeviceId(String deviceIPAddressOrBTName) {
    	SetDeviceIdAndroid(deviceIPAddressOrBTName);
    }

	/**
	 * Display listeners get the round-tripped message in registration order; nothing is stored.
	 */
	protected void SetMessage(String displayMessage) {
		String malDisplayMessage = GetEncodedUTF8String(displayMessage);
		
		// Notify the listeners of the change..
		Iterator i = this.displayMessageListeners.iterator();
		while (i.hasNext()) {
		    ((DisplayMessageListener)i.next()).OnDisplayMessageChanged(malDisplayMessage);
		}
	}

	public void SetSAFEventListener(SAFEventListener listener) {
		safEventListener = listener;
	}

	public boolean WaitForLineItems(String response)
	{
		return WaitForLineItemsAndroid(response);
	}
    
    // JNI methods to forward requests to the dsiEMV service and return a response
	protected native boolean AddLineItemAndroid(String itemName, String itemAmount);
	protected native void CancelAndroidTransaction();
	protected native boolean ClearLineItemsAndroid();
	protected native String CollectCardDataAndroid(String request);
	protected native void DisconnectAndroid();
    protected native String GetAndroidDevicesInfo(); 
    
    protected native HashMap<String, String> GetPSCSParameterValues();
    
	protected String GetMessage() {
		return "";		
	}
    
	protected void LogMessage(String message) {
		// not implemented
	}
	
	protected native String ProcessAndroidTransaction(String request);
    protected native boolean RemoveLineItemAndroid(String itemName, String amount);
    protected native void SetDeviceIdAndroid(String deviceIPAddressOrBTName);
    protected native boolean WaitForLineItemsAndroid(String response);

    /**
     * Set the Activity context for Phos Intent launching.
     * @param activity the current Activity
     */
    public void setActivity(Activity activity) {
        intentHandler.setActivity(activity);
    }

    /**
     * Clear the Activity context.
     */
    public void clearActivity() {
        intentHandler.clearActivity();
    }

    /**
     * Handle the result of a Phos Intent launched via launchIntent.
     * @param requestCode the request code originally passed to launchIntent
     * @param resultCode the result code that the Phos activity set
     * @param data the returned Intent
     */
    @Deprecated
    public void onPhosActivityResult(int requestCode, int resultCode, Intent data) {
        intentHandler.onActivityResult(resultCode, data);
    }

    public boolean AddLineItem(String itemSKU, String itemPrice) {
		// A null price becomes "0" before reaching native code; a null SKU is passed through
		// unchanged.
		if (itemPrice == null) itemPrice = "0";
	    return AddLineItemAndroid(itemSKU, itemPrice);
	}
	
	public boolean RemoveLineItem(String itemSKU, String itemPrice) {
		if (itemPrice == null) itemPrice = "0";
	    return RemoveLineItemAndroid(itemSKU, itemPrice);
	}

	/**
	 * Joins every address of every interface, loopback included, with tabs; for addresses A and B
	 * the result is A, tab, B. Any exception, or an empty interface list, yields "".
	 */
	protected String GetNetworkInterfaces() {
		try {
			List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			if (interfaces.size() > 0)
			{
				StringBuilder sb = new StringBuilder();
				Iterator iter = interfaces.iterator();
				while (iter.hasNext()) { 
					NetworkInterface i = (NetworkInterface)iter.next();
					List addresses = Collections.list(i.getInetAddresses());
					Iterator aiter = addresses.iterator();
					while (aiter.hasNext()) {
						InetAddress ip = (InetAddress)aiter.next();
						// The separator is added only before the second and later addresses, so
						// there is no leading or trailing tab.
						if (sb.length() > 0) sb.append('\t');
						sb.append(ip.getHostAddress());
					}
				}
				return sb.toString();
			}
		} catch (Exception ex) {
		}
		return "";
	}
	
	/**
	 * Stops at the first failed SKU without undoing earlier ones: with three SKUs where the second
	 * fails, the first stays added, the third is never tried and false is returned. An empty list
	 * returns true.
	 */
	public boolean AddLineItem(ArrayList<String> SKUs, String price) {
		if (price == null) price = "0";
		Iterator iter = SKUs.iterator();
		while (iter.hasNext()) {
			String sku = (String)iter.next();
			if (!AddLineItemAndroid(sku, price)) return false;
		}
		return true;
	}
	
	/**
	 * Removal follows the same stop-at-first-failure rule, with no restore of items already
	 * removed.
	 */
	public boolean RemoveLineItem(ArrayList<String> SKUs, String price) {
		if (price == null) price = "0";
		Iterator iter = SKUs.iterator();
		while (iter.hasNext()) {
			String sku = (String)iter.next();
			if (!RemoveLineItemAndroid(sku, price)) return false;
		}
		return true;
	}
	
	/**
	 * Returns true as soon as discovery is requested on an enabled interface, not once a device is
	 * found; the discovery call's outcome is not checked.
	 */
	protected boolean ConnectToDevice(String discoverableName) {
		connectionManagement = new DeviceConnectionManagementFactory().getManager(discoverableName, context);
		
		if (connectionManagement != null && connectionManagement.isInterfaceEnabled()) {
			connectionManagement.discoverDevice(discoverableName, null);
			return true;
		} else return false;
	}

	/**
	 * With a manager, the reply is formatted by it, stored in bluetoothResponse and sent to the
	 * establish-connection listeners. Without one, a static error response is built and nothing is
	 * stored or notified.
	 */
	private String notifyConnectionResponse(String response, String discoverableName){
		if (connectionManagement != null) {
			bluetoothResponse = connectionManagement.getConnectionResponse(response, discoverableName);

			Iterator i = this.establishBluetoothListeners.iterator();
			while (i.hasNext()) {
				((EstablishBluetoothConnectionResponseListener)i.next()).OnEstablishBluetoothConnectionResponseChanged(bluetoothResponse);
			}

			return bluetoothResponse;
		}
		// Without a connection, listeners are not notified.
		return VP3300BluetoothManager.getConnectionResponses("Error", discoverableName);
	}

	

}
