package dev.spider.pyrunner.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.spider.pyrunner.PyRunnerPlugin;
import dev.spider.pyrunner.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Posts bot events to a Discord webhook.
 *
 *   - The config is read on every call, so a URL changed by /pybot reload takes effect at once
 *   - Posts go out one at a time on a daemon thread, in the order they were sent, so process-pipe
 *     and stop threads are never held up by the network
 *   - A failed post is logged as a warning and dropped
 */
public class WebhookManager {

    private final PyRunnerPlugin plugin;
    private final HttpClient     client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PyRunner-Webhook");
        t.setDaemon(true);
        return t;
    });

    public WebhookManager(PyRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Post an embed with the message as its description, if the webhook and this event are on.
     */
    public void send(String event, String message, int color) {
        if (!plugin.getPyConfig().isWebhookEventEnabled(event)) return;
        JsonObject embed = new JsonObject();
        embed.addProperty("description", message);
        embed.addProperty("color", color);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        post(body);
    }

    /**
     * Post a plain message. The caller decides whether its event is on.
     */
    public void sendRaw(String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        post(body);
    }

    private void post(JsonObject body) {
        PluginConfig cfg = plugin.getPyConfig();
        String url = cfg.getWebhookUrl();
        if (!cfg.isWebhookEnabled() || url == null || url.isBlank()) return;
        try {
            sender.execute(() -> {
                try {
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create(url.trim()))
                            .timeout(Duration.ofSeconds(15))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build();
                    HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                    if (resp.statusCode() >= 300) {
                        plugin.getLogger().warning("Discord webhook answered " + resp.statusCode() + ": " + resp.body());
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Discord webhook post failed: " + e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // After shutdown(): a bot's stop thread may still report, and that post is dropped.
        }
    }

    /**
     * Stop the sender. Posts already queued still go out; later ones are dropped.
     */
    public void shutdown() {
        sender.shutdown();
    }
}
