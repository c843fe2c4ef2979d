/*
 * Gathers three unrelated static helpers: an iterated SHA-256 password hash, a buffered
 * stream-to-file copy and a buffered md5 of a file. Both digests print each byte as two lower-case
 * hex digits, so a SHA-256 result is always 64 characters and an md5 32.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing for the app lock password (the value stored when it is set and the one computed when
 * it is checked come from the same function), file copies and file md5s.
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
            // Math.max makes 0 or negative rounds act like 1. With rounds 2, the second round
            // hashes the 64-character hex text of the first, not its raw bytes.
            for (int i = 0; i < Math.max(1, rounds); i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest(hash.getBytes(StandardCharsets.UTF_8))) {
                    // %02x keeps leading zeros, so byte 0x0a becomes "0a". A negative byte is
                    // printed from its unsigned value, so -1 becomes "ff".
                    hex.append(String.format("%02x", b));
                }
                hash = hex.toString();
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes everything the stream holds to the file, replacing its content, and closes the stream.
     */
    public static void copyToFile(File file, InputStream in) throws IOException {
        // Both resources close, output first, even when a read or write throws. FileOutputStream
        // empties an existing file before the first write.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Lower-case hex md5 of the file's bytes, or null when it cannot be read. */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            // Stops when read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
