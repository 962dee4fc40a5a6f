// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One parsed request: path relative to the /v1/ prefix, query parameters, body parameters
 * (application/x-www-form-urlencoded or multipart/form-data, any method), uploaded files, path
 * variables and, once authenticated, the caller.
 */
final class Req {
    record Upload(String filename, String contentType, byte[] bytes) {}

    final String method;
    final String path;
    final String rawQuery;
    final Map<String, String> query;
    final Map<String, String> body = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();
    Map<String, String> vars = Map.of();
    Db.User caller;
    Db.Session session;
    String token;

    private final HttpExchange ex;
    private final Db db;

    Req(HttpExchange ex, Db db, String path) throws IOException {
        this.ex = ex;
        this.db = db;
        this.method = ex.getRequestMethod();
        this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String q = ex.getRequestURI().getRawQuery();
        this.rawQuery = q == null ? "" : q;
        this.query = parseUrlEncoded(rawQuery);
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(bytes, type);
        } else if (bytes.length > 0) {
            body.putAll(parseUrlEncoded(new String(bytes, StandardCharsets.UTF_8)));
        }
    }

    // ---- parameters ----

    /** Body parameter, null when absent. */
    String param(String name) {
        return body.get(name);
    }

    /** Body parameter that must be present and non-empty (422 otherwise). */
    String required(String name) {
        String v = body.get(name);
        if (v == null || v.isEmpty()) throw ApiError.field(ApiError.GENERIC, name, name + " is required");
        return v;
    }

    /** Query parameter as a number; null when absent or not a number. */
    Double queryNumber(String name) {
        try {
            double v = Double.parseDouble(query.get(name).trim());
            return Double.isFinite(v) ? v : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    Set<String> expand() {
        Set<String> out = new HashSet<>();
        String e = query.get("expand");
        if (e != null) for (String s : e.split(",")) out.add(s.trim());
        return out;
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The caller's IP address as text, e.g. "127.0.0.1". */
    String remoteAddress() {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    // ---- links ----

    String host() {
        String h = header("Host");
        return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    /** Absolute URL for a path relative to the prefix, e.g. url("users/1"). */
    String url(String relative) {
        return "http://" + host() + BackendServer.PREFIX + relative;
    }

    // ---- authentication ----

    /** Resolves Authorization: Basic base64(token:) to the caller; 401 when missing or unknown. */
    void authenticate() {
        String auth = header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                String t = colon >= 0 ? decoded.substring(0, colon) : decoded;
                Db.Session s = db.sessions.get(t);
                if (s != null && db.users.containsKey(s.userId())) {
                    token = t;
                    session = s;
                    caller = db.users.get(s.userId());
                    return;
                }
            } catch (IllegalArgumentException badBase64) {
                // falls through to 401
            }
        }
        throw ApiError.of(401, ApiError.GENERIC, "Missing or invalid access token");
    }

    /** Path variable naming a user: "me" or a numeric id; 404 when unknown. */
    Db.User user(String var) {
        String v = vars.get(var);
        if ("me".equals(v)) return caller;
        Db.User u = null;
        try {
            u = db.users.get(Long.parseLong(v));
        } catch (NumberFormatException ignored) {
            // not a user id
        }
        if (u == null) throw ApiError.notFound("User " + v);
        return u;
    }

    /** Path variable that must name the caller ("me" or the caller's id); 403 otherwise. */
    Db.User self(String var) {
        Db.User u = user(var);
        if (u != caller) throw ApiError.of(403, ApiError.GENERIC, "Not allowed on another user's account");
        return u;
    }

    // ---- body parsing ----

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // raw text with a stray '%'
        }
    }

    /**
     * Parts as network/MultipartRequest builds them: "--boundary" CRLF, a lowercase
     * content-disposition line (text parts end with ';', no per-part content type), an empty line,
     * the data, CRLF; closed by "--boundary--".
     */
    private void parseMultipart(byte[] bytes, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw ApiError.of(400, ApiError.GENERIC, "multipart without boundary");
        String s = new String(bytes, StandardCharsets.ISO_8859_1); // one char per byte
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(Math.min(start + 2, next), next);
            pos = next + 2;
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String name = null, filename = null, type = null;
            for (String line : part.substring(0, headEnd).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) type = line.substring(13).trim();
                if (!lower.startsWith("content-disposition:")) continue;
                for (String attr : line.substring(20).split(";")) {
                    int eq = attr.indexOf('=');
                    if (eq < 0) continue;
                    String k = attr.substring(0, eq).trim().toLowerCase();
                    String v = attr.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                    if (k.equals("name")) name = v;
                    if (k.equals("filename")) filename = v;
                }
            }
            if (name == null) continue;
            byte[] data = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                files.put(name, new Upload(filename, type, data));
            } else {
                body.put(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }
}
