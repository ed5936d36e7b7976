package me.brateria.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.brateria.BrateRia;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Utility for logging moderation events to files
 */
public class ModerationLogUtil {
    private final BrateRia plugin;
    private File logFile;
    private YamlConfiguration logConfig;
    
    public ModerationLogUtil(BrateRia plugin) {
        this.plugin = plugin;
        init();
    }
    
    /**
     * Initialize the moderation log utility
     */
    private void init() {
        // Create moderation directory if it doesn't exist
        File moderationDir = new File(plugin.getDataFolder(), "moderation");
        if (!moderationDir.exists()) {
            // The folder must exist before createNewFile below, which does not create parent
            // directories.
            moderationDir.mkdirs();
        }
        
        logFile = new File(moderationDir, "flagged.yml");
        
        // Create the file if it doesn't exist
        if (!logFile.exists()) {
            try {
                // Try to save the resource from the jar
                try {
                    // saveResource throws IllegalArgumentException when the jar has no such
                    // resource, which triggers the empty-file fallback.
                    plugin.saveResource("moderation/flagged.yml", false);
                } catch (IllegalArgumentException e) {
                    // If the resource doesn't exist in the jar, create an empty file
                    plugin.getLogger().warning("Could not find moderation/flagged.yml in jar, creating an empty one");
                    // createNewFile returns false if the file already exists, in which case
                    // nothing is written.
                    if (!logFile.createNewFile()) {
                        plugin.getLogger().warning("Failed to create flagged.yml file");
                    } else {
                        // Initialize the config with an empty entries list
                        YamlConfiguration defaultConfig = new YamlConfiguration();
                        defaultConfig.set("entries", new ArrayList<>());
                        defaultConfig.options().header("BrateRia Flagged Messages\nThis file contains messages that have been flagged by the AI moderation system");
                        defaultConfig.save(logFile);
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create flagged.yml", e);
            }
        }
        
        // Load the config
        loadConfig();
    }
    
    /**
     * Load the moderation log configuration
     */
    private void loadConfig() {
        // loadConfiguration returns an empty configuration for an unreadable or invalid file, so
        // logConfig is never null after this.
        logConfig = YamlConfiguration.loadConfiguration(logFile);
        
        // Make sure the entries list exists
        if (!logConfig.contains("entries")) {
            // Set in memory only. The file changes on the next save.
            logConfig.set("entries", new ArrayList<>());
        }
    }
    
    /**
     * Log a flagged message
     * 
     * @param player The player who sent the message
     * @param message The original message
     * @param processedMessage The processed message
     * @param categories The list of flagged categories
     * @param actionTaken The action taken
     */
    public void logFlaggedMessage(Player player, String message, String processedMessage, 
                                  List<String> categories, String actionTaken) {
        if (logConfig == null) {
            loadConfig();
        }
        
        // Get the entries list, or create it if it doesn't exist
        List<Map<String, Object>> entries = new ArrayList<>();
        if (logConfig.isList("entries")) {
            // Every call rewrites the whole file on the calling thread, so the cost grows with the
            // number of stored entries.
            entries = (List<Map<String, Object>>) logConfig.getList("entries", new ArrayList<>());
        }
        
        // Create the new entry
        Map<String, Object> entry = new HashMap<>();
        // Milliseconds since the epoch.
        entry.put("timestamp", System.currentTimeMillis());
        entry.put("player", player.getName());
        entry.put("uuid", player.getUniqueId().toString());
        entry.put("message", message);
        // Stored as given. A null list is written as a missing value.
        entry.put("flagged_categories", categories);
        entry.put("action_taken", actionTaken);
        entry.put("processed_message", processedMessage);
        
        // Add the entry to the list
        entries.add(entry);
        logConfig.set("entries", entries);
        
        // Save the config
        try {
            logConfig.save(logFile);
            
            // Log to console if debug is enabled
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Logged flagged message from " + player.getName());
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save flagged.yml", e);
        }
    }
    
    /**
     * Get all flagged message entries
     * 
     * @return List of flagged message entries
     */
    public List<Map<String, Object>> getFlaggedMessages() {
        if (logConfig == null) {
            loadConfig();
        }
        
        if (logConfig.isList("entries")) {
            return (List<Map<String, Object>>) logConfig.getList("entries", new ArrayList<>());
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Get flagged messages for a specific player
     * 
     * @param playerUuid The player's UUID
     * @return List of flagged message entries for the player
     */
    public List<Map<String, Object>> getFlaggedMessagesForPlayer(UUID playerUuid) {
        List<Map<String, Object>> allEntries = getFlaggedMessages();
        List<Map<String, Object>> playerEntries = new ArrayList<>();
        
        for (Map<String, Object> entry : allEntries) {
            // Compares the UUID's string form, because entries store "uuid" as a string. Entries
            // without "uuid" never match.
            if (playerUuid.toString().equals(entry.get("uuid"))) {
                playerEntries.add(entry);
            }
        }
        
        return playerEntries;
    }
    
    /**
     * Clear all flagged message entries
     */
    public void clearAllFlaggedMessages() {
        // Clear the entries list
        logConfig.set("entries", new ArrayList<>());
        
        // Save the config
        try {
            logConfig.save(logFile);
            plugin.getLogger().info("Cleared all flagged message entries");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save flagged.yml after clearing", e);
        }
    }
}
