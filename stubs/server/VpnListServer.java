// Stand-in for the VPN list server: serves the files of a folder (ovpn.json and the .ovpn files it names) over HTTP on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class VpnListServer {

    /**
     * Serves GET /NAME from folder/NAME (404 when there is no such file); port 0 picks a free one.
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> sendFile(exchange, folder));
        server.start();
        return server;
    }

    /**
     * Answers with folder/PATH of the request, or 404 when there is no such file inside the folder.
     */
    public static void sendFile(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        boolean found = !path.contains("..") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the folder to serve and the port (default 8089). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = start(new File(args[0]), port);
        System.out.println("VPN list: http://127.0.0.1:" + server.getAddress().getPort() + "/ovpn.json");
    }
}
