// Stand-in for Paper's org.bukkit.command.CommandSender; sendMessage(Component) comes from Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    /** Legacy text with section-sign colour codes. */
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
