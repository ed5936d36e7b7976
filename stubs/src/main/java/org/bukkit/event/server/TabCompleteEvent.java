// Stand-in for Paper's TabCompleteEvent, only the members BrateRia calls.
package org.bukkit.event.server;

import java.util.List;

import org.bukkit.command.CommandSender;

public class TabCompleteEvent {
    private final CommandSender sender;
    private final String buffer;
    private final List<String> completions;

    /**
     * Unlike Bukkit, this stub does not reject a null sender, buffer or completions.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        this.completions = completions;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }
}
