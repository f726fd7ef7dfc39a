package standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Discord's webhook endpoint, which cannot be reached here. It accepts webhook POSTs
 * on any path and prints each message: its content, or each embed's colour and description.
 *
 * Run: java -cp stubs/web/target/web-1.0.0.jar standin.web.WebhookReceiver [port]
 * and set discord.webhook.url to http://127.0.0.1:PORT/webhook
 */
public class WebhookReceiver {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebhookReceiver::receive);
        server.start();
        System.out.println("Webhook receiver at http://127.0.0.1:" + port + "/webhook");
    }

    private static void receive(HttpExchange ex) throws IOException {
        PrintStream out = System.out;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonObject msg = JsonParser.parseString(body).getAsJsonObject();
            if (msg.has("content")) out.println("content: " + msg.get("content").getAsString());
            if (msg.has("embeds")) {
                for (JsonElement e : msg.getAsJsonArray("embeds")) {
                    JsonObject embed = e.getAsJsonObject();
                    out.printf("embed #%06X: %s%n", embed.get("color").getAsInt(), embed.get("description").getAsString());
                }
            }
            ex.sendResponseHeaders(204, -1);
        } catch (RuntimeException e) {
            out.println("bad request: " + body);
            ex.sendResponseHeaders(400, -1);
        }
        ex.close();
    }
}
