// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command, built by the stand-in
// server, which reads the executor and tab completer set here when it dispatches.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
