package me.brateria.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;
import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Utility class for handling language files and message formatting.
 */
public class LanguageUtil {
    private final BrateRia plugin;
    private YamlConfiguration defaultLang;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private boolean placeholderApiEnabled;
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([^%]+)%");
    private String defaultLanguageCode = "default";
    private String serverLanguage = "default";
    
    public LanguageUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.placeholderApiEnabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        // PlaceholderAPI is checked once here, not on each message.
        loadLanguages();
    }
    
    /**
     * Load all available language files from the plugin folder
     */
    public void loadLanguages() {
        // Save default language file if it doesn't exist
        File defaultLangFile = new File(plugin.getDataFolder(), "lang.yml");
        // Copies the bundled lang.yml only when no file exists, so user edits are never
        // overwritten.
        if (!defaultLangFile.exists()) {
            plugin.saveResource("lang.yml", false);
            plugin.getLogger().info("Created default language file (lang.yml)");
        }
        
        defaultLang = YamlConfiguration.loadConfiguration(defaultLangFile);
        // The code "default" always maps to lang.yml at this point. A file named lang_default.yml
        // would replace this map entry, but the defaultLang field keeps pointing at lang.yml.
        languages.put("default", defaultLang);
        
        // Load all other language files (lang_xx.yml)
        File pluginDir = plugin.getDataFolder();
        // listFiles returns null if the folder can't be read, hence the check below.
        File[] langFiles = pluginDir.listFiles((dir, name) -> name.startsWith("lang_") && name.endsWith(".yml"));
        
        if (langFiles != null) {
            for (File langFile : langFiles) {
                String fileName = langFile.getName();
                // Strips the prefix and suffix, for example "lang_fr.yml" gives "fr". "lang_.yml"
                // gives an empty code.
                String langCode = fileName.substring("lang_".length(), fileName.length() - ".yml".length());
                YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);
                // The map is never cleared on reload. A language whose file was removed stays
                // available until the instance is recreated.
                languages.put(langCode.toLowerCase(), langConfig);
                plugin.getLogger().info("Loaded language file: " + langFile.getName());
            }
        }
        
        // Set the server language from config
        serverLanguage = plugin.getConfig().getString("language", "default").toLowerCase();
    }
    
    /**
     * Get language configuration for a specific language code
     * @param langCode The language code
     * @return The language configuration, or default if not found
     */
    private YamlConfiguration getLangConfig(String langCode) {
        // A null or unknown code resolves to lang.yml. Lookup is case-insensitive because stored
        // codes are lowercased.
        if (langCode != null && languages.containsKey(langCode.toLowerCase())) {
            return languages.get(langCode.toLowerCase());
        }
        return defaultLang;
    }
    
    /**
     * Get a raw message string without any formatting for a specific language
     * @param path The path in the language file
     * @param langCode The language code to use
     * @return The raw message or a placeholder if not found
     */
    public String getRawMessage(String path, String langCode) {
        YamlConfiguration config = getLangConfig(langCode);
        
        if (config.contains(path)) {
            return config.getString(path);
        }
        
        // Try default if specific language doesn't have it
        if (config != defaultLang && defaultLang.contains(path)) {
            return defaultLang.getString(path);
        }
        
        plugin.getLogger().warning("Missing language key: " + path);
        // Returns visible marker text rather than null, so callers never receive null.
        return "<red>Missing message: " + path;
    }
    
    /**
     * Get a raw message string using the server language
     * @param path The path in the language file
     * @return The raw message or a placeholder if not found
     */
    public String getRawMessage(String path) {
        return getRawMessage(path, serverLanguage);
    }
    
    /**
     * Get a formatted component with MiniMessage for a specific language
     * @param path The path in the language file
     * @param langCode The language code to use
     * @return A component with MiniMessage formatting applied
     */
    public Component getMessage(String path, String langCode) {
        String rawMessage = getRawMessage(path, langCode);
        return plugin.getMiniMessage().deserialize(rawMessage);
    }
    
    /**
     * Get a formatted component with MiniMessage using the server language
     * @param path The path in the language file
     * @return A component with MiniMessage formatting applied
     */
    public Component getMessage(String path) {
        return getMessage(path, serverLanguage);
    }
    
    /**
     * Get a formatted component with placeholders replaced for a specific language
     * @param path The path in the language file
     * @param player The player for placeholder API (can be null)
     * @param langCode The language code to use
     * @param replacements Placeholder replacements as alternating keys and values
     * @return A component with MiniMessage formatting and placeholders applied
     */
    public Component getMessage(String path, Player player, String langCode, Object... replacements) {
        String rawMessage = getRawMessage(path, langCode);
        
        // Apply custom replacements first
        if (replacements != null && replacements.length >= 2) {
            // Arguments are read as key/value pairs, and an odd trailing element is ignored. Keys are
            // the whole placeholder: ("{player}", "Steve") turns "{player}" into "Steve", and a null
            // value becomes "null".
            for (int i = 0; i < replacements.length - 1; i += 2) {
                String key = String.valueOf(replacements[i]);
                String value = String.valueOf(replacements[i + 1]);
                rawMessage = rawMessage.replace(key, value);
            }
        }
        
        // Apply PlaceholderAPI if enabled
        if (placeholderApiEnabled && player != null) {
            // Runs after the custom replacements, so %...% tokens inside replacement values are
            // expanded too.
            rawMessage = PlaceholderAPI.setPlaceholders(player, rawMessage);
        }
        
        // Replacement values and PlaceholderAPI output are parsed as MiniMessage, so any tags they
        // contain take effect.
        return plugin.getMiniMessage().deserialize(rawMessage);
    }
    
    /**
     * Get a formatted component with placeholders replaced using the server language
     * @param path The path in the language file
     * @param player The player for placeholder API (can be null)
     * @param replacements Placeholder replacements as alternating keys and values
     * @return A component with MiniMessage formatting and placeholders applied
     */
    public Component getMessage(String path, Player player, Object... replacements) {
        return getMessage(path, player, serverLanguage, replacements);
    }
    
    /**
     * Get a list of formatted components for a specific language
     * @param path The path in the language file
     * @param langCode The language code to use
     * @return A list of components with MiniMessage formatting applied
     */
    public List<Component> getMessageList(String path, String langCode) {
        YamlConfiguration config = getLangConfig(langCode);
        
        // Only list values count. A plain string at this path is treated as missing.
        if (config.contains(path) && config.isList(path)) {
            return config.getStringList(path).stream()
                .map(s -> plugin.getMiniMessage().deserialize(s))
                .collect(Collectors.toList());
        }
        
        // Try default if specific language doesn't have it
        if (config != defaultLang && defaultLang.contains(path) && defaultLang.isList(path)) {
            return defaultLang.getStringList(path).stream()
                .map(s -> plugin.getMiniMessage().deserialize(s))
                .collect(Collectors.toList());
        }
        
        plugin.getLogger().warning("Missing language list key: " + path);
        // List.of is immutable, so callers can't add to the fallback list.
        return List.of(plugin.getMiniMessage().deserialize("<red>Missing message list: " + path));
    }
    
    /**
     * Get a list of formatted components using the server language
     * @param path The path in the language file
     * @return A list of components with MiniMessage formatting applied
     */
    public List<Component> getMessageList(String path) {
        return getMessageList(path, serverLanguage);
    }
    
    /**
     * Create a new language file if it doesn't exist
     * @param langCode The language code (e.g. "en", "fr", "de")
     */
    public void saveLanguageFile(String langCode) {
        File langFile = new File(plugin.getDataFolder(), "lang_" + langCode.toLowerCase() + ".yml");
        // An existing file is left untouched.
        if (!langFile.exists()) {
            try {
                YamlConfiguration newLang = new YamlConfiguration();
                
                // Copy all keys from default language
                for (String key : defaultLang.getKeys(true)) {
                    // getKeys(true) returns nested paths. Only leaf values are copied, since
                    // setting a leaf path recreates its parent sections.
                    if (!defaultLang.isConfigurationSection(key)) {
                        newLang.set(key, defaultLang.get(key));
                    }
                }
                
                newLang.save(langFile);
                plugin.getLogger().info("Created new language file: " + langFile.getName());
                
                // Reload languages to include the new file
                loadLanguages();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create language file: " + langFile.getName(), e);
            }
        }
    }
    
    /**
     * Set the server language
     * @param langCode The language code to set
     * @return true if successful, false if language doesn't exist
     */
    public boolean setServerLanguage(String langCode) {
        // Only codes already loaded are accepted. A null langCode throws. The choice is saved to
        // the config immediately.
        if (languages.containsKey(langCode.toLowerCase())) {
            serverLanguage = langCode.toLowerCase();
            plugin.getConfig().set("language", serverLanguage);
            plugin.saveConfig();
            return true;
        }
        return false;
    }
    
    /**
     * Get a map of all available language codes and names
     * @return A map of language codes to language names
     */
    public Map<String, String> getAvailableLanguages() {
        Map<String, String> available = new HashMap<>();
        
        for (String code : languages.keySet()) {
            YamlConfiguration lang = languages.get(code);
            // Falls back to the code itself when the file has no language_name.
            String name = lang.getString("language_name", code);
            available.put(code, name);
        }
        
        return available;
    }
    
    /**
     * Get the current server language
     * @return The current server language code
     */
    public String getServerLanguage() {
        return serverLanguage;
    }
    
    /**
     * Send a localized message to a command sender
     * @param sender The command sender to send the message to
     * @param path The path in the language file
     * @param replacements Placeholder replacements as alternating keys and values
     */
    public void sendMessage(CommandSender sender, String path, Object... replacements) {
        if (sender instanceof Player player) {
            sender.sendMessage(getMessage(path, player, replacements));
        } else {
            // Non-player senders pass a null player, which skips PlaceholderAPI.
            sender.sendMessage(getMessage(path, null, replacements));
        }
    }
}
