package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer: bytes are appended one at a time or in slices and read back as one array.
 */
class BlobAssembler extends ByteArrayOutputStream {

    void append(byte b) {
        write(b);
    }

    void append(byte[] bytes, int offset, int length) {
        write(bytes, offset, length);
    }

    byte[] getBytes() {
        return toByteArray();
    }

    /**
     * A device name must hold at least one character, and only printable ASCII.
     */
    static void validateName(String name) throws PaymentDeviceException {
        if (name == null || name.isEmpty() || !name.matches("[\\x20-\\x7E]+"))
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
    }
}
