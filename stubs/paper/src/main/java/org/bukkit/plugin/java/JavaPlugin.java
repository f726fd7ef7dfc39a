package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class. The stand-in server
 * creates it, calls init, then enables and disables it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server                     server;
    private PluginDescriptionFile      description;
    private File                       jar;
    private File                       dataFolder;
    private Logger                     logger;
    private FileConfiguration          config;
    private boolean                    enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called once by the server that loaded the plug-in, before it is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File jar, File dataFolder, Logger logger) {
        this.server      = server;
        this.description = description;
        this.jar         = jar;
        this.dataFolder  = dataFolder;
        this.logger      = logger;
        for (Object name : description.getCommands().keySet()) {
            commands.put(String.valueOf(name), new PluginCommand());
        }
    }

    public void onEnable()  {}
    public void onDisable() {}

    /** Enables or disables the plug-in, calling onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    /** Copies config.yml from the plug-in's jar into the data folder, unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry("config.yml");
            if (entry == null) return;
            dataFolder.mkdirs();
            try (InputStream in = jarFile.getInputStream(entry)) {
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try {
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The command of that name from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name)   { return commands.get(name); }
    public Server getServer()                      { return server; }
    public Logger getLogger()                      { return logger; }
    public File getDataFolder()                    { return dataFolder; }
    public PluginDescriptionFile getDescription()  { return description; }
}
