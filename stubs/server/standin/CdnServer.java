// Stand-in for the game's CDN (a server that can't be had here): serves the files under
// target/cdn, with Range requests, over HTTPS as cdn.example on port 443 (the config URL that
// LaunchActivity fixes; the JVM's hosts file points the name here) and over plain HTTP on a
// loopback port, which the config it writes names as GAME_URL and ZIP_PATH.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CdnServer {

    public static final File ROOT = new File("target/cdn");
    /** The game's folder on the CDN: ZIP_PATH, where version.json and res<a>_<b>.zip lie. */
    public static final File GAME = new File(ROOT, "game");
    /** The Range headers of the requests served, in order. */
    public static final List<String> ranges = new CopyOnWriteArrayList<>();
    private static String url;

    /** Starts the servers once and writes the config; gives the plain HTTP base URL. */
    public static synchronized String start() throws Exception {
        if (url != null) {
            return url;
        }
        HttpHandler files = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", files);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";

        // The same file is the JVM's trust store and this server's key store.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", files);
            https.start();
        } catch (BindException e) {
            // Another class loader of this JVM serves ROOT on 443 already.
        }

        File config = new File(ROOT, "config/apk_game_url_config.json");
        config.getParentFile().mkdirs();
        GAME.mkdirs();
        Files.write(config.toPath(), ("{\"GAME_URL\":\"" + url + "game/index.html\",\"ZIP_PATH\":\"" + url + "game/\"}").getBytes("UTF-8"));
        return url;
    }

    private static void serve(HttpExchange exchange) throws Exception {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        // Only one range of the form bytes=a-b or bytes=a- is read. A suffix range such as
        // bytes=-500, or a list such as bytes=0-1,5-6, throws in parseLong, and the exchange then
        // closes with no reply. A start past the end gets no 416. An HTTP server answers all of
        // these.
        if (range != null && range.startsWith("bytes=")) {
            ranges.add(range);
            String[] bounds = range.substring(6).split("-", 2);
            from = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(Long.parseLong(bounds[1]), length - 1);
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // No Content-Type is sent for any file, whatever its type, where a CDN sets one from the
        // file.
        exchange.sendResponseHeaders(status, count);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(from);
            byte[] buffer = new byte[4096];
            int len;
            while (count > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
                out.write(buffer, 0, len);
                count -= len;
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
