// Stand-in for Paper's PlayerCommandSendEvent, only the members BrateRia calls.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

public class PlayerCommandSendEvent {
    private final Player player;
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        this.player = player;
        this.commands = commands;
    }

    public Player getPlayer() {
        return player;
    }

    /** Names without the slash; what is removed here is not sent to the client. */
    public Collection<String> getCommands() {
        return commands;
    }
}
