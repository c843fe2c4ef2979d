/*
 * Downloads a URL over HttpURLConnection and returns the whole body as text, turning every failure
 * into null.
 */
package vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the VPN server list.
 */
public class OnlineListFetcher {

    /**
     * Returns the body of the answer as UTF-8 text, or null when the request fails or the server
     * answers other than HTTP 200.
     */
    public String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request, and any final status but 200, such as 204 or 404,
            // returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The body is gathered in 4096-byte chunks and decoded once at the end, so a
            // multi-byte UTF-8 character split across two chunks still decodes whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
