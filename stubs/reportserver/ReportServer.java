/*
 * Stand-in for the patcher's report server, which can't be had here. It listens on 127.0.0.1 at a
 * free port, keeps the JSON body of each POST, and answers 200 with {"received": N}, the number of
 * reports it holds. The tests and the example point NXReport's report address at it.
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {
    private final HttpServer server;
    private final List<JSONObject> reports = new ArrayList<>();

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a report path on this server, such as "/patch/v1.1/report". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the server has received so far, oldest first. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "{\"error\":\"POST only\"}";
            } else {
                JSONObject report = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    reports.add(report);
                    answer = new JSONObject().put("received", reports.size()).toString();
                }
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"body is not a JSON object\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
