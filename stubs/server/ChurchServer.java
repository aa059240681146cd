// Stand-in for the church's server, which cannot be had here. It serves on localhost at the port
// that the app's strings name:
//   /districtBrothers   the JSON list that it is given, URL-encoded in UTF-8, then encrypted with
//                       AES/CBC/PKCS5Padding under the key and IV that ApiCrypter holds, as hex text;
//   /pushNotification   takes type=2&deviceToken=TOKEN, keeps each registered token and prints it.
// On its own: java stubs/server/ChurchServer.java [list.json], stubs/brothers.json by default.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChurchServer {
    public static final int PORT = 18080;
    private static final String IV = "fedcba9876543210";
    private static final String KEY = "0123456789abcdef";

    public volatile String list;
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ChurchServer(String list) throws IOException {
        this.list = list;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/districtBrothers", exchange ->
                reply(exchange, 200, encrypt(URLEncoder.encode(this.list, "UTF-8"))));
        server.createContext("/pushNotification", exchange -> {
            Matcher query = Pattern.compile("type=2&deviceToken=(.+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (!query.matches()) {
                reply(exchange, 400, "");
                return;
            }
            tokens.add(query.group(1));
            System.out.println("registered device token " + query.group(1));
            reply(exchange, 200, "");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String encrypt(String text) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/brothers.json";
        new ChurchServer(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("serving " + file + " at http://localhost:" + PORT);
    }
}
