package dev.spider.pyrunner;

import dev.spider.pyrunner.command.PyBotCommand;
import dev.spider.pyrunner.config.PluginConfig;
import dev.spider.pyrunner.discord.WebhookManager;
import dev.spider.pyrunner.node.PythonDownloader;
import dev.spider.pyrunner.node.PythonManager;
import dev.spider.pyrunner.web.DashboardServer;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * PyRunner — Main Plugin Class
 *
 *   - One PythonManager per configured bot
 *   - LinkedHashMap<String, PythonManager> botManagers keyed by lowercase name
 *   - getPyManager(String name) and getAllPyManagers()
 *   - Shared PythonDownloader across all bots
 */
public class PyRunnerPlugin extends JavaPlugin {

    /**
     * Set first thing in onEnable, so it is null until the plugin is enabled.
     */
    private static PyRunnerPlugin instance;

    private PluginConfig                  pyConfig;
    /**
     * Keys are lowercased bot names. Insertion order is config order, so "the first bot" is always
     * the first configured entry.
     */
    private final LinkedHashMap<String, PythonManager> botManagers = new LinkedHashMap<>();
    private WebhookManager                webhookManager;
    private DashboardServer               dashboardServer;
    private PythonDownloader              sharedDownloader;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        pyConfig = new PluginConfig(getConfig());

        // Ensure data directories exist
        new File(getDataFolder(), "bot").mkdirs();
        new File(getDataFolder(), "logs").mkdirs();
        new File(getDataFolder(), "python").mkdirs();

        // One downloader shared by all bots
        sharedDownloader = new PythonDownloader(this);

        // Instantiate one PythonManager per configured bot
        for (PluginConfig.BotEntry entry : pyConfig.getBots()) {
            PythonManager mgr = new PythonManager(
                    this, entry.name, entry.entryFile, entry.env, sharedDownloader);
            // Names that differ only in case share one key. The later entry replaces the earlier
            // manager, which is then never started or shut down.
            botManagers.put(entry.name.toLowerCase(), mgr);
        }

        webhookManager = new WebhookManager(this);

        PyBotCommand cmd = new PyBotCommand(this);
        // The command must be declared in plugin.yml, or getCommand returns null and enabling
        // fails here.
        getCommand("pybot").setExecutor(cmd);
        getCommand("pybot").setTabCompleter(cmd);

        if (pyConfig.isDashboardEnabled()) {
            dashboardServer = new DashboardServer(this);
            dashboardServer.start();
        }

        // Runs off the main thread so the startup delay does not stall the server. Bots start one
        // after another in config order.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            int delay = pyConfig.getStartupDelaySeconds();
            if (delay > 0) {
                getLogger().info("[PyRunner] Waiting " + delay + "s before starting bots...");
                // The 1000L keeps the multiply in long, so large delays do not overflow int. An
                // interrupt skips the rest of the wait.
                try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) {}
            }
            // The plug-in may have been disabled during the delay, its bots already shut down.
            if (!isEnabled()) return;
            for (PythonManager mgr : botManagers.values()) {
                mgr.start();
            }
        });

        getLogger().info("PyRunner v" + getDescription().getVersion()
                + " enabled! (" + botManagers.size() + " bot(s) configured)");
    }

    @Override
    public void onDisable() {
        // Bots are shut down before the dashboard and webhook manager.
        for (PythonManager mgr : botManagers.values()) mgr.shutdown();
        if (dashboardServer != null) dashboardServer.stop();
        if (webhookManager  != null) webhookManager.shutdown();
        getLogger().info("PyRunner disabled.");
    }

    /**
     * Reload config.yml and rebuild the plugin config. Existing bot managers
     * are kept as they are.
     */
    public void reloadPyConfig() {
        reloadConfig();
        // Only the config is rebuilt. Bot managers, and their names and entry files, stay as
        // created in onEnable.
        pyConfig = new PluginConfig(getConfig());
    }

    public static PyRunnerPlugin getInstance()        { return instance; }
    public PluginConfig          getPyConfig()        { return pyConfig; }
    public WebhookManager        getWebhookManager()  { return webhookManager; }
    public DashboardServer       getDashboardServer() { return dashboardServer; }

    public PythonDownloader getSharedDownloader() { return sharedDownloader; }

    /**
     * Returns the first (or only) PythonManager, or null if no bots are configured.
     */
    public PythonManager getPyManager() {
        if (botManagers.isEmpty()) return null;
        return botManagers.values().iterator().next();
    }

    /**
     * Returns the PythonManager for the given name (case-insensitive).
     * Returns null if not found.
     */
    public PythonManager getPyManager(String name) {
        // The name must be non-null. It is lowercased to match the map keys.
        return botManagers.get(name.toLowerCase());
    }

    /** Returns an unmodifiable view of all configured PythonManagers. */
    public Map<String, PythonManager> getAllPyManagers() {
        // This is a live view of the map, not a snapshot.
        return Collections.unmodifiableMap(botManagers);
    }
}
