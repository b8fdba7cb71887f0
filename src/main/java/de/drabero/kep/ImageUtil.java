/*
 * Converts between Base64 text and Android Bitmaps in both directions, encoding bitmaps as PNG.
 */
package de.drabero.kep;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

class ImageUtil {
    public static Bitmap convert(String base64str) throws IllegalArgumentException {
        // With no comma, indexOf gives -1, so decoding starts at index 0; for
        // "data:image/png;base64,AB" only "AB" is decoded.
        byte[] decodedBytes = Base64.decode(
                base64str.substring(base64str.indexOf(",")  + 1),
                Base64.DEFAULT
        );
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 75 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
