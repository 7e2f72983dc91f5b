/*
 * Stand-in for the haulage backend (stubs/, see README): the real one is a server that commands the
 * app, so this plain HTTPS server on 127.0.0.1:443 answers in the shape that LocationTools reads,
 * with each phone's loads and fences taken from loads.json beside it, read anew for each request.
 * It prints each request's path and body, and its answer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStandIn {
    private static final Path HERE = Paths.get("stubs", "backend");

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(HERE.resolve("haulage-co.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BackendStandIn::handle);
        server.start();
        System.out.println("Backend stand-in on https://127.0.0.1:443, loads from " + HERE.resolve("loads.json"));
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
            String answer = "";
            int status = 200;
            if (path.endsWith("/loadTracksAppInit") || path.endsWith("/sendLTLocationUpdate") || path.endsWith("/postLTGeoFence")) {
                answer = answer(new JSONObject(body)).toString();
            } else if (!path.endsWith("/appNoLocationUpdate") && !path.endsWith("/remoteLog")) {
                status = 404;
            }
            System.out.println("  -> " + status + " " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The loads and fences of the phone in the request; a phone with no loads is told to stop. */
    private static JSONObject answer(JSONObject request) throws Exception {
        String phone = request.optString("driverPhone", request.optString("phoneNumber"));
        JSONObject phones = new JSONObject(new String(Files.readAllBytes(HERE.resolve("loads.json")), StandardCharsets.UTF_8));
        JSONObject driver = phones.optJSONObject(phone);
        JSONArray loadIds = driver == null ? new JSONArray() : driver.getJSONArray("loadIds");
        JSONObject response = new JSONObject()
                .put("status", true)
                .put("receiveNextUpdate", loadIds.length() > 0)
                .put("nextUpdateInterval", 300)
                .put("batchSize", 1)
                .put("loadIds", loadIds)
                .put("geoFences", loadIds.length() == 0 ? new JSONArray() : driver.getJSONArray("geoFences"));
        return new JSONObject().put("response", response);
    }
}
