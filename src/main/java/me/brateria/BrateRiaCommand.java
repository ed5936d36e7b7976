/*
 * Handles the "/ec" command family and the separate "/emoji" command, and supplies tab completion
 * for both. onCommand sends "/emoji" down its own branch. For "/ec" it picks a handler from the
 * first argument. Each handler checks its own permission, and where needed that the sender is a
 * player, before calling the plugin's style, tag, filter, welcome, config and emoji helpers.
 * Replies come either from the language helper by key, with placeholders filled in, or from inline
 * MiniMessage or legacy colour strings. The emoji list drops hidden emojis, groups the rest by
 * category through the display helper and sends rows of hoverable components. Tab completion
 * follows the same routing and only offers subcommands and second arguments the sender may use.
 */
package me.brateria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.brateria.util.EmojiDisplayUtil;
import me.brateria.util.EmojiUtil;
import me.brateria.util.LanguageUtil;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as both executor and tab completer. The constructor hooks it in as tab completer for "ec"
 * and "emoji". It holds no per-player state; every call reads fresh data from the plugin's
 * helpers.
 */
public class BrateRiaCommand implements CommandExecutor, TabCompleter {
    private final BrateRia plugin;
    /**
     * These names feed only the first-argument tab completion, filtered per sender by
     * getPermittedSubCommands. "custom_tag" and "customtag" are dispatched by onCommand but are
     * not listed here, so they are never suggested.
     */
    private final List<String> subCommands = Arrays.asList("reload", "help", "version", "style", "tag", "filter", "welcome", "emoji");
    /**
     * Keeps the language helper the plugin returned at construction time, rather than fetching it
     * again on each call.
     */
    private final LanguageUtil languageUtil;
    
    public BrateRiaCommand(BrateRia plugin) {
        this.plugin = plugin;
        this.languageUtil = plugin.getLanguageUtil();
        // getCommand is dereferenced directly, so both "ec" and "emoji" must be declared commands
        // of this plugin, or construction throws.
        plugin.getCommand("ec").setTabCompleter(this);
        plugin.getCommand("emoji").setTabCompleter(this);
    }
    
    /**
     * Every path returns true, so the server never prints the command's usage text, even for bad
     * input. All error feedback comes from the handlers themselves.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Handle /emoji command directly
        if (command.getName().equalsIgnoreCase("emoji")) {
            // This is the only permission check on the "/emoji" branch. Finer actions such as
            // reload and display check their own nodes inside handleEmojiCommand.
            if (!sender.hasPermission("brateria.command.emoji")) {
                sender.sendMessage(plugin.getMiniMessage().deserialize("<red>You don't have permission to use this command.</red>"));
                return true;
            }
            
            // "/emoji reload" and the other actions run as "/ec emoji ..." does
            if (args.length > 0) {
                // Rebuilds the arguments in the "/ec emoji <action>" shape that handleEmojiCommand
                // expects. For example, "/emoji reload" becomes {"emoji", "reload"}. Any arguments
                // after the first are dropped.
                handleEmojiCommand(sender, new String[] {"emoji", args[0]});
                return true;
            }
            
            // A bare "/emoji" opens the list, which needs a Player to receive clickable
            // components.
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMiniMessage().deserialize("<red>This command can only be used by players.</red>"));
                return true;
            }
            
            // Show emoji list for /emoji command
            showEmojiList((Player) sender);
            return true;
        }
        
        // "/ec" with no arguments shows the help, just like "/ec help".
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }
        
        // Lower-casing makes the subcommand match regardless of case, so "/ec Reload" and "/ec
        // reload" reach the same case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload":
                handleReloadCommand(sender);
                break;
            case "help":
                sendHelpMessage(sender);
                break;
            case "version":
                handleVersionCommand(sender);
                break;
            case "style":
                handleStyleCommand(sender, args);
                break;
            case "tag":
                handleTagCommand(sender, args);
                break;
            // Both spellings reach the same handler.
            case "custom_tag":
            case "customtag":
                handleCustomTagCommand(sender, args);
                break;
            case "filter":
                handleFilterCommand(sender, args);
                break;
            case "welcome":
                handleWelcomeCommand(sender, args);
                break;
            case "emoji":
                handleEmojiCommand(sender, args);
                break;
            default:
                // The language helper gets the sender as a Player when it is one, and null for the
                // console or other senders. The same pattern repeats in every handler below.
                sender.sendMessage(languageUtil.getMessage("general.invalid_command", sender instanceof Player ? (Player) sender : null));
                break;
        }
        
        return true;
    }
    
    /**
     * The permission check runs before the player check. A console sender without the permission
     * therefore sees "no permission", not "players only".
     */
    private void handleStyleCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.command.style")) {
            sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
            return;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<red>This command can only be used by players.</red>"));
            return;
        }
        Player player = (Player) sender;
        
        // With no style argument, the handler lists the styles this player may use, or sends the
        // "no styles" message when that list is empty.
        if (args.length < 2) {
            // List available styles
            List<String> styles = plugin.getChatStyleUtil().getAvailableStyles(player);
            if (styles.isEmpty()) {
                sender.sendMessage(languageUtil.getMessage("style.no_styles", player));
            } else {
                sender.sendMessage(languageUtil.getMessage("style.list_header", player));
                for (String style : styles) {
                    sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>- " + style + "</yellow>"));
                }
            }
            return;
        }
        
        // The three reset keywords are compared after lower-casing, and all of them store
        // "default". The result of setPlayerStyle is ignored on this path, and "style.cleared" is
        // always sent.
        String style = args[1].toLowerCase();
        if (style.equals("none") || style.equals("default") || style.equals("clear")) {
            // Clear player style
            plugin.getChatStyleUtil().setPlayerStyle(player, "default");
            sender.sendMessage(languageUtil.getMessage("style.cleared", player));
            return;
        }
        
        // Check if style exists
        if (!plugin.getChatStyleUtil().getAvailableStyles(player).contains(style)) {
            String availableStyles = String.join(", ", plugin.getChatStyleUtil().getAvailableStyles(player));
            // The raw template is fetched without a player, {styles} is filled with the
            // comma-joined names, and only then is it parsed. For example, ["fire", "ice"] becomes
            // "fire, ice" inside the message.
            String invalidMessage = languageUtil.getRawMessage("style.invalid", null);
            invalidMessage = invalidMessage.replace("{styles}", availableStyles);
            sender.sendMessage(plugin.getMiniMessage().deserialize(invalidMessage));
            return;
        }
        
        // Set player chat style
        boolean success = plugin.getChatStyleUtil().setPlayerStyle(player, style);
        if (success) {
            String successMessage = languageUtil.getRawMessage("style.changed", null);
            successMessage = successMessage.replace("{style}", style);
            sender.sendMessage(plugin.getMiniMessage().deserialize(successMessage));
        } else {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<red>Failed to set chat style.</red>"));
        }
    }
    
    /**
     * The caller ignores the boolean result, and every branch returns true. The language helper's
     * sendMessage takes a key followed by alternating placeholder and value pairs.
     */
    private boolean handleTagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.command.tag")) {
            languageUtil.sendMessage(sender, "tag.no_permission");
            return true;
        }

        if (sender instanceof Player player) {
            if (args.length < 2) {
                // List available tags
                List<String> availableTags = plugin.getTagUtil().getAvailableTags(player);
                // For example, tags ["vip", "mvp"] fill {count} with "2" and {tags} with "vip,
                // mvp".
                languageUtil.sendMessage(player, "tag.available_tags", "{count}", String.valueOf(availableTags.size()), "{tags}", String.join(", ", availableTags));
                return true;
            }

            // Check if player wants to remove their tag
            if (args[1].equalsIgnoreCase("none") || args[1].equalsIgnoreCase("default") || args[1].equalsIgnoreCase("clear")) {
                plugin.getTagUtil().removePlayerTag(player);
                languageUtil.sendMessage(player, "tag.tag_removed");
                return true;
            }

            // Try to set the tag
            if (plugin.getTagUtil().setPlayerTag(player, args[1])) {
                languageUtil.sendMessage(player, "tag.tag_set", "{tag}", args[1]);
            } else {
                List<String> availableTags = plugin.getTagUtil().getAvailableTags(player);
                languageUtil.sendMessage(player, "tag.tag_not_available", "{tag}", args[1], "{tags}", String.join(", ", availableTags));
            }
            return true;
        } else {
            languageUtil.sendMessage(sender, "tag.player_only");
            return true;
        }
    }
    
    /**
     * Supports only the "reload" action. A missing action prints usage, and any other action gets
     * an inline error.
     */
    private void handleFilterCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.command.filter")) {
            sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<red>Usage: /ec filter <reload></red>"));
            return;
        }
        
        String action = args[1].toLowerCase();
        
        if (action.equals("reload")) {
            // Reloads only the word-filter settings, not the whole plugin configuration.
            plugin.getWordFilterUtil().reloadFilterSettings();
            sender.sendMessage(languageUtil.getMessage("word_filter.reloaded", sender instanceof Player ? (Player) sender : null));
        } else {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<red>Unknown filter action. Available: reload</red>"));
        }
    }
    
    /**
     * Handle the welcome command
     * @param sender The command sender
     * @param args The command arguments
     */
    private void handleWelcomeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.command.welcome")) {
            sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
            return;
        }
        
        if (args.length < 2) {
            // This handler uses legacy section-sign colour codes instead of MiniMessage or
            // language keys, so its replies are not translatable.
            sender.sendMessage("§cUsage: /ec welcome <reload>");
            return;
        }
        
        String action = args[1].toLowerCase();
        
        if (action.equals("reload")) {
            // The plugin's config is reloaded before the welcome helper reloads, so any welcome
            // values it reads from that config are fresh.
            plugin.reloadConfig();
            plugin.getWelcomeUtil().reloadSettings();
            sender.sendMessage("§aWelcome message settings reloaded!");
        } else {
            sender.sendMessage("§cUnknown welcome action. Available: reload");
        }
    }

    /**
     * Reached from both "/ec emoji ..." and "/emoji <action>". args[1] is the action, and a
     * missing action falls back to showing the list for players.
     */
    private void handleEmojiCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // Show emoji list for players, reject others
            if (sender instanceof Player) {
                showEmojiList((Player) sender);
            } else {
                sender.sendMessage(plugin.getMiniMessage().deserialize("<red>This command can only be used by players.</red>"));
            }
            return;
        }
        
        // Action names are matched case-insensitively after lower-casing.
        String action = args[1].toLowerCase();
        
        switch (action) {
            // Reloading the emoji definitions needs its own node, "brateria.command.emoji.reload",
            // on top of any outer check.
            case "reload":
                if (!sender.hasPermission("brateria.command.emoji.reload")) {
                    sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
                    return;
                }
                plugin.getEmojiUtil().loadEmojis();
                sender.sendMessage(plugin.getMiniMessage().deserialize("<green>Emoji settings reloaded!</green>"));
                break;
                
            // "list" has no permission check of its own beyond whatever the caller applied. It
            // only requires a player.
            case "list":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.getMiniMessage().deserialize("<red>This command can only be used by players.</red>"));
                    return;
                }
                
                showEmojiList((Player) sender);
                break;
                
            // Despite its name, "display" shows nothing. It reloads the display settings (header,
            // formats, grid layout) and needs "brateria.command.emoji.display".
            case "display":
                if (!sender.hasPermission("brateria.command.emoji.display")) {
                    sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
                    return;
                }
                plugin.getEmojiDisplayUtil().loadSettings();
                sender.sendMessage(plugin.getMiniMessage().deserialize("<green>Emoji display settings reloaded!</green>"));
                break;
                
            default:
                sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>Unknown emoji action. Available: reload, list, display</yellow>"));
                break;
        }
    }
    
    /**
     * Sends the emoji browser to one player. It filters both lists, bails out early when nothing
     * can be shown, then renders either per-category sections or one flat grid.
     */
    private void showEmojiList(Player player) {
        // Get available emojis based on permissions
        List<EmojiUtil.EmojiData> availableEmojis = plugin.getEmojiUtil().getAvailableEmojis(player);
        // availableEmojis holds what this player may use, and allEmojis holds every emoji. The
        // difference between the two is what gets shown as locked.
        List<EmojiUtil.EmojiData> allEmojis = plugin.getEmojiUtil().getAllEmojis();
        
        // Get emoji display settings
        EmojiDisplayUtil displayUtil = plugin.getEmojiDisplayUtil();
        
        // Filter out hidden emojis
        availableEmojis.removeIf(emoji -> displayUtil.isEmojiHidden(emoji.id));
        allEmojis.removeIf(emoji -> displayUtil.isEmojiHidden(emoji.id));
        
        // If no emojis available and not showing locked emojis
        if (availableEmojis.isEmpty() && (!displayUtil.isShowLockedEmojis() || allEmojis.isEmpty())) {
            player.sendMessage(plugin.getMiniMessage().deserialize(displayUtil.getNoEmojisMessage()));
            return;
        }
        
        // Send header
        player.sendMessage(plugin.getMiniMessage().deserialize(displayUtil.getHeader()));
        
        // 创建一个包含所有要显示的表情的列表，包括可用和锁定的表情
        Map<String, List<EmojiDisplayUtil.EmojiDisplayData>> emojiCategories = displayUtil.groupEmojisByCategory(
                availableEmojis, allEmojis, player);
        
        // Sort categories with enhanced display data
        List<EmojiDisplayUtil.CategoryDisplayData> sortedCategories = displayUtil.getSortedCategories(
                emojiCategories, plugin.getEmojiUtil(), player);
        
        // Display each category
        if (displayUtil.isShowCategories()) {
            // Display with categories in sorted order
            for (EmojiDisplayUtil.CategoryDisplayData categoryData : sortedCategories) {
                String category = categoryData.getCategory();
                List<EmojiDisplayUtil.EmojiDisplayData> categoryEmojis = categoryData.getEmojis();
                boolean hasAvailableEmojis = categoryData.hasAvailableEmojis();
                
                // Skip empty categories, and locked ones unless they are shown
                if (categoryEmojis.isEmpty() || (!hasAvailableEmojis && !displayUtil.isShowLockedCategories())) {
                    continue;
                }
                
                String displayCategory = displayUtil.getCategoryDisplayName(category);
                
                // Display category header
                String headerText;
                // The locked header format applies only when the whole category is locked. Mixed
                // categories use the normal header.
                if (hasAvailableEmojis) {
                    headerText = displayUtil.getCategoryHeaderFormat().replace("{category}", displayCategory);
                } else {
                    headerText = displayUtil.getLockedCategoryHeaderFormat().replace("{category}", displayCategory);
                }
                player.sendMessage(plugin.getMiniMessage().deserialize(headerText));
                
                // If the category is entirely locked, display a prompt message
                if (!hasAvailableEmojis) {
                    String lockedMessage = displayUtil.getLockedCategoryMessage();
                    player.sendMessage(plugin.getMiniMessage().deserialize(lockedMessage));
                }
                
                // Display emojis for this category
                displayEmojiGrid(player, categoryEmojis, displayUtil);
            }
        } else {
            // If not displaying categories, combine all emojis into one list
            List<EmojiDisplayUtil.EmojiDisplayData> allDisplayEmojis = new ArrayList<>();
            
            // 遍历分类
            for (List<EmojiDisplayUtil.EmojiDisplayData> categoryEmojis : emojiCategories.values()) {
                // 直接添加所有表情
                allDisplayEmojis.addAll(categoryEmojis);
            }
            
            // If the list is not empty, display all emojis
            if (!allDisplayEmojis.isEmpty()) {
                displayEmojiGrid(player, allDisplayEmojis, displayUtil);
            }
        }
    }
    
    // Helper method to display the emoji grid
    private void displayEmojiGrid(Player player, List<EmojiDisplayUtil.EmojiDisplayData> emojis, 
                                EmojiDisplayUtil displayUtil) {
        int emojisPerLine = displayUtil.getEmojisPerLine();
        String emojiSpacer = displayUtil.getEmojiSpacer();
        
        // For example, 10 emojis at 4 per line give three rows covering indices 0 to 3, 4 to 7 and
        // 8 to 9.
        for (int i = 0; i < emojis.size(); i += emojisPerLine) {
            TextComponent.Builder lineBuilder = Component.text();
            
            for (int j = i; j < Math.min(i + emojisPerLine, emojis.size()); j++) {
                EmojiDisplayUtil.EmojiDisplayData displayData = emojis.get(j);
                EmojiUtil.EmojiData emoji = displayData.getEmoji();
                boolean available = displayData.isAvailable();
                
                // Determine the content of the emoji to display
                String emojiText = available ? emoji.unicode : displayUtil.formatEmoji(emoji, false);
                
                Component emojiComponent;
                
                // If emojiText looks like it contains MiniMessage tags, use MiniMessage
                if (emojiText.contains("<") && emojiText.contains(">")) {
                    emojiComponent = plugin.getMiniMessage().deserialize(emojiText);
                    // Apply font if specified and not default
                    if (emoji.font != null && !emoji.font.equals("default")) {
                        // Key.key parses "namespace:value" and defaults the namespace to
                        // "minecraft" when it is absent. For example, "icons" becomes
                        // "minecraft:icons". A malformed name throws while the list is being
                        // built.
                        emojiComponent = emojiComponent.font(Key.key(emoji.font));
                    }
                } else {
                    // Otherwise create a styled Component directly
                    TextComponent.Builder emojiBuilder = Component.text();
                    // Apply font if specified and not default
                    if (emoji.font != null && !emoji.font.equals("default")) {
                        emojiBuilder.font(Key.key(emoji.font));
                    }
                    emojiBuilder.content(emojiText);
                    emojiComponent = emojiBuilder.build();
                }
                
                // Add hover event
                if (available) {
                    // The hover lists every shortcut joined by the configured separator. Clicking
                    // puts only the primary shortcut into the player's chat input, and nothing is
                    // sent automatically.
                    String shortcutsText = String.join(displayUtil.getShortcutSeparator(), emoji.getAllShortcuts());
                    String hoverText = displayUtil.getHoverFormat().replace("{shortcuts}", shortcutsText);
                    
                    emojiComponent = emojiComponent
                        .hoverEvent(HoverEvent.showText(plugin.getMiniMessage().deserialize(hoverText)))
                        .clickEvent(ClickEvent.suggestCommand(emoji.getShortcut()));
                } else {
                    // The locked hover falls back to "brateria.emoji" when the emoji has no
                    // permission of its own. Locked emojis get no click action.
                    String permission = emoji.permission != null ? emoji.permission : "brateria.emoji";
                    // Only the {permission} placeholder is substituted in the locked hover
                    // template.
                    String hoverText = displayUtil.getLockedHoverFormat().replace("{permission}", permission);
                    
                    emojiComponent = emojiComponent
                        .hoverEvent(HoverEvent.showText(plugin.getMiniMessage().deserialize(hoverText)));
                }
                
                lineBuilder.append(emojiComponent);
                
                // Add spacing except for the last emoji in the line
                if (j < Math.min(i + emojisPerLine, emojis.size()) - 1) {
                    lineBuilder.append(Component.text(emojiSpacer));
                }
            }
            
            // Each row is built independently, so spacing and styles do not carry over between
            // rows.
            player.sendMessage(lineBuilder.build());
        }
    }
    
    /**
     * Each "/ec" help line appears only if the sender holds the matching permission node. The two
     * channel-command lines at the end are always sent.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(plugin.getMiniMessage().deserialize("<gold>===== BrateRia Commands =====</gold>"));
        
        if (sender.hasPermission("brateria.command.reload")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec reload</yellow> - Reload configuration"));
        }
        
        if (sender.hasPermission("brateria.command.help")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec help</yellow> - Show this help message"));
        }
        
        if (sender.hasPermission("brateria.command.version")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec version</yellow> - Show version info"));
        }
        
        if (sender.hasPermission("brateria.command.style")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec style [style]</yellow> - List or set chat style"));
        }
        
        if (sender.hasPermission("brateria.command.tag")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec tag [tag]</yellow> - List or set player tag"));
        }
        
        if (sender.hasPermission("brateria.command.customtag")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec custom_tag [tagset] [tag]</yellow> - List or set custom tags"));
        }
        
        if (sender.hasPermission("brateria.command.filter")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec filter <reload></yellow> - Reload word filter settings"));
        }
        
        if (sender.hasPermission("brateria.command.welcome")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec welcome <reload></yellow> - Reload welcome message settings"));
        }
        
        if (sender.hasPermission("brateria.command.emoji")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec emoji <reload|list|display></yellow> - Manage emoji settings"));
        }

        if (sender.hasPermission("brateria.channels.admin")) {
            sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/ec channel <reload></yellow> - Reload channel settings"));
        }
        
        sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/channel [join|leave|list|info] [channel]</yellow> - Manage chat channels"));
        sender.sendMessage(plugin.getMiniMessage().deserialize("<yellow>/channels</yellow> - List available channels"));
    }
    
    /**
     * The flow is: no tag sets at all, then list the sets, then validate the set, then list its
     * tags, then reset or set. Each early return sends one language message and stops.
     */
    private boolean handleCustomTagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.command.customtag")) {
            languageUtil.sendMessage(sender, "tag.no_permission");
            return true;
        }

        if (sender instanceof Player player) {
            // Get all custom tag sets
            List<String> tagSets = plugin.getTagUtil().getAllCustomTagSetNames();
            // This check comes before the argument checks. With no custom tag sets configured,
            // even the bare listing only reports that none exist.
            if (tagSets.isEmpty()) {
                languageUtil.sendMessage(player, "custom_tag.no_sets");
                return true;
            }

            if (args.length < 2) {
                // List available tag sets
                languageUtil.sendMessage(player, "custom_tag.available_sets", "{count}", String.valueOf(tagSets.size()), "{tagsets}", String.join(", ", tagSets));
                return true;
            }

            // The set name is lower-cased and must match an entry of getAllCustomTagSetNames
            // exactly. The tag name in args[2] is passed on as typed.
            String tagSetName = args[1].toLowerCase();
            
            // Check if the tag set exists
            if (!tagSets.contains(tagSetName)) {
                languageUtil.sendMessage(player, "custom_tag.set_not_found", "{tagset}", tagSetName, "{tagsets}", String.join(", ", tagSets));
                return true;
            }

            if (args.length < 3) {
                // List available tags in this set
                List<String> availableTags = plugin.getTagUtil().getAvailableCustomTags(player, tagSetName);
                languageUtil.sendMessage(player, "custom_tag.available_tags", "{tagset}", tagSetName, "{count}", String.valueOf(availableTags.size()), "{tags}", String.join(", ", availableTags));
                return true;
            }

            // Check if player wants to remove their tag
            if (args[2].equalsIgnoreCase("none") || args[2].equalsIgnoreCase("default") || args[2].equalsIgnoreCase("remove")) {
                plugin.getTagUtil().removePlayerCustomTag(player, tagSetName);
                languageUtil.sendMessage(player, "custom_tag.tag_removed", "{tagset}", tagSetName);
                return true;
            }

            // Try to set the tag
            String tagName = args[2];
            // On failure, the player is shown the tags of this set they may choose, with the set
            // name filled in so the message stays specific.
            if (plugin.getTagUtil().setPlayerCustomTag(player, tagSetName, tagName)) {
                languageUtil.sendMessage(player, "custom_tag.tag_set", "{tagset}", tagSetName, "{tag}", tagName);
            } else {
                List<String> availableTags = plugin.getTagUtil().getAvailableCustomTags(player, tagSetName);
                languageUtil.sendMessage(player, "custom_tag.tag_not_available", "{tag}", tagName, "{tagset}", tagSetName, "{tags}", String.join(", ", availableTags));
            }
            return true;
        } else {
            languageUtil.sendMessage(sender, "tag.player_only");
            return true;
        }
    }
    
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("brateria.command.reload")) {
            sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
            return;
        }
        
        // Reloads through the plugin's loadConfig. The success message is sent whether or not that
        // call changed anything.
        plugin.loadConfig();
        
        sender.sendMessage(languageUtil.getMessage("general.config_reloaded", sender instanceof Player ? (Player) sender : null));
    }
    
    private void handleVersionCommand(CommandSender sender) {
        if (!sender.hasPermission("brateria.command.version")) {
            sender.sendMessage(languageUtil.getMessage("general.no_permission", sender instanceof Player ? (Player) sender : null));
            return;
        }
        
        // The version string comes from the plugin's description, which Bukkit reads from
        // plugin.yml.
        sender.sendMessage(plugin.getMiniMessage().deserialize("<aqua>BrateRia v" + plugin.getDescription().getVersion() + "</aqua>"));
    }
    
    /**
     * Returns only names the sender may use. Any argument count other than those handled here
     * returns an empty list.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Handle /emoji command directly
        if (command.getName().equalsIgnoreCase("emoji")) {
            if (args.length == 1) {
                if (sender.hasPermission("brateria.command.emoji.reload")) {
                    // copyPartialMatches keeps candidates that start with the typed text, ignoring
                    // case, so "RE" still suggests "reload".
                    StringUtil.copyPartialMatches(args[0], Collections.singletonList("reload"), completions);
                }
            }
            return completions;
        }
        
        if (args.length == 1) {
            // 只补全发送者有权限使用的子命令
            StringUtil.copyPartialMatches(args[0], getPermittedSubCommands(sender), completions);
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            
            // 对于已确认权限的子命令才继续处理
            switch (subCommand) {
                case "style":
                    if (sender.hasPermission("brateria.command.style") && sender instanceof Player) {
                        // The helper's list is copied before "clear" is added, so the helper's own
                        // list is never altered by tab completion.
                        List<String> styles = new ArrayList<>(plugin.getChatStyleUtil().getAvailableStyles((Player) sender));
                        styles.add("clear");
                        StringUtil.copyPartialMatches(args[1], styles, completions);
                    }
                    break;
                    
                case "tag":
                    if (sender.hasPermission("brateria.command.tag") && sender instanceof Player) {
                        // Same copy-then-add pattern as styles. "clear" is suggested even though
                        // "none" and "default" reset a tag as well.
                        List<String> tags = new ArrayList<>(plugin.getTagUtil().getAvailableTags((Player) sender));
                        tags.add("clear");
                        StringUtil.copyPartialMatches(args[1], tags, completions);
                    }
                    break;
                    
                case "filter":
                    if (sender.hasPermission("brateria.command.filter")) {
                        StringUtil.copyPartialMatches(args[1], Collections.singletonList("reload"), completions);
                    }
                    break;
                    
                case "welcome":
                    if (sender.hasPermission("brateria.command.welcome")) {
                        StringUtil.copyPartialMatches(args[1], Collections.singletonList("reload"), completions);
                    }
                    break;
                    
                case "emoji":
                    if (sender.hasPermission("brateria.command.emoji")) {
                        // These mirror the three actions handleEmojiCommand accepts, gated by the
                        // broad emoji node rather than the per-action nodes.
                        StringUtil.copyPartialMatches(args[1], Arrays.asList("reload", "list", "display"), completions);
                    }
                    break;
            }
        }
        
        return completions;
    }
    
    /**
     * 判断命令发送者是否有权限使用指定的子命令
     * 
     * @param sender 命令发送者
     * @param subCommand 子命令
     * @return 是否有权限
     */
    private boolean hasPermissionForSubCommand(CommandSender sender, String subCommand) {
        // "style" and "tag" also require a Player, so console senders are never offered them. Any
        // name not listed, including the custom tag aliases, returns false.
        switch (subCommand) {
            case "reload":
                return sender.hasPermission("brateria.command.reload");
            case "help":
                return sender.hasPermission("brateria.command.help");
            case "version":
                return sender.hasPermission("brateria.command.version");
            case "style":
                return sender.hasPermission("brateria.command.style") && sender instanceof Player;
            case "tag":
                return sender.hasPermission("brateria.command.tag") && sender instanceof Player;
            case "filter":
                return sender.hasPermission("brateria.command.filter");
            case "welcome":
                return sender.hasPermission("brateria.command.welcome");
            case "emoji":
                return sender.hasPermission("brateria.command.emoji");
            default:
                return false;
        }
    }
    
    /**
     * 获取所有命令发送者有权限使用的子命令列表
     * 
     * @param sender 命令发送者
     * @return 有权限的子命令列表
     */
    private List<String> getPermittedSubCommands(CommandSender sender) {
        // Keeps the order of subCommands, so suggestions always appear in the same fixed order.
        List<String> permitted = new ArrayList<>();
        
        for (String subCommand : subCommands) {
            if (hasPermissionForSubCommand(sender, subCommand)) {
                permitted.add(subCommand);
            }
        }
        
        return permitted;
    }
    
}
