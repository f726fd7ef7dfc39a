/*
 * Reads plugin settings from a Bukkit FileConfiguration and returns each one as a typed value,
 * using a built-in default whenever the key is missing. The wrapped object is fixed when the
 * instance is built. Each getter reads it on every call, so changes made to that same object show
 * up at once. getBots turns the bots list into BotEntry objects. When that list gives no usable
 * entry, it falls back to one entry built from the top-level entry file.
 */
package dev.spider.pyrunner.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Wrapper around Bukkit FileConfiguration for convenient typed accessors.
 */
public class PluginConfig {

    /**
     * Held for the life of the instance; every getter reads through it and nothing is cached.
     */
    private final FileConfiguration cfg;

    public PluginConfig(FileConfiguration cfg) {
        this.cfg = cfg;
    }

    // ── Bot Process ───────────────────────────────────────────────────────────

    public String getEntryFile() {
        // The default is a relative path, and getBots reuses this value for its fallback entry.
        return cfg.getString("entry-file", "bot/main.py");
    }

    /** Absolute path to Python binary. Blank = auto-download from astral-sh. */
    public String getPythonExecutable() {
        // Returns an empty string, not null, when unset, which is why PythonDownloader tests it
        // with isBlank.
        return cfg.getString("python-executable", "");
    }

    /** Pinned Python version (e.g. "3.12.10"). Blank = latest. */
    public String getPythonVersion() {
        // PythonDownloader trims this value and treats the empty default as no pinned version.
        return cfg.getString("python-version", "");
    }

    public boolean isAutoInstallDeps() {
        // True unless the key is set to false.
        return cfg.getBoolean("auto-install-deps", true);
    }

    public int getStartupDelaySeconds() {
        return cfg.getInt("startup-delay-seconds", 0);
    }

    // ── Restart / Watchdog ────────────────────────────────────────────────────

    public boolean isAutoRestart() {
        return cfg.getBoolean("auto-restart", true);
    }

    public int getRestartDelaySeconds() {
        return cfg.getInt("restart-delay-seconds", 5);
    }

    public int getMaxRestarts() {
        return cfg.getInt("max-restarts", 5);
    }

    public int getCrashWindowSeconds() {
        return cfg.getInt("crash-window-seconds", 60);
    }

    // ── Environment ───────────────────────────────────────────────────────────

    public Map<String, String> getEnvVars() {
        Map<String, String> env = new HashMap<>();
        // A missing env key, or an env given as a list or scalar instead of a section, yields an
        // empty map rather than null.
        if (cfg.isConfigurationSection("env")) {
            // getKeys(false) reads only the direct children of env, not nested paths.
            for (String key : cfg.getConfigurationSection("env").getKeys(false)) {
                env.put(key, cfg.getString("env." + key, ""));
            }
        }
        return env;
    }

    // ── Dashboard ─────────────────────────────────────────────────────────────

    public boolean isDashboardEnabled() {
        return cfg.getBoolean("dashboard.enabled", true);
    }

    public int getDashboardPort() {
        return cfg.getInt("dashboard.port", 8080);
    }

    public String getDashboardBindAddress() {
        return cfg.getString("dashboard.bind-address", "0.0.0.0");
    }

    public String getDashboardPassword() {
        return cfg.getString("dashboard.password", "changeme");
    }

    public int getDashboardLogHistory() {
        return cfg.getInt("dashboard.log-history", 200);
    }

    // ── Discord Webhook ───────────────────────────────────────────────────────

    public boolean isWebhookEnabled() {
        return cfg.getBoolean("discord.webhook.enabled", false);
    }

    public String getWebhookUrl() {
        return cfg.getString("discord.webhook.url", "");
    }

    public boolean isWebhookEventEnabled(String event) {
        // Each event flag defaults to true, so any event not listed reports as enabled; the
        // webhook as a whole is off by default.
        return cfg.getBoolean("discord.webhook.events." + event, true);
    }

    // ── Integrations ──────────────────────────────────────────────────────────

    public boolean isTunnelMCIntegrationEnabled() {
        return cfg.getBoolean("integrations.tunnelmc-suggestion", true);
    }

    // ── Multi-Bot ─────────────────────────────────────────────────────────────

    /**
     * Returns the list of bot entries configured in {@code bots:}.
     *
     * <p>If the {@code bots:} list is absent or yields no entries, a single
     * {@link BotEntry} named {@code "default"} is returned using
     * the top-level {@code entry-file:} value and an empty environment.
     */
    public List<BotEntry> getBots() {
        List<BotEntry> bots = new ArrayList<>();
        // isList rejects a bots value given as a section or scalar; getList may still return null,
        // hence the next check.
        if (cfg.isList("bots")) {
            List<?> raw = cfg.getList("bots");
            if (raw != null) {
                for (Object obj : raw) {
                    // List items that are not maps, such as plain strings, are skipped without any
                    // message.
                    if (!(obj instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    // Defaults apply only when a key is absent. Names are not checked for
                    // uniqueness, so two entries without a name are both called bot.
                    String name = String.valueOf(map.getOrDefault("name", "bot"));
                    // The per-entry default is the fixed path bot/main.py, not the top-level
                    // entry-file value.
                    String entry = String.valueOf(map.getOrDefault("entry-file", "bot/main.py"));
                    Map<String, String> botEnv = new HashMap<>();
                    Object envObj = map.get("env");
                    // An env value that is not a map is ignored, and the bot gets an empty
                    // environment.
                    if (envObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> envMap = (Map<String, Object>) envObj;
                        for (Map.Entry<String, Object> e : envMap.entrySet()) {
                            // String.valueOf turns any YAML scalar into text, so a value of 8080
                            // becomes "8080".
                            botEnv.put(e.getKey(), String.valueOf(e.getValue()));
                        }
                    }
                    bots.add(new BotEntry(name, entry, botEnv));
                }
                // Returns only when at least one map entry was read; a list holding only non-map
                // items falls through to the default bot.
                if (!bots.isEmpty()) return bots;
            }
        }
        // Fallback: single default bot from top-level entry-file
        bots.add(new BotEntry("default", getEntryFile(), new HashMap<>()));
        // The fallback is named default, which LogManager maps to the plain bot.log file name.
        return bots;
    }

    // ── BotEntry ──────────────────────────────────────────────────────────────

    /**
     * Represents a single bot entry from the {@code bots:} config list.
     */
    public static class BotEntry {
        public final String name;
        public final String entryFile;
        public final Map<String, String> env;

        /**
         * Starts the bot with an empty, mutable environment map.
         */
        public BotEntry(String name, String entryFile) {
            this(name, entryFile, new HashMap<>());
        }

        public BotEntry(String name, String entryFile, Map<String, String> env) {
            this.name = name;
            this.entryFile = entryFile;
            // The map is stored as passed, not copied, so later changes made by the caller show
            // through env.
            this.env = env;
        }
    }
}
