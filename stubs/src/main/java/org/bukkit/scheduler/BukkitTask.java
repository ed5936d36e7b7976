// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: BrateRia uses none of its members.
package org.bukkit.scheduler;

public interface BukkitTask {
}
