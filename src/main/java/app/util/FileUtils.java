package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing for the app lock password: the value stored when it is set and the one computed when
 * it is checked come from the same function.
 */
public class FileUtils {

    /**
     * Returns the lower-case hex SHA-256 of the password, hashed again on its own hex form for each
     * further round (at least one round is done).
     */
    public static String hashPassword(String password, int rounds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = password;
            for (int i = 0; i < Math.max(1, rounds); i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest(hash.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                hash = hex.toString();
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
