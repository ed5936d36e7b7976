/*
 * Loads emoji definitions from emojis.yml, indexes them by id and by shortcut, and compiles all
 * shortcuts into one alternation pattern used to swap shortcuts in chat components for emoji text.
 * loadEmojis, run by the constructor, clears and refills both maps and rebuilds the pattern.
 * processEmojis finds shortcuts in the component's plain text, checks each emoji's permission
 * against the player, and replaces permitted shortcuts in the component. The listing and
 * tab-completion methods read the same maps and apply the same permission rule: an emoji with a
 * non-empty permission node needs that node only while permissions are enabled.
 */
package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.brateria.BrateRia;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class EmojiUtil {

    private final BrateRia plugin;
    /**
     * Keyed by the YAML section name of each emoji.
     */
    private final Map<String, EmojiData> emojiMap;
    /**
     * Every shortcut of every emoji maps to its id; a shortcut shared by two emojis points to
     * whichever was loaded later.
     */
    private final Map<String, String> shortcutToEmojiId;
    /**
     * Null when no valid shortcuts were loaded or compilation failed; processEmojis then returns
     * its input untouched.
     */
    private Pattern emojiPattern;
    private boolean tabCompletionEnabled;
    private boolean permissionsEnabled;
    private String noPermissionMessage;

    public EmojiUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.emojiMap = new HashMap<>();
        this.shortcutToEmojiId = new HashMap<>();
        loadEmojis();
    }

    public void loadEmojis() {
        // Clearing first lets a repeated call act as a reload without stale shortcuts.
        emojiMap.clear();
        shortcutToEmojiId.clear();

        // Behaviour flags come from the plugin's main config, while the emoji definitions come
        // from emojis.yml.
        tabCompletionEnabled = plugin.getConfig().getBoolean("emoji.tab_completion_enabled", true);
        permissionsEnabled = plugin.getConfig().getBoolean("emoji.permissions_enabled", true);
        noPermissionMessage = plugin.getConfig().getString("emoji.no_permission_message",
                "<red>You don't have permission to use this emoji.</red>");

        File emojiFile = new File(plugin.getDataFolder(), "emojis.yml");
        if (!emojiFile.exists()) {
            plugin.saveResource("emojis.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(emojiFile);

        ConfigurationSection emojisSection = config.getConfigurationSection("emojis");
        if (emojisSection == null) {
            plugin.getLogger().warning("No emojis section found in emojis.yml");
            return;
        }

        List<String> shortcuts = new ArrayList<>();

        for (String emojiId : emojisSection.getKeys(false)) {
            ConfigurationSection emojiSection = emojisSection.getConfigurationSection(emojiId);
            if (emojiSection == null) continue;

            List<String> emojiShortcuts = new ArrayList<>();

            // "shortcuts" may be a list or a single string; "shortcut" is the fallback key
            if (emojiSection.isList("shortcuts")) {
                emojiShortcuts.addAll(emojiSection.getStringList("shortcuts"));
            } else if (emojiSection.isString("shortcuts")) {
                emojiShortcuts.add(emojiSection.getString("shortcuts"));
            }

            // The singular key is read only when 'shortcuts' produced nothing, so an emoji with
            // both keys uses only the plural one.
            if (emojiShortcuts.isEmpty() && emojiSection.isString("shortcut")) {
                emojiShortcuts.add(emojiSection.getString("shortcut"));
            }

            String unicode = emojiSection.getString("unicode");
            String font = emojiSection.getString("font", "default");
            String permission = emojiSection.getString("permission");

            // Emojis lacking a shortcut or unicode are skipped with a warning; a missing font
            // defaults to 'default', and a missing permission stays null, meaning unrestricted.
            if (emojiShortcuts.isEmpty() || unicode == null) {
                plugin.getLogger().warning("Emoji " + emojiId + " is missing required fields (shortcuts or unicode)");
                continue;
            }

            // The first shortcut becomes the primary one; setAllShortcuts then replaces the
            // single-item list seeded by the constructor with the full list.
            EmojiData emojiData = new EmojiData(emojiId, emojiShortcuts.get(0), unicode, font, permission);

            emojiData.setAllShortcuts(emojiShortcuts);

            emojiMap.put(emojiId, emojiData);

            for (String shortcut : emojiShortcuts) {
                shortcutToEmojiId.put(shortcut, emojiId);
                // Pattern.quote makes characters such as colons or brackets in a shortcut match
                // literally.
                shortcuts.add(Pattern.quote(shortcut));

                plugin.getLogger().info("Loaded emoji shortcut: " + shortcut + " for " + emojiId);
            }
        }

        if (!shortcuts.isEmpty()) {
            try {

                // In an alternation the earliest alternative that matches at a position wins, so
                // if ':smile' and ':smile:' are both shortcuts, whichever was added first decides
                // what is matched.
                String patternStr = String.join("|", shortcuts);
                emojiPattern = Pattern.compile(patternStr);
                plugin.getLogger().info("Built emoji pattern with " + shortcuts.size() + " shortcuts");
            } catch (PatternSyntaxException e) {
                plugin.getLogger().severe("Error building emoji pattern: " + e.getMessage());
                emojiPattern = null;
            }
        } else {
            plugin.getLogger().warning("No valid emojis found in emojis.yml");
            emojiPattern = null;
        }
    }

    public Component processEmojis(Component original, Player player) {
        if (emojiPattern == null) {
            return original;
        }

        // Searching the plain-text form finds shortcuts regardless of how the text is split into
        // styled children.
        String plainText = PlainTextComponentSerializer.plainText().serialize(original);
        List<EmojiMatch> matches = findEmojisInText(plainText, player);

        if (matches.isEmpty()) {
            return original;
        }

        Component result = original;

        // Process matches from the last one to the first
        matches.sort((a, b) -> Integer.compare(b.start, a.start));

        for (EmojiMatch match : matches) {
            // Shortcuts the player may not use are left as typed.
            if (!match.hasPermission) {
                continue;
            }

            Component replacementComponent;

            // Unicode values containing tags are parsed as MiniMessage
            if (match.emoji.unicode.contains("<") && match.emoji.unicode.contains(">")) {
                // Tagged unicode is deserialized so it can carry colours or other styling; a
                // non-default font is then set on the resulting root component.
                replacementComponent = plugin.getMiniMessage().deserialize(match.emoji.unicode);

                if (match.emoji.font != null && !match.emoji.font.equals("default")) {
                    replacementComponent = replacementComponent.font(Key.key(match.emoji.font));
                }
            } else {

                // Plain unicode becomes a single text component, with the font set only when it is
                // not 'default'.
                TextComponent.Builder replacementBuilder = Component.text();

                if (match.emoji.font != null && !match.emoji.font.equals("default")) {
                    replacementBuilder.font(Key.key(match.emoji.font));
                }

                replacementBuilder.content(match.emoji.unicode);
                replacementComponent = replacementBuilder.build();
            }

            // matchLiteral replaces every occurrence of the shortcut text across the component,
            // not only the one at this match's position.
            TextReplacementConfig replacementConfig = TextReplacementConfig.builder()
                    .matchLiteral(match.matchedShortcut)
                    .replacement(replacementComponent)
                    .build();

            result = result.replaceText(replacementConfig);
        }

        return result;
    }

    /**
     * Collects each non-overlapping pattern hit in left-to-right order, with its span, its emoji
     * and whether the player may use it.
     */
    private List<EmojiMatch> findEmojisInText(String text, Player player) {
        List<EmojiMatch> matches = new ArrayList<>();

        if (emojiPattern == null) {
            return matches;
        }

        Matcher matcher = emojiPattern.matcher(text);

        while (matcher.find()) {
            String matchedShortcut = matcher.group();

            // Both lookups skip a hit whose shortcut or id has no current entry instead of
            // dereferencing null below.
            String emojiId = shortcutToEmojiId.get(matchedShortcut);
            if (emojiId == null) {
                continue;
            }

            EmojiData emoji = emojiMap.get(emojiId);
            if (emoji == null) {
                continue;
            }

            boolean hasPermission = true;
            // A node is required only when checks are enabled and the node is non-empty;
            // getAvailableEmojiShortcuts and hasEmojiPermission apply the same rule.
            if (permissionsEnabled && emoji.permission != null && !emoji.permission.isEmpty()) {
                hasPermission = player.hasPermission(emoji.permission);
            }

            matches.add(new EmojiMatch(matcher.start(), matcher.end(), emoji, hasPermission, matchedShortcut));
        }

        return matches;
    }

    public List<String> getAvailableEmojiShortcuts(Player player) {
        List<String> availableShortcuts = new ArrayList<>();

        // Order follows the HashMap's iteration and is therefore unspecified.
        for (EmojiData emoji : emojiMap.values()) {

            if (permissionsEnabled && emoji.permission != null && !emoji.permission.isEmpty() &&
                    !player.hasPermission(emoji.permission)) {
                continue;
            }

            availableShortcuts.addAll(emoji.getAllShortcuts());
        }

        return availableShortcuts;
    }

    public List<EmojiData> getAvailableEmojis(Player player) {
        List<EmojiData> result = new ArrayList<>();

        for (EmojiData emoji : emojiMap.values()) {
            if (hasEmojiPermission(player, emoji.id)) {
                result.add(emoji);
            }
        }

        return result;
    }

    /**
     * Returns a new list each call, so callers may modify it without touching emojiMap.
     */
    public List<EmojiData> getAllEmojis() {
        return new ArrayList<>(emojiMap.values());
    }

    /**
     * Example: with available ':Smile:' and input ':sm', the case-sensitive prefix pass finds
     * nothing; the fallback strips the leading colon to 'sm', strips both colons from ':Smile:' to
     * 'smile', and offers ':Smile:'. Input ':sm:' skips the fallback because it ends with a colon.
     */
    public List<String> getCompletionsForPartialShortcut(String partialShortcut, Player player) {
        if (!tabCompletionEnabled) {
            return Collections.emptyList();
        }

        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Getting emoji completions for: " + partialShortcut);
        }

        List<String> availableShortcuts = getAvailableEmojiShortcuts(player);

        // Empty input offers every shortcut the player may use.
        if (partialShortcut.isEmpty()) {
            return availableShortcuts;
        }

        List<String> matchingShortcuts = new ArrayList<>();

        for (String shortcut : availableShortcuts) {
            if (shortcut.startsWith(partialShortcut)) {
                matchingShortcuts.add(shortcut);
            }
        }

        // Fall back to a case-insensitive match on the name between the colons
        if (matchingShortcuts.isEmpty() && partialShortcut.startsWith(":") && !partialShortcut.endsWith(":")) {

            String searchPrefix = partialShortcut.substring(1).toLowerCase();

            for (String shortcut : availableShortcuts) {
                // Only colon-prefixed shortcuts take part in the fallback.
                if (shortcut.startsWith(":")) {

                    String name = shortcut;
                    if (shortcut.endsWith(":")) {
                        name = shortcut.substring(1, shortcut.length() - 1).toLowerCase();
                    } else {
                        name = shortcut.substring(1).toLowerCase();
                    }

                    if (name.startsWith(searchPrefix)) {
                        matchingShortcuts.add(shortcut);
                    }
                }
            }
        }

        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Found " + matchingShortcuts.size() + " matching emoji completions");
        }

        return matchingShortcuts;
    }

    public boolean hasEmojiPermission(Player player, String emojiId) {
        if (!permissionsEnabled) {
            return true;
        }

        // An unknown id, like an emoji with no permission node, is treated as permitted.
        EmojiData emoji = emojiMap.get(emojiId);
        if (emoji != null && emoji.permission != null && !emoji.permission.isEmpty()) {
            return player.hasPermission(emoji.permission);
        }

        return true;
    }

    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    /**
     * allShortcuts starts with the primary shortcut and, after loading, holds every configured
     * shortcut in the order read.
     */
    public static class EmojiData {
        public String id;
        public String shortcut;
        public String unicode;
        public String font;
        public String permission;
        private List<String> allShortcuts = new ArrayList<>();

        EmojiData(String id, String shortcut, String unicode, String font, String permission) {
            this.id = id;
            this.shortcut = shortcut;
            this.unicode = unicode;
            this.font = font;
            this.permission = permission;

            this.allShortcuts.add(shortcut);
        }

        public void setAllShortcuts(List<String> shortcuts) {
            // Stores the given list itself, so later changes to it show through getAllShortcuts.
            this.allShortcuts = shortcuts;
        }

        public List<String> getAllShortcuts() {
            return allShortcuts;
        }

        public String getId() {
            return id;
        }

        public String getShortcut() {
            return shortcut;
        }

        public String getUnicode() {
            return unicode;
        }
    }

    /**
     * start and end are offsets in the plain-text form, not positions in the component tree.
     */
    private static class EmojiMatch {
        int start;
        int end;
        EmojiData emoji;
        boolean hasPermission;
        String matchedShortcut;

        EmojiMatch(int start, int end, EmojiData emoji, boolean hasPermission, String matchedShortcut) {
            this.start = start;
            this.end = end;
            this.emoji = emoji;
            this.hasPermission = hasPermission;
            this.matchedShortcut = matchedShortcut;
        }
    }
}
