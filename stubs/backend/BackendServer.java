/*
 * Stand-in for the app's own backend (a server that can't be had): an HTTP server on loopback
 * that answers the app's endpoints from the data files under stubs/backend.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET startup, home, area, goods: the data file of that name, with {base} replaced by the base URL.
 * GET update?appKey=&versionCode=&channel=: data/update.json's version when it is newer than
 * versionCode, with the md5 and URL of the file it names, else {}. GET files/name: that file.
 * POST log: keeps the body. POST upload (multipart): keeps the parts, answers a state.
 */
public class BackendServer {
    private final File dir;
    private HttpServer server;
    private String baseUrl;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, byte[]>> uploads = Collections.synchronizedList(new ArrayList<Map<String, byte[]>>());

    /** Data from the folder named by System property backend.dir, default stubs/backend. */
    public BackendServer() {
        this(new File(System.getProperty("backend.dir", "stubs/backend")));
    }

    public BackendServer(File dir) {
        this.dir = dir;
    }

    /** Starts on a free port; returns the base URL "http://127.0.0.1:port/". */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Each request as "METHOD path?query", oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The bodies posted to log. */
    public List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** The parts of each upload, by part name. */
    public List<Map<String, byte[]>> getUploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("startup") || path.equals("home") || path.equals("area") || path.equals("goods")) {
                File file = new File(dir, "data/" + path + ".json");
                send(ex, 200, "application/json", json(file));
            } else if (path.equals("update")) {
                send(ex, 200, "application/json", update(params(query)));
            } else if (path.startsWith("files/") && !path.contains("..")) {
                File file = new File(dir, path);
                if (file.isFile()) {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("log") && ex.getRequestMethod().equals("POST")) {
                logs.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{\"state\":0}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("upload") && ex.getRequestMethod().equals("POST")) {
                Map<String, byte[]> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), body);
                uploads.add(parts);
                String state = parts.isEmpty() ? "{\"state\":1,\"msg\":\"empty\"}" : "{\"state\":0,\"msg\":\"" + parts.size() + " parts\"}";
                send(ex, 200, "application/json", state.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] json(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] update(Map<String, String> params) throws Exception {
        String data = new String(Files.readAllBytes(new File(dir, "data/update.json").toPath()), StandardCharsets.UTF_8);
        int ver = Integer.parseInt(field(data, "ver"));
        String versionCode = params.get("versionCode");
        if (versionCode != null && ver <= Integer.parseInt(versionCode)) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        String name = field(data, "file");
        byte[] bytes = Files.readAllBytes(new File(dir, "files/" + name).toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        String answer = "{\"content\":\"" + field(data, "content") + "\",\"policy\":" + field(data, "policy")
                + ",\"ver\":" + ver + ",\"md5\":\"" + md5 + "\",\"size\":" + bytes.length
                + ",\"fileUrl\":\"" + baseUrl + "files/" + name + "\"}";
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    /** The value of a flat JSON field, string or number. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("update.json lacks " + name);
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** Multipart form-data: each part's bytes under the name of its Content-Disposition. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
