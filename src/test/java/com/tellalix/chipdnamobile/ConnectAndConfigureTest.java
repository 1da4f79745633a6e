package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.plugins.bbpos.BbposReaders;
import com.cyvivel.pos.StandIn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/**
 * Connects the paired CHB reader (the bbdevice stand-in) and configures it through the TMS stand-in
 * (stubs/devices/TmsServer.java, reached as the STAGING TMS through stubs/devices/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectAndConfigureTest {
    private static StandIn tms;

    @BeforeClass
    public static void startTms() throws Exception {
        // Given only its TLS key file and no further arguments.
        tms = new StandIn("stubs/devices/tls/tms.p12", "TmsServer");
    }

    @AfterClass
    public static void stopTms() throws Exception {
        tms.stop();
    }

    @Test
    public void connectAndConfigureConnectsTheReaderAndDownloadsTheConfiguration() throws Exception {
        // The reader name matches the PinPadName set below, so the library selects the reader that
        // BbposReaders was run with.
        System.setProperty("bbdevice.readers", "CHB3012345678");
        new BbposReaders().run();
        Parameters credentials = new Parameters();
        credentials.add(ParameterKeys.Password, "s3cret-pw");
        credentials.add(ParameterKeys.ApplicationIdentifier, "CYVIVEL");
        // The library plants its file logger once per process; the one an earlier test planted made
        // its directories (the database's too) under that test's data directory, not this one's.
        Timber.uprootAll();
        Parameters init = ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), credentials);
        // On failure the message shows the ERRORS value that initialize returned.
        assertEquals(String.valueOf(init.getValue("ERRORS")), "True", init.getValue(ParameterKeys.Result));
        Parameters properties = new Parameters();
        properties.add(ParameterKeys.ApiKey, "KEY123");
        properties.add(ParameterKeys.Environment, ParameterValues.TestEnvironment);
        properties.add(ParameterKeys.ApplicationIdentifier, "CYVIVEL");
        properties.add(ParameterKeys.PinPadName, "CHB3012345678");
        properties.add(ParameterKeys.PinPadConnectionType, ParameterValues.BluetoothLeConnectionType);
        assertEquals("True", ChipDnaMobile.getInstance().setProperties(properties).getValue(ParameterKeys.Result));

        // With one slot, offer never blocks the listener's thread; a second result would simply be
        // refused.
        BlockingQueue<Parameters> finished = new ArrayBlockingQueue<>(1);
        ChipDnaMobile.getInstance().addConnectAndConfigureFinishedListener(finished::offer);
        Parameters connect = new Parameters();
        connect.add(ParameterKeys.ForceTmsUpdate, "True");
        connect.add(ParameterKeys.FullTmsUpdate, "True");
        ChipDnaMobile.getInstance().connectAndConfigure(connect);
        // poll returns null when no result arrives within 60 seconds.
        Parameters result = finished.poll(60, TimeUnit.SECONDS);
        ChipDnaMobile.dispose(null);
        System.clearProperty("bbdevice.readers");

        // The message carries ERRORS, or "no answer" when poll timed out.
        assertEquals(result == null ? "no answer" : String.valueOf(result.getValue("ERRORS")), "True", result.getValue(ParameterKeys.Result));
        // A TMS_UPDATE_UTC value is expected once the configuration has been downloaded.
        assertTrue(result.getValue("TMS_UPDATE_UTC") != null);
    }
}
