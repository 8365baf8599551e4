// Stand-in for the IPTV back end (http://iptv.example/app/), which can't be had here: a small working server
// on the JDK's HTTP server, over the data files beside it (subscriptions.txt, channels.txt, img/).
// Start: java stubs/IptvServer.java [port] (default 8089); point the app at it with the JVM's
// http.proxyHost=localhost and http.proxyPort=<port>. Sessions live in memory while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IptvServer {
    static final Path DATA = Path.of("stubs");
    // log id -> {subscription id, sign-in time (epoch s), package (s), seconds used or -1 while open}
    static final Map<String, long[]> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
        server.createContext("/app/loginapp.php", e -> reply(e, 200, login(form(e)).getBytes()));
        server.createContext("/app/getTimeUsed.php", e -> reply(e, 200, timeLeft(form(e)).getBytes()));
        server.createContext("/app/savetime.php", e -> reply(e, 200, saveTime(form(e)).getBytes()));
        server.createContext("/app/getlives.php", e -> reply(e, 200, lives().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app/img/", e -> {
            Path img = DATA.resolve("img/" + e.getRequestURI().getPath().substring(9));
            boolean found = Files.isRegularFile(img);
            reply(e, found ? 200 : 404, found ? Files.readAllBytes(img) : new byte[0]);
        });
        server.start();
    }

    static synchronized String login(Map<String, String> f) throws IOException {
        for (String[] sub : subscriptions()) {
            if (sub[1].equals(f.get("phoneno")) && sub[2].equals(f.get("password"))) {
                for (long[] s : sessions.values()) {
                    if (s[0] == Long.parseLong(sub[0])) {
                        return s[3] < 0 ? "loggedin" : "used";
                    }
                }
                String logid = String.valueOf(sessions.size() + 1);
                long now = System.currentTimeMillis() / 1000;
                sessions.put(logid, new long[]{Long.parseLong(sub[0]), now, Long.parseLong(sub[3]), -1});
                return sub[3] + "-" + sub[0] + "-" + logid + "-" + now;
            }
        }
        return "fail";
    }

    static synchronized String timeLeft(Map<String, String> f) {
        long[] s = sessions.get(f.get("logid"));
        return String.valueOf(s == null ? 0 : Math.max(0, s[2] - (System.currentTimeMillis() / 1000 - s[1])));
    }

    static synchronized String saveTime(Map<String, String> f) {
        long[] s = sessions.get(f.get("logid"));
        if (s == null || !String.valueOf(s[0]).equals(f.get("subid"))) {
            return "fail";
        }
        if (s[3] < 0) {
            s[3] = System.currentTimeMillis() / 1000 - s[1];
        }
        return "saved";
    }

    static String lives() throws IOException {
        String[] keys = {"liveid", "title", "description", "liveurl", "streamtype", "genre", "tvlogo", "amilive"};
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("channels.txt"))) {
            String[] v = line.split("\t");
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                fields.add("\"" + keys[i] + "\":\"" + v[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            rows.add("{" + String.join(",", fields) + "}");
        }
        return "{\"livestreams\":[" + String.join(",", rows) + "]}";
    }

    // each line: subscription id, phone number (with 257), access code, package in seconds
    static List<String[]> subscriptions() throws IOException {
        List<String[]> subs = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("subscriptions.txt"))) {
            subs.add(line.trim().split("\\s+"));
        }
        return subs;
    }

    static Map<String, String> form(HttpExchange e) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static void reply(HttpExchange e, int status, byte[] body) throws IOException {
        e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = e.getResponseBody()) {
            os.write(body);
        }
    }
}
