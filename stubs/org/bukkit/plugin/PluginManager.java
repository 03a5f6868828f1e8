// Stand-in for Bukkit's PluginManager: only the members the plug-in calls.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
