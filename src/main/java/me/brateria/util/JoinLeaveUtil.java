package me.brateria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages custom join and leave messages based on player groups.
 */
public class JoinLeaveUtil implements Listener {
    
    private final BrateRia plugin;
    private final Map<String, String> joinMessages;
    private final Map<String, String> leaveMessages;
    private final boolean placeholderAPIEnabled;
    
    /**
     * Registers itself as a listener, so create one instance per plugin enable. Each new instance
     * adds another pair of handlers.
     */
    public JoinLeaveUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.joinMessages = new HashMap<>();
        this.leaveMessages = new HashMap<>();
        // PlaceholderAPI is checked once, here. If it is enabled later, it is not used until a new
        // instance is created.
        this.placeholderAPIEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        
        if (placeholderAPIEnabled) {
            plugin.getLogger().info("PlaceholderAPI found! Placeholders will be supported in join/leave messages.");
        }
        
        // Messages are loaded before the listener is registered, so the handlers never run against
        // empty maps.
        loadMessages();
        
        // Register as an event listener
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Load join and leave messages from config
     */
    public void loadMessages() {
        joinMessages.clear();
        leaveMessages.clear();
        
        ConfigurationSection joinSection = plugin.getConfig().getConfigurationSection("join_message");
        if (joinSection != null) {
            for (String key : joinSection.getKeys(false)) {
                // A null or empty value is stored as is. The handlers treat both as "show no
                // message" for that group.
                String message = joinSection.getString(key);
                // Keys are lowercased to match the lowercased LuckPerms group in getJoinMessage.
                // Two keys that differ only by case collide, and the later one wins.
                joinMessages.put(key.toLowerCase(), message);
            }
        }
        
        ConfigurationSection leaveSection = plugin.getConfig().getConfigurationSection("leave_message");
        if (leaveSection != null) {
            for (String key : leaveSection.getKeys(false)) {
                String message = leaveSection.getString(key);
                leaveMessages.put(key.toLowerCase(), message);
            }
        }
        
        // Set defaults if they don't exist
        if (!joinMessages.containsKey("default")) {
            // Filled in only when absent. An explicit empty "default" in the config stays, and
            // silences everyone without a group entry. For example, "+{player}" for Steve renders
            // as "+Steve".
            joinMessages.put("default", "+{player}");
        }
        
        if (!leaveMessages.containsKey("default")) {
            leaveMessages.put("default", "-{player}");
        }
    }
    
    /**
     * Handle player join event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // HIGH runs after LOW and NORMAL listeners, so this replaces their message. HIGHEST and
        // MONITOR listeners still run after it.
        Player player = event.getPlayer();
        
        // Always override the join message with our custom format
        // Get the correct join message based on player's group
        String message = getJoinMessage(player);
        
        // If message is null or empty, don't show join message
        if (message == null || message.isEmpty()) {
            // Empty string means no join message should be shown
            event.joinMessage(null);
            return;
        }
        
        // Process placeholders
        message = processPlaceholders(player, message);
        
        // Convert to Adventure component with MiniMessage formatting
        Component joinComponent = plugin.getMiniMessage().deserialize(message);
        
        // Set the join message (always override the default)
        event.joinMessage(joinComponent);
    }
    
    /**
     * Handle player quit event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Get the correct leave message based on player's group
        String message = getLeaveMessage(player);
        
        // If message is null or empty, don't show leave message
        if (message == null || message.isEmpty()) {
            // A null quit message clears the server's own quit line as well.
            event.quitMessage(null);
            return;
        }
        
        // Process placeholders
        message = processPlaceholders(player, message);
        
        // Convert to Adventure component with MiniMessage formatting
        Component leaveComponent = plugin.getMiniMessage().deserialize(message);
        
        // Set the leave message (always override the default)
        event.quitMessage(leaveComponent);
    }
    
    /**
     * Process placeholders in the message
     */
    private String processPlaceholders(Player player, String message) {
        // Replace built-in placeholders
        message = message.replace("{player}", player.getName());
        
        // Replace PlaceholderAPI placeholders if available
        if (placeholderAPIEnabled) {
            // {player} is substituted before PlaceholderAPI runs, and {playergroup} after it. The
            // group name is therefore never passed through PlaceholderAPI. The result is parsed as
            // MiniMessage, so tags inside substituted values take effect.
            message = PlaceholderAPI.setPlaceholders(player, message);
        }
        
        // Replace LuckPerms group placeholder if available
        if (plugin.isLuckPermsEnabled()) {
            try {
                User user = plugin.getLuckPermsAPI().getUserManager().getUser(player.getUniqueId());
                // With no user returned, {playergroup} stays in the text literally.
                if (user != null) {
                    String playerGroup = user.getPrimaryGroup();
                    message = message.replace("{playergroup}", playerGroup);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error getting group from LuckPerms for placeholders", e);
            }
        }
        
        return message;
    }
    
    /**
     * Get join message based on player's group
     */
    private String getJoinMessage(Player player) {
        // First try LuckPerms to get the player's primary group
        if (plugin.isLuckPermsEnabled()) {
            try {
                User user = plugin.getLuckPermsAPI().getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    // Lowercased to match the keys stored by loadMessages.
                    String group = user.getPrimaryGroup().toLowerCase();
                    if (joinMessages.containsKey(group)) {
                        return joinMessages.get(group);
                    }
                }
            } catch (Exception e) {
                // Any LuckPerms failure falls through to the "default" message.
                plugin.getLogger().log(Level.WARNING, "Error getting group from LuckPerms for join message", e);
            }
        }
        
        // Use default if group-specific message isn't found
        return joinMessages.get("default");
    }
    
    /**
     * Get leave message based on player's group
     */
    private String getLeaveMessage(Player player) {
        // First try LuckPerms to get the player's primary group
        if (plugin.isLuckPermsEnabled()) {
            try {
                User user = plugin.getLuckPermsAPI().getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    String group = user.getPrimaryGroup().toLowerCase();
                    if (leaveMessages.containsKey(group)) {
                        return leaveMessages.get(group);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error getting group from LuckPerms for leave message", e);
            }
        }
        
        // Use default if group-specific message isn't found
        return leaveMessages.get("default");
    }
    
    /**
     * Reload join/leave messages from config
     */
    public void reloadMessages() {
        // Clears and refills the maps in place. The listener stays registered.
        loadMessages();
    }
}
