// Stand-in for Paper's org.bukkit.plugin.Plugin (a marker here).
package org.bukkit.plugin;

public interface Plugin {
}
