// Stand-in for the IPTV back end (iptv.example/app/), which can't be had here: a small working server
// on the JDK's HTTP server, over the data files beside it (subscriptions.txt, channels.txt, img/).
// Start: java stubs/IptvServer.java [port] (default 8089); point the app at it with the JVM's
// http.proxyHost=localhost and http.proxyPort=<port>. Sign-in takes the credentials over HTTPS only: its
// CONNECT tunnel listens on <port> + 1 (https.proxyPort), and the certificate for iptv.example is made once
// into stubs/iptv.p12 (password standin), which the app's JVM trusts as its javax.net.ssl.trustStore.
// Sessions live in memory while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IptvServer {
    static final Path DATA = Path.of("stubs");
    // log id -> {subscription id, sign-in time (epoch s), package (s), seconds used or -1 while open}
    static final Map<String, long[]> sessions = new HashMap<>();

    static final String PASSWORD = "standin";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/app/loginapp.php", e -> reply(e, 200, login(form(e)).getBytes()));
        tls.start();
        ServerSocket tunnels = new ServerSocket(port + 1);
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, tls.getAddress().getPort())).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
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

    static SSLContext tlsContext() throws Exception {
        Path store = DATA.resolve("iptv.p12");
        if (!Files.exists(store)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", store.toString(), "-storepass", PASSWORD, "-alias", "iptv", "-keyalg", "RSA",
                    "-dname", "CN=iptv.example", "-ext", "SAN=dns:iptv.example", "-validity", "3650").inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // answers a proxy's CONNECT, then carries the bytes both ways between the client and the HTTPS server
    static void tunnel(Socket client, int target) {
        try {
            InputStream in = client.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                last = last << 8 | b;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Socket server = new Socket("localhost", target);
            new Thread(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other direction closed both sockets
        }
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
