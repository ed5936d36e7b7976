/*
 * Handles the admin-only /eccmd command for the command blocker. onCommand checks the permission,
 * dispatches on the first argument and passes each change to the CommandBlockUtil fetched from the
 * plugin, replying with MiniMessage-formatted text. onTabComplete applies the same permission
 * check and suggests sub-commands, the three mode names, true/false, or the stored commands for
 * removal. This class keeps no list state of its own. The MiniMessage instance is taken once in
 * the constructor, so the plugin must provide it before this object is built.
 */
package me.brateria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.brateria.util.CommandBlockUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BrateRiaCommandBlockCommand implements CommandExecutor, TabCompleter {

    private final BrateRia plugin;
    private final MiniMessage miniMessage;

    public BrateRiaCommandBlockCommand(BrateRia plugin) {
        this.plugin = plugin;
        // The instance returned here at construction is the one used for every reply and for the
        // help text.
        this.miniMessage = plugin.getMiniMessage();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Checked before anything else, so a sender without brateria.commands.admin gets only this
        // error, even when calling with no arguments for help.
        if (!sender.hasPermission("brateria.commands.admin")) {
            sender.sendMessage(miniMessage.deserialize("<red><bold>Error</bold> <dark_gray>» <red>You don't have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        CommandBlockUtil util = plugin.getCommandBlockUtil();
        // Lower-casing only the sub-command lets ADD or Add match the case labels, while the
        // arguments after it keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(miniMessage.deserialize("<red><bold>Usage</bold> <dark_gray>» <red>/eccmd add [command]"));
                    return true;
                }

                // Only the second argument is used, so /eccmd add warp home stores /warp and
                // ignores home.
                String commandToAdd = args[1];
                // A leading slash is added when missing, so 'spawn' and '/spawn' both become
                // '/spawn', and add and remove work on the same form of the name.
                if (!commandToAdd.startsWith("/")) {
                    commandToAdd = "/" + commandToAdd;
                }

                util.addCommand(commandToAdd);
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>Added <white>" + commandToAdd + " <green>to the blocked commands list."));
                break;

            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(miniMessage.deserialize("<red><bold>Usage</bold> <dark_gray>» <red>/eccmd remove [command]"));
                    return true;
                }

                String commandToRemove = args[1];
                if (!commandToRemove.startsWith("/")) {
                    commandToRemove = "/" + commandToRemove;
                }

                util.removeCommand(commandToRemove);
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>Removed <white>" + commandToRemove + " <green>from the blocked commands list."));
                break;

            case "mode":
                if (args.length < 2) {
                    sender.sendMessage(miniMessage.deserialize("<red><bold>Usage</bold> <dark_gray>» <red>/eccmd mode [BLACKLIST|WHITELIST|HIDE]"));
                    return true;
                }

                // Upper-casing lets 'hide' pass the check below and be stored as 'HIDE', so
                // setMode is only ever given one of the three upper-case names.
                String newMode = args[1].toUpperCase();
                if (!newMode.equals("BLACKLIST") && !newMode.equals("WHITELIST") && !newMode.equals("HIDE")) {
                    sender.sendMessage(miniMessage.deserialize("<red><bold>Error</bold> <dark_gray>» <red>Mode must be BLACKLIST, WHITELIST, or HIDE."));
                    return true;
                }

                util.setMode(newMode);
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>Set command blocking mode to <white>" + newMode + "</white>."));
                break;

            case "colon":
                if (args.length < 2) {
                    sender.sendMessage(miniMessage.deserialize("<red><bold>Usage</bold> <dark_gray>» <red>/eccmd colon [true|false]"));
                    return true;
                }

                // Boolean.parseBoolean yields true only for 'true' in any letter case, so 'yes',
                // '1' or a typo all turn hiding off instead of giving an error.
                boolean hideColonCommands = Boolean.parseBoolean(args[1]);
                util.setHideColonCommands(hideColonCommands);
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>" + (hideColonCommands ? "Enabled" : "Disabled") + " <green>hiding of colon commands."));
                break;

            case "list":
                List<String> commandList = util.getCommands();
                if (commandList.isEmpty()) {
                    sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>No commands are currently in the list."));
                    return true;
                }

                // Display commands in pages of 5
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>List of commands (" + commandList.size() + "):"));
                // Five entries per chat line. With 12 commands the loop takes indexes 0-5, 5-10
                // and 10-12 and sends three lines. Math.min keeps the last slice inside the list.
                for (int i = 0; i < commandList.size(); i += 5) {
                    int end = Math.min(i + 5, commandList.size());
                    List<String> batch = commandList.subList(i, end);
                    // Create a component with the batch of commands
                    Component message = miniMessage.deserialize("<green>" + String.join("<dark_gray>, <green>", batch));
                    sender.sendMessage(message);
                }
                break;

            case "reload":
                // Reloading is handed entirely to the util, and what info and list show afterwards
                // is read back from it.
                util.reloadConfig();
                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia</bold> <dark_gray>» <green>Command blocker configuration reloaded."));
                break;

            case "info":
                String mode = util.getMode();
                boolean colonHiding = util.isHideColonCommands();
                int cmdCount = util.getCommands().size();

                sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia Command Blocker Info</bold>"));
                sender.sendMessage(miniMessage.deserialize("<green>Mode: <white>" + mode));
                sender.sendMessage(miniMessage.deserialize("<green>Hide Colon Commands: <white>" + (colonHiding ? "Yes" : "No")));
                sender.sendMessage(miniMessage.deserialize("<green>Commands in list: <white>" + cmdCount));
                break;

            // Any unknown sub-command falls back to the help text instead of an error.
            default:
                showHelp(sender);
                break;
        }

        // Always true, so Bukkit never prints the usage string from the plugin description, and
        // all usage feedback comes from the messages above.
        return true;
    }

    /**
     * Lists every sub-command; it is reached with no arguments or with an unknown sub-command.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(miniMessage.deserialize("<green><bold>BrateRia Command Blocker Help</bold>"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd add <command> <dark_gray>» <white>Add a command to the list"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd remove <command> <dark_gray>» <white>Remove a command from the list"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd mode <mode> <dark_gray>» <white>Set mode (BLACKLIST/WHITELIST/HIDE)"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd colon <true|false> <dark_gray>» <white>Toggle hiding colon commands"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd list <dark_gray>» <white>List all commands in the list"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd reload <dark_gray>» <white>Reload the configuration"));
        sender.sendMessage(miniMessage.deserialize("<green>/eccmd info <dark_gray>» <white>Show current settings info"));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Same permission as onCommand, so senders without it see no suggestions at all.
        if (!sender.hasPermission("brateria.commands.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // Matching is a case-insensitive prefix test against what has been typed; for example,
            // 're' gives remove and reload.
            List<String> completions = Arrays.asList("add", "remove", "mode", "colon", "list", "reload", "info");
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            // For remove, stored commands are offered without their leading slash, since onCommand
            // adds it back. Other sub-commands, add included, get no second-word suggestions.
            if (subCommand.equals("mode")) {
                // Offered in upper case, the same form setMode receives after onCommand
                // upper-cases the argument.
                List<String> modes = Arrays.asList("BLACKLIST", "WHITELIST", "HIDE");
                return modes.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subCommand.equals("colon")) {
                List<String> booleans = Arrays.asList("true", "false");
                return booleans.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subCommand.equals("remove")) {
                // Show existing commands for removal
                return plugin.getCommandBlockUtil().getCommands().stream()
                        .map(s -> s.startsWith("/") ? s.substring(1) : s)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // An empty list rather than null, so Bukkit does not fall back to suggesting online player
        // names for any other argument position.
        return new ArrayList<>();
    }
}
