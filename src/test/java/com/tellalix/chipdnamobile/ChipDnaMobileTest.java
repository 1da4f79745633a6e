/*
 * Checks ChipDnaMobile's start-up and a firmware file round trip through the library's static
 * entry points, with Robolectric's application as context. credentials builds the Password and
 * ApplicationIdentifier parameters that initialize takes. Results come back as Parameters whose
 * Result is the string "True" or "False". A successful initialize is followed by dispose(null)
 * before the test goes on or ends.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChipDnaMobileTest {

    private static Parameters credentials(String password) {
        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.Password, password);
        parameters.add(ParameterKeys.ApplicationIdentifier, "CYVIVEL");
        return parameters;
    }

    @Test
    public void initializeOpensTheDatabaseAndAWrongPasswordIsRefused() {
        Parameters first = ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), credentials("s3cret-pw"));
        assertEquals(first.toString(), "True", first.getValue(ParameterKeys.Result));
        assertTrue(ChipDnaMobile.isInitialized());
        ChipDnaMobile.dispose(null);

        // Runs after dispose in the same test, so the setup from the first initialize is still in
        // place. Another password is expected to be answered with False.
        Parameters wrong = ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), credentials("other-pw"));
        assertEquals(wrong.toString(), "False", wrong.getValue(ParameterKeys.Result));
    }

    @Test
    public void idTechFirmwareIsReadBackWithAnIdTechPinPadSelected() throws Exception {
        ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), credentials("s3cret-pw"));
        Parameters properties = new Parameters();
        properties.add(ParameterKeys.PinPadName, "IDTECH-VP3350");
        properties.add(ParameterKeys.PinPadConnectionType, ParameterValues.BluetoothLeConnectionType);
        // The firmware is stored only after the IDTECH pin pad is selected, as the test's name
        // requires.
        assertEquals("True", ChipDnaMobile.getInstance().setProperties(properties).getValue(ParameterKeys.Result));
        ChipDnaMobileProperties.getInstance().storeIdTechFirmware("IDTechSoftware_Firmware", "1.2", "FIRMWARE");
        // The bytes are read while the instance is still up and compared only after dispose, so a
        // wrong result still leaves the library disposed.
        byte[] data = ChipDnaMobileProperties.getInstance().getFileData("IDTechSoftware_Firmware", ChipDnaMobileProperties.FileCategory.Software, null);
        ChipDnaMobile.dispose(null);
        assertArrayEquals("FIRMWARE".getBytes(), data);
    }
}
