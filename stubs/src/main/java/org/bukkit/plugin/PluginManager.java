// Stand-in for Paper's org.bukkit.plugin.PluginManager, only the members BrateRia calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
