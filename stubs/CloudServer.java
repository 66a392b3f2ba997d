// Заменяет облачный сервер CyroFen, которого здесь нет. Хранит в памяти настройки (/settings/<хэш>)
// и вход (/session/<хэш>) каждого профиля и отдаёт их обратно (404 — ничего не сохранено),
// отдаёт сведения о версии (/version) из JSON-файла и файлы, лежащие рядом с ним (url из версии).
// Запуск: java stubs/CloudServer.java 8080 stubs/version.json
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServer {

    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final Path version;
    private final HttpServer server;

    public CloudServer(int port, Path version) throws IOException {
        this.version = version.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int code = 404;
        if (path.startsWith("/settings/") || path.startsWith("/session/")) {
            if (exchange.getRequestMethod().equals("PUT")) {
                stored.put(path, exchange.getRequestBody().readAllBytes());
                code = 204;
            } else {
                body = stored.get(path);
            }
        } else {
            Path file = path.equals("/version") ? version : version.resolveSibling(path.substring(1));
            if (Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        if (body != null) code = 200;
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CyroFen cloud stand-in: http://127.0.0.1:" + server.port());
    }
}
