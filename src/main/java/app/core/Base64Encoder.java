package app.core;

import android.util.Base64;

public class Base64Encoder {

    /**
     * Standard Base64 without line breaks, so the text stays on one line of the request body.
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
