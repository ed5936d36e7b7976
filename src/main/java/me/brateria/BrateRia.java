package me.brateria;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.brateria.punish.PunishmentManager;
import me.brateria.punish.command.PunishmentCommandHandler;
import me.brateria.punish.listener.PunishmentListener;
import me.brateria.storage.StorageManager;
import me.brateria.storage.model.PlayerData;
import me.brateria.util.AIModerationUtil;
import me.brateria.util.ChatStyleUtil;
import me.brateria.util.CommandBlockUtil;
import me.brateria.util.EmojiDisplayUtil;
import me.brateria.util.EmojiUtil;
import me.brateria.util.FormatUtil;
import me.brateria.util.JoinLeaveUtil;
import me.brateria.util.LanguageUtil;
import me.brateria.util.MarkdownUtil;
import me.brateria.util.MentionUtil;
import me.brateria.util.TagUtil;
import me.brateria.util.WelcomeUtil;
import me.brateria.util.WordFilterUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BrateRia - A customizable chat management plugin
 * <p>
 * Features:
 * - LuckPerms group-based chat formats
 * - MiniMessage formatting
 * - Hover and click settings for chat messages
 * - Customizable @player mentions with sound
 * - Support for word filtering
 * - PlaceholderAPI integration
 * - AI chat moderation
 * - Welcome message system
 */
public class BrateRia extends JavaPlugin implements Listener {

    private FormatUtil formatUtil;
    private MentionUtil mentionUtil;
    private JoinLeaveUtil joinLeaveUtil;
    private ChatStyleUtil chatStyleUtil;
    private TagUtil tagUtil;
    private WordFilterUtil wordFilterUtil;
    private AIModerationUtil aiModerationUtil;
    private LanguageUtil languageUtil;
    private StorageManager storageManager;
    private WelcomeUtil welcomeUtil;
    private CommandBlockUtil commandBlockUtil;
    private EmojiUtil emojiUtil;
    private EmojiDisplayUtil emojiDisplayUtil;
    private MarkdownUtil markdownUtil;
    /**
     * Keys are lowercased LuckPerms group names plus "default". Values are the format strings from
     * chat_format.
     */
    private Map<String, String> chatFormats;
    private boolean debug;

    private MiniMessage miniMessage;
    private boolean luckPermsEnabled;
    private LuckPerms luckPermsAPI;
    private Player currentSender; // Sender of the chat message being broadcast; written only on the main thread
    private PunishmentManager punishmentManager;
    @Override
    public void onEnable() {
        // Save default configs
        saveDefaultConfig();

        // Create chat_styles.yml if it doesn't exist
        File chatStylesFile = new File(getDataFolder(), "chat_styles.yml");
        // saveResource with false never overwrites an existing file. Bukkit also logs a warning
        // when the file already exists, so the exists check keeps startup quiet.
        if (!chatStylesFile.exists()) {
            saveResource("chat_styles.yml", false);
        }

        // Create player_tags.yml if it doesn't exist
        File playerTagsFile = new File(getDataFolder(), "player_tags.yml");
        if (!playerTagsFile.exists()) {
            saveResource("player_tags.yml", false);
        }

        // Create banned_words.yml if it doesn't exist
        File bannedWordsFile = new File(getDataFolder(), "banned_words.yml");
        if (!bannedWordsFile.exists()) {
            saveResource("banned_words.yml", false);
        }

        // Create ai_moderation.yml if it doesn't exist
        File aiModerationFile = new File(getDataFolder(), "ai_moderation.yml");
        if (!aiModerationFile.exists()) {
            saveResource("ai_moderation.yml", false);
        }

        // Create lang.yml if it doesn't exist
        File langFile = new File(getDataFolder(), "lang.yml");
        if (!langFile.exists()) {
            saveResource("lang.yml", false);
        }

        // Create disabled_commands.yml if it doesn't exist
        File disabledCommandsFile = new File(getDataFolder(), "disabled_commands.yml");
        if (!disabledCommandsFile.exists()) {
            saveResource("disabled_commands.yml", false);
        }

        // Create emojis.yml if it doesn't exist
        File emojisFile = new File(getDataFolder(), "emojis.yml");
        if (!emojisFile.exists()) {
            saveResource("emojis.yml", false);
        }

        // Create emoji_display.yml if it doesn't exist
        File emojiDisplayFile = new File(getDataFolder(), "emoji_display.yml");
        if (!emojiDisplayFile.exists()) {
            saveResource("emoji_display.yml", false);
        }

        
        // Create markdown.yml if it doesn't exist
        File markdownFile = new File(getDataFolder(), "markdown.yml");
        if (!markdownFile.exists()) {
            saveResource("markdown.yml", false);
        }
        
        // Ensure moderation directory exists
        File moderationDir = new File(getDataFolder(), "moderation");
        // Created up front because the fallback below uses createNewFile, which does not create
        // parent directories.
        if (!moderationDir.exists()) {
            moderationDir.mkdirs();
        }
        
        // Create flagged.yml, falling back to a default one if the resource is missing from the jar
        File flaggedFile = new File(moderationDir, "flagged.yml");
        if (!flaggedFile.exists()) {
            try {
                // saveResource throws IllegalArgumentException when the jar has no such resource.
                // That is what triggers the fallback.
                saveResource("moderation/flagged.yml", false);
            } catch (IllegalArgumentException e) {
                    getLogger().warning("Could not find moderation/flagged.yml in jar, creating a default one");

                // Create the file with basic structure
                try {
                    // Returns false if the file appeared between the exists check and here. In
                    // that case nothing is written.
                    boolean fileCreated = flaggedFile.createNewFile();
                    if (fileCreated) {
                        YamlConfiguration config = new YamlConfiguration();
                        config.set("entries", new ArrayList<>());
                        config.options().header(
                            "BrateRia Flagged Messages\n" +
                            "This file contains messages that have been flagged by the AI moderation system\n" +
                            "Format:\n" +
                            "entries:\n" +
                            "  - timestamp: 1715456645123  # Unix timestamp in milliseconds\n" +
                            "    player: \"PlayerName\"\n" +
                            "    uuid: \"player-uuid-here\"\n" +
                            "    message: \"The original message content\"\n" +
                            "    flagged_categories:\n" +
                            "      - \"HATE\"\n" +
                            "      - \"HARASSMENT\"\n" +
                            "    action_taken: \"BLOCK\"  # BLOCK, CENSOR, WARN, etc.\n" +
                            "    processed_message: \"The modified message if censored\""
                        );
                        config.save(flaggedFile);
                    } else {
                            getLogger().warning("Failed to create flagged.yml file");
                    }
                } catch (IOException ioException) {
                    getLogger().log(Level.SEVERE, "Could not create flagged.yml", ioException);
                }
            }
        }

        // Create layout.yml if it doesn't exist
        File layoutFile = new File(getDataFolder(), "layout.yml");
        if (!layoutFile.exists()) {
            saveResource("layout.yml", false);
        }

        // Create punishments directory if it doesn't exist
        File punishmentsDir = new File(getDataFolder(), "punishments");
        // Created before PunishmentManager is constructed further down.
        if (!punishmentsDir.exists()) {
            punishmentsDir.mkdirs();
        }

        // Create channels.yml if it doesn't exist
        File channelsFile = new File(getDataFolder(), "channels.yml");
        if (!channelsFile.exists()) {
            saveResource("channels.yml", false);
        }

        // Initialize MiniMessage
        miniMessage = MiniMessage.miniMessage();

        // Initialize language utility
        languageUtil = new LanguageUtil(this);

        // Initialize storage manager
        storageManager = new StorageManager(this);

        // Try to hook into LuckPerms
        luckPermsEnabled = setupLuckPerms();
        if (luckPermsEnabled) {
            getLogger().info("LuckPerms found! Group-based chat formats will be supported.");
        } else {
            getLogger().info("LuckPerms not found! Only the 'default' chat format will be used.");
        }

        // Load config
        loadConfig();

        // Initialize format utilities
        formatUtil = new FormatUtil(this);
        mentionUtil = new MentionUtil(this);
        joinLeaveUtil = new JoinLeaveUtil(this);
        chatStyleUtil = new ChatStyleUtil(this);
        tagUtil = new TagUtil(this);
        wordFilterUtil = new WordFilterUtil(this);
        aiModerationUtil = new AIModerationUtil(this);
        welcomeUtil = new WelcomeUtil(this);
        commandBlockUtil = new CommandBlockUtil(this);
        emojiUtil = new EmojiUtil(this);
        emojiDisplayUtil = new EmojiDisplayUtil(this);
        markdownUtil = new MarkdownUtil(this);

        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(commandBlockUtil, this);

        // Register commands
        getCommand("ec").setExecutor(new BrateRiaCommand(this));
        // Two separate BrateRiaCommand instances. Each handles the command it is bound to.
        getCommand("emoji").setExecutor(new BrateRiaCommand(this)); // Same executor handles both commands
        getCommand("eccmd").setExecutor(new BrateRiaCommandBlockCommand(this));

        // Register PlaceholderAPI expansion with BrateRia placeholders
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new TagPlaceholders(this).register();
            getLogger().info("Registered BrateRia placeholders with PlaceholderAPI");
        }
        
        // Initialize punishment manager
        punishmentManager = new PunishmentManager(this);
        
        // Create single handler for all punishment commands
        PunishmentCommandHandler punishmentCommandHandler = new PunishmentCommandHandler(punishmentManager);
        
        // Register ban command handlers
        getCommand("ban").setExecutor(punishmentCommandHandler);
        getCommand("tempban").setExecutor(punishmentCommandHandler);
        getCommand("banip").setExecutor(punishmentCommandHandler);
        getCommand("tempipban").setExecutor(punishmentCommandHandler);
        
        // Register mute command handlers
        getCommand("mute").setExecutor(punishmentCommandHandler);
        getCommand("tempmute").setExecutor(punishmentCommandHandler);
        
        // Register warn command handlers
        getCommand("warn").setExecutor(punishmentCommandHandler);
        getCommand("tempwarn").setExecutor(punishmentCommandHandler);
        
        // Register other punishment commands
        getCommand("kick").setExecutor(punishmentCommandHandler);
        getCommand("note").setExecutor(punishmentCommandHandler);
        
        // Register removal commands
        getCommand("unban").setExecutor(punishmentCommandHandler);
        getCommand("unbanip").setExecutor(punishmentCommandHandler);
        getCommand("unmute").setExecutor(punishmentCommandHandler);
        getCommand("unwarn").setExecutor(punishmentCommandHandler);
        getCommand("unnote").setExecutor(punishmentCommandHandler);
        
        // Register list commands
        getCommand("notes").setExecutor(punishmentCommandHandler);
        getCommand("warns").setExecutor(punishmentCommandHandler);
        getCommand("banlist").setExecutor(punishmentCommandHandler);
        getCommand("history").setExecutor(punishmentCommandHandler);
        getCommand("check").setExecutor(punishmentCommandHandler);
        
        // Register utility commands
        getCommand("change-reason").setExecutor(punishmentCommandHandler);
        
        // Register tab completers for all punishment commands
        getCommand("ban").setTabCompleter(punishmentCommandHandler);
        getCommand("tempban").setTabCompleter(punishmentCommandHandler);
        getCommand("banip").setTabCompleter(punishmentCommandHandler);
        getCommand("tempipban").setTabCompleter(punishmentCommandHandler);
        getCommand("mute").setTabCompleter(punishmentCommandHandler);
        getCommand("tempmute").setTabCompleter(punishmentCommandHandler);
        getCommand("warn").setTabCompleter(punishmentCommandHandler);
        getCommand("tempwarn").setTabCompleter(punishmentCommandHandler);
        getCommand("kick").setTabCompleter(punishmentCommandHandler);
        getCommand("note").setTabCompleter(punishmentCommandHandler);
        getCommand("unban").setTabCompleter(punishmentCommandHandler);
        getCommand("unbanip").setTabCompleter(punishmentCommandHandler);
        getCommand("unmute").setTabCompleter(punishmentCommandHandler);
        getCommand("unwarn").setTabCompleter(punishmentCommandHandler);
        getCommand("unnote").setTabCompleter(punishmentCommandHandler);
        getCommand("notes").setTabCompleter(punishmentCommandHandler);
        getCommand("warns").setTabCompleter(punishmentCommandHandler);
        getCommand("banlist").setTabCompleter(punishmentCommandHandler);
        getCommand("history").setTabCompleter(punishmentCommandHandler);
        getCommand("check").setTabCompleter(punishmentCommandHandler);
        getCommand("change-reason").setTabCompleter(punishmentCommandHandler);
        
        // Register punishment listener
        getServer().getPluginManager().registerEvents(new PunishmentListener(this, punishmentManager), this);

        getLogger().info("BrateRia has been enabled!");
    }

    @Override
    public void onDisable() {
        // Save all player data before disabling
        if (storageManager != null) {
            storageManager.saveAllPlayerData();
            storageManager.shutdown();
            getLogger().info("All player data saved.");
        }
        
        // Save punishment history
        if (punishmentManager != null) {
            punishmentManager.savePunishmentHistory();
            getLogger().info("Saved punishment history.");
        }

        getLogger().info("BrateRia has been disabled!");
    }

    /**
     * LuckPermsProvider is only called once the plugin is enabled. Any failure leaves luckPermsAPI
     * null and luckPermsEnabled false, so only the default format applies.
     */
    private boolean setupLuckPerms() {
        if (getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                luckPermsAPI = LuckPermsProvider.get();
                return true;
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to hook into LuckPerms", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Also runs from onEnable before the utilities are constructed. At that point every utility
     * field is null and the reload branches are skipped. On later calls each utility re-reads its
     * own settings.
     */
    public void loadConfig() {
        reloadConfig();
        debug = getConfig().getBoolean("debug", false);

        // Load chat formats from config
        chatFormats = new HashMap<>();
        ConfigurationSection formatsSection = getConfig().getConfigurationSection("chat_format");

        if (formatsSection != null) {
            for (String key : formatsSection.getKeys(false)) {
                // Group names are lowercased. Two keys that differ only in case collapse to one
                // entry, and the later key in iteration order wins.
                chatFormats.put(key.toLowerCase(), formatsSection.getString(key));
            }
            getLogger().info("Loaded " + chatFormats.size() + " chat formats");
        } else {
            // Add a default format if none is found
            chatFormats.put("default", "<player>: <message>");
            getLogger().warning("No chat_format section found in config.yml, using default format");
        }

        // Reload welcome message settings if WelcomeUtil is initialized
        if (welcomeUtil != null) {
            welcomeUtil.reloadSettings();
            getLogger().info("Reloaded welcome message settings");
        }

        // Reload hover and click settings if FormatUtil is initialized
        if (formatUtil != null) {
            formatUtil.reloadHoverAndClickSettings();
            getLogger().info("Reloaded hover and click settings");
        }

        // Reload mention settings if MentionUtil is initialized
        if (mentionUtil != null) {
            mentionUtil.reloadMentionSettings();
            getLogger().info("Reloaded mention settings");
        }

        // Reload join/leave messages if JoinLeaveUtil is initialized
        if (joinLeaveUtil != null) {
            joinLeaveUtil.reloadMessages();
            getLogger().info("Reloaded join/leave message settings");
        }

        // Reload chat styles if ChatStyleUtil is initialized
        if (chatStyleUtil != null) {
            chatStyleUtil.reloadStyles();
            getLogger().info("Reloaded chat styles");
        }

        // Reload player tags if TagUtil is initialized
        if (tagUtil != null) {
            tagUtil.reloadTags();
            getLogger().info("Reloaded tags");
        }

        // Reload word filter settings if WordFilterUtil is initialized
        if (wordFilterUtil != null) {
            wordFilterUtil.reloadFilterSettings();
            getLogger().info("Reloaded word filter settings");
        }
        
        // Reload AI moderation settings if AIModerationUtil is initialized
        if (aiModerationUtil != null) {
            aiModerationUtil.reloadSettings();
            getLogger().info("Reloaded AI moderation settings");
        }

        // Reload command block settings if CommandBlockUtil is initialized
        if (commandBlockUtil != null) {
            commandBlockUtil.reloadConfig();
            getLogger().info("Reloaded command block settings");
        }

        // Reload emoji settings if EmojiUtil is initialized
        if (emojiUtil != null) {
            emojiUtil.loadEmojis();
            getLogger().info("Reloaded emoji settings");
        }

        // Reload emoji display settings if EmojiDisplayUtil is initialized
        if (emojiDisplayUtil != null) {
            emojiDisplayUtil.loadSettings();
            getLogger().info("Reloaded emoji display settings");
        }

        
        // Reload markdown settings if MarkdownUtil is initialized
        if (markdownUtil != null) {
            markdownUtil.loadConfig();
            getLogger().info("Reloaded markdown settings");
        }

        // Reload language files if LanguageUtil is initialized
        if (languageUtil != null) {
            languageUtil.loadLanguages();
            getLogger().info("Reloaded language files");
        }

        // Reload punishment layouts if PunishmentManager is initialized
        if (punishmentManager != null) {
            punishmentManager.loadLayouts();
            getLogger().info("Reloaded punishment layouts");
        }
    }

    /**
     * Looks up the player's LuckPerms primary group in lowercase, to match the keys loadConfig
     * stores. Falls back to "default" when LuckPerms is off, the user is not loaded, the group has
     * no format, or the lookup throws. If chat_format exists but has no default key, this returns
     * null.
     */
    public String getChatFormat(Player player) {
        if (luckPermsEnabled) {
            try {
                User user = luckPermsAPI.getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    String group = user.getPrimaryGroup().toLowerCase();
                    if (chatFormats.containsKey(group)) {
                        return chatFormats.get(group);
                    }
                }
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Error getting group from LuckPerms", e);
            }
        }
        return chatFormats.get("default");
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners, and ignoreCancelled skips any
     * message they already cancelled. Since this handler cancels the event and broadcasts its own
     * copy, later listeners see a cancelled event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        
        try {
            // Get original message
            String originalText = event.message() instanceof Component ? 
                    PlainTextComponentSerializer.plainText().serialize(event.message()) : "";
            
            String currentText = originalText;
            
            // Check AI moderation if enabled and player doesn't have bypass permission
            boolean isAiModEnabled = aiModerationUtil != null && aiModerationUtil.isEnabled() && 
                    !player.hasPermission("brateria.bypass.aimoderation");
            
            // join() makes the chat thread wait for the moderation result. If the future fails,
            // join throws and the catch below logs it. The message then goes on to the word filter
            // without AI moderation applied.
            if (isAiModEnabled) {
                try {
                    // Run AI moderation and block chat on the result with join()
                    CompletableFuture<AIModerationUtil.ModerationResult> futureResult = 
                            aiModerationUtil.moderateMessage(currentText, player);
                    
                    // Join to wait for the result (this will block the chat event)
                    AIModerationUtil.ModerationResult result = futureResult.join();
                    
                    // Handle the response
                    if (result.flagged) {
                        // Log details about flagged content
                        aiModerationUtil.handleFlaggedMessage(player, result);
                        
                        // Returning here broadcasts nothing, because the event is already
                        // cancelled.
                        if (result.shouldBlock()) {
                            // Block the message
                            event.setCancelled(true);
                            return;
                        } else if (!result.processedMessage.equals(currentText)) {
                            // Replace with censored message
                            event.message(Component.text(result.processedMessage));
                            currentText = result.processedMessage; // Update current text
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Error handling AI moderation result", e);
                }
            }
            
            // Apply word filtering if AI moderation didn't block the message
            String filteredText = wordFilterUtil.filterMessage(currentText, player);
            if (!currentText.equals(filteredText)) {
                // Word filter changed the message, update the event
                event.message(Component.text(filteredText));
                currentText = filteredText; // Update current text
            }
            
            // Get the final message component
            Component messageComponent = Component.text(currentText);
            
            // Process markdown formatting first (if enabled)
            if (markdownUtil != null && markdownUtil.isEnabled()) {
                messageComponent = markdownUtil.processMarkdown(messageComponent, player);
            }
            
            // Process emojis in the message
            Component messageWithEmojis = emojiUtil.processEmojis(messageComponent, player);
            
            // Cancel the original event and handle ourselves
            event.setCancelled(true);

            // Check if player has a chat style set
            ChatStyleUtil.ChatStyle playerStyle = chatStyleUtil.getPlayerStyle(player);
            String format;
            
            // Player format override
            if (playerStyle != null && !"default".equals(playerStyle.getName())) {
                // Player has a specific style - use that format
                format = playerStyle.getFormat();
            } else {
                // Use the regular group-based format
                format = getChatFormat(player);
            }
            
            // Format the message with emojis
            Component finalMessage = formatUtil.formatServerMessage(player, format, messageWithEmojis);

            // Copy recipients to a new set to avoid concurrent modification
            Set<Player> recipients = new HashSet<>(getServer().getOnlinePlayers());

            // Run on the main thread to ensure thread safety
            getServer().getScheduler().runTask(this, () -> {
                // Only this main-thread task writes the sender, so chats on other threads can't change it.
                currentSender = player;
                for (Player recipient : recipients) {
                    // Apply mention formatting based on recipient name
                    Component recipientMessage = mentionUtil.processMentions(finalMessage, player, recipient);
                    recipient.sendMessage(recipientMessage);
                }

                // Also send to console
                getServer().getConsoleSender().sendMessage(mentionUtil.processMentionsForConsole(finalMessage));
                currentSender = null;
            });
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error processing chat event", e);
        }
    }

    /**
     * Event handler for tab-completing player names and emoji shortcuts in chat
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerChatTabComplete(PlayerChatTabCompleteEvent event) {
        String lastToken = event.getLastToken();

        // Check if we're in the middle of a mention
        if (lastToken.startsWith("@")) {
            // Get the partial player name (without the @)
            String partialName = lastToken.substring(1);

            // Get matching player names
            List<String> matchingNames = mentionUtil.getPlayerNamesStartingWith(partialName);

            // Add the @ back to each name for proper tab completion
            List<String> completions = new ArrayList<>();
            for (String name : matchingNames) {
                completions.add("@" + name);
            }

            // Clear existing completions and add our custom ones
            event.getTabCompletions().clear();
            event.getTabCompletions().addAll(completions);
        } else if (lastToken.startsWith(":")) {
            // Handle emoji completions
            List<String> emojiCompletions = emojiUtil.getCompletionsForPartialShortcut(lastToken, event.getPlayer());
            
            // Clear existing completions and add our emoji ones
            event.getTabCompletions().clear();
            event.getTabCompletions().addAll(emojiCompletions);
        }
    }

    /**
     * Event handler for tab-completing emoji shortcuts in chat
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTabComplete(TabCompleteEvent event) {
        // Only handle player sender (not console)
        if (!(event.getSender() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getSender();
        String buffer = event.getBuffer();

        if (buffer.startsWith("/")) {
            // Command tab-completion is handled by the default system
            return;
        }

        if (debug) {
            getLogger().info("Chat tab completion for: " + player.getName() + ", buffer: " + buffer);
        }

        // Extract the token being completed
        String[] tokens = buffer.split(" ");
        // Get the last token if it exists
        if (tokens.length > 0) {
            String lastToken = tokens[tokens.length - 1];

            // Only process if it starts with a colon (emoji shortcut)
            if (lastToken.startsWith(":")) {
                if (debug) {
                    getLogger().info("Processing emoji tab completion for: " + lastToken);
                }

                // Get completions based on what's typed so far
                List<String> filteredCompletions = emojiUtil.getCompletionsForPartialShortcut(lastToken, player);

                // Only update if we have completions to show
                if (!filteredCompletions.isEmpty()) {
                    // Replace the completions with the emoji ones
                    event.getCompletions().clear();
                    event.getCompletions().addAll(filteredCompletions);
                    
                    // Try to add custom chat completions if supported by this version
                    try {
                        player.addCustomChatCompletions(filteredCompletions);
                        if (debug) {
                            getLogger().info("Added custom chat completions for player " + player.getName());
                        }
                    } catch (NoSuchMethodError e) {
                        // Older versions don't support this feature
                        if (debug) {
                            getLogger().info("Custom chat completions not supported in this version");
                        }
                    }

                    // Debug output
                    if (debug) {
                        getLogger().info("Provided emoji completions: " + String.join(", ", filteredCompletions));
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Add custom emoji completions for the player (for newer Minecraft versions)
        try {
            // Registers every shortcut the player may use as a client-side chat completion. The
            // same NoSuchMethodError guard covers servers without this method.
            List<String> emojiCompletions = emojiUtil.getAvailableEmojiShortcuts(player);
            if (!emojiCompletions.isEmpty()) {
                player.addCustomChatCompletions(emojiCompletions);
                if (debug) {
                    getLogger().info("Added " + emojiCompletions.size() + " emoji completions for " + player.getName());
                }
            }
        } catch (NoSuchMethodError e) {
            // Older versions of Minecraft don't support custom chat completions
            if (debug) {
                getLogger().info("Custom chat completions not supported in this version");
            }
        }
        
        // Load player data asynchronously
        storageManager.loadPlayerData(player).thenAccept(data -> {
            // Update login timestamp
            data.updateLoginTimestamp();
            
            // Apply data on the main thread
            getServer().getScheduler().runTask(this, () -> {
                // Apply chat style if set
                if (!"default".equals(data.getChatStyle())) {
                    chatStyleUtil.setPlayerStyle(player, data.getChatStyle());
                }
                
                // Apply player tag if set
                if (!data.getPlayerTag().isEmpty()) {
                    tagUtil.setPlayerTag(player, data.getPlayerTag());
                }
                
                // Apply mention sound setting
                mentionUtil.setMentionSoundEnabled(player, data.isMentionSoundEnabled());
                
                // Send welcome message (with additional delay to ensure player has fully joined)
                getServer().getScheduler().runTaskLater(this, () -> welcomeUtil.sendWelcomeMessage(player), 10L);
                
                if (debug) {
                    getLogger().info("Loaded data for " + player.getName() + ": Style=" + data.getChatStyle() + ", Tag=" + data.getPlayerTag() + ", MentionSound=" + data.isMentionSoundEnabled());
                }
            });
        });
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Get player data
        PlayerData data = storageManager.getPlayerData(player.getUniqueId());
        if (data != null) {
            // Update logout timestamp
            data.updateLogoutTimestamp();
            
            // Update current settings to ensure they're accurate
            ChatStyleUtil.ChatStyle style = chatStyleUtil.getPlayerStyle(player);
            // With no active style, the stored style name is left as it was.
            if (style != null) {
                data.setChatStyle(style.getName());
            }
            
            // Save tag (empty if not set)
            data.setPlayerTag(tagUtil.getPlayerTagName(player));
            
            // Save mention sound setting
            data.setMentionSoundEnabled(mentionUtil.isMentionSoundEnabled(player));
            
            // Remove from cache to free up memory
            storageManager.removeFromCache(player.getUniqueId());
            
            if (debug) {
                getLogger().info("Saved data for " + player.getName() + ": Style=" + data.getChatStyle() + ", Tag=" + data.getPlayerTag() + ", MentionSound=" + data.isMentionSoundEnabled());
            }
        }
    }

    /**
     * Unlike getChatFormat, this returns the primary group without lowercasing it. It returns
     * "default" whenever LuckPerms is off, the user is not loaded, or the lookup throws.
     */
    private String getLuckPermsGroup(Player player) {
        if (luckPermsEnabled) {
            try {
                User user = luckPermsAPI.getUserManager().getUser(player.getUniqueId());
                return user == null ? "default" : user.getPrimaryGroup();
            } catch (Exception e) {
                return "default";
            }
        }
        return "default";
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }

    public FormatUtil getFormatUtil() {
        return formatUtil;
    }

    public MentionUtil getMentionUtil() {
        return mentionUtil;
    }

    public JoinLeaveUtil getJoinLeaveUtil() {
        return joinLeaveUtil;
    }

    public ChatStyleUtil getChatStyleUtil() {
        return chatStyleUtil;
    }

    public boolean isLuckPermsEnabled() {
        return luckPermsEnabled;
    }

    public LuckPerms getLuckPermsAPI() {
        return luckPermsAPI;
    }

    public TagUtil getTagUtil() {
        return tagUtil;
    }

    public WordFilterUtil getWordFilterUtil() {
        return wordFilterUtil;
    }
    
    public AIModerationUtil getAIModerationUtil() {
        return aiModerationUtil;
    }
    
    
    public LanguageUtil getLanguageUtil() {
        return languageUtil;
    }
    
    /**
     * Get the current sender of a message being processed
     * @return The current sender or null if not processing a message
     */
    public Player getCurrentSender() {
        // Non-null only while the broadcast that onPlayerChat schedules runs on the main thread,
        // which alone sets and clears it.
        return currentSender;
    }
    
    /**
     * Get the storage manager
     * @return The storage manager
     */
    public StorageManager getStorageManager() {
        return storageManager;
    }
    
    /**
     * Get the welcome message utility
     * @return The WelcomeUtil instance
     */
    public WelcomeUtil getWelcomeUtil() {
        return welcomeUtil;
    }
    
    /**
     * Get the punishment manager
     * @return The PunishmentManager instance
     */
    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }
    
    
    /**
     * Get the command block utility
     * @return The CommandBlockUtil instance
     */
    public CommandBlockUtil getCommandBlockUtil() {
        return commandBlockUtil;
    }
    
    /**
     * Get the emoji utility
     * @return The EmojiUtil instance
     */
    public EmojiUtil getEmojiUtil() {
        return emojiUtil;
    }
    
    public EmojiDisplayUtil getEmojiDisplayUtil() {
        return emojiDisplayUtil;
    }
    
    public MarkdownUtil getMarkdownUtil() {
        return markdownUtil;
    }
}
