package org.bukkit.plugin;

/** Stand-in for Bukkit's plug-in manager: only the members PyRunner calls. */
public interface PluginManager {
    /** The loaded plug-in whose plugin.yml has this name, or null. */
    Plugin getPlugin(String name);
}
