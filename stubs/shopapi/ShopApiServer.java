/*
 * Stand-in for the shop's API server, for runs and tests on this machine (JDK only). It answers the
 * app's SplashService calls: the splash image's address and duration and the image itself, device
 * registration (keeping each token, answering the latest app version and the forced-update flag),
 * and push read marks, which it keeps.
 *
 * Settings: lastAppVer, forcUploadYn, image (a file; none means no imageUrl), duration (a JSON
 * value, seconds; none means no duration) and port, from a properties file named by config=FILE and from key=value
 * arguments, which win. Run: java -cp target/classes shopapi.ShopApiServer port=8089 image=...
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopApiServer {

    public final Properties settings = new Properties();
    /** Registered tokens and the device type each came with. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Push read marks, each "pushId/tokenId". */
    public final List<String> pushReads = new CopyOnWriteArrayList<>();
    /** Every request's method and path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ShopApiServer(Properties settings) throws IOException {
        this.settings.setProperty("lastAppVer", "1.0.0");
        this.settings.setProperty("forcUploadYn", "N");
        this.settings.putAll(settings);
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(this.settings.getProperty("port", "0"))), 0);
        server.createContext("/api/splash", logged(this::splash));
        server.createContext("/api/splash/image", logged(this::image));
        server.createContext("/api/device", logged(this::device));
        server.createContext("/api/push/read", logged(this::pushRead));
        server.start();
    }

    private HttpHandler logged(HttpHandler handler) {
        return exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(request);
            System.out.println("Shop API stand-in: " + request);
            handler.handle(exchange);
        };
    }

    /** This server's address, as SplashService's base address. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void splash(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{");
        if (settings.getProperty("image") != null) {
            json.append("\"imageUrl\":\"").append(url()).append("api/splash/image\"");
        }
        String duration = settings.getProperty("duration");
        if (duration != null) {
            json.append(json.length() > 1 ? "," : "").append("\"duration\":").append(duration);
        }
        send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String image = settings.getProperty("image");
        if (image == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(image)));
        }
    }

    private void device(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String token = form.get("tokenId");
        if (token != null) {
            devices.put(token, String.valueOf(form.get("deviceType")));
        }
        json(exchange, "{\"lastAppVer\":\"" + settings.getProperty("lastAppVer") + "\",\"forcUploadYn\":\""
                + settings.getProperty("forcUploadYn") + "\"}");
    }

    private void pushRead(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        pushReads.add(form.get("pushId") + "/" + form.get("tokenId"));
        json(exchange, "{\"result\":\"OK\"}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Settings from key=value arguments, over those of the properties file that config=FILE names. */
    public static Properties settings(String... args) throws IOException {
        Properties settings = new Properties();
        for (String arg : args) {
            if (arg.startsWith("config=")) {
                try (Reader reader = new FileReader(arg.substring(7), StandardCharsets.UTF_8)) {
                    settings.load(reader);
                }
            }
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        ShopApiServer server = new ShopApiServer(settings(args));
        System.out.println("Shop API stand-in at " + server.url() + " " + server.settings);
    }
}
