// Stand-in for Paper's PlayerChatTabCompleteEvent, only the members BrateRia calls.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

public class PlayerChatTabCompleteEvent {
    private final Player player;
    private final String message;
    private final Collection<String> completions;

    /**
     * Unlike Bukkit, this stub does not reject a null message or completions.
     */
    public PlayerChatTabCompleteEvent(Player player, String message, Collection<String> completions) {
        this.player = player;
        this.message = message;
        this.completions = completions;
    }

    /** The text after the last space. */
    public String getLastToken() {
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    public Collection<String> getTabCompletions() {
        return completions;
    }

    public Player getPlayer() {
        return player;
    }
}
