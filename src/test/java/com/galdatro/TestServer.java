package com.galdatro;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' HTTP server on 127.0.0.1: it serves what a test puts under a path (404 elsewhere) and
 * records each request. Starting it points app.domain at it, before AppSetting reads that.
 */
public class TestServer {
    /** A request: its path, its body and its "de" header. */
    public static final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private static String address;

    public static synchronized String start() throws IOException {
        if (address == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(new String[]{path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                        exchange.getRequestHeaders().getFirst("de")});
                Object[] reply = replies.get(path);
                if (reply == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = (byte[]) reply[0];
                if (reply[1] != null) {
                    exchange.getResponseHeaders().set("Content-Disposition", (String) reply[1]);
                }
                // 0 sends the body in chunks with no length; -1 sends "Content-Length: 0".
                exchange.sendResponseHeaders(200, (Boolean) reply[3] ? 0 : body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < body.length; i += 4096) {
                        out.write(body, i, Math.min(4096, body.length - i));
                        out.flush();
                        Thread.sleep((Integer) reply[2]);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            });
            server.start();
            address = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("app.domain", address);
        }
        return address;
    }

    /** Serves body under path, with a Content-Disposition header if given, pausing after each 4 KiB. */
    public static String serve(String path, byte[] body, String disposition, int pauseMillis) throws IOException {
        replies.put(path, new Object[]{body, disposition, pauseMillis, false});
        return start() + path;
    }

    /** Serves body in chunks, with no Content-Length. */
    public static String serveChunked(String path, byte[] body) throws IOException {
        replies.put(path, new Object[]{body, null, 0, true});
        return start() + path;
    }

    /** Runs the main looper until the condition holds, for at most 10 s, while replies arrive. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void reset() {
        replies.clear();
        requests.clear();
    }
}
