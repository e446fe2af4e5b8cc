// Stand-in for the app's server: answers the app's /api calls, serves uploaded files and a billing page that never pays.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.multiplatform.helper.SecurityHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/*
 * Data lives in memory, in tables seeded from the class path resource /seed.json
 * (stubs/server/resources/seed.json); seed images are the class path resources /files/<name>.
 * Tables (table(name)):
 *   settings        one object: the splash settings, allow_insurance, special_sizes (array of strings)
 *   about           one object: text, video_link
 *   cities          cities, each with its regions
 *   brands, system_products (templates for add_product), ads, notifications
 *   users           registered users (type "1" partner / "2" user; level "1" retailer / "2" wholesaler)
 *   stores          one per partner (user.store_id); a retailer or a wholesaler by its owner's level
 *   products, stories, orders, insurances, reports
 * Stores, products and stories show in public lists (home_page, get_*_list) only while their owner
 * is an active verified partner (type "1", state "1", is_verified "1").
 * String values starting with "/files/" are answered as http://<Host>/files/...
 */
public class StandInServer {
    public final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonArray> tables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger file_count = new AtomicInteger();
    private final Endpoints endpoints = new Endpoints(this);
    private HttpServer http;
    private ExecutorService pool;

    //====================================================================================================================================
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.load_seed();
        // The server binds to the loopback address only, so only clients on the same machine can
        // reach it, unlike the real server that the app reaches over the network.
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/api/", server::handle_api);
        server.http.createContext("/files/", server::handle_file);
        server.http.createContext("/payment/", server::handle_payment);
        server.pool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.pool);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port() + "/");
    }

    public JsonArray table(String name) {
        return tables.computeIfAbsent(name, key -> new JsonArray());
    }

    //====================================================================================================================================
    private void load_seed() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                tables.put(entry.getKey(), entry.getValue().getAsJsonArray());
            }
        }
    }

    //====================================================================================================================================
    private void handle_api(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read_all(exchange.getRequestBody());
        Map<String, String> fields = new HashMap<>();
        List<Multipart.Part> uploads = new ArrayList<>();
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            for (Multipart.Part part : Multipart.parse(type, body)) {
                if (part.filename == null) fields.put(part.name, new String(part.bytes, UTF_8));
                else uploads.add(part);
            }
        } else {
            for (String pair : new String(body, UTF_8).split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) fields.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        String raw = fields.getOrDefault("param", "");
        String json = decrypt(raw);
        requests.add(new String[]{endpoint, raw, json});
        JsonObject param;
        try {
            param = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            param = new JsonObject();
        }
        String host = host(exchange);
        Map<String, String> urls = new HashMap<>();
        for (Multipart.Part part : uploads) {
            String ext = part.filename.contains(".") ? part.filename.substring(part.filename.lastIndexOf('.') + 1) : "jpg";
            String name = file_count.incrementAndGet() + "_" + part.name + "." + ext;
            files.put(name, part.bytes);
            urls.put(part.name, "http://" + host + "/files/" + name);
        }
        JsonObject answer;
        synchronized (this) {
            try {
                answer = endpoints.answer(endpoint, param, urls);
            } catch (Exception e) {
                e.printStackTrace();
                answer = Endpoints.fail("server error: " + e);
            }
        }
        expand_files(answer, host);
        send(exchange, 200, "text/plain; charset=utf-8", encrypt(answer.toString()));
    }

    //====================================================================================================================================
    private void handle_file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] data = files.get(name);
        if (data == null && !name.contains("/") && !name.contains("..")) {
            try (InputStream in = StandInServer.class.getResourceAsStream("/files/" + name)) {
                if (in != null) data = read_all(in);
            }
        }
        if (data == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "no such file");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    //====================================================================================================================================
    // token = K-(total+76548314857)-K-(id+35382)-K-43545221898, as PaymentActivity and InsuranceActivity build it
    private void handle_payment(HttpExchange exchange) throws IOException {
        String kind = exchange.getRequestURI().getPath().substring("/payment/".length());
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring("token=".length()) : "";
        String[] parts = token.split("-");
        String table = kind.equals("product") ? "orders" : kind.equals("insurance") ? "insurances" : "";
        String text = "The payment link is not valid.";
        if (!table.isEmpty() && parts.length == 6 && parts[0].equals(parts[2]) && parts[2].equals(parts[4]) && parts[5].equals("43545221898")) {
            try {
                long total = Long.parseLong(parts[1]) - 76548314857L;
                String id = "" + (Long.parseLong(parts[3]) - 35382);
                synchronized (this) {
                    JsonObject record = endpoints.find(table, id);
                    if (record != null) {
                        record.addProperty("state", "7");
                        record.addProperty("updated_at", Endpoints.now());
                        text = "The payment of " + total + " toman for " + (table.equals("orders") ? "order " : "insurance ") + id + " was not made.";
                    } else {
                        text = "There is no " + (table.equals("orders") ? "order " : "insurance ") + id + ".";
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Payment not made</h1><p>" + text + "</p></body></html>");
    }

    //====================================================================================================================================
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(SecurityHelper.get_key().getBytes(UTF_8), "AES"),
                new IvParameterSpec(SecurityHelper.get_random().getBytes(UTF_8)));
        return cipher;
    }

    // plain JSON (or a missing native key) passes through unchanged
    private static String decrypt(String raw) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(raw.trim())), UTF_8);
        } catch (Throwable e) {
            return raw;
        }
    }

    private static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8)));
        } catch (Throwable e) {
            return text;
        }
    }

    //====================================================================================================================================
    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? "127.0.0.1:" + port() : host;
    }

    private static void expand_files(JsonElement element, String host) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (is_file_path(entry.getValue())) entry.setValue(new JsonPrimitive("http://" + host + entry.getValue().getAsString()));
                else expand_files(entry.getValue(), host);
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (is_file_path(array.get(i))) array.set(i, new JsonPrimitive("http://" + host + array.get(i).getAsString()));
                else expand_files(array.get(i), host);
            }
        }
    }

    private static boolean is_file_path(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsString().startsWith("/files/");
    }

    private static byte[] read_all(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
    //====================================================================================================================================
}
