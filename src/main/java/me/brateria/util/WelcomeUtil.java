/*
 * Picks and sends a per-rank welcome message to a joining player. loadSettings reads the
 * welcome_message config section into a map from lower-cased rank name to message variants, where
 * each variant is a list of lines. When the feature is enabled, it also makes sure a "default"
 * entry exists. sendWelcomeMessage first asks shouldSendWelcomeMessage, which applies the
 * first-join and cooldown rules to stored player data. It then resolves the player's LuckPerms
 * primary group, picks a random variant for that group or for default, fills in placeholders and
 * sends each line as MiniMessage.
 */
package me.brateria.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.luckperms.api.model.user.User;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class WelcomeUtil {
    private final BrateRia plugin;
    private boolean enabled;
    private boolean firstJoinOnly;
    private long cooldownMinutes;
    /**
     * Keys are lower-cased rank names from config. Each value holds at least one variant, and a
     * variant is the ordered lines sent together.
     */
    private final Map<String, List<List<String>>> welcomeMessages; // rank -> variants -> lines
    
    private final Random random;
    private final boolean placeholderAPIEnabled;

    public WelcomeUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.welcomeMessages = new HashMap<>();
        
        this.random = new Random();
        // Checked once at construction, so PlaceholderAPI being enabled or disabled later is not
        // picked up by reloadSettings.
        this.placeholderAPIEnabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        loadSettings();
    }
    
    public void loadSettings() {
        // Clearing first means ranks removed from the config drop out on reload instead of
        // lingering in the map.
        welcomeMessages.clear();
        
        // Get welcome message section
        ConfigurationSection welcomeSection = plugin.getConfig().getConfigurationSection("welcome_message");
        // A missing section only turns the feature off. firstJoinOnly and cooldownMinutes keep
        // their earlier values, which are never read while enabled is false.
        if (welcomeSection == null) {
            plugin.getLogger().warning("No welcome_message section found in config. Welcome messages are disabled.");
            enabled = false;
            return;
        }

        // Load settings
        enabled = welcomeSection.getBoolean("enabled", true);
        firstJoinOnly = welcomeSection.getBoolean("first_join_only", false);
        // The value is in minutes. A value of 0 or below turns off the cooldown check in
        // shouldSendWelcomeMessage.
        cooldownMinutes = welcomeSection.getLong("cooldown", 60);
        
        // When disabled, the map stays empty with no default entry. sendWelcomeMessage never
        // reaches the lookup, because shouldSendWelcomeMessage returns false first.
        if (!enabled) {
            plugin.getLogger().info("Welcome messages are disabled in config.");
            return;
        }
        
        // Load rank-based messages
        for (String key : welcomeSection.getKeys(false)) {
            // Skip special config keys
            if (key.equals("enabled") || key.equals("first_join_only") || key.equals("cooldown")) {
                continue;
            }
            
            ConfigurationSection rankSection = welcomeSection.getConfigurationSection(key);
            if (rankSection == null) continue;

            List<List<String>> variants = new ArrayList<>();

            // Load variants
            if (rankSection.isList("variants")) {
                List<?> variantsList = rankSection.getList("variants");
                if (variantsList != null) {
                    for (Object variantObj : variantsList) {
                        if (variantObj instanceof List<?>) {
                            // A nested YAML list becomes one multi-line variant. For example,
                            // variants [[a, b], c] yields two variants: the lines a and b, and the
                            // single line c.
                            variants.add((List<String>) variantObj);
                        } else if (variantObj instanceof String) {
                            // Single line string, treat as a variant with one line
                            List<String> singleLine = new ArrayList<>();
                            singleLine.add((String) variantObj);
                            variants.add(singleLine);
                        }
                    }
                }
            }

            // If the rank has variants, add them to the map
            if (!variants.isEmpty()) {
                // Lower-casing matches getPlayerGroup, so rank keys in config are
                // case-insensitive. A rank with no usable variants is left out and falls back to
                // default.
                welcomeMessages.put(key.toLowerCase(), variants);
                plugin.getLogger().info("Loaded " + variants.size() + " welcome message variants for rank: " + key);
            }
        }
        
        // Add default rank if not exists
        if (!welcomeMessages.containsKey("default")) {
            List<List<String>> defaultVariants = new ArrayList<>();
            List<String> defaultVariant = new ArrayList<>();
            defaultVariant.add("<yellow>Welcome to the server, {player}!");
            defaultVariants.add(defaultVariant);
            welcomeMessages.put("default", defaultVariants);
            plugin.getLogger().info("Created default welcome message");
        }
    }
    
    public boolean shouldSendWelcomeMessage(Player player) {
        if (!enabled) {
            return false;
        }
        
        PlayerData data = plugin.getStorageManager().getPlayerData(player.getUniqueId());
        if (data == null) {
            // Missing stored data is taken as a first join, so neither the first-join-only rule
            // nor the cooldown applies.
            return true; // First time player, send welcome message
        }
        
        // Check first join only setting
        if (firstJoinOnly && data.getLastLogout() > 0) {
            return false;
        }
        
        // Check cooldown
        if (cooldownMinutes > 0 && data.getLastLogout() > 0) {
            long lastSeen = data.getLastLogout();
            long now = System.currentTimeMillis();
            // Example: with a cooldown of 60 and a logout 45 minutes ago, 45 < 60, so nothing is
            // sent. toMinutes truncates, so 59m59s counts as 59.
            long minutesSinceLastSeen = TimeUnit.MILLISECONDS.toMinutes(now - lastSeen);
            
            if (minutesSinceLastSeen < cooldownMinutes) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns the lower-cased LuckPerms primary group, or "default" when LuckPerms is off, the
     * user is not loaded, or the lookup throws. The result serves both as the map key and as the
     * {playergroup} text.
     */
    private String getPlayerGroup(Player player) {
        if (plugin.isLuckPermsEnabled()) {
            try {
                User user = plugin.getLuckPermsAPI().getUserManager().getUser(player.getUniqueId());
                if (user == null) return "default";
                
                return user.getPrimaryGroup().toLowerCase();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error getting group from LuckPerms", e);
                return "default";
            }
        }
        
        return "default";
    }
    
    public void sendWelcomeMessage(Player player) {
        if (!shouldSendWelcomeMessage(player)) {
            return;
        }
        
        String group = getPlayerGroup(player);
        // A group with no config section of its own, or none with usable variants, gets the
        // default variants.
        List<List<String>> variants = welcomeMessages.getOrDefault(group, welcomeMessages.get("default"));
        
        // Select random variant
        List<String> selectedVariant = variants.get(random.nextInt(variants.size()));
        
        // Send each line of the message
        for (String line : selectedVariant) {
            // Built-in placeholders are replaced first, then PlaceholderAPI ones, and only then is
            // the line parsed as MiniMessage, so placeholder output can carry MiniMessage
            // formatting.
            String processed = line
                    .replace("{player}", player.getName())
                    .replace("{playergroup}", group);
            
            if (placeholderAPIEnabled) {
                processed = PlaceholderAPI.setPlaceholders(player, processed);
            }
            
            Component component = plugin.getMiniMessage().deserialize(processed);
            player.sendMessage(component);
        }
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Sent welcome message to " + player.getName() + " (group: " + group + ")");
        }
    }
    
    public void reloadSettings() {
        // Rebuilds the rank map from whatever plugin.getConfig() currently holds.
        loadSettings();
    }
}
