package org.bukkit.plugin;

/** Stand-in for Bukkit's Plugin: only the members PyRunner calls. */
public interface Plugin {
    boolean isEnabled();
}
