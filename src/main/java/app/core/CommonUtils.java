/*
 * Computes MD5 hex digests of text and makes random UUID strings with the hyphens removed.
 */
package app.core;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CommonUtils {

    /**
     * Returns "" for null or empty input or when no MD5 provider exists; otherwise returns 32
     * lowercase hex characters of the default-charset bytes.
     */
    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(str.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff treats the byte as unsigned; a byte of 10 gives "a", which is
                // padded to "0a" so each byte yields two characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result.append(temp);
            }
            return result.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        uniqueId = uniqueId.replace("-", "");
        return uniqueId;
    }
}
