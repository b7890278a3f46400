/*
 * Stand-in for the update-info API server, which can't be had here; not part of the app.
 * Start it by hand:  java stubs/infoserver/InfoServer.java PORT FOLDER
 * On 127.0.0.1:PORT, /info answers isStop false with a message while FOLDER holds no .apk file,
 * else the JSON of the newest one (isStop true, fileName, fileSize, fileSizeNum and its url on
 * this server); /files/NAME serves the file itself.
 */
package infoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class InfoServer {
    public static final String WAITING = "暂无可下载的安装包，稍后再试";

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/info", exchange -> {
            File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
            File apk = apks == null ? null : Arrays.stream(apks).max(Comparator.comparingLong(File::lastModified)).orElse(null);
            String json = "{\"isStop\":false,\"msg\":" + quote(WAITING) + "}";
            if (apk != null) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/"
                        + URLEncoder.encode(apk.getName(), StandardCharsets.UTF_8).replace("+", "%20");
                json = "{\"isStop\":true,\"msg\":" + quote("开始下载 " + apk.getName())
                        + ",\"fileName\":" + quote(apk.getName())
                        + ",\"fileSize\":" + quote(String.format("%.1f MB", apk.length() / 1048576.0))
                        + ",\"fileSizeNum\":" + apk.length() + ",\"url\":" + quote(url) + "}";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("info server on http://127.0.0.1:" + args[0] + "/info serving " + args[1]);
    }
}
