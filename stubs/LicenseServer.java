/*
 * Stand-in for the licence (MRC) server, which can't be had here. It holds no accounts, so it
 * always refuses: it answers "3 6002" when a request parameter is missing or malformed and
 * "3 6001" (no such account) otherwise, in the form LicenseCanvas.validateLicense parses.
 *
 * Run: java stubs/LicenseServer.java [port]   (default 8765, on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = answer(query).getBytes("US-ASCII");
            System.out.println(query + " -> " + new String(body, "US-ASCII"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + port);
    }

    /** The answer to one request: "3 6002" for a bad request, else "3 6001". */
    static String answer(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        String uid = params.get("uid"), ver = params.get("ver");
        boolean valid = uid != null && !uid.isEmpty() && !uid.equals("null")
                && ver != null && !ver.isEmpty() && !ver.equals("null")
                && isNumber(params.get("cid")) && isNumber(params.get("gid"));
        return valid ? "3 6001" : "3 6002";
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("-?[0-9]{1,9}");
    }
}
