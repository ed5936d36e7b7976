// Stand-in for Paper's org.bukkit.OfflinePlayer, only the members BrateRia calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();
}
