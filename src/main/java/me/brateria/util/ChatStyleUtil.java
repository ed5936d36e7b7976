/*
 * Loads named chat styles from chat_styles.yml into a lowercase-keyed map and tracks which style
 * each player has picked. loadStyles fills the map and always ends with a "default" entry.
 * setPlayerStyle checks the style's permission, then records the choice both in memory and on the
 * player's stored data. getPlayerStyle resolves a player's style from stored data first, then the
 * in-memory choice, then "default". ChatStyle holds the parsed format, colours and mention
 * options, which callers read through its getters.
 */
package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ChatStyleUtil {
    private final BrateRia plugin;
    /**
     * Keyed by the lowercased config key, so lookups must lowercase their input; each style's own
     * name keeps the key's original case.
     */
    private final Map<String, ChatStyle> styles;
    /**
     * Holds the in-memory choice per player UUID; it is not cleared on reload, so a key that no
     * longer exists falls back to the default style in getPlayerStyle.
     */
    private final Map<UUID, String> playerStyles;
    
    public ChatStyleUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.styles = new HashMap<>();
        this.playerStyles = new HashMap<>();
        loadStyles();
    }
    
    public void loadStyles() {
        // Clearing first means a reload drops styles that were removed from the file instead of
        // keeping stale entries.
        styles.clear();
        
        File chatStylesFile = new File(plugin.getDataFolder(), "chat_styles.yml");
        if (!chatStylesFile.exists()) {
            plugin.getLogger().warning("chat_styles.yml file not found! Creating a default one.");
            // Copies the bundled chat_styles.yml into the data folder when it is absent, so the
            // load below reads that copy.
            plugin.saveResource("chat_styles.yml", false);
        }
        
        YamlConfiguration stylesConfig = YamlConfiguration.loadConfiguration(chatStylesFile);
        ConfigurationSection stylesSection = stylesConfig.getConfigurationSection("chat_styles");
        
        if (stylesSection != null) {
            for (String key : stylesSection.getKeys(false)) {
                ConfigurationSection styleSection = stylesSection.getConfigurationSection(key);
                // Skips top-level entries that are plain values rather than sections.
                if (styleSection == null) continue;
                
                ChatStyle style = new ChatStyle();
                style.name = key;
                style.format = styleSection.getString("format", "");
                style.messageColor = styleSection.getString("message_color", "");
                style.nameColor = styleSection.getString("name_color", "");
                // A permission of "default", which is also used when the key is missing, means no
                // permission check is made for this style.
                style.permission = styleSection.getString("permission", "default");

                // Mention settings
                ConfigurationSection mentionSection = styleSection.getConfigurationSection("mention");
                // Without a mention section, hasMentionSettings stays false and the field defaults
                // in ChatStyle apply; without a sound subsection, the sound fields keep their
                // defaults too.
                if (mentionSection != null) {
                    style.hasMentionSettings = true;
                    style.mentionHighlight = mentionSection.getString("highlight", "NAME");
                    style.mentionColor = mentionSection.getString("color", "yellow");
                    style.mentionBold = mentionSection.getBoolean("bold", true);
                    style.mentionItalic = mentionSection.getBoolean("italic", false);

                    ConfigurationSection soundSection = mentionSection.getConfigurationSection("sound");
                    if (soundSection != null) {
                        style.mentionSoundEnabled = soundSection.getBoolean("enabled", true);
                        style.mentionSound = soundSection.getString("sound", "minecraft:ui.hud.bubble_pop");
                        // YAML numbers are read as doubles and narrowed to float, e.g. volume 0.5
                        // becomes 0.5f.
                        style.mentionSoundVolume = (float) soundSection.getDouble("volume", 1.0);
                        style.mentionSoundPitch = (float) soundSection.getDouble("pitch", 1.0);
                    }
                }
                
                // For example a key "VIP" is stored under "vip" while style.name stays "VIP"; a
                // second key differing only in case would overwrite the first.
                styles.put(key.toLowerCase(), style);
                plugin.getLogger().info("Loaded chat style: " + key + (style.hasMentionSettings ? " (with custom mention settings)" : ""));
            }
        } else {
            plugin.getLogger().warning("No chat_styles section found in chat_styles.yml!");
        }
        
        // Guarantees a "default" entry, which the final fallback in getPlayerStyle relies on.
        if (!styles.containsKey("default")) {
            ChatStyle defaultStyle = new ChatStyle();
            defaultStyle.name = "default";
            defaultStyle.format = "{player}: {message}";
            defaultStyle.messageColor = "";
            defaultStyle.nameColor = "";
            defaultStyle.permission = "default";
            styles.put("default", defaultStyle);
            plugin.getLogger().info("Created default chat style");
        }
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Loaded " + styles.size() + " chat styles");
        }
    }
    
    public boolean setPlayerStyle(Player player, String styleName) {
        String styleKey = styleName.toLowerCase();
        // Falls back to a case-insensitive scan of the keys before rejecting an unknown name.
        if (!styles.containsKey(styleKey)) {
            for (String key : styles.keySet()) {
                if (key.equalsIgnoreCase(styleKey)) {
                    styleKey = key;
                    break;
                }
            }
            if (!styles.containsKey(styleKey)) {
                return false;
            }
        }
        
        ChatStyle style = styles.get(styleKey);
        // Styles with permission "default" are open to everyone; any other value must be held by
        // the player.
        if (!"default".equals(style.permission) && !player.hasPermission(style.permission)) {
            return false;
        }
        
        // The in-memory choice is recorded at once; the stored copy below is updated only when the
        // player data future completes.
        playerStyles.put(player.getUniqueId(), styleKey);
        
        if (plugin.getStorageManager() != null) {
            final String finalStyleKey = styleKey;
            plugin.getStorageManager().loadPlayerData(player).thenAccept(data -> {
                data.setChatStyle(finalStyleKey);
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Saved chat style " + finalStyleKey + " for player " + player.getName());
                }
            });
        }
        
        return true;
    }
    
    /**
     * Returns the style named in the player's stored data when that style still exists, otherwise
     * the in-memory choice, otherwise the "default" style.
     */
    public ChatStyle getPlayerStyle(Player player) {
        if (plugin.getStorageManager() != null) {
            PlayerData data = plugin.getStorageManager().getPlayerData(player.getUniqueId());
            if (data != null) {
                String styleKey = data.getChatStyle();
                if (styles.containsKey(styleKey)) {
                    return styles.get(styleKey);
                }
            }
        }
        
        // A player with no choice gets "default"; a chosen key missing after a reload also
        // resolves to the "default" style.
        String styleKey = playerStyles.getOrDefault(player.getUniqueId(), "default");
        return styles.getOrDefault(styleKey, styles.get("default"));
    }
    
    /**
     * Lists the display names (original config case) of styles whose permission is "default" or
     * held by the player, in HashMap order.
     */
    public List<String> getAvailableStyles(Player player) {
        List<String> available = new ArrayList<>();
        
        for (Map.Entry<String, ChatStyle> entry : styles.entrySet()) {
            ChatStyle style = entry.getValue();
            if ("default".equals(style.permission) || player.hasPermission(style.permission)) {
                available.add(style.name);
            }
        }
        
        return available;
    }
    
    /**
     * Returns null for names that are not loaded.
     */
    public ChatStyle getStyle(String name) {
        return styles.get(name.toLowerCase());
    }
    
    /**
     * Returns the lowercased keys, unlike getAvailableStyles, which returns display names; the
     * copy keeps callers from changing the map.
     */
    public List<String> getAllStyleNames() {
        return new ArrayList<>(styles.keySet());
    }
    
    public void reloadStyles() {
        loadStyles();
    }

    /**
     * Fields are set directly by loadStyles; callers only read them through the getters.
     */
    public static class ChatStyle {
        private String name;
        private String messageColor;
        private String nameColor;
        private String permission;
        private String format;
        private boolean hasMentionSettings = false;
        private String mentionHighlight = "NAME";
        private String mentionColor = "yellow";
        private boolean mentionBold = true;
        private boolean mentionItalic = false;
        private boolean mentionSoundEnabled = true;
        private String mentionSound = "minecraft:ui.hud.bubble_pop";
        private float mentionSoundVolume = 1.0f;
        private float mentionSoundPitch = 1.0f;
        
        // Getters
        public String getName() { return name; }
        public String getMessageColor() { return messageColor; }
        public String getNameColor() { return nameColor; }
        public String getPermission() { return permission; }
        /**
         * An empty or missing format falls back to "{player}: {message}".
         */
        public String getFormat() { return format != null && !format.isEmpty() ? format : "{player}: {message}"; }
        
        // Mention settings getters
        public boolean hasMentionSettings() { return hasMentionSettings; }
        public String getMentionHighlight() { return mentionHighlight; }
        public String getMentionColor() { return mentionColor; }
        public boolean isMentionBold() { return mentionBold; }
        public boolean isMentionItalic() { return mentionItalic; }
        public boolean isMentionSoundEnabled() { return mentionSoundEnabled; }
        public String getMentionSound() { return mentionSound; }
        public float getMentionSoundVolume() { return mentionSoundVolume; }
        public float getMentionSoundPitch() { return mentionSoundPitch; }
    }
}
