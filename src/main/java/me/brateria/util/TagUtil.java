package me.brateria.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TagUtil {
    private final BrateRia plugin;
    private final Map<String, Tag> tags;
    private final Map<UUID, String> playerTags;
    private final Map<String, Map<String, Tag>> customTagSets;
    private final Map<UUID, Map<String, String>> playerCustomTags;
    private File tagsFile;
    private FileConfiguration tagsConfig;
    private File playerTagsFile;
    private FileConfiguration playerTagsConfig;
    private final boolean placeholderAPIEnabled;
    private File customTagsDir;
    
    public TagUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.tags = new HashMap<>();
        this.playerTags = new HashMap<>();
        this.customTagSets = new HashMap<>();
        this.playerCustomTags = new HashMap<>();
        // Checked once; if PlaceholderAPI is enabled after this object is built, placeholders stay
        // unreplaced until it is created again.
        this.placeholderAPIEnabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        
        // Initialize files
        loadTagsFile();
        loadPlayerTagsFile();
        setupCustomTagsDirectory();
        
        // Check if custom_tags directory has any .yml files
        File[] files = customTagsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // Samples are written only when no .yml file is present, so deleting every set file brings
        // the samples back on the next start.
        if (files == null || files.length == 0) {
            plugin.getLogger().info("No custom tag files found. Creating example files...");
            createSampleCustomTagFiles();
        }
        
        loadTags();
        loadCustomTags();
        loadPlayerTags();
        loadPlayerCustomTags();
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("TagUtil initialized with " + tags.size() + " tags and " + playerTags.size() + " player tag assignments");
            plugin.getLogger().info("Loaded " + customTagSets.size() + " custom tag sets");
        }
    }
    
    /**
     * Load the tags configuration file
     */
    private void loadTagsFile() {
        tagsFile = new File(plugin.getDataFolder(), "player_tags.yml");
        if (!tagsFile.exists()) {
            // Copies the bundled default only when the file is absent; false keeps an existing
            // file untouched. Tag definitions live in this file, player assignments in
            // player_tag_data.yml.
            plugin.saveResource("player_tags.yml", false);
        }
        tagsConfig = YamlConfiguration.loadConfiguration(tagsFile);
    }
    
    /**
     * Load the player tags data file
     */
    private void loadPlayerTagsFile() {
        playerTagsFile = new File(plugin.getDataFolder(), "player_tag_data.yml");
        if (!playerTagsFile.exists()) {
            try {
                // If the file cannot be created, the "players" and "custom_tags" sections are
                // absent and the loaders return with no assignments.
                playerTagsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create player_tag_data.yml", e);
            }
        }
        playerTagsConfig = YamlConfiguration.loadConfiguration(playerTagsFile);
    }
    
    /**
     * Setup the custom tags directory
     */
    private void setupCustomTagsDirectory() {
        customTagsDir = new File(plugin.getDataFolder(), "custom_tags");
        
        // Log the path we're trying to use
        plugin.getLogger().info("Custom tags directory path: " + customTagsDir.getAbsolutePath());
        plugin.getLogger().info("Custom tags directory exists: " + customTagsDir.exists());
        
        if (!customTagsDir.exists()) {
            boolean created = customTagsDir.mkdirs();
            plugin.getLogger().info("Created custom tags directory: " + created);
        }
        
        // List all files in the directory
        File[] files = customTagsDir.listFiles();
        if (files != null) {
            plugin.getLogger().info("Found " + files.length + " files in custom tags directory");
            for (File file : files) {
                plugin.getLogger().info("- " + file.getName());
            }
        } else {
            plugin.getLogger().warning("Failed to list files in custom_tags directory or directory is empty");
        }
    }
    
    /**
     * Load all tags from the configuration file
     */
    public void loadTags() {
        // Clearing and re-reading the file lets reloadTags pick up edits; a tag removed from the
        // file disappears here.
        tags.clear();
        loadTagsFile();
        
        for (String key : tagsConfig.getKeys(false)) {
            // Skip entries that begin with # (comment lines)
            if (key.startsWith("#")) continue;
            
            ConfigurationSection tagSection = tagsConfig.getConfigurationSection(key);
            if (tagSection == null) continue;
            
            // Without a text entry the tag shows its own key; without a permission it gets
            // "default", meaning no permission is needed.
            String text = tagSection.getString("text", key);
            String permission = tagSection.getString("permission", "default");
            boolean isDefault = tagSection.getBoolean("default_tag", false);
            
            Tag tag = new Tag(key, text, permission);
            tag.setDefaultTag(isDefault);
            // Stored under the lowercased key while Tag keeps the original spelling. Two keys
            // differing only in case collapse into one, the later in iteration order replacing the
            // earlier.
            tags.put(key.toLowerCase(), tag);
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Loaded tag: " + key + " with text: " + text + " and permission: " + permission + 
                    (isDefault ? " (DEFAULT)" : ""));
            }
        }
        
        // Ensure we always have a "default" tag
        if (!tags.containsKey("default")) {
            tags.put("default", new Tag("default", "Default", "default"));
            plugin.getLogger().info("Created default tag");
        }
    }
    
    /**
     * Load all custom tags from YAML files in the custom_tags directory
     */
    public void loadCustomTags() {
        customTagSets.clear();
        plugin.getLogger().info("Loading custom tags from: " + customTagsDir.getAbsolutePath());
        plugin.getLogger().info("Directory exists: " + customTagsDir.exists());
        
        // Get all YAML files in the custom_tags directory
        File[] files = customTagsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // Returning here leaves customTagSets empty, since it was already cleared.
        if (files == null) {
            plugin.getLogger().warning("Failed to list files in custom_tags directory");
            return;
        }
        
        plugin.getLogger().info("Found " + files.length + " .yml files in custom_tags directory");
        
        for (File file : files) {
            String fileName = file.getName();
            plugin.getLogger().info("Processing file: " + fileName);
            
            // The filter guarantees a ".yml" ending in any case, so dropping four characters
            // leaves the set name, e.g. "Ranks.YML" gives "Ranks", stored below as "ranks".
            String tagSetName = fileName.substring(0, fileName.length() - 4); // Remove .yml extension
            
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection tagsSection = config.getConfigurationSection("tags");
            
            if (tagsSection == null) {
                plugin.getLogger().warning("No tags section found in " + fileName);
                continue;
            }
            
            Map<String, Tag> tagSet = new HashMap<>();
            plugin.getLogger().info("Found tags section in " + fileName + " with " + tagsSection.getKeys(false).size() + " entries");
            
            for (String key : tagsSection.getKeys(false)) {
                ConfigurationSection tagSection = tagsSection.getConfigurationSection(key);
                if (tagSection == null) continue;
                
                // Custom files read the display text from "tag", not "text" as in player_tags.yml.
                // The fallback permission uses the set name and key as spelled in the file, e.g.
                // "brateria.tag.Ranks.vip".
                String tagText = tagSection.getString("tag", key);
                String permission = tagSection.getString("permission", "brateria.tag." + tagSetName + "." + key);
                String description = tagSection.getString("description", "");
                boolean isDefault = tagSection.getBoolean("default_tag", false);
                
                Tag tag = new Tag(key, tagText, permission);
                tag.setDescription(description);
                tag.setDefaultTag(isDefault);
                tagSet.put(key.toLowerCase(), tag);
                
                plugin.getLogger().info("Loaded custom tag: " + tagSetName + ":" + key + " with text: " + tagText + 
                    " and permission: " + permission + (isDefault ? " (DEFAULT)" : ""));
            }
            
            // Files without any usable tag entry add no set, so every listed set has at least one
            // tag. Two files differing only in case share a key, and the later one replaces the
            // earlier.
            if (!tagSet.isEmpty()) {
                customTagSets.put(tagSetName.toLowerCase(), tagSet);
                plugin.getLogger().info("Added tag set to customTagSets: " + tagSetName + " with " + tagSet.size() + " tags");
            }
        }
        
        plugin.getLogger().info("Total custom tag sets loaded: " + customTagSets.size() + " - " + 
            String.join(", ", customTagSets.keySet()));
    }
    
    /**
     * Load all player tag assignments
     */
    public void loadPlayerTags() {
        playerTags.clear();
        // Re-reads the file, so manual edits are seen and any assignment whose save failed is
        // lost.
        loadPlayerTagsFile();
        
        ConfigurationSection playersSection = playerTagsConfig.getConfigurationSection("players");
        if (playersSection == null) return;
        
        for (String uuidStr : playersSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String tagName = playersSection.getString(uuidStr, "");
                
                if (!tagName.isEmpty()) {
                    // Names are lowercased to match the tag map keys. They are not checked against
                    // the loaded tags, so an assignment to a removed tag survives a reload.
                    playerTags.put(uuid, tagName.toLowerCase());
                    
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().info("Loaded player tag: " + uuid + " -> " + tagName);
                    }
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in player_tag_data.yml: " + uuidStr);
            }
        }
    }
    
    /**
     * Load all player custom tag assignments
     */
    public void loadPlayerCustomTags() {
        playerCustomTags.clear();
        loadPlayerTagsFile();
        
        ConfigurationSection customTagsSection = playerTagsConfig.getConfigurationSection("custom_tags");
        if (customTagsSection == null) return;
        
        for (String uuidStr : customTagsSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                ConfigurationSection playerCustomSection = customTagsSection.getConfigurationSection(uuidStr);
                
                if (playerCustomSection != null) {
                    // This local map shadows the playerTags field; it holds one player's
                    // set-to-tag choices, both lowercased.
                    Map<String, String> playerTags = new HashMap<>();
                    
                    for (String tagSet : playerCustomSection.getKeys(false)) {
                        String tagName = playerCustomSection.getString(tagSet, "");
                        
                        if (!tagName.isEmpty()) {
                            playerTags.put(tagSet.toLowerCase(), tagName.toLowerCase());
                            
                            if (plugin.getConfig().getBoolean("debug", false)) {
                                plugin.getLogger().info("Loaded player custom tag: " + uuid + " -> " + tagSet + ":" + tagName);
                            }
                        }
                    }
                    
                    // Players with no valid entries are left out, so the map never holds an empty
                    // inner map.
                    if (!playerTags.isEmpty()) {
                        playerCustomTags.put(uuid, playerTags);
                    }
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in player_tag_data.yml: " + uuidStr);
            }
        }
    }
    
    /**
     * Save all player tag assignments
     */
    private void savePlayerTags() {
        // Save normal tags
        ConfigurationSection playersSection = playerTagsConfig.createSection("players");
        // createSection above replaced the whole "players" section, so players removed from the
        // map also disappear from the file. Every change rewrites the entire file.
        for (Map.Entry<UUID, String> entry : playerTags.entrySet()) {
            playersSection.set(entry.getKey().toString(), entry.getValue());
        }
        
        // Save custom tags
        ConfigurationSection customTagsSection = playerTagsConfig.createSection("custom_tags");
        for (Map.Entry<UUID, Map<String, String>> entry : playerCustomTags.entrySet()) {
            UUID uuid = entry.getKey();
            // This local name shadows the tags field; these are one player's set-to-tag entries.
            Map<String, String> tags = entry.getValue();
            
            ConfigurationSection playerSection = customTagsSection.createSection(uuid.toString());
            for (Map.Entry<String, String> tagEntry : tags.entrySet()) {
                playerSection.set(tagEntry.getKey(), tagEntry.getValue());
            }
        }
        
        try {
            // Runs synchronously on each set or remove. On failure only a log entry is written;
            // the in-memory maps keep the change, so the file lags until the next successful save.
            playerTagsConfig.save(playerTagsFile);
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Saved player tag assignments");
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save player tag data", e);
        }
    }
    
    /**
     * Set a player's tag
     * @param player The player
     * @param tagName The tag name
     * @return Whether the operation was successful
     */
    public boolean setPlayerTag(Player player, String tagName) {
        // "none", "remove" (any case) or an empty name clear the tag and report success even if
        // none was set. A null name throws.
        if (tagName.equalsIgnoreCase("none") || tagName.equalsIgnoreCase("remove") || tagName.isEmpty()) {
            removePlayerTag(player);
            return true;
        }
        
        String tagKey = tagName.toLowerCase();
        if (!tags.containsKey(tagKey)) {
            // Try to find tag by name, case-insensitive
            for (String key : tags.keySet()) {
                if (key.equalsIgnoreCase(tagKey)) {
                    tagKey = key;
                    break;
                }
            }
            
            // If still not found, return false
            if (!tags.containsKey(tagKey)) {
                return false;
            }
        }
        
        // Check permission
        Tag tag = tags.get(tagKey);
        // A permission of "default" marks a tag anyone may use. The comparison is exact, so
        // "Default" would be checked as a real permission node.
        if (!"default".equals(tag.permission) && !player.hasPermission(tag.permission)) {
            return false;
        }
        
        playerTags.put(player.getUniqueId(), tagKey);
        savePlayerTags();
        return true;
    }
    
    /**
     * Set a player's custom tag
     * @param player The player
     * @param tagSetName The tag set name
     * @param tagName The tag name
     * @return Whether the operation was successful
     */
    public boolean setPlayerCustomTag(Player player, String tagSetName, String tagName) {
        String tagSetKey = tagSetName.toLowerCase();
        // An unknown set fails before the removal keywords are checked, so "none" on a missing set
        // returns false.
        if (!customTagSets.containsKey(tagSetKey)) {
            return false;
        }
        
        if (tagName.equalsIgnoreCase("none") || tagName.equalsIgnoreCase("remove") || tagName.isEmpty()) {
            removePlayerCustomTag(player, tagSetKey);
            return true;
        }
        
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        String tagKey = tagName.toLowerCase();
        
        if (!tagSet.containsKey(tagKey)) {
            // Try to find tag by name, case-insensitive
            for (String key : tagSet.keySet()) {
                if (key.equalsIgnoreCase(tagKey)) {
                    tagKey = key;
                    break;
                }
            }
            
            // If still not found, return false
            if (!tagSet.containsKey(tagKey)) {
                return false;
            }
        }
        
        // Check permission
        Tag tag = tagSet.get(tagKey);
        if (!"default".equals(tag.permission) && !player.hasPermission(tag.permission)) {
            return false;
        }
        
        UUID uuid = player.getUniqueId();
        // A player's map is created on their first custom assignment.
        Map<String, String> playerTags = playerCustomTags.computeIfAbsent(uuid, k -> new HashMap<>());
        playerTags.put(tagSetKey, tagKey);
        savePlayerTags();
        return true;
    }
    
    /**
     * Remove a player's tag
     * @param player The player
     */
    public void removePlayerTag(Player player) {
        playerTags.remove(player.getUniqueId());
        savePlayerTags();
    }
    
    /**
     * Remove a player's custom tag
     * @param player The player
     * @param tagSetName The tag set name
     */
    public void removePlayerCustomTag(Player player, String tagSetName) {
        UUID uuid = player.getUniqueId();
        String tagSetKey = tagSetName.toLowerCase();
        
        Map<String, String> tags = playerCustomTags.get(uuid);
        if (tags != null) {
            tags.remove(tagSetKey);
            // Empty per-player maps are removed, matching the loader, which never stores one. The
            // file is saved only when the player had custom entries.
            if (tags.isEmpty()) {
                playerCustomTags.remove(uuid);
            }
            savePlayerTags();
        }
    }
    
    /**
     * Get a player's tag name
     * @param player The player
     * @return The tag name, or empty string if none
     */
    public String getPlayerTagName(OfflinePlayer player) {
        // First check if player has a manually set tag
        String tagName = playerTags.getOrDefault(player.getUniqueId(), "");
        
        // If no tag is set, check if there's a default tag to assign
        if (tagName.isEmpty()) {
            // Find the default tag that the player has permission for
            for (Map.Entry<String, Tag> entry : tags.entrySet()) {
                // With no stored choice, the first tag marked default_tag that the player may use
                // wins, in HashMap iteration order, so with several default tags the pick does not
                // follow file order. The result is not stored, so it is worked out again on every
                // call. An offline player only qualifies for default tags whose permission is
                // "default".
                Tag tag = entry.getValue();
                if (tag.isDefaultTag() && 
                    ("default".equals(tag.permission) || 
                     (player.isOnline() && player.getPlayer() != null && player.getPlayer().hasPermission(tag.permission)))) {
                    return entry.getKey();
                }
            }
        }
        
        // A stored name is returned even if that tag no longer exists after a reload; the text and
        // component getters then find no tag and return empty.
        return tagName;
    }
    
    /**
     * Get a player's custom tag name
     * @param player The player
     * @param tagSetName The tag set name
     * @return The tag name, or empty string if none
     */
    public String getPlayerCustomTagName(OfflinePlayer player, String tagSetName) {
        UUID uuid = player.getUniqueId();
        String tagSetKey = tagSetName.toLowerCase();
        
        // First check if player has a manually set tag
        Map<String, String> tags = playerCustomTags.get(uuid);
        String tagName = tags != null ? tags.getOrDefault(tagSetKey, "") : "";
        
        // If no tag is set, check if there's a default tag to assign
        if (tagName.isEmpty()) {
            Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
            if (tagSet != null) {
                // Find the default tag that the player has permission for
                for (Map.Entry<String, Tag> entry : tagSet.entrySet()) {
                    Tag tag = entry.getValue();
                    // Same default-tag rule as for the global tags, applied within one set; the
                    // set's HashMap iteration order decides between several defaults.
                    if (tag.isDefaultTag() && 
                        ("default".equals(tag.permission) || 
                         (player.isOnline() && player.getPlayer() != null && player.getPlayer().hasPermission(tag.permission)))) {
                        return entry.getKey();
                    }
                }
            }
        }
        
        return tagName;
    }
    
    /**
     * Get a player's tag text
     * @param player The player
     * @return The tag text, or empty string if none
     */
    public String getPlayerTagText(OfflinePlayer player) {
        String tagName = getPlayerTagName(player);
        if (tagName.isEmpty()) return "";
        
        Tag tag = tags.get(tagName);
        if (tag == null) return "";
        
        String text = tag.text;
        // Placeholders are filled only for online players; offline players get the raw text.
        if (placeholderAPIEnabled && player.isOnline()) {
            text = PlaceholderAPI.setPlaceholders(player.getPlayer(), text);
        }
        
        return text;
    }
    
    /**
     * Get a player's custom tag text
     * @param player The player
     * @param tagSetName The tag set name
     * @return The tag text, or empty string if none
     */
    public String getPlayerCustomTagText(OfflinePlayer player, String tagSetName) {
        String tagName = getPlayerCustomTagName(player, tagSetName);
        if (tagName.isEmpty()) return "";
        
        String tagSetKey = tagSetName.toLowerCase();
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        if (tagSet == null) return "";
        
        Tag tag = tagSet.get(tagName);
        if (tag == null) return "";
        
        String text = tag.text;
        if (placeholderAPIEnabled && player.isOnline()) {
            text = PlaceholderAPI.setPlaceholders(player.getPlayer(), text);
        }
        
        return text;
    }
    
    /**
     * Get a player's tag as a Component
     * @param player The player
     * @return The tag component, or an empty component if none
     */
    public Component getPlayerTagComponent(OfflinePlayer player) {
        String tagName = getPlayerTagName(player);
        if (tagName.isEmpty()) return Component.empty();
        
        Tag tag = tags.get(tagName);
        if (tag == null) return Component.empty();
        
        String text = tag.text;
        if (placeholderAPIEnabled && player.isOnline()) {
            text = PlaceholderAPI.setPlaceholders(player.getPlayer(), text);
        }
        
        // Placeholders are replaced before MiniMessage parsing, so MiniMessage tags inside
        // placeholder output are parsed too.
        return plugin.getMiniMessage().deserialize(text);
    }
    
    /**
     * Get a player's custom tag as a Component
     * @param player The player
     * @param tagSetName The tag set name
     * @return The tag component, or an empty component if none
     */
    public Component getPlayerCustomTagComponent(OfflinePlayer player, String tagSetName) {
        String tagName = getPlayerCustomTagName(player, tagSetName);
        if (tagName.isEmpty()) return Component.empty();
        
        String tagSetKey = tagSetName.toLowerCase();
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        if (tagSet == null) return Component.empty();
        
        Tag tag = tagSet.get(tagName);
        if (tag == null) return Component.empty();
        
        String text = tag.text;
        if (placeholderAPIEnabled && player.isOnline()) {
            text = PlaceholderAPI.setPlaceholders(player.getPlayer(), text);
        }
        
        return plugin.getMiniMessage().deserialize(text);
    }
    
    /**
     * Check if a player owns a tag
     * @param player The player
     * @param tagName The tag name
     * @return "Owned" if they have permission, "Unowned" if they don't
     */
    public String checkTagOwnership(Player player, String tagName) {
        // Looks only at whether the tag exists and the player holds its permission; the player's
        // current assignment does not matter. Unknown tags count as "Unowned".
        String tagKey = tagName.toLowerCase();
        
        if (!tags.containsKey(tagKey)) {
            // Try case-insensitive search
            for (String key : tags.keySet()) {
                if (key.equalsIgnoreCase(tagKey)) {
                    tagKey = key;
                    break;
                }
            }
            
            // If still not found, return unowned
            if (!tags.containsKey(tagKey)) {
                return "Unowned";
            }
        }
        
        Tag tag = tags.get(tagKey);
        if (!"default".equals(tag.permission) && !player.hasPermission(tag.permission)) {
            return "Unowned";
        }
        
        return "Owned";
    }
    
    /**
     * Check if a player owns a custom tag
     * @param player The player
     * @param tagSetName The tag set name
     * @param tagName The tag name
     * @return "Owned" if they have permission, "Unowned" if they don't
     */
    public String checkCustomTagOwnership(Player player, String tagSetName, String tagName) {
        String tagSetKey = tagSetName.toLowerCase();
        if (!customTagSets.containsKey(tagSetKey)) {
            return "Unowned";
        }
        
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        String tagKey = tagName.toLowerCase();
        
        if (!tagSet.containsKey(tagKey)) {
            // Try case-insensitive search
            for (String key : tagSet.keySet()) {
                if (key.equalsIgnoreCase(tagKey)) {
                    tagKey = key;
                    break;
                }
            }
            
            // If still not found, return unowned
            if (!tagSet.containsKey(tagKey)) {
                return "Unowned";
            }
        }
        
        Tag tag = tagSet.get(tagKey);
        if (!"default".equals(tag.permission) && !player.hasPermission(tag.permission)) {
            return "Unowned";
        }
        
        return "Owned";
    }
    
    /**
     * Get a list of all available tags that a player has permission for
     * @param player The player
     * @return List of tag names
     */
    public List<String> getAvailableTags(Player player) {
        List<String> available = new ArrayList<>();
        
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag tag = entry.getValue();
            // Returns names as spelled in the file, while getAllTagNames returns the lowercased
            // keys.
            if ("default".equals(tag.getPermission()) || player.hasPermission(tag.getPermission())) {
                available.add(tag.getName());
            }
        }
        
        return available;
    }
    
    /**
     * Get a list of all available custom tags in a set that a player has permission for
     * @param player The player
     * @param tagSetName The tag set name
     * @return List of tag names
     */
    public List<String> getAvailableCustomTags(Player player, String tagSetName) {
        List<String> available = new ArrayList<>();
        String tagSetKey = tagSetName.toLowerCase();
        
        if (!customTagSets.containsKey(tagSetKey)) {
            return available;
        }
        
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        
        for (Map.Entry<String, Tag> entry : tagSet.entrySet()) {
            Tag tag = entry.getValue();
            if ("default".equals(tag.getPermission()) || player.hasPermission(tag.getPermission())) {
                available.add(tag.getName());
            }
        }
        
        return available;
    }
    
    /**
     * Get a list of all available tags in the system
     * @return List of tag names
     */
    public List<String> getAllTagNames() {
        // A copy of the lowercased keys; changing it does not affect the loaded tags.
        return new ArrayList<>(tags.keySet());
    }
    
    /**
     * Get a list of all available custom tag set names
     * @return List of tag set names
     */
    public List<String> getAllCustomTagSetNames() {
        return new ArrayList<>(customTagSets.keySet());
    }
    
    /**
     * Get a list of all available custom tags in a set
     * @param tagSetName The tag set name
     * @return List of tag names
     */
    public List<String> getAllCustomTagNames(String tagSetName) {
        String tagSetKey = tagSetName.toLowerCase();
        if (!customTagSets.containsKey(tagSetKey)) {
            return new ArrayList<>();
        }
        
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        return new ArrayList<>(tagSet.keySet());
    }
    
    /**
     * Get a tag by name
     * @param name The tag name
     * @return The tag or null if not found
     */
    public Tag getTag(String name) {
        return tags.get(name.toLowerCase());
    }
    
    /**
     * Get a custom tag from a tag set
     * @param tagSetName The tag set name
     * @param tagName The tag name
     * @return The tag or null if not found
     */
    public Tag getCustomTag(String tagSetName, String tagName) {
        String tagSetKey = tagSetName.toLowerCase();
        if (!customTagSets.containsKey(tagSetKey)) {
            return null;
        }
        
        Map<String, Tag> tagSet = customTagSets.get(tagSetKey);
        return tagSet.get(tagName.toLowerCase());
    }
    
    /**
     * Reload all tags from the configuration
     */
    public void reloadTags() {
        // Definitions reload before assignments. Sample files are not recreated here, and the
        // directory stays the one set at construction.
        loadTags();
        loadCustomTags();
        loadPlayerTags();
        loadPlayerCustomTags();
    }
    
    /**
     * Creates the sample custom tag files that don't exist yet
     */
    private void createSampleCustomTagFiles() {
        // Sample custom tag file
        File exampleFile = new File(customTagsDir, "example.yml");
        // saveResource writes to custom_tags/example.yml inside the data folder, the same path
        // checked here, and with false never overwrites. A missing bundled resource only logs a
        // warning.
        if (!exampleFile.exists()) {
            try {
                plugin.saveResource("custom_tags/example.yml", false);
                plugin.getLogger().info("Created example custom tag file");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create example custom tag file: " + e.getMessage());
            }
        }
        
        // Another sample custom tag file
        File seasonalFile = new File(customTagsDir, "seasonal.yml");
        if (!seasonalFile.exists()) {
            try {
                plugin.saveResource("custom_tags/seasonal.yml", false);
                plugin.getLogger().info("Created seasonal custom tag file");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create seasonal custom tag file: " + e.getMessage());
            }
        }

        File ranksFile = new File(customTagsDir, "ranks.yml");
        if (!ranksFile.exists()) {
            try {
                plugin.saveResource("custom_tags/ranks.yml", false);
                plugin.getLogger().info("Created ranks custom tag file");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create ranks custom tag file: " + e.getMessage());
            }
        }
    }
    
    /**
     * Represents a single tag
     */
    public static class Tag {
        /**
         * name, text and permission are fixed at construction; description and the default flag
         * are set afterwards by the loaders. TagUtil reads the fields directly.
         */
        private final String name;
        private final String text;
        private final String permission;
        private String description;
        private boolean defaultTag;
        
        public Tag(String name, String text, String permission) {
            this.name = name;
            this.text = text;
            this.permission = permission;
            this.description = "";
            this.defaultTag = false;
        }
        
        public String getName() {
            return name;
        }
        
        public String getText() {
            return text;
        }
        
        public String getPermission() {
            return permission;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setDescription(String description) {
            this.description = description;
        }
        
        public boolean isDefaultTag() {
            return defaultTag;
        }
        
        public void setDefaultTag(boolean defaultTag) {
            this.defaultTag = defaultTag;
        }
    }
}
