// Stand-in for epsg.io, which no machine here reaches: answers GET /{code}.proj4 on 127.0.0.1 with
// that code's proj4 text from proj4.properties beside this class, and 404 for any other code.
// Point the mod at it with -Dcaltatia.epsgUrl=http://127.0.0.1:PORT/
package io.epsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public final class EpsgIoStandIn {
    private EpsgIoStandIn() {}

    /** Starts the server on the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        Properties definitions = new Properties();
        try (InputStream in = EpsgIoStandIn.class.getResourceAsStream("proj4.properties")) {
            definitions.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path not ending in .proj4 gets 404 here, whereas epsg.io also serves other
            // formats such as .wkt.
            String code = path.endsWith(".proj4") ? path.substring(1, path.length() - ".proj4".length()) : "";
            String proj4 = definitions.getProperty(code);
            byte[] body = (proj4 == null ? "Not found" : proj4 + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(proj4 == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("epsg.io stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
