package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: only the members PyRunner calls. */
public interface BukkitScheduler {
    /** Runs the task on another thread, once the server has finished enabling its plug-ins. */
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
