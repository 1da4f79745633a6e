package com.tellalix.chipdnamobile;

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

        Parameters wrong = ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), credentials("other-pw"));
        assertEquals(wrong.toString(), "False", wrong.getValue(ParameterKeys.Result));
    }
}
