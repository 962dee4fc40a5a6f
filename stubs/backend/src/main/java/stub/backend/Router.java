// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method + path pattern -> handler. Patterns are relative to the /v1/ prefix (to "/" for the
 * third-party stand-ins), segments in braces ("users/{id}/devices") match any one segment. When
 * several patterns match, the one with a literal segment at the first place where they differ
 * wins (users/logout beats users/{id}).
 */
final class Router {
    interface Handler {
        /** Returns a Reply, or a JsonElement sent with status 200. */
        Object handle(Req req);
    }

    record Route(String method, String[] segments, boolean open, Handler handler) {}

    record Match(Route route, Map<String, String> vars) {}

    private final List<Route> routes = new ArrayList<>();

    /** Route that needs the Authorization token. */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), false, handler));
    }

    /** Route without authentication ("no-auth" in the spec). */
    void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), true, handler));
    }

    Match match(String method, String path) {
        String[] parts = path.split("/");
        Route best = null;
        String bestScore = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            String score = score(r.segments, parts);
            if (score == null) continue;
            pathKnown = true;
            if (r.method.equals(method) && (bestScore == null || score.compareTo(bestScore) > 0)) {
                best = r;
                bestScore = score;
            }
        }
        if (best == null) {
            throw pathKnown ? ApiError.of(405, ApiError.GENERIC, method + " not allowed on " + path)
                            : ApiError.notFound("Route " + path);
        }
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String s = best.segments[i];
            if (s.startsWith("{")) vars.put(s.substring(1, s.length() - 1), parts[i]);
        }
        return new Match(best, vars);
    }

    /** "1" per literal segment, "0" per variable; null when the pattern does not match. */
    private static String score(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (pattern[i].startsWith("{")) {
                if (parts[i].isEmpty()) return null;
                sb.append('0');
            } else if (pattern[i].equals(parts[i])) {
                sb.append('1');
            } else {
                return null;
            }
        }
        return sb.toString();
    }
}
