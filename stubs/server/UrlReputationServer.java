// Stand-in for the URL-reputation service UrlScanActivity asks (Safe Browsing v4 threatMatches:find):
// answers on 127.0.0.1 from a list of bad URLs held in a file or a folder of files.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * POST /v4/threatMatches:find takes the request UrlScanActivity sends and answers {} when none of
 * its threatEntries is listed, else {"matches": [...]} with one match per listed URL. The list is
 * read on every request: one URL or host a line, '#' starts a comment. A listed host covers its
 * subdomains, and a listed path the paths below it; scheme, port, query and fragment are ignored.
 * <p>
 * Run: {@code java -cp target/classes:<gson jar> server.UrlReputationServer <file or folder> [port]}
 */
public final class UrlReputationServer {

    private UrlReputationServer() {
    }

    /**
     * Starts the server on the given port, or on a free one for port 0.
     */
    public static HttpServer start(final File badUrls, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The request's key query parameter is never read here, whereas the real Safe Browsing
        // endpoint rejects a request that lacks a valid API key.
        server.createContext("/v4/threatMatches:find", exchange -> {
            byte[] body;
            int status = 200;
            try (InputStream input = exchange.getRequestBody()) {
                JsonObject request = JsonParser.parseString(
                        new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                body = answer(request, readList(badUrls)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                // A malformed request gets a bare {} with status 400, whereas Safe Browsing
                // answers a bad request with an error object.
                status = 400;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject answer(JsonObject request, List<String> list) {
        JsonObject threatInfo = request.getAsJsonObject("threatInfo");
        JsonArray matches = new JsonArray();
        for (JsonElement entry : threatInfo.getAsJsonArray("threatEntries")) {
            String url = entry.getAsJsonObject().get("url").getAsString();
            if (isListed(url, list)) {
                JsonObject threat = new JsonObject();
                threat.addProperty("url", url);
                JsonObject match = new JsonObject();
                // Each match takes the first requested threat type and a fixed ANY_PLATFORM, and
                // no cacheDuration is sent; Safe Browsing instead reports the list that matched
                // and includes a cache duration in each match.
                match.addProperty("threatType", threatInfo.getAsJsonArray("threatTypes").get(0).getAsString());
                match.addProperty("platformType", "ANY_PLATFORM");
                match.add("threat", threat);
                match.addProperty("threatEntryType", "URL");
                matches.add(match);
            }
        }
        JsonObject response = new JsonObject();
        if (matches.size() > 0) {
            response.add("matches", matches);
        }
        return response;
    }

    private static List<String> readList(File badUrls) throws IOException {
        List<String> list = new ArrayList<String>();
        File[] files = badUrls.isDirectory() ? badUrls.listFiles() : new File[]{badUrls};
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int comment = line.indexOf('#');
                String entry = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (!entry.isEmpty()) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * True when the URL's host is a listed host or below it and its path is the listed path or
     * below it.
     */
    static boolean isListed(String url, List<String> list) {
        String[] asked = split(url);
        for (String entry : list) {
            String[] listed = split(entry);
            boolean host = asked[0].equals(listed[0]) || asked[0].endsWith("." + listed[0]);
            boolean path = listed[1].isEmpty() || asked[1].equals(listed[1])
                    || asked[1].startsWith(listed[1] + "/");
            if (host && path) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host (lower case, without user and port) and path (without trailing slashes) of a URL.
     */
    private static String[] split(String url) {
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        // Query and fragment are dropped before matching, whereas Safe Browsing also looks up
        // expressions made of host, path and query.
        for (char end : new char[]{'?', '#'}) {
            if (rest.indexOf(end) >= 0) {
                rest = rest.substring(0, rest.indexOf(end));
            }
        }
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        host = host.substring(host.lastIndexOf('@') + 1).replaceFirst(":\\d*$", "");
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new String[]{host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", ""), path};
    }

    /** Arguments: the list file or folder and the port (default 8091). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        HttpServer server = start(new File(args[0]), port);
        System.out.println("URL reputation: http://127.0.0.1:" + server.getAddress().getPort()
                + "/v4/threatMatches:find?key=");
    }
}
