package com.tellalix.chipdnamobile;

import libcore.io.Base64_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import timber.log.Timber;

/**
 * Monochrome signature stored row-major, one byte per pixel: 1 for ink, 0 for blank.
 */
class Signature implements Serializable {
    private static final long serialVersionUID = -1926327885941089579L;

    private final static int BYTES_PER_PIXEL = 1;
    private final static int BLANK_PIXEL = 0;
    private static final int MIN_SIZE = 25;
    private final static int TARGET_SIZE = 150;

    private byte[] data;
    private int width;
    private int height;
    private SignatureFormatEnum format;

    public Signature(byte[] newData, int newWidth, int newHeight, SignatureFormatEnum newFormat) throws ChipDnaMobileException {

        // The buffer is validated as MONO, which needs width times height bytes with one byte per
        // pixel.
        setData(newData, newWidth, newHeight, SignatureFormatEnum.MONO);
    }

    /**
     * Creates a signature from a bitmap.
     * Black pixels will be stored and white pixels will be ignored.
     * Any pixel values that aren't black or white e.g. grey, orange, will be converted to either black(1) or white(0). (Black has a value of 1 and white has a value of 0).
     * The image will be cropped. Any white space around the image will be removed.
     *
     * @param bitmap Android bitmap object.
     * @throws ChipDnaMobileException Error message if data is invalid in any way e.g. if image is all white space.
     */
    public Signature(Bitmap bitmap) throws ChipDnaMobileException {
        int bitmapWidth;
        int bitmapHeight;

        try {
            // A null bitmap raises NullPointerException here, which is reported as
            // ProvidedSignatureInvalidFormat.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } catch (RuntimeException e) {
            Timber.w(e);
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat, e);
        }

        // If every pixel has some channel at exactly 0 or 255, pixels are read by colour.
        // Otherwise they are read by alpha, so any pixel that is neither fully transparent nor
        // white counts as ink.
        if (isMonochrome(bitmap)) {
            byte[] dataBuffer = toPixelArray(bitmap);
            setData(dataBuffer, bitmapWidth, bitmapHeight, SignatureFormatEnum.MONO);
        } else {
            // Row-major layout: the pixel at (x, y) goes to index y * width + x.
            byte[] dataBuffer = new byte[bitmapWidth * bitmapHeight];

            int index = 0;
            for (int y = 0; y < bitmapHeight; y++) {
                for (int x = 0; x < bitmapWidth; x++) {

                    int backgroundPixel = bitmap.getPixel(x, y);
                    int foregroundPixel = Color.alpha(backgroundPixel);
                    if (foregroundPixel > 0 && (backgroundPixel | 0xFF000000) != Color.WHITE) {
                        dataBuffer[index] = 1;
                    } else {
                        dataBuffer[index] = 0;
                    }
                    index++;
                }
            }
            setData(dataBuffer, bitmapWidth, bitmapHeight, SignatureFormatEnum.MONO);
        }
    }

    /**
     * Creates a signature from a base 64 encoded image.
     *
     * @param signatureBase64 Base 64 encoded signature.
     * @throws ChipDnaMobileException Error message if data is invalid in any way.
     */
    public Signature(String signatureBase64) throws ChipDnaMobileException {
        Bitmap decodedSignature = decodeBitmap(signatureBase64);
        if (decodedSignature == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }
        // This path always reads by colour through toPixelArray. There is no alpha path here.
        byte[] dataBuffer = toPixelArray(decodedSignature);
        int bitmapWidth = decodedSignature.getWidth();
        int bitmapHeight = decodedSignature.getHeight();
        setData(dataBuffer, bitmapWidth, bitmapHeight, SignatureFormatEnum.MONO);
    }

    static Bitmap decodeBitmap(String signatureBase64) throws ChipDnaMobileException {
        try {
            byte[] signatureDecoded = Base64_2.decode(signatureBase64, android.util.Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(signatureDecoded, 0, signatureDecoded.length);
        } catch (IOException e) {
            Timber.w(e);
            // A Base64 failure is reported as ProvidedSignatureInvalidFormat without the
            // IOException as cause.
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }
    }

    private void setData(byte[] newData, int newWidth, int newHeight, SignatureFormatEnum newFormat) throws ChipDnaMobileException {
        data = newData;
        width = newWidth;
        height = newHeight;
        format = newFormat;

        // Checks run in a fixed order, and each failure maps to its own error code: missing data
        // or a non-positive size, then a size mismatch, then too small, then all blank, then the
        // crop and resize checks.
        if (newData == null || data.length == 0 || width <= 0 || height <= 0 || format == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }

        switch (format) {
            case MONO:
                int signatureWidth = width;
                int signatureHeight = height;

                // For example, 200x100 needs exactly 20000 bytes.
                if ((signatureWidth * signatureHeight) * BYTES_PER_PIXEL != data.length) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
                }

                // At least one side must reach TARGET_SIZE (150) and both sides must reach
                // MIN_SIZE (25). So 160x30 passes, while 140x140 and 200x20 fail.
                if ((signatureWidth < TARGET_SIZE && signatureHeight < TARGET_SIZE) || signatureWidth < MIN_SIZE || signatureHeight < MIN_SIZE) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureTooSmall);
                }

                // With 0/1 bytes, any nonzero sum means at least one ink pixel.
                int signatureSum = 0;
                for (byte signatureData : newData) {
                    signatureSum += signatureData;
                }

                if (signatureSum == 0) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureOnlyContainsWhiteSpace);
                }

                // The size checks after crop use the cropped bounding box. A resize happens only
                // when a cropped side exceeds 150.
                if (crop()) {
                    if ((width < TARGET_SIZE && height < TARGET_SIZE) || (width < MIN_SIZE) || (height < MIN_SIZE)) {
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.CroppedSignatureTooSmall);
                    }
                    if (width > TARGET_SIZE || height > TARGET_SIZE) {

                        // Scaling can push the short side below MIN_SIZE. For example, 600x90
                        // becomes 150x22 and fails.
                        if (resize()) {
                            if ((width < MIN_SIZE) || (height < MIN_SIZE)) {
                                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ResizedSignatureTooSmall);
                            }
                        }
                    }
                }
                break;

            default:
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureUnsupportedFormat);
        }
    }

    /**
     * Shrinks data to the bounding box of the ink pixels. For example, ink spanning x 10..40 and y
     * 5..20 gives 31x16. With no ink, croppedHeight is at most 0 and data stays as it was. Returns
     * true when width or height changed.
     */
    private boolean crop() {
        int croppedHeight;
        int croppedWidth;
        int oldWidth = width;
        int oldHeight = height;

        byte[][] outerArray = toRows();

        int leftMost = width;
        int topMost = height;
        int rightMost = 0;
        int bottomMost = 0;

        for (int y = 0; y < outerArray.length; y++) {
            // All rows from toRows have the same length, so the length of row 0 is the width.
            for (int x = 0; x < outerArray[0].length; x++) {
                if (outerArray[y][x] == 1) {
                    if (x < leftMost) {
                        leftMost = x;
                    }
                    if (y < topMost) {
                        topMost = y;
                    }
                    if (x > rightMost) {
                        rightMost = x;
                    }
                    if (y > bottomMost) {
                        bottomMost = y;
                    }
                }
            }
        }

        croppedHeight = (bottomMost - topMost) + 1;
        if (croppedHeight > 0) {
            croppedWidth = (rightMost - leftMost) + 1;
            if (croppedWidth > 0) {
                byte[][] croppedArray = new byte[croppedHeight][croppedWidth];
                for (int yValue = topMost; yValue <= bottomMost; yValue++) {
                    // Width is calculated from leftMost to rightMost inclusive, so it becomes (rightMost + 1) - leftMost
                    System.arraycopy(outerArray[yValue], leftMost, croppedArray[yValue - topMost], 0, rightMost + 1 - leftMost);
                }

                width = croppedArray[0].length;
                height = croppedArray.length;

                outerArray = croppedArray;
            }
        }

        // When nothing was cropped, the original rows are stored back unchanged.
        storeRows(outerArray);

        return oldWidth != width || oldHeight != height;
    }

    private void storeRows(byte[][] values) {
        // width and height already hold the values' dimensions here, because crop updates them
        // first.
        data = new byte[height * width];

        int squashedLength = values.length;
        int squashedWidth = values[0].length;

        for (int y = 0; y < squashedLength; y++) {
            for (int x = 0; x < squashedWidth; x++) {
                // Flatten the rows into the data array using the row width of the source array.
                data[(y * (squashedWidth)) + x] = values[y][x];
            }
        }
    }

    /**
     * Splits the flat data into height rows of width bytes.
     */
    private byte[][] toRows() {
        int newHeight = height;
        int newWidth = width;

        byte[][] outerArray = new byte[newHeight][newWidth];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                outerArray[y][x] = data[(y * width) + x];
            }
        }
        return outerArray;
    }

    private boolean resize() {
        int oldWidth = width;
        int oldHeight = height;


        Bitmap asBitmap = toBitmap();
        Bitmap resizedBitmap = scaleBitmap(asBitmap);

        // The scaled bitmap is thresholded again by toPixelArray. Only pixels whose filtered
        // colour still has a zero channel stay ink.
        data = toPixelArray(resizedBitmap);
        width = resizedBitmap.getWidth();
        height = resizedBitmap.getHeight();

        return oldWidth != width && oldHeight != height;
    }

    /**
     * Returns true only if every pixel has at least one RGB channel at exactly 0 or 255. Alpha is
     * ignored, so pure red counts as monochrome.
     */
    private static boolean isMonochrome(Bitmap bitmap) {
        final int MinimumDesiredBrightness = 0;
        final int MaximumDesiredBrightness = 255;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);

                if ((red == MinimumDesiredBrightness) || (green == MinimumDesiredBrightness) || (blue == MinimumDesiredBrightness)
                        || (red == MaximumDesiredBrightness) || (green == MaximumDesiredBrightness) || (blue == MaximumDesiredBrightness)) {
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a byte array from a given bitmap.
     *
     * @param bitmap Input bitmap
     * @return Byte array representing image
     */
    private byte[] toPixelArray(Bitmap bitmap) {
        final int MonochromeBlack = 0;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int index = 0;
        byte[] dataBuffer = new byte[bitmapWidth * bitmapHeight];
        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {

                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);

                // Any zero channel makes a visible pixel ink. So pure red (255,0,0) is ink, and mid grey
                // and fully transparent pixels are blank.
                if (Color.alpha(pixel) != 0 && ((red == MonochromeBlack) || (green == MonochromeBlack) || (blue == MonochromeBlack))) {
                    dataBuffer[index] = 1;

                } else {
                    // Converting any pixel without a zero colour component to white
                    dataBuffer[index] = 0;
                }
                index++;
            }
        }
        return dataBuffer;
    }

    /**
     * Scales input bitmap to fit a TARGET_SIZE square, keeping its aspect ratio.
     *
     * @param inputBitmap Input bitmap
     * @return Scaled bitmap
     */
    private Bitmap scaleBitmap(Bitmap inputBitmap) {
        int outputHeight = TARGET_SIZE;
        int outputWidth = TARGET_SIZE;
        int inputWidth = inputBitmap.getWidth();
        int inputHeight = inputBitmap.getHeight();

        // The longer side becomes 150 and the other side scales with integer division. For
        // example, 600x90 becomes 150x22, and a square becomes 150x150.
        if (inputHeight > inputWidth) {
            outputWidth = (TARGET_SIZE * inputWidth) / inputHeight;
        } else if (inputHeight < inputWidth) {
            outputHeight = (TARGET_SIZE * inputHeight) / inputWidth;
        }

        return Bitmap.createScaledBitmap(inputBitmap, outputWidth, outputHeight, true);
    }

    Bitmap toBitmap() {
        final int BlackARGB = 0xff000000;
        final int WhiteARGB = 0xffffffff;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                // Any nonzero byte is drawn as opaque black, and zero is drawn as opaque white.
                if (data[index] == 0) {
                    bmp.setPixel(x, y, WhiteARGB);
                } else {
                    bmp.setPixel(x, y, BlackARGB);
                }
                index++;
            }
        }
        return bmp;
    }

    /***** Getters *****/
    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public SignatureFormatEnum getFormat() {
        return format;
    }

    String encodeToString() {
        Bitmap bitmapImage = null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Base64_2.OutputStream outputFilterStream = new Base64_2.OutputStream(byteArrayOutputStream);
        // Only MONO produces an image. For any other format the result is an empty string.
        switch (format) {
            case MONO:
                bitmapImage = toBitmap();
                break;

            default:
                break;
        }

        if (bitmapImage != null) {
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 0, outputFilterStream);
        }
        try {
            // Closing the Base64 stream flushes its final bytes into the buffer before toString.
            // Closing the ByteArrayOutputStream first does not stop later writes.
            byteArrayOutputStream.close();
            outputFilterStream.close();
        } catch (IOException e) {
            Timber.w(e);
        }
        return byteArrayOutputStream.toString();
    }
}
