package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server: only the members PyRunner calls. */
public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
}
