/*
 * Stand-in for the shop: a small HTTP server on 127.0.0.1 that answers the app the way its shop
 * does. POST /api/xmlrpc/ (login, multiCall; the API methods are in Shop), the courier city
 * service, the product and banner images (solid-colour PNGs), the payment page and the Mixpanel
 * endpoints. Run it alone with main() (port 18733 or args[0]); tests call ensureRunning().
 */
package standin.shop;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Requests reach handle, which picks a route by path and closes every exchange, answering 500 with
 * the exception text when a RuntimeException escapes. XML-RPC bodies go through an Apache
 * XmlRpcStreamServer that maps only login and multiCall to execute, buffers the reply and then
 * sends it as text/xml. login with the fixed user and key adds a random session id to a shared
 * set, and multiCall must present one of those ids before each of its sub-calls runs through
 * Shop.call. A failing sub-call becomes a fault map in its own slot, so the other results in the
 * batch still come back. Images are drawn once per path and cached, and one instance per JVM is
 * kept in a static field under the class lock, which stop clears.
 */
public class StandInShop {

    public static final int DEFAULT_PORT = 18733;
    static final String API_USER = "talrilix_app";
    static final String API_KEY = "standin-api-key";

    private static StandInShop running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Shop shop;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private StandInShop(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        shop = new Shop("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        shop.reset();
        rpc.setConfig(new XmlRpcServerConfigImpl());
        rpc.setHandlerMapping(name -> {
            if (!Arrays.asList("login", "multiCall").contains(name)) {
                throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
            }
            return this::execute;
        });
        rpc.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
            }
        });
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-shop");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and never
        // keeps a test JVM alive; main() keeps its own thread waiting instead.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInShop shop = new StandInShop(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        synchronized (StandInShop.class) {
            running = shop;
        }
        System.out.println("Stand-in shop running at " + shop.shop.base() + " (stop it with Ctrl-C)");
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in on 127.0.0.1:18733 in this JVM unless one already answers there.
     * Returns this JVM's instance, or null when another process's stand-in is answering.
     */
    public static synchronized StandInShop ensureRunning() {
        if (running != null) return running;
        try {
            running = new StandInShop(DEFAULT_PORT);
            return running;
        } catch (BindException e) {
            if (answers(DEFAULT_PORT)) return null;
            throw new IllegalStateException("Port " + DEFAULT_PORT + " is taken by something other than the stand-in shop", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reseeds the shop's state from seed.json. */
    public void reset() {
        shop.reset();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (StandInShop.class) {
            if (running == this) running = null;
        }
    }

    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/track").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().equals("1");
            }
        } catch (IOException e) {
            return false;
        }
    }

    // ---- XML-RPC ----

    private Object execute(XmlRpcRequest r) throws XmlRpcException {
        Object[] p = new Object[r.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = r.getParameter(i);
        switch (r.getMethodName()) {
            case "login":
                if (API_USER.equals(Shop.arg(p, 0)) && API_KEY.equals(Shop.arg(p, 1))) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(session);
                    return session;
                }
                throw new XmlRpcException(2, "Access denied.");
            default: // multiCall
                checkSession(p);
                Object[] calls = Shop.arr(Shop.arg(p, 1));
                Object[] results = new Object[calls.length];
                for (int i = 0; i < calls.length; i++) {
                    Object[] c = Shop.arr(calls[i]);
                    try {
                        results[i] = shop.call(Shop.str(Shop.arg(c, 0)), args(Shop.arg(c, 1)));
                    } catch (Shop.Fault f) {
                        results[i] = fault(f.code, f.getMessage());
                    } catch (RuntimeException e) {
                        results[i] = fault(1, "Internal Error. " + e);
                    }
                }
                return results;
        }
    }

    private void checkSession(Object[] p) throws XmlRpcException {
        if (!sessions.contains(Shop.str(Shop.arg(p, 0)))) throw new XmlRpcException(5, "Session expired. Try to relogin.");
    }

    /** A call's arguments: an array, or a single value that stands alone. */
    private static Object[] args(Object o) {
        if (o == null) return new Object[0];
        return o instanceof Object[] || o instanceof java.util.List ? Shop.arr(o) : new Object[]{o};
    }

    private static Map<String, Object> fault(int code, String message) {
        return Shop.m("isFault", true, "faultCode", code, "faultMessage", message);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/xmlrpc") && ex.getRequestMethod().equals("POST")) {
                xmlRpc(ex);
            } else if (path.endsWith("/courier/city/getCityByRegionId")) {
                Map<String, String> form = form(ex.getRequestURI().getRawQuery());
                form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(ex, 200, "application/json; charset=UTF-8",
                        new Gson().toJson(Map.of("city", shop.cities(Shop.num(form.get("regionid"))))).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", pngs.computeIfAbsent(path, StandInShop::png));
            } else if (path.endsWith("/sa/gateToPayment.php")) {
                send(ex, 200, "text/html; charset=UTF-8", paymentPage(form(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(track|engage|decide)/?")) {
                send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void xmlRpc(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        try {
            rpc.execute(config, new ServerStreamConnection() {
                @Override
                public InputStream newInputStream() {
                    return ex.getRequestBody();
                }

                @Override
                public OutputStream newOutputStream() {
                    return out;
                }

                @Override
                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/xml; charset=UTF-8", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** One solid colour per image name (sizes of one image share it); the size follows the folder. */
    private static byte[] png(String path) {
        int w = 300, h = 300;
        if (path.contains("/slideshow/")) { w = 720; h = 300; }
        else if (path.contains("/brand/")) { w = 240; h = 120; }
        else if (path.contains("/thumb/")) w = h = 80;
        else if (path.contains("/small/")) w = h = 150;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        Arrays.fill(row, rgb);
        for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String paymentPage(Map<String, String> q) {
        String order = esc(q.getOrDefault("order_id", "")), method = esc(q.getOrDefault("paymentMethod", ""));
        String total = esc(q.getOrDefault("bill_total", ""));
        try {
            total = "Rp " + String.format(Locale.GERMANY, "%,.0f", Double.parseDouble(total));
        } catch (NumberFormatException e) {
            // shown as given
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pembayaran #" + order + "</title></head><body>"
                + "<h1>Pembayaran</h1><p>Nomor pesanan: <b id=\"order_id\">" + order + "</b></p>"
                + "<p>Total tagihan: <b id=\"bill_total\">" + total + "</b></p>"
                + "<p>Metode pembayaran: <b id=\"payment_method\">" + method + "</b></p>"
                + "<p>Atas nama: " + esc(q.getOrDefault("cust_name", "")) + " (" + esc(q.getOrDefault("cust_email", "")) + ")</p>"
                + "<p>Stand-in payment page: no payment is taken.</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
