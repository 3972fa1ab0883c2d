package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the lesson server: serves the placeholder lessons of stubs/lessons over HTTP on this
 * machine, at the address that library.xml's path names. A missing file answers 404.
 */
public class LessonServer {
    public static final int PORT = 8642;
    static final File LESSONS = new File("stubs/lessons");
    static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            // Already serving: another class loader of this test run started it.
            return;
        }
        server.createContext("/lessons/", exchange -> {
            File lesson = new File(LESSONS, new File(exchange.getRequestURI().getPath()).getName());
            if (!lesson.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, lesson.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(lesson.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
