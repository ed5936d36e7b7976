/*
 * Censors banned words in player messages according to banned_words.yml. loadConfig copies the
 * bundled file into the data folder if absent, then reads the enable flag, censor character,
 * bypass and logging flags, word list and matching mode into fields. filterMessage reads those
 * fields and takes one of two paths: whole-word comparison on whitespace-split tokens, or treating
 * each banned entry as a regular expression replaced across the message. When anything was
 * censored, it tells the sender, logs the before and after text, and relays the same text to
 * online players holding the notify permission.
 */
package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class WordFilterUtil {
    private final BrateRia plugin;
    /**
     * Replaced as a whole on each loadConfig. getBannedWords returns this field itself, not a
     * copy.
     */
    private List<String> bannedWords;
    private boolean enabled;
    private char censoredChar;
    private boolean allowBypass;
    private boolean logFilteredMessages;
    private boolean exactMatch;
    private boolean caseSensitive;

    public WordFilterUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.bannedWords = new ArrayList<>();
        loadConfig();
    }

    public void loadConfig() {
        // Load banned_words.yml
        File bannedWordsFile = new File(plugin.getDataFolder(), "banned_words.yml");
        if (!bannedWordsFile.exists()) {
            // With replace set to false, the bundled default is only written when the file is
            // missing, so existing edits are kept.
            plugin.saveResource("banned_words.yml", false);
            plugin.getLogger().info("Created banned_words.yml");
        }
        
        YamlConfiguration bannedWordsConfig = YamlConfiguration.loadConfiguration(bannedWordsFile);
        
        // Load word filter settings
        this.enabled = bannedWordsConfig.getBoolean("word_filter.enabled", true);
        String censorChar = bannedWordsConfig.getString("word_filter.censored_char", "*");
        // Only the first character of censored_char is used. For example, "#!" gives '#', and an
        // empty string falls back to '*'.
        this.censoredChar = censorChar.isEmpty() ? '*' : censorChar.charAt(0);
        this.allowBypass = bannedWordsConfig.getBoolean("word_filter.allow_bypass", true);
        this.logFilteredMessages = bannedWordsConfig.getBoolean("word_filter.log_filtered_messages", true);
        
        // Entries are compared as plain words in exact-match mode but compiled as regular
        // expressions when exact_match is false.
        this.bannedWords = bannedWordsConfig.getStringList("banned_words");
        
        // Load matching settings
        this.exactMatch = bannedWordsConfig.getBoolean("settings.exact_match", true);
        this.caseSensitive = bannedWordsConfig.getBoolean("settings.case_sensitive", false);
        
        plugin.getLogger().info("Loaded " + bannedWords.size() + " banned words from banned_words.yml");
        
        // Log settings in debug mode
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Word filter settings:");
            plugin.getLogger().info("- Enabled: " + enabled);
            plugin.getLogger().info("- Censored char: " + censoredChar);
            plugin.getLogger().info("- Allow bypass: " + allowBypass);
            plugin.getLogger().info("- Log filtered messages: " + logFilteredMessages);
            plugin.getLogger().info("- Exact match: " + exactMatch);
            plugin.getLogger().info("- Case sensitive: " + caseSensitive);
        }
    }

    public String filterMessage(String message, Player player) {
        // Early exits return the original string unchanged, with no notification or logging.
        if (!enabled || bannedWords.isEmpty()) {
            return message;
        }

        // Check permission
        if (allowBypass && player.hasPermission("brateria.bypass.wordfilter")) {
            return message;
        }

        boolean wasFiltered = false;
        String filteredMessage = message;

        // Exact match, full word
        if (exactMatch) {
            StringBuilder result = new StringBuilder();
            // Splitting on whitespace runs and rejoining with single spaces reshapes spacing even
            // when nothing is censored. For example, "hi   there" becomes "hi there", and leading
            // whitespace gives an empty first token, which is rejoined as one leading space.
            String[] words = message.split("\\s+");
            
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                // Only ASCII letters and digits are kept for comparison, so "bad!" and "b.a.d"
                // both match the banned word "bad", while accented letters are dropped before
                // comparing.
                String cleanWord = word.replaceAll("[^a-zA-Z0-9]", ""); // remove special characters
                
                for (String bannedWord : bannedWords) {
                    if (caseSensitive ? cleanWord.equals(bannedWord) : cleanWord.equalsIgnoreCase(bannedWord)) {
                        // The original token is censored, not the cleaned one, so punctuation
                        // survives: "bad!" becomes "***!".
                        words[i] = censorWord(word);
                        wasFiltered = true;
                        break;
                    }
                }
                
                if (i > 0) result.append(" ");
                result.append(words[i]);
            }
            
            filteredMessage = result.toString();
        } 
        // No exact match, use regex to filter
        else {
            // Each entry is applied to the output of the previous one, so later patterns see the
            // censor characters that earlier ones inserted.
            for (String bannedWord : bannedWords) {
                Pattern pattern;
                
                if (caseSensitive) {
                    pattern = Pattern.compile(bannedWord);
                } else {
                    pattern = Pattern.compile(bannedWord, Pattern.CASE_INSENSITIVE);
                }
                
                Matcher matcher = pattern.matcher(filteredMessage);
                
                if (matcher.find()) {
                    wasFiltered = true;
                    StringBuffer sb = new StringBuffer();
                    
                    do {
                        // Each match is replaced by the same number of censor characters; for
                        // example, pattern "b+ad" on "bbbad" gives "*****". quoteReplacement keeps
                        // a $ or \ censor character from being read as a group reference.
                        String replacement = createCensoredString(matcher.group().length());
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                    } while (matcher.find());
                    
                    matcher.appendTail(sb);
                    filteredMessage = sb.toString();
                }
            }
        }

        // If the message was filtered, notify the player and staff
        if (wasFiltered) {
            // Notify the player
            Component filteredNotification = plugin.getLanguageUtil().getMessage("word_filter.message_filtered", player);
            player.sendMessage(filteredNotification);
            
            // Log filtered messages
            if (logFilteredMessages) {
                // The template is filled twice: once with raw text for the console, and once with
                // escaped player text for staff, who receive it parsed as MiniMessage.
                String rawLogMessage = plugin.getLanguageUtil().getRawMessage("word_filter.log_message", null);
                String logMessage = rawLogMessage
                    .replace("{player}", player.getName())
                    .replace("{original_message}", message)
                    .replace("{filtered_message}", filteredMessage);
                
                // stripTags removes MiniMessage tags, so the console line is plain text.
                plugin.getLogger().info(MiniMessage.miniMessage().stripTags(logMessage));
                
                // Player text is escaped so it cannot inject MiniMessage tags into staff messages
                String staffMessage = rawLogMessage
                    .replace("{player}", player.getName())
                    .replace("{original_message}", MiniMessage.miniMessage().escapeTags(message))
                    .replace("{filtered_message}", MiniMessage.miniMessage().escapeTags(filteredMessage));
                
                // Send to staff
                plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("brateria.notify.filter"))
                    .forEach(p -> p.sendMessage(MiniMessage.miniMessage().deserialize(staffMessage)));
            }
        }
        
        return filteredMessage;
    }
    
    // method to censor the letters and digits of a word with the configured character
    public String censorWord(String word) {
        StringBuilder censored = new StringBuilder();
        
        // Unlike the ASCII-only cleaning in filterMessage, isLetterOrDigit covers all Unicode
        // letters and digits, so "héllo!" becomes "*****!".
        for (char c : word.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                censored.append(censoredChar);
            } else {
                censored.append(c);
            }
        }
        
        return censored.toString();
    }
    
    // method to create a string of censored characters follow the configured character with the specified length
    public String createCensoredString(int length) {
        StringBuilder censored = new StringBuilder();
        // A length of 0 or below yields an empty string, which is what a zero-length regex match
        // is replaced with.
        for (int i = 0; i < length; i++) {
            censored.append(censoredChar);
        }
        return censored.toString();
    }
    
    // method to reload the list of banned words
    public void reloadBannedWords() {
        loadConfig();
    }
    
    // method to reload filter settings
    public void reloadFilterSettings() {
        // Settings and words come from the same file, so both reload paths end in the same full
        // loadConfig.
        reloadBannedWords();
    }
    
    // Getters
    public boolean isEnabled() {
        return enabled;
    }
    
    public List<String> getBannedWords() {
        return bannedWords;
    }
    
    public char getCensoredChar() {
        return censoredChar;
    }
    
    public boolean isAllowBypass() {
        return allowBypass;
    }
    
    public boolean isLogFilteredMessages() {
        return logFilteredMessages;
    }
    
    public boolean isExactMatch() {
        return exactMatch;
    }
    
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
