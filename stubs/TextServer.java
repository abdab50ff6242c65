// Stand-in for the game's text server: java stubs/TextServer.java PORT
// Listens on 127.0.0.1. For its one path, /text, it answers 200 with what it received: the method, the
// form data (the query for GET, the body for POST) and the User-Agent header. Any other path gets 404.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TextServer
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            String method = exchange.getRequestMethod();
            String data = "POST".equals(method)
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
            String text = "method=" + method + " data=" + data + " user-agent=" + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            int status = "/text".equals(exchange.getRequestURI().getPath()) ? 200 : 404;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("TextServer listening on 127.0.0.1:" + args[0]);
    }
}
