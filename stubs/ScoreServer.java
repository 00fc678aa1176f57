// Stand-in for the score web site named in Startup.URL, which can't be reached from here:
// a small HTTP server on this machine that answers GET /num/<number>?mobile=1 with a page
// carrying the number's score, or a page without a score for a number it doesn't know.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ScoreServer {

    /** number = score */
    public final Properties scores = new Properties();
    private final HttpServer server;

    /** Starts on a free port and points the app's address setting at it. */
    public ScoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/num/", exchange -> {
            String number = exchange.getRequestURI().getPath().substring("/num/".length());
            String score = scores.getProperty(number);
            String page = "<html><body>" + number
                    + (score == null ? "" : "<div class=\"scorevalue score" + score + "\">" + score + "</div>")
                    + "</body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("phonecontrol.score.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/num/");
    }

    public void stop() {
        server.stop(0);
    }
}
