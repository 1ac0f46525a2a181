/**
 * Stand-in for the remote config service: answers the SDK's template fetches (POST /v1/remote-config/get and
 * /v1/remote-config/debug) over plain HTTP on localhost from a JSON file of templates, with a local user id per
 * client user, the data gzipped, Base64-encoded and signed the way the SDK checks it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * After the body parses, each fetch is checked in a fixed order (sign, then appid, then template,
 * with an empty template_code looking up "default", then the debug flag) and is answered with HTTP
 * 200 whatever the code. The answer is signed over the current time plus the data, which stays
 * empty on any error. Local user ids are numbered from 1 in memory and are lost when the server
 * stops.
 */
public final class RemoteConfigServer {
    private static final String SALT = "thinkingdata-remote-config";
    /** Bodies of the fetches received (those that parse as JSON), in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final JSONObject templates;
    private final Map<String, Long> localUserIds = new HashMap<>();
    private final HttpServer server;

    private RemoteConfigServer(int port, String templatesFile) throws IOException, JSONException {
        templates = new JSONObject(new String(Files.readAllBytes(Paths.get(templatesFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/remote-config/get", exchange -> handle(exchange, false));
        server.createContext("/v1/remote-config/debug", exchange -> handle(exchange, true));
        server.start();
    }

    /** Port 0 takes any free port. */
    public static RemoteConfigServer start(int port, String templatesFile) {
        try {
            return new RemoteConfigServer(port, templatesFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad templates file " + templatesFile, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Codes: 0 success, -100 bad body, -101 sign missing or wrong, -1 unknown template, -202 debug off. */
    private void handle(HttpExchange exchange, boolean debug) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        int code = 0;
        String msg = "success";
        String data = "";
        String appId = "";
        String templateCode = "";
        try {
            JSONObject request = new JSONObject(body);
            requests.add(request);
            appId = request.optString("appid");
            templateCode = request.optString("template_code");
            JSONObject template = templates.optJSONObject(templateCode.isEmpty() ? "default" : templateCode);
            JSONObject info = template == null ? null : template.optJSONObject("templateInfo");
            if (timestamp == null || sign == null || !sign.equals(sha256(timestamp + body + SALT))) {
                code = -101;
                msg = "sign missing or wrong";
            } else if (appId.isEmpty()) {
                code = -100;
                msg = "appid missing";
            } else if (template == null) {
                code = -1;
                msg = "template not found: " + templateCode;
            } else if (debug && info != null && !info.optBoolean("debugEnabled", true)) {
                code = -202;
                msg = "debug is off for template " + templateCode;
            } else {
                JSONObject params = request.optJSONObject("request_params");
                JSONObject payload = new JSONObject()
                        .put("config", template.opt("config"))
                        .put("type", template.opt("type"))
                        .put("templateInfo", info)
                        .put("localUserId", localUserId(appId, params == null ? "" : params.optString("#client_user_id")));
                data = gzipBase64(payload.toString());
            }
        } catch (JSONException e) {
            code = -100;
            msg = "bad request body";
        }
        System.out.println("[remote-config] " + exchange.getRequestURI().getPath() + " appid=" + appId
                + " template_code=" + templateCode + " -> " + code + " " + msg);
        String time = String.valueOf(System.currentTimeMillis());
        exchange.getResponseHeaders().add("timestamp", time);
        exchange.getResponseHeaders().add("sign", sha256(time + data + SALT));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] answer;
        try {
            answer = new JSONObject().put("code", code).put("msg", msg).put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** One id per appid and client user, kept while the server runs; never 0. */
    private synchronized long localUserId(String appId, String clientUserId) {
        String key = appId + "/" + clientUserId;
        Long id = localUserIds.get(key);
        if (id == null) {
            id = localUserIds.size() + 1L;
            localUserIds.put(key, id);
        }
        return id;
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Args: port templatesFile. */
    public static void main(String[] args) {
        RemoteConfigServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Remote config stand-in on http://localhost:" + server.port());
    }
}
