/*
 * Stand-in for the data collection service behind HttpHelper's fixed HTTPS URLs: REG (/egs, the region),
 * CONFIG (/sapi/v5/config/<appid>, event filters), FID (/sapi/v5/1/<appid>?did=, one new fid per
 * appid and device) and V5DATA / V3DATA (/track/[test/]<appid>, whose Base64 gzip payload it decodes,
 * printing and keeping every user and event record with the path it came on).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollectionServer {
    /** One decoded record: the host + path it was posted to, "u" (user) or "e" (event), and the record. */
    public static class Record {
        public final String path;
        public final String kind;
        public final JSONObject data;

        Record(String path, String kind, JSONObject data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }
    }

    /** Region REG answers with; null makes REG answer a non-zero code. */
    public volatile String region;
    /** Filters CONFIG hands out: key -> array of values. */
    public final JSONObject filters = new JSONObject();
    /** HTTP status the data paths answer with. */
    public volatile int dataStatus = 200;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    private final Map<String, String> fids = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** Starts on localhost:port with the PKCS12 keystore (password "standin"); region is what REG hands out. */
    public static CollectionServer start(int port, String keystore, String region) throws Exception {
        CollectionServer s = new CollectionServer();
        s.region = region;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "standin".toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The fid handed out for appid and did, null when none. */
    public String fid(String appid, String did) {
        synchronized (fids) {
            return fids.get(appid + "|" + did);
        }
    }

    /** Every request as "METHOD host/path[?query]", in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every body posted to a data path, in arrival order. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    public List<Record> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            requests.add(ex.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query));
            JSONObject answer = new JSONObject().put("code", 0);
            int status = 200;
            if (path.equals("/egs")) {
                String r = region;
                answer = r == null ? answer.put("code", 1).put("msg", "no region")
                        : answer.put("data", new JSONObject().put("region", r));
            } else if (path.startsWith("/sapi/v5/config/")) {
                answer.put("data", new JSONObject().put("filters", new JSONObject(filters.toString())));
            } else if (path.startsWith("/sapi/v5/1/")) {
                String did = query != null && query.startsWith("did=") ? query.substring(4) : "";
                String fid;
                synchronized (fids) {
                    fid = fids.computeIfAbsent(path.substring(11) + "|" + did,
                            k -> UUID.randomUUID().toString().replace("-", ""));
                }
                answer.put("data", new JSONObject().put("fid", fid));
            } else if (path.startsWith("/track/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                bodies.add(body);
                decode(host + path, body.substring(body.lastIndexOf('#') + 1));
                status = dataStatus;
            } else {
                status = 404;
                answer.put("code", 404);
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            System.out.println("[collection] " + ex.getRequestURI() + " failed: " + e);
            ex.close();
        }
    }

    private void decode(String path, String payload) throws Exception {
        byte[] gz = Base64.getMimeDecoder().decode(payload);
        String json;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject all = new JSONObject(json);
        for (String kind : new String[]{"u", "e"}) {
            JSONArray list = all.optJSONArray(kind);
            for (int i = 0; list != null && i < list.length(); i++) {
                Record r = new Record(path, kind, list.getJSONObject(i));
                records.add(r);
                System.out.println("[collection] " + path + " " + kind + " " + r.data);
            }
        }
    }

    /** Args: [port (443)] [keystore (stubs/standin.p12)] [region (SG)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, args.length > 1 ? args[1] : "stubs/standin.p12", args.length > 2 ? args[2] : "SG");
        System.out.println("[collection] listening on localhost:" + port);
    }
}
