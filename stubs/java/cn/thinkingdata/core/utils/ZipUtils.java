/** Stand-in for the analytics core library: unpacks Base64 text of gzip bytes. */
package cn.thinkingdata.core.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class ZipUtils {
    /** Base64 text of gzip bytes to the UTF-8 text they hold; IllegalArgumentException when it is not such data. */
    public static String unGzip(String base64OfGzip) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64OfGzip, Base64.DEFAULT)));
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not gzip data", e);
        }
    }
}
