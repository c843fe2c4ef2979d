// Stand-in for the virus-database update server (plain Java, com.sun.net.httpserver).
package updateserver;

import com.sun.net.httpserver.HttpServer;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.VpnListServer;

/**
 * Stand-in for the virus-database update server. Listens on 127.0.0.1 and serves the files of a
 * folder, as the VPN list stand-in does; at /update it serves the main file, listing the newest
 * database version found among the folder's full/ files and the base URLs of full/ (full
 * databases) and diff/ (diffs).
 * <p>
 * Run: {@code java -cp target/classes updateserver.UpdateServer <folder> [port]}
 */
public final class UpdateServer {

    private static final Pattern FULL_FILE = Pattern.compile("(androidvdb(?:udb)?)(\\d{9})\\.vdb");

    private UpdateServer() {
    }

    /**
     * Starts the server on the given port, or on a free one for port 0.
     */
    public static HttpServer start(final File folder, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/update")) {
                VpnListServer.sendFile(exchange, folder);
                return;
            }
            final byte[] body = mainFile(folder, "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    static String mainFile(final File folder, final String baseUrl) {
        final Map<String, Integer> newest = new TreeMap<>();
        final File[] files = new File(folder, "full").listFiles();
        for (final File file : files == null ? new File[0] : files) {
            final Matcher name = FULL_FILE.matcher(file.getName());
            if (name.matches()) {
                newest.merge(name.group(1), Integer.parseInt(name.group(2)), Math::max);
            }
        }
        final StringBuilder main = new StringBuilder("<url>\n1\tfull\t" + baseUrl + "full/\n2\tdiff\t"
                + baseUrl + "diff/\n</url>\n<up>\n");
        int record = 1;
        for (final Map.Entry<String, Integer> database : newest.entrySet()) {
            main.append(record++).append('\t').append(database.getKey()).append('\t')
                    .append(database.getValue()).append('\n');
        }
        return main.append("</up>\n").toString();
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Update server on 127.0.0.1: set the setting " + MainFileUrl.KEY
                + " to http://127.0.0.1:" + server.getAddress().getPort() + "/update");
    }
}
