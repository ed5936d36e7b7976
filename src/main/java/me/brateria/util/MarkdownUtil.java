package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Utility class for processing markdown syntax in chat messages.
 * Formatting types are loaded from markdown.yml.
 */
public class MarkdownUtil {
    
    private final BrateRia plugin;
    private FileConfiguration config;
    private final MiniMessage miniMessage;
    
    // Settings
    private boolean enabled;
    private String permission;
    private final Map<String, FormattingType> formattingTypes = new HashMap<>();
    private boolean allowNested;
    private boolean allowEscaping;
    private List<String> escapeChars;
    private int maxPerMessage;
    private boolean debug;
    
    /**
     * A class to represent a formatting type in the markdown system
     */
    private static class FormattingType {
        private final String name;
        private final String permission;
        private final String startDelimiter;
        private final String endDelimiter;
        private final String minimessageFormat;
        
        // Optional alternative delimiters for this formatting type
        private String altStartDelimiter;
        private String altEndDelimiter;
        
        public FormattingType(String name, String permission, String startDelimiter, String endDelimiter, String minimessageFormat) {
            this.name = name;
            this.permission = permission;
            this.startDelimiter = startDelimiter;
            this.endDelimiter = endDelimiter;
            this.minimessageFormat = minimessageFormat;
        }
        
        public void setAlternateDelimiters(String altStartDelimiter, String altEndDelimiter) {
            this.altStartDelimiter = altStartDelimiter;
            this.altEndDelimiter = altEndDelimiter;
        }
        
        public boolean hasAlternateDelimiters() {
            return altStartDelimiter != null && !altStartDelimiter.isEmpty() && 
                   altEndDelimiter != null && !altEndDelimiter.isEmpty();
        }
        
        public boolean hasPermission(Player player) {
            // An empty permission allows everyone.
            return permission.isEmpty() || player.hasPermission(permission);
        }
    }
    
    /**
     * A class to represent a matched formatting element in a message
     */
    private static class FormattingMatch {
        private final FormattingType type;
        private final int startIndex;
        private final int endIndex;
        
        public FormattingMatch(FormattingType type, int startIndex, int endIndex) {
            this.type = type;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
        
        public int getStartIndex() {
            return startIndex;
        }
        
        public int getEndIndex() {
            return endIndex;
        }
    }
    
    /**
     * Create a new markdown utility
     * @param plugin The plugin instance
     */
    public MarkdownUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.miniMessage = plugin.getMiniMessage();
        loadConfig();
    }
    
    /**
     * Load the markdown configuration
     */
    public void loadConfig() {
        // Create the markdown config file if it doesn't exist
        File configFile = new File(plugin.getDataFolder(), "markdown.yml");
        
        if (!configFile.exists()) {
            plugin.saveResource("markdown.yml", false);
        }
        
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Load general settings
        enabled = config.getBoolean("enabled", true);
        permission = config.getString("permission", "brateria.markdown");
        
        // Load options
        ConfigurationSection optionsSection = config.getConfigurationSection("options");
        if (optionsSection != null) {
            allowNested = optionsSection.getBoolean("allow_nested", true);
            allowEscaping = optionsSection.getBoolean("allow_escaping", true);
            // When the options section exists but lacks escape_chars, this is an empty list and no
            // escaping is done. The "<" and ">" default applies only when the whole section is
            // missing.
            escapeChars = optionsSection.getStringList("escape_chars");
            maxPerMessage = optionsSection.getInt("max_per_message", 10);
            debug = optionsSection.getBoolean("debug", false);
        } else {
            allowNested = true;
            allowEscaping = true;
            escapeChars = Arrays.asList("<", ">");
            maxPerMessage = 10;
            debug = false;
        }
        
        // Load formatting types
        formattingTypes.clear();
        
        ConfigurationSection formattingSection = config.getConfigurationSection("formatting");
        if (formattingSection != null) {
            for (String key : formattingSection.getKeys(false)) {
                ConfigurationSection typeSection = formattingSection.getConfigurationSection(key);
                // Entries that are not sections, or that have enabled set to false, are skipped.
                if (typeSection == null || !typeSection.getBoolean("enabled", true)) {
                    continue;
                }
                
                // Create the formatting type
                FormattingType type = new FormattingType(
                    key,
                    typeSection.getString("permission", ""),
                    typeSection.getString("start_delimiter", ""),
                    typeSection.getString("end_delimiter", ""),
                    typeSection.getString("minimessage_format", "")
                );
                
                // Set alternate delimiters if present
                if (typeSection.contains("alt_start_delimiter") && typeSection.contains("alt_end_delimiter")) {
                    type.setAlternateDelimiters(
                        typeSection.getString("alt_start_delimiter", ""),
                        typeSection.getString("alt_end_delimiter", "")
                    );
                }
                
                // HashMap order means the types are scanned in no fixed order. The later sort by
                // start index makes the result depend mainly on position.
                formattingTypes.put(key, type);
                
                if (debug) {
                    plugin.getLogger().info("Loaded markdown formatting type: " + key + " with delimiters: " + 
                        type.startDelimiter + ", " + type.endDelimiter);
                }
            }
        }
        
        plugin.getLogger().info("Loaded " + formattingTypes.size() + " markdown formatting types");
    }
    
    /**
     * Process markdown in a message component
     * @param component The message component
     * @param player The player who sent the message
     * @return The processed message component
     */
    public Component processMarkdown(Component component, Player player) {
        // The player must be non-null once markdown is enabled and a permission is set.
        if (!enabled || component == null) {
            return component;
        }
        
        // Check if player has permission to use markdown
        if (!permission.isEmpty() && !player.hasPermission(permission)) {
            return component;
        }
        
        // Convert component to plain text
        String text = PlainTextComponentSerializer.plainText().serialize(component);
        
        // Process markdown in the text
        String processed = processMarkdownText(text, player);
        
        // Only parse as MiniMessage if we found and processed markdown
        if (!text.equals(processed)) {
            try {
                return miniMessage.deserialize(processed);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error parsing markdown with MiniMessage: " + processed, e);
                // On a MiniMessage parse error, the unformatted original is returned.
                return component; // Return original if there's an error
            }
        }
        
        // If no markdown was found, return the original component
        return component;
    }
    
    /**
     * Process markdown in a text string
     * @param text The message text
     * @param player The player who sent the message
     * @return The processed message text
     */
    public String processMarkdownText(String text, Player player) {
        if (!enabled || text == null || text.isEmpty()) {
            return text;
        }
        
        // Check if player has permission to use markdown
        if (!permission.isEmpty() && !player.hasPermission(permission)) {
            return text;
        }
        
        List<FormattingMatch> matches = new ArrayList<>();
        
        // Find all formatting elements
        for (FormattingType type : formattingTypes.values()) {
            // Check if player has permission for this formatting type
            if (!type.hasPermission(player)) {
                continue;
            }
            
            // Every match is found against the same unmodified text, so all indices refer to it.
            findMatches(text, type, matches);
        }
        
        // Sort matches by start index
        matches.sort(Comparator.comparingInt(FormattingMatch::getStartIndex));
        
        // Limit the number of matches
        if (matches.size() > maxPerMessage) {
            if (debug) {
                plugin.getLogger().info("Too many markdown elements in message (" + matches.size() + "), limiting to " + maxPerMessage);
            }
            // The cap is applied before overlap filtering, so fewer than maxPerMessage may remain.
            // subList is a view over the sorted list.
            matches = matches.subList(0, maxPerMessage);
        }
        
        if (!allowNested) {
            // Handle overlapping matches if nesting is not allowed
            matches = filterOverlappingMatches(matches);
        }
        
        if (matches.isEmpty()) {
            return text;
        }
        
        // Each delimiter gives way to its part of the format: the part before {text} for the start
        // delimiter, the part after it for the end delimiter. Keyed by position in the unmodified text.
        TreeMap<Integer, String[]> edits = new TreeMap<>();
        for (FormattingMatch match : matches) {
            String[] format = match.type.minimessageFormat.split("\\{text}", 2);
            edits.put(match.startIndex, new String[] {format[0], match.type.startDelimiter});
            edits.put(match.endIndex, new String[] {format.length > 1 ? format[1] : "", match.type.endDelimiter});
            
            if (debug) {
                plugin.getLogger().info("Applied " + match.type.name + " formatting to: "
                    + text.substring(match.startIndex + match.type.startDelimiter.length(), match.endIndex));
            }
        }
        edits.putIfAbsent(0, new String[] {"", ""});
        
        // The text is built from the end to the beginning, so every index still refers to the
        // unmodified text, also when one section lies inside another. All the player's text, inside
        // a section or not, is escaped, so MiniMessage reads only the tags of the formats.
        StringBuilder processedText = new StringBuilder();
        int end = text.length();
        for (Map.Entry<Integer, String[]> edit : edits.descendingMap().entrySet()) {
            String content = text.substring(Math.min(edit.getKey() + edit.getValue()[1].length(), end), end);
            
            // Escape content if needed
            content = content.replace("\\", "\\\\");
            for (String escapeChar : escapeChars) {
                // Prefixes each configured character with a backslash so MiniMessage reads it
                // literally. For example, with "<" configured, "a<b" becomes "a\<b". A backslash
                // the player typed is doubled first, so it can't escape that backslash.
                content = content.replace(escapeChar, "\\" + escapeChar);
            }
            
            processedText.insert(0, content).insert(0, edit.getValue()[0]);
            end = edit.getKey();
        }
        
        return processedText.toString();
    }
    
    /**
     * Find all matches of a formatting type in the text
     * @param text The text to search
     * @param type The formatting type to match
     * @param matches The list to add matches to
     */
    private void findMatches(String text, FormattingType type, List<FormattingMatch> matches) {
        // Check primary delimiters
        findMatchesWithDelimiters(text, type, type.startDelimiter, type.endDelimiter, matches);
        
        // Check alternate delimiters if configured
        if (type.hasAlternateDelimiters()) {
            findMatchesWithDelimiters(text, type, type.altStartDelimiter, type.altEndDelimiter, matches);
        }
    }
    
    /**
     * Find matches with specific delimiters
     * @param text The text to search
     * @param type The formatting type to match
     * @param startDelimiter The start delimiter
     * @param endDelimiter The end delimiter
     * @param matches The list to add matches to
     */
    private void findMatchesWithDelimiters(String text, FormattingType type, 
                                          String startDelimiter, String endDelimiter,
                                          List<FormattingMatch> matches) {
        int startIndex = 0;
        
        // Each pass either advances startIndex or breaks, and matches for one delimiter pair never
        // overlap each other.
        while (startIndex < text.length()) {
            // Find the start delimiter
            int start = text.indexOf(startDelimiter, startIndex);
            if (start == -1) {
                break;
            }
            
            // Check for escaped delimiter
            if (allowEscaping && start > 0 && text.charAt(start - 1) == '\\') {
                startIndex = start + 1;
                continue;
            }
            
            // Find the end delimiter
            int end = text.indexOf(endDelimiter, start + startDelimiter.length());
            if (end == -1) {
                // No closing delimiter means no further matches for this pair.
                break;
            }
            
            // Check for escaped delimiter (a double backslash is not an escape)
            if (allowEscaping && end > 0 && text.charAt(end - 1) == '\\' && 
                (end < 2 || text.charAt(end - 2) != '\\')) {
                startIndex = end + 1;
                continue;
            }
            
            // Make sure the matched text is not empty
            if (end > start + startDelimiter.length()) {
                matches.add(new FormattingMatch(type, start, end));
            }
            
            startIndex = end + endDelimiter.length();
        }
    }
    
    /**
     * Filter overlapping matches, keeping the first match in case of overlap
     * @param matches The list of matches
     * @return The filtered list of matches
     */
    private List<FormattingMatch> filterOverlappingMatches(List<FormattingMatch> matches) {
        if (matches.size() <= 1) {
            return matches;
        }
        
        List<FormattingMatch> result = new ArrayList<>();
        FormattingMatch current = matches.get(0);
        result.add(current);
        
        for (int i = 1; i < matches.size(); i++) {
            FormattingMatch next = matches.get(i);
            
            // If this match starts after the end of the current match, add it
            if (next.startIndex >= current.endIndex + current.type.endDelimiter.length()) {
                result.add(next);
                current = next;
            }
        }
        
        return result;
    }
    
    /**
     * Check if markdown is enabled
     * @return true if markdown is enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
