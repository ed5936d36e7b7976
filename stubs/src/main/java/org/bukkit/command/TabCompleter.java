// Stand-in for Paper's org.bukkit.command.TabCompleter: a null answer means "online player names".
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
