package cyvivel.plugins.torvizo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvizo.android.dsiEMVAndroid;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single shared wrapper around dsiEMVAndroid. SDK calls run on a small background pool, and
 * callbacks are always posted to the main thread.
 */
public final class DsiEMVAndroidManager {
    private static final String TAG = "DsiEMVAndroidManager";
    private static volatile DsiEMVAndroidManager instance;
    private final dsiEMVAndroid emvControl;

    // Background executor for heavy SDK calls
    private final ThreadPoolExecutor executor;
    // Handler to post results back to the main thread
    private final Handler mainHandler;


    // Keep context only for initialization
    private static Context mainContext;

    /**
     * Does nothing when given a null context or when called off the main thread. The volatile
     * field plus the lock keep concurrent callers from building two managers.
     */
    public static void init(Context context) {
       if (context==null) {
           return;
       }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        mainContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (DsiEMVAndroidManager.class) {
                if (instance == null) {
                    instance = new DsiEMVAndroidManager(mainContext);
                }
            }
        }
    }

    /**
     * Builds the manager on first use if init was never called, so the context must be non-null
     * then.
     */
    public static DsiEMVAndroidManager getInstance(Context context) {

        if (instance == null) {
            instance = new DsiEMVAndroidManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Pool sizing: core 1, max 3, queue 10. Commands run one at a time in order until 10 are
     * waiting. Only then do up to two more threads start. The 14th outstanding task is rejected.
     */
    private DsiEMVAndroidManager(Context context) {

        emvControl = new dsiEMVAndroid(context);
        // Bound to the main looper so callbacks run on the main thread whichever thread submitted
        // the work.
        mainHandler = new Handler(Looper.getMainLooper());

        // Executor for background work:
        // - corePoolSize: Minimum threads to keep alive
        // - maximumPoolSize: Max threads for processing
        // - keepAliveTime: How long idle threads persist
        // - workQueue: Queue for pending transactions
        executor = new ThreadPoolExecutor(
                1, 3,
                30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10)
        );
    }

    /**
     * Returns the raw dsiEMVAndroid instance if direct access is needed.
     */
    public dsiEMVAndroid getControl() {
        return emvControl;
    }

    /**
     * Callback interface for SDK async calls.
     */
    public interface TransactionCallback {
        void onResult(String result);
        void onError(Exception e);
    }

    /**
     * Submit a transaction command to be processed off the main thread.
     * Posts result back to the main thread via callback.
     * @param xmlRequest the XML string to pass into ProcessTransaction
     * @param callback callback triggered on main thread with result or error
     */
    public void processTransactionAsync(final String xmlRequest, final TransactionCallback callback) {
        // execute throws RejectedExecutionException in the caller when the pool is saturated or
        // shut down, and then no callback fires.
        executor.execute(() -> {
            try {
                // Blocking call off the main thread
                Log.d(TAG, "Processing transaction on thread: " + Thread.currentThread().getName());
                // Blocks until the SDK returns. Any exception goes to onError instead of reaching
                // the pool thread.
                String xmlResponse = emvControl.ProcessTransaction(xmlRequest);
                mainHandler.post(() -> callback.onResult(xmlResponse));
            } catch (Exception e) {
                Log.e(TAG, "Transaction error", e);
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Async proxy for GetDevicesInfo.
     */
    public void getDevicesInfoAsync(final TransactionCallback callback) {
        executor.execute(() -> {
            try {
                String info = emvControl.GetDevicesInfo();
                mainHandler.post(() -> callback.onResult(info));
            } catch (Exception e) {
                Log.e(TAG, "GetDevicesInfo error", e);
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Async proxy for CancelRequest.
     */
    public void cancelTransaction() {
        // No callback is given; a failure is only logged.
        executor.execute(() -> {
            try {
                emvControl.CancelRequest();
                Log.d(TAG, "CancelRequest sent");
            } catch (Exception e) {
                Log.e(TAG, "CancelRequest error", e);
            }
        });
    }

    /**
     * Async proxy for EstablishBluetoothConnection.
     */
    public void connectBluetoothAsync(final String macAddress, final TransactionCallback callback) {
        executor.execute(() -> {
            try {
                String result = emvControl.EstablishBluetoothConnection(macAddress);
                mainHandler.post(() -> callback.onResult(result));
            } catch (Exception e) {
                Log.e(TAG, "Bluetooth connection error", e);
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Disconnects Bluetooth on background thread.
     */
    public void disconnectBluetooth() {
        executor.execute(emvControl::Disconnect);
    }

    /**
     * Shutdown executor when done.
     */
    public void shutdown() {
        // Work already queued still runs. The instance stays stored, so every later submission on
        // it is rejected.
        executor.shutdown();
    }
}
