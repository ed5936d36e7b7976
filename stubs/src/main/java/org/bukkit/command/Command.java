// Stand-in for Paper's org.bukkit.command.Command: getName is the plugin.yml name, not the alias typed.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
