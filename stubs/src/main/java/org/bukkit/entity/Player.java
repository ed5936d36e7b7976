// Stand-in for Paper's org.bukkit.entity.Player, only the members BrateRia calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    InetSocketAddress getAddress();

    void kickPlayer(String message);

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void addCustomChatCompletions(Collection<String> completions);
}
