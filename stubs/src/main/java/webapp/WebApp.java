/* Stand-in for the project's web app (auren's apiBaseUrl, the storm plans feed, the railway control endpoint): one small JDK HTTP/HTTPS server on loopback. */
package webapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The web app's stand-in. It listens on 127.0.0.1 over plain http and over https (a self-signed certificate made
 * at start with the JDK's keytool), routes each request by method and path prefix to the handlers that the
 * parts install, keeps what they are posted in {@link #state}, and logs every request in {@link #requests}.
 *
 * <p>Parts add endpoints in a class {@code webapp.<Part>Api} with {@code public static void install(WebApp app)};
 * {@link #start} finds those classes on the classpath and calls each. Run it alone with
 * {@code java -cp ... webapp.WebApp [httpPort] [httpsPort] [seed.json]}; a test calls {@link #start} and points the mods'
 * config at {@link #base()} or {@link #httpsBase()}, after {@link #trust()} for https.
 */
public final class WebApp {
    /** What a route answers. */
    public record Response(int status, String type, byte[] body) {
        public static Response json(int status, JsonElement body) {
            return new Response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }
        public static Response json(JsonElement body) { return json(200, body); }
        public static Response status(int status) {
            JsonObject o = new JsonObject();
            o.addProperty("error", status);
            return json(status, o);
        }
        public static Response bytes(String type, byte[] body) { return new Response(200, type, body); }
    }

    /** One request as it came in: method, raw path, raw query (or null), headers (lower-case names), body. */
    public record Request(String method, String path, String query, Map<String, String> headers, String body) {
        public String header(String name) { return headers.get(name.toLowerCase()); }
        /** The body as a JSON object (an empty object when the body is empty). */
        public JsonObject json() {
            return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
        /** One query parameter, URL-decoded, or null. */
        public String param(String name) {
            if (query == null) return null;
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                if (k.equals(name)) return eq < 0 ? "" : java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }
        /** The bearer token of the Authorization header, or null. */
        public String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
        }
    }

    /** A handler for the requests under one path prefix. */
    @FunctionalInterface
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private record Entry(String method, String prefix, Route route) {}

    /** In-memory store the parts' handlers keep what they are posted in; a part keys its own entries. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** Every request that came in, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Entry> routes = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private Path keyStore;
    private static final String PASSWORD = "webapp";

    private WebApp() {}

    /** The plain-http base URL, e.g. {@code http://127.0.0.1:4242}. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The https base URL on the same loopback address. */
    public String httpsBase() { return "https://127.0.0.1:" + https.getAddress().getPort(); }

    /** Answers {@code method} (or any method when null) on every path that starts with {@code prefix}. */
    public WebApp route(String method, String prefix, Route route) {
        routes.add(new Entry(method, prefix, route));
        // The longest prefix wins, so a part can route /api/mc/market and /api/mc/market/bank apart.
        routes.sort((a, b) -> b.prefix.length() - a.prefix.length());
        return this;
    }

    /** The requests whose path starts with {@code prefix}. */
    public List<Request> requestsTo(String prefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.path.startsWith(prefix)) out.add(r);
        return out;
    }

    /**
     * Puts the members of a JSON file into {@link #state}, as the real site's users would have made them: each
     * member names a state key; into a JSON object (auren's, wending's, law's) go its members, each replacing the
     * one held; into any other (the realm's books) its public fields, by gson. {@link #main} takes the file as its
     * third argument.
     */
    public void seed(Path file) throws IOException {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
            Object held = state.get(e.getKey());
            if (held instanceof JsonObject o) e.getValue().getAsJsonObject().entrySet().forEach(m -> o.add(m.getKey(), m.getValue()));
            else new GsonBuilder().excludeFieldsWithModifiers(Modifier.PRIVATE, Modifier.STATIC)
                    .registerTypeAdapter(held.getClass(), (InstanceCreator<Object>) t -> held).create().fromJson(e.getValue(), held.getClass());
        }
    }

    /** Starts on the given ports (0 = any free port) and installs every part's routes. */
    public static WebApp start(int httpPort, int httpsPort) throws Exception {
        WebApp app = new WebApp();
        InetAddress loop = InetAddress.getLoopbackAddress();
        app.http = HttpServer.create(new InetSocketAddress(loop, httpPort), 0);
        app.https = HttpsServer.create(new InetSocketAddress(loop, httpsPort), 0);
        app.https.setHttpsConfigurator(new HttpsConfigurator(app.sslContext()));
        for (HttpServer s : List.of(app.http, app.https)) {
            s.createContext("/", app::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "webapp");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        for (Class<?> api : apiClasses()) api.getMethod("install", WebApp.class).invoke(null, app);
        return app;
    }

    /** Starts on any free ports. */
    public static WebApp start() throws Exception { return start(0, 0); }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /**
     * Makes this JVM trust the stand-in's certificate (it becomes the default trust store), for runs and tests
     * whose mods call the https endpoints. Call before the first https request of the JVM.
     */
    public void trust() {
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Checks the X-Auren-Ts/Nonce/Sig headers of a request: HMAC-SHA256, keyed by {@code secret}, over
     * method, raw path and query, timestamp, nonce and the hex SHA-256 of the body, joined by newlines.
     */
    public static boolean signedBy(Request r, String secret) {
        String ts = r.header("X-Auren-Ts"), nonce = r.header("X-Auren-Nonce"), sig = r.header("X-Auren-Sig");
        if (ts == null || nonce == null || sig == null) return false;
        String target = r.path + (r.query == null ? "" : "?" + r.query);
        return hmac(secret, r.method + "\n" + target + "\n" + ts + "\n" + nonce + "\n" + sha256(r.body)).equals(sig);
    }

    /** Lower-case hex HMAC-SHA256 of {@code text} under {@code secret}. */
    public static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Lower-case hex SHA-256 of a UTF-8 string. */
    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Response res;
        try (InputStream in = ex.getRequestBody()) {
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            URI uri = ex.getRequestURI();
            Request req = new Request(ex.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), headers,
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
            requests.add(req);
            res = Response.status(404);
            for (Entry e : routes) {
                if ((e.method == null || e.method.equals(req.method)) && req.path.startsWith(e.prefix)) {
                    res = e.route.handle(req);
                    break;
                }
            }
        } catch (Exception e) {
            res = Response.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) ex.getResponseBody().write(res.body);
        ex.close();
    }

    /** A key store with a fresh self-signed certificate for 127.0.0.1 and localhost, made by the JDK's keytool. */
    private SSLContext sslContext() throws Exception {
        keyStore = Files.createTempDirectory("webapp").resolve("webapp.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "webapp", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Every class named webapp.*Api on the classpath (directories and jars), in name order. */
    private static List<Class<?>> apiClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = WebApp.class.getClassLoader().getResources("webapp");
        for (URL root : Collections.list(roots)) {
            if ("file".equals(root.getProtocol())) {
                String[] files = new File(root.toURI()).list();
                if (files != null) for (String f : files) names.add(f);
            } else if ("jar".equals(root.getProtocol())) {
                String jar = root.getPath().substring(5, root.getPath().indexOf('!'));
                try (var z = new java.util.zip.ZipFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                    z.stream().map(e -> e.getName()).filter(n -> n.startsWith("webapp/") && n.indexOf('/', 7) < 0)
                            .forEach(n -> names.add(n.substring(7)));
                }
            }
        }
        Collections.sort(names);
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            if (n.endsWith("Api.class") && !n.contains("$")) out.add(Class.forName("webapp." + n.substring(0, n.length() - 6)));
        }
        return out;
    }

    /** Runs the stand-in alone until killed: {@code webapp.WebApp [httpPort] [httpsPort] [seed.json]} (see {@link #seed}). */
    public static void main(String[] args) throws Exception {
        WebApp app = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? Integer.parseInt(args[1]) : 8766);
        if (args.length > 2) app.seed(Path.of(args[2]));
        System.out.println("web app stand-in: " + app.base() + " and " + app.httpsBase() + " (key store " + app.keyStore + ")");
        Thread.currentThread().join();
    }
}
