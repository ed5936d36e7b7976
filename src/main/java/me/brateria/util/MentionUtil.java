package me.brateria.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Utility for detecting and processing @mentions in chat messages
 */
public class MentionUtil {

    private final BrateRia plugin;
    private final Pattern mentionPattern;
    private final Map<String, MentionSettings> mentionSettings;
    private boolean everyoneMentionEnabled;
    private String everyoneMentionPermission;
    private boolean everyoneSoundEnabled;
    private String everyoneSound;
    private float everyoneVolume;
    private float everyonePitch;
    private MentionHoverClick mentionHoverClick;
    private int plainTextSearchFrom; // Where the next text component is looked for in the plain text

    /**
     * Create a new MentionUtil
     * @param plugin BrateRia plugin instance
     */
    public MentionUtil(BrateRia plugin) {
        this.plugin = plugin;
        
        // Pattern to detect "@username" or "@everyone"
        this.mentionPattern = Pattern.compile("@(\\w+|everyone)");
        
        // Both holders have to exist before loadMentionSettings runs, because it clears the map
        // and writes into the hover/click holder.
        this.mentionSettings = new HashMap<>();
        this.mentionHoverClick = new MentionHoverClick();
        
        // Load mention settings from config
        loadMentionSettings();
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("MentionUtil initialized with pattern: " + mentionPattern.pattern());
        }
    }
    
    /**
     * Load mention settings from config
     */
    public void loadMentionSettings() {
        // Clearing first means groups removed from the config disappear on reload instead of
        // lingering.
        mentionSettings.clear();
        
        ConfigurationSection mentionsSection = plugin.getConfig().getConfigurationSection("mentions");
        // When the section is missing, no group is read and only the "default" entry below is added.
        if (mentionsSection == null) {
            plugin.getLogger().warning("No mentions section found in config.yml");
            mentionsSection = new YamlConfiguration();
        }
        
        for (String key : mentionsSection.getKeys(false)) {
            ConfigurationSection groupSection = mentionsSection.getConfigurationSection(key);
            if (groupSection == null) continue;
            
            MentionSettings settings = new MentionSettings();
            settings.highlight = groupSection.getString("highlight", "ALL");
            
            // Handle rainbow gradient and other special colors
            String colorStr = groupSection.getString("color", "yellow");
            
            // Remove any angle brackets from the color
            colorStr = colorStr.replaceAll("^<|>$", "");
            // Only one leading '<' and one trailing '>' are removed: "<rainbow>" becomes
            // "rainbow", "<#ff0000>" becomes "#ff0000".
            settings.color = colorStr;
            
            settings.bold = groupSection.getBoolean("bold", false);
            settings.italic = groupSection.getBoolean("italic", false);
            
            ConfigurationSection soundSection = groupSection.getConfigurationSection("sound");
            // Without a sound subsection, soundEnabled stays false and sound stays null, while
            // volume and pitch keep the 1.0 defaults of MentionSettings.
            if (soundSection != null) {
                settings.soundEnabled = soundSection.getBoolean("enabled", true);
                settings.sound = soundSection.getString("sound", "minecraft:ui.hud.bubble_pop");
                settings.volume = (float) soundSection.getDouble("volume", 1.0);
                settings.pitch = (float) soundSection.getDouble("pitch", 1.0);
            }
            
            // Keys are stored lowercased to match the lowercased LuckPerms group used in
            // getMentionSettings. If two keys differ only by case, the one read later replaces the
            // earlier one.
            mentionSettings.put(key.toLowerCase(), settings);
            plugin.getLogger().info("Loaded mention settings for: " + key);
        }
        
        // Add default settings if none exist
        if (!mentionSettings.containsKey("default")) {
            // Guarantees a "default" entry for the fallback in getMentionSettings whenever the
            // mentions section exists.
            MentionSettings defaultSettings = new MentionSettings();
            defaultSettings.highlight = "ALL";
            defaultSettings.color = "yellow";
            defaultSettings.bold = true;
            defaultSettings.italic = false;
            defaultSettings.soundEnabled = true;
            defaultSettings.sound = "minecraft:ui.hud.bubble_pop";
            defaultSettings.volume = 1.0f;
            defaultSettings.pitch = 1.0f;
            mentionSettings.put("default", defaultSettings);
            plugin.getLogger().info("Created default mention settings");
        }

        // Load @everyone mention settings
        ConfigurationSection everyoneSection = plugin.getConfig().getConfigurationSection("mention_everyone");
        if (everyoneSection != null) {
            this.everyoneMentionEnabled = everyoneSection.getBoolean("enabled", true);
            this.everyoneMentionPermission = everyoneSection.getString("permission", "owner");
            
            ConfigurationSection soundSection = everyoneSection.getConfigurationSection("sound");
            if (soundSection != null) {
                this.everyoneSoundEnabled = soundSection.getBoolean("enabled", true);
                this.everyoneSound = soundSection.getString("sound", "minecraft:entity.experience_orb.pickup");
                this.everyoneVolume = (float) soundSection.getDouble("volume", 1.0);
                this.everyonePitch = (float) soundSection.getDouble("pitch", 1.3);
            } else {
                // Default sound settings for @everyone
                this.everyoneSoundEnabled = true;
                this.everyoneSound = "minecraft:entity.experience_orb.pickup";
                this.everyoneVolume = 1.0f;
                this.everyonePitch = 1.3f;
            }
            
            plugin.getLogger().info("Loaded @everyone mention settings (permission: " + everyoneMentionPermission + ")");
        } else {
            // No @everyone section: disable it and use default sound settings
            this.everyoneMentionEnabled = false;
            // Without a mention_everyone section, @everyone is off. The sound values are still
            // filled so playEveryoneSound has values to use.
            this.everyoneMentionPermission = "owner";
            this.everyoneSoundEnabled = true;
            this.everyoneSound = "minecraft:entity.experience_orb.pickup";
            this.everyoneVolume = 1.0f;
            this.everyonePitch = 1.3f;
        }

        // Load hover n click settings
        ConfigurationSection hoverClickSection = plugin.getConfig().getConfigurationSection("hover_n_click_mentions");
        // If this section is missing, the previous hover/click values stay, because
        // mentionHoverClick is never recreated. On first load, a null clickAction means no click
        // events.
        if (hoverClickSection != null) {
            // Load click settings
            ConfigurationSection clickSection = hoverClickSection.getConfigurationSection("click");
            if (clickSection != null) {
                mentionHoverClick.clickAction = clickSection.getString("action", "SUGGEST_COMMAND");
                mentionHoverClick.clickValue = clickSection.getString("value", "/msg {player}");
            }
            
            // Load hover settings
            mentionHoverClick.hoverLines = hoverClickSection.getStringList("hover");
        }
    }
    
    /**
     * Process mentions in a message component for a specific viewer
     * @param originalMessage The original message component
     * @param sender The player who sent the message
     * @param viewer The player who is viewing the message
     * @return A new component with mentions highlighted if needed
     */
    public Component processMentions(Component originalMessage, Player sender, Player viewer) {
        // Read on every call, so toggling debug takes effect after a config reload without
        // recreating this object.
        boolean debug = plugin.getConfig().getBoolean("debug", false);
        
        if (debug) {
            plugin.getLogger().info("-----------------------------------");
            plugin.getLogger().info("Processing mentions for message from " + sender.getName() + " to " + viewer.getName());
        }
        
        // Skip processing if message doesn't contain any mentions
        String plainText = PlainTextComponentSerializer.plainText().serialize(originalMessage);
        if (debug) {
            plugin.getLogger().info("Plain text: " + plainText);
        }
        
        // Offsets are taken from the flattened text of the whole component, including any prefix
        // such as the sender's name. Every later step measures positions against this same string.
        List<MentionMatch> mentions = findMentionsInMessage(plainText, sender);
        
        if (mentions.isEmpty()) {
            if (debug) {
                plugin.getLogger().info("No mentions found in message");
            }
            return originalMessage;
        }
        
        if (debug) {
            plugin.getLogger().info("Found " + mentions.size() + " mention(s) in message");
        }
        
        // Check if this viewer was mentioned
        boolean isViewerMentioned = false;
        // Only the first mention that concerns this viewer counts, in text order. The break means
        // one sound per message even when the viewer is named several times, and whichever of
        // @everyone or a direct mention comes first decides which sound plays.
        for (MentionMatch mention : mentions) {
            if (mention.isEveryone) {
                isViewerMentioned = true;
                if (debug) {
                    plugin.getLogger().info(viewer.getName() + " was mentioned via @everyone");
                }
                
                // Play sound for @everyone mention if enabled
                if (everyoneSoundEnabled) {
                    // playEveryoneSound checks the same flag again.
                    playEveryoneSound(viewer);
                }
                
                break;
            } else if (mention.mentioned != null && mention.mentioned.getUniqueId().equals(viewer.getUniqueId())) {
                isViewerMentioned = true;
                if (debug) {
                    plugin.getLogger().info(viewer.getName() + " was directly mentioned");
                }
                
                // Play sound for individual mention
                playMentionSound(viewer);
                
                break;
            }
        }
        
        // Viewers who were not mentioned get the original instance, which includes a sender who
        // only mentioned others.
        if (!isViewerMentioned) {
            if (debug) {
                plugin.getLogger().info(viewer.getName() + " was not mentioned, returning original message");
            }
            return originalMessage;
        }
        
        // Get settings for the viewer based on their group
        MentionSettings settings = getMentionSettings(viewer);
        
        if (debug) {
            plugin.getLogger().info("Using mention settings for " + viewer.getName() + ":");
            plugin.getLogger().info("  - Mode: " + settings.highlight);
            plugin.getLogger().info("  - Color: " + settings.color);
            plugin.getLogger().info("  - Bold: " + settings.bold);
            plugin.getLogger().info("  - Italic: " + settings.italic);
        }
        
        // Handle different highlight modes
        Component result;
        // Any highlight value other than "ALL", compared case-insensitively, is treated as
        // name-only mode, e.g. "NAME" or "MENTION_ONLY". This branch is only reached for viewers
        // who were mentioned, so the sender gets it only for a self-mention or @everyone.
        if (settings.highlight.equalsIgnoreCase("ALL")) {
            // Highlight whole message
            if (!sender.getUniqueId().equals(viewer.getUniqueId())) {
                // For recipients, highlight the whole message
                result = highlightMessageExceptUsername(originalMessage, settings);
                if (debug) {
                    plugin.getLogger().info("Applied ALL mode highlighting to message (excluding username)");
                }
            } else {
                // For the sender, only highlight the mentions
                result = highlightOnlyMentions(originalMessage, mentions, settings, viewer);
                if (debug) {
                    plugin.getLogger().info("Applied NAME mode highlighting for sender's own message");
                }
            }
        } else {
            // NAME mode - Highlight only the username
            result = highlightOnlyMentions(originalMessage, mentions, settings, viewer);
            if (debug) {
                plugin.getLogger().info("Applied NAME mode highlighting");
            }
        }
        
        if (debug) {
            plugin.getLogger().info("Completed mention processing");
            plugin.getLogger().info("-----------------------------------");
        }
        
        return result;
    }
    
    /**
     * Process mentions in a message for console output
     */
    public Component processMentionsForConsole(Component component) {
        String plainText = PlainTextComponentSerializer.plainText().serialize(component);
        // There is no sender on console output. Player mentions are still looked up and
        // highlighted.
        List<MentionMatch> mentions = findMentionsInMessage(plainText, null);
        
        if (mentions.isEmpty()) {
            return component;
        }
        
        // Use default mention settings for console
        MentionSettings settings = mentionSettings.get("default");
        // Only used when the "default" entry is absent, which happens when the mentions section is
        // missing. The highlight value set here is not read by highlightOnlyMentions.
        if (settings == null) {
            settings = new MentionSettings();
            settings.highlight = "MENTION_ONLY";
            settings.color = "yellow";
            settings.bold = true;
        }
        
        // A null viewer makes every player mention count, not just one viewer's.
        return highlightOnlyMentions(component, mentions, settings, null);
    }
    
    /**
     * Find mentions in a message
     * @param message The plain text message
     * @param sender The player who sent the message
     * @return List of mention matches with positions and players
     */
    private List<MentionMatch> findMentionsInMessage(String message, Player sender) {
        List<MentionMatch> mentions = new ArrayList<>();
        // A match covers the '@' as well. In "hi @Steve!" the match runs 3..9 and group 1 is
        // "Steve". \w stops at '!', so trailing punctuation is never part of the mention.
        // "everyone" also fits \w+, so it is told apart by name below.
        Matcher matcher = mentionPattern.matcher(message);
        
        while (matcher.find()) {
            String username = matcher.group(1);
            int mentionStart = matcher.start();
            int mentionEnd = matcher.end();
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Found raw mention match at positions " + 
                    mentionStart + "-" + mentionEnd + " for text: '" + 
                    message.substring(mentionStart, mentionEnd) + "'");
            }
            
            // Special handling for @everyone
            if (username.equalsIgnoreCase("everyone")) {
                // A disallowed @everyone is dropped entirely. It is neither highlighted nor looked
                // up as a player named "everyone".
                if (everyoneMentionEnabled && hasEveryonePermission(sender)) {
                    mentions.add(new MentionMatch(mentionStart, mentionEnd, "everyone", null, true));
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().info("Added @everyone mention: " + mentionStart + "-" + mentionEnd);
                    }
                }
                continue;
            }
            
            // The username group should only contain the player name without the @ symbol
            Player mentioned = findPlayerIgnoreCase(username);
            if (mentioned != null) {
                // Store the actual player name for accurate matching
                String actualUsername = mentioned.getName();
                // The stored name uses the player's real casing, while start/end still point at
                // the text as typed. "@steve" can therefore record "Steve".
                mentions.add(new MentionMatch(mentionStart, mentionEnd, actualUsername, mentioned, false));
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Added player mention: @" + actualUsername + " at position " + mentionStart + "-" + mentionEnd);
                }
            }
        }
        
        return mentions;
    }
    
    /**
     * Highlight entire message with given settings
     */
    private Component highlightEntireMessage(Component original, MentionSettings settings) {
        // The component is flattened to plain text here, so its own colours, hover and click
        // events are replaced by the new styling.
        String plainText = PlainTextComponentSerializer.plainText().serialize(original);
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Highlighting entire message in ALL mode: '" + plainText + "'");
            plugin.getLogger().info("Using color: " + settings.color + ", bold: " + settings.bold + ", italic: " + settings.italic);
        }
        
        // "rainbow" and any colour with ':' (e.g. "gradient:red:blue") are passed as a MiniMessage
        // tag. With bold set, the result reads "<gradient:red:blue:bold>text</>".
        if (settings.color.equalsIgnoreCase("rainbow") || settings.color.contains(":")) {
            // Special colors need MiniMessage format
            StringBuilder formatBuilder = new StringBuilder();
            formatBuilder.append("<").append(settings.color);
            
            if (settings.bold) {
                formatBuilder.append(":bold");
            }
            
            if (settings.italic) {
                formatBuilder.append(":italic");
            }
            
            formatBuilder.append(">");
            // Escaping keeps chat text such as "<red>" literal instead of letting it turn into
            // formatting.
            formatBuilder.append(escapeMinimessageTags(plainText));
            formatBuilder.append("</>");
            
            String format = formatBuilder.toString();
            Component result = plugin.getMiniMessage().deserialize(format);
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Using MiniMessage format: " + format);
            }
            
            return result;
        } else {
            // For simple colors and decorations, use an Adventure style
            Style mentionStyle = createMentionStyle(settings);
            Component result = Component.text(plainText).style(mentionStyle);
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                TextColor color = mentionStyle.color();
                plugin.getLogger().info("Applied style with color: " + (color != null ? color.toString() : "null"));
            }
            
            return result;
        }
    }
    
    /**
     * Escape any MiniMessage tags in the text to prevent formatting issues
     */
    private String escapeMinimessageTags(String text) {
        // Example: "a<b>" becomes "a\<b\>".
        return text.replace("<", "\\<").replace(">", "\\>");
    }
    
    /**
     * Highlight only the mentions in a message
     */
    private Component highlightOnlyMentions(Component original, List<MentionMatch> mentions, MentionSettings settings, Player viewer) {
        String plainText = PlainTextComponentSerializer.plainText().serialize(original);
        
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("Highlighting mentions in message with NAME mode: " + plainText);
        }
        
        // Create a list of ranges to highlight
        List<MentionMatch> viewerMentions = new ArrayList<>();
        
        // Collect all mentions to highlight; without a viewer (console) every player mention counts
        for (MentionMatch mention : mentions) {
            // @everyone is highlighted for every viewer. A player mention is highlighted only for
            // the mentioned player, or for every player when there is no viewer (console).
            boolean shouldHighlight = mention.isEveryone || 
                                     (mention.mentioned != null && (viewer == null || mention.mentioned.getUniqueId().equals(viewer.getUniqueId())));
            
            if (shouldHighlight) {
                viewerMentions.add(mention);
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Mention to highlight: " + plainText.substring(mention.start, mention.end));
                }
            }
        }
        
        // When nothing concerns this viewer, the same instance is returned unchanged.
        if (viewerMentions.isEmpty()) {
            return original;
        }
        
        // Pass the mention positions found in the plain text
        plainTextSearchFrom = 0;
        return traverseAndHighlightMentions(original, viewerMentions, settings, plainText);
    }
    
    /**
     * Recursively traverse components to find and highlight mentions
     */
    private Component traverseAndHighlightMentions(Component component, List<MentionMatch> mentions, 
                                                 MentionSettings settings, String plainText) {
        boolean debug = plugin.getConfig().getBoolean("debug", false);
        
        // Check if this is a text component
        if (component instanceof TextComponent) {
            TextComponent textComponent = (TextComponent) component;
            String content = textComponent.content();
            
            // Components with empty content often act as wrappers, so only their children are
            // searched.
            if (content.isEmpty()) {
                // Just check children
                if (!component.children().isEmpty()) {
                    List<Component> newChildren = new ArrayList<>();
                    for (Component child : component.children()) {
                        newChildren.add(traverseAndHighlightMentions(child, mentions, settings, plainText));
                    }
                    return component.children(newChildren);
                }
                return component;
            }
            
            // Find this content's position in the plain text
            int contentPos = plainText.indexOf(content, plainTextSearchFrom);
            // Components are visited in plain-text order, so the position is the first index of
            // this content after the text of the components before it. If the content is not
            // found, the component is returned as is, and its children are not visited.
            if (contentPos == -1) {
                // Content not found - this shouldn't happen but let's be safe
                if (debug) {
                    plugin.getLogger().info("Content not found in plainText: '" + content + "'");
                }
                return component;
            }
            plainTextSearchFrom = contentPos + content.length();
            
            if (debug) {
                plugin.getLogger().info("Processing text component: '" + content + "' at position " + contentPos + " in plainText (length: " + content.length() + ")");
            }
            
            List<Component> resultComponents = new ArrayList<>();
            boolean hasChanges = false;
            
            // Keep track of the last processed position
            int lastProcessedPos = 0;
            
            // Sort mentions by their start position to process them in order
            List<MentionMatch> sortedMentions = new ArrayList<>(mentions);
            // Sorting by start keeps lastProcessedPos moving forward, so each before-text
            // substring begins where the previous highlighted part ended.
            sortedMentions.sort((a, b) -> Integer.compare(a.start, b.start));
            
            // Process all mentions that fall within this component's range
            for (MentionMatch mention : sortedMentions) {
                // Check if the mention has a character-level overlap with this component
                int mentionStart = mention.start;
                int mentionEnd = mention.end;
                
                // If no overlap, skip this mention
                boolean hasOverlap = mentionEnd > contentPos && mentionStart < contentPos + content.length();
                // Worked example: content "hi @Ste" sits at plain-text position 10 and covers
                // 10..17, and a mention spans 13..19. The ranges overlap, so "@Ste" is highlighted
                // here and the remaining "ve" is handled in whichever component holds it.
                if (!hasOverlap) continue;
                
                // Calculate the indices relative to this component's text
                // so only the portion of the mention that falls within this component is highlighted
                int mentionStartInContent = Math.max(0, mentionStart - contentPos);
                // Clamped to this component's text. For the example above, the start is max(0,
                // 13-10) = 3 and the end is min(7, 19-10) = 7, giving the substring 3..7, "@Ste".
                int mentionEndInContent = Math.min(content.length(), mentionEnd - contentPos);
                
                // Only process if we have a valid substring to highlight
                if (mentionStartInContent >= mentionEndInContent) {
                    if (debug) {
                        plugin.getLogger().info("Invalid mention overlap: " + mentionStartInContent + "-" + mentionEndInContent);
                    }
                    continue;
                }
                
                if (debug) {
                    plugin.getLogger().info("Mention '@" + mention.username + "' overlaps with this content");
                    plugin.getLogger().info("  Mention bounds: " + mentionStart + "-" + mentionEnd);
                    plugin.getLogger().info("  Content bounds: " + contentPos + "-" + (contentPos + content.length()));
                    plugin.getLogger().info("  Overlap in content: " + mentionStartInContent + "-" + mentionEndInContent);
                    String overlapText = "";
                    if (mentionStartInContent < content.length() && mentionEndInContent > 0) {
                        overlapText = content.substring(mentionStartInContent, mentionEndInContent);
                    }
                    plugin.getLogger().info("  Overlap text: '" + overlapText + "'");
                }
                
                // Append text before mention if needed
                if (mentionStartInContent > lastProcessedPos) {
                    String beforeText = content.substring(lastProcessedPos, mentionStartInContent);
                    // Plain text on either side of a mention keeps the original style, including
                    // its events.
                    resultComponents.add(Component.text(beforeText).style(textComponent.style()));
                    
                    if (debug) {
                        plugin.getLogger().info("  Added text before mention: '" + beforeText + "'");
                    }
                }
                
                // Get the actual text from this component that needs highlighting
                String mentionTextPart = content.substring(mentionStartInContent, mentionEndInContent);
                
                if (debug) {
                    plugin.getLogger().info("  Highlighting text part: '" + mentionTextPart + "'");
                }
                
                // Create component with mention text - extract the player from the mention
                Player mentionedPlayer = mention.mentioned;
                
                // Create hover and click events using the player
                Component hoverComponent = createMentionHoverComponent(mentionedPlayer, mention.username);
                ClickEvent clickEvent = createMentionClickEvent(mentionedPlayer, mention.username);
                
                // Create highlighted component with style and hover/click
                Component highlightedMention;
                // In this branch the result does not carry the component's own style. Only the
                // basic-colour branch below merges the two.
                if (settings.color.equalsIgnoreCase("rainbow") || settings.color.contains(":")) {
                    // For special colors, use MiniMessage format
                    StringBuilder formatBuilder = new StringBuilder();
                    formatBuilder.append("<").append(settings.color);
                    
                    if (settings.bold) {
                        formatBuilder.append(":bold");
                    }
                    
                    if (settings.italic) {
                        formatBuilder.append(":italic");
                    }
                    
                    formatBuilder.append(">");
                    formatBuilder.append(escapeMinimessageTags(mentionTextPart));
                    formatBuilder.append("</>");
                    
                    String miniMessageFormat = formatBuilder.toString();
                    
                    if (debug) {
                        plugin.getLogger().info("  Using MiniMessage format: " + miniMessageFormat);
                    }
                    
                    // A null hover or click removes any existing event from the highlighted part.
                    highlightedMention = plugin.getMiniMessage().deserialize(miniMessageFormat)
                        .hoverEvent(hoverComponent != null ? HoverEvent.showText(hoverComponent) : null)
                        .clickEvent(clickEvent);
                } else {
                    // For basic colors, use an Adventure style
                    Style mentionStyle = createMentionStyle(settings);
                    // Preserve the style of the current component
                    Style combinedStyle = textComponent.style().merge(mentionStyle);
                    
                    // merge applies the mention style on top of the component's style, so the
                    // mention's colour and decorations win where both set a value.
                    highlightedMention = Component.text(mentionTextPart)
                        .style(combinedStyle)
                        .hoverEvent(hoverComponent != null ? HoverEvent.showText(hoverComponent) : null)
                        .clickEvent(clickEvent);
                    
                    if (debug) {
                        TextColor color = combinedStyle.color();
                        plugin.getLogger().info("  Applied style with color: " + (color != null ? color.toString() : "null"));
                    }
                }
                
                // Add the highlighted mention
                resultComponents.add(highlightedMention);
                
                // Update last processed position - use the end of this mention within this component
                lastProcessedPos = mentionEndInContent;
                hasChanges = true;
            }
            
            // Append any remaining text after the last mention
            if (lastProcessedPos < content.length()) {
                String afterText = content.substring(lastProcessedPos);
                resultComponents.add(Component.text(afterText).style(textComponent.style()));
                
                if (debug) {
                    plugin.getLogger().info("  Added text after mention: '" + afterText + "'");
                }
            }
            
            // If we made changes, build and return the new component
            if (hasChanges) {
                // Create a new component with all our processed parts
                Component result = Component.empty();
                for (Component part : resultComponents) {
                    result = result.append(part);
                }
                
                // If original had children, handle them recursively too, after the processed parts
                if (!component.children().isEmpty()) {
                    List<Component> newChildren = new ArrayList<>(result.children());
                    for (Component child : component.children()) {
                        newChildren.add(traverseAndHighlightMentions(child, mentions, settings, plainText));
                    }
                    return result.children(newChildren);
                }
                
                return result;
            }
        }
        
        // For non-text components or if no changes were made, process children
        if (!component.children().isEmpty()) {
            List<Component> newChildren = new ArrayList<>();
            for (Component child : component.children()) {
                newChildren.add(traverseAndHighlightMentions(child, mentions, settings, plainText));
            }
            return component.children(newChildren);
        }
        
        // No changes needed
        return component;
    }
    
    /**
     * Find player with case-insensitive username
     */
    private Player findPlayerIgnoreCase(String username) {
        // First try exact match for performance
        Player exact = Bukkit.getPlayerExact(username);
        // Case-insensitive matching is needed because the regex captures the name as typed.
        if (exact != null) return exact;
        
        // Try case-insensitive match
        String lowerUsername = username.toLowerCase();
        // When the exact lookup misses, the first online player whose name matches ignoring case
        // wins. Returns null when nobody matches, so offline names are dropped.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().equals(lowerUsername)) {
                return player;
            }
        }
        
        return null;
    }
    
    /**
     * Create style for mention highlighting
     */
    private Style createMentionStyle(MentionSettings settings) {
        boolean debug = plugin.getConfig().getBoolean("debug", false);
        Style.Builder styleBuilder = Style.style();
        
        if (debug) {
            plugin.getLogger().info("Creating mention style with color: " + settings.color + 
                ", bold: " + settings.bold + ", italic: " + settings.italic);
        }
        
        // Apply bold if needed
        if (settings.bold) {
            styleBuilder = styleBuilder.decoration(TextDecoration.BOLD, true);
        }
        
        // Apply italic if needed
        if (settings.italic) {
            styleBuilder = styleBuilder.decoration(TextDecoration.ITALIC, true);
        }
        
        // Parse the color - handle basic color names
        String colorStr = settings.color;
        // Special colours return a style carrying only decorations. The caller builds their colour
        // through MiniMessage instead.
        if (!colorStr.equalsIgnoreCase("rainbow") && !colorStr.contains(":")) {
            // Try different methods to parse the color
            
            // Try as a named color
            try {
                // An unknown name yields null here, so the hex and MiniMessage attempts run next.
                NamedTextColor namedColor = NamedTextColor.NAMES.value(colorStr.toLowerCase());
                if (namedColor != null) {
                    styleBuilder = styleBuilder.color(namedColor);
                    if (debug) {
                        plugin.getLogger().info("Applied named color: " + namedColor.toString());
                    }
                    return styleBuilder.build();
                }
            } catch (Exception e) {
                if (debug) {
                    plugin.getLogger().info("Error parsing as named color: " + e.getMessage());
                }
            }
            
            // Try as a hex color
            if (colorStr.startsWith("#")) {
                // Accepts strings such as "#ff8800". An invalid hex gives null and moves on to the
                // next attempt.
                try {
                    TextColor hexColor = TextColor.fromHexString(colorStr);
                    if (hexColor != null) {
                        styleBuilder = styleBuilder.color(hexColor);
                        if (debug) {
                            plugin.getLogger().info("Applied hex color: " + hexColor.toString());
                        }
                        return styleBuilder.build();
                    }
                } catch (Exception e) {
                    if (debug) {
                        plugin.getLogger().info("Error parsing as hex color: " + e.getMessage());
                    }
                }
            }
            
            // Try parsing via MiniMessage
            try {
                // Last attempt: the colour is read from the root style of the parsed text, and
                // null means it goes on to the yellow fallback.
                Component tempComponent = plugin.getMiniMessage().deserialize("<" + colorStr + ">X</>");
                TextColor color = tempComponent.style().color();
                if (color != null) {
                    styleBuilder = styleBuilder.color(color);
                    if (debug) {
                        plugin.getLogger().info("Applied MiniMessage color: " + color.toString());
                    }
                    return styleBuilder.build();
                }
            } catch (Exception e) {
                if (debug) {
                    plugin.getLogger().info("Error parsing with MiniMessage: " + e.getMessage());
                }
            }
            
            // Fallback to yellow if nothing else worked
            styleBuilder = styleBuilder.color(NamedTextColor.YELLOW);
            if (debug) {
                plugin.getLogger().info("Failed to parse color, using default yellow");
            }
            return styleBuilder.build();
        }
        
        if (debug) {
            plugin.getLogger().info("Special color detected: " + colorStr + " (will be handled separately)");
        }
        return styleBuilder.build();
    }
    
    /**
     * Play mention sound for a player
     */
    private void playMentionSound(Player player) {
        // The per-player toggle is checked before the group's sound is looked up.
        if (!isMentionSoundEnabled(player)) return;

        MentionSettings settings = getMentionSettings(player);
        // A group without a sound subsection has no sound to play.
        if (settings.sound == null) return;
        
        try {
            // Try the Sound enum first
            String soundName = settings.sound;
            // Only a leading "minecraft:" is stripped. Dotted keys such as the default
            // "ui.hud.bubble_pop" become "UI.HUD.BUBBLE_POP", which is no enum constant, so they
            // fall through to the string overload below.
            if (soundName.startsWith("minecraft:")) {
                soundName = soundName.substring("minecraft:".length());
            }
            
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, settings.volume, settings.pitch);
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("Played mention sound " + sound + " to " + player.getName());
            }
        } catch (IllegalArgumentException e) {
            // Try direct string format for compatibility
            try {
                player.playSound(player.getLocation(), settings.sound, settings.volume, settings.pitch);
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Played mention sound " + settings.sound + " to " + player.getName() + " (direct)");
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to play mention sound: " + settings.sound);
            }
        }
    }
    
    /**
     * Play @everyone mention sound
     */
    private void playEveryoneSound(Player player) {
        if (!everyoneSoundEnabled) return;
        
        try {
            // Try the Sound enum first
            // Unlike playMentionSound, this removes "minecraft:" wherever it appears in the name,
            // not just as a prefix.
            Sound sound = Sound.valueOf(everyoneSound.replace("minecraft:", "").toUpperCase());
            player.playSound(player.getLocation(), sound, everyoneVolume, everyonePitch);
        } catch (IllegalArgumentException e) {
            // Try direct string format for compatibility
            try {
                player.playSound(player.getLocation(), everyoneSound, everyoneVolume, everyonePitch);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to play @everyone mention sound: " + everyoneSound);
            }
        }
    }
    
    /**
     * Get the appropriate mention settings for a player
     */
    private MentionSettings getMentionSettings(Player player) {
        // First check if the player has a chat style with mention settings
        ChatStyleUtil chatStyleUtil = plugin.getChatStyleUtil();
        ChatStyleUtil.ChatStyle playerStyle = chatStyleUtil.getPlayerStyle(player);
        
        // A chat style that carries its own mention settings overrides the group settings
        // completely, sound included.
        if (playerStyle != null && playerStyle.hasMentionSettings()) {
            // If the chat style has mention settings, use those instead
            MentionSettings styleSettings = new MentionSettings();
            styleSettings.highlight = playerStyle.getMentionHighlight();
            styleSettings.color = playerStyle.getMentionColor();
            styleSettings.bold = playerStyle.isMentionBold();
            styleSettings.italic = playerStyle.isMentionItalic();
            styleSettings.soundEnabled = playerStyle.isMentionSoundEnabled();
            styleSettings.sound = playerStyle.getMentionSound();
            styleSettings.volume = playerStyle.getMentionSoundVolume();
            styleSettings.pitch = playerStyle.getMentionSoundPitch();
            
            return styleSettings;
        }
        
        // If no custom mention settings, use group-based settings
        String group = "default";
        // The group comes from the LuckPerms primary group. Any failure is swallowed and leaves
        // "default" in place.
        if (plugin.isLuckPermsEnabled()) {
            try {
                LuckPerms luckPerms = plugin.getLuckPermsAPI();
                User user = luckPerms.getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    group = user.getPrimaryGroup().toLowerCase();
                }
            } catch (Exception ignored) {}
        }
        
        // Try to get settings for player's group
        MentionSettings settings = mentionSettings.get(group.toLowerCase());
        
        // If no settings for that group, use default
        if (settings == null) {
            // Groups without their own section use "default". That entry exists whenever a
            // mentions section was loaded.
            settings = mentionSettings.get("default");
        }
        
        return settings;
    }
    
    /**
     * Reload mention settings from config
     */
    public void reloadMentionSettings() {
        // Same as loadMentionSettings: the map is cleared and refilled from the current config.
        loadMentionSettings();
    }
    
    /**
     * Gets player names that start with the specified prefix
     * @param prefix The prefix to match player names against
     * @return List of player names that start with the prefix
     */
    public List<String> getPlayerNamesStartingWith(String prefix) {
        List<String> matches = new ArrayList<>();
        
        // Match against currently online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Matching ignores case. An empty prefix returns every online player's name.
            if (player.getName().toLowerCase().startsWith(prefix.toLowerCase())) {
                matches.add(player.getName());
            }
        }
        
        return matches;
    }
    
    /**
     * Check if a player has permission to use @everyone
     */
    private boolean hasEveryonePermission(Player player) {
        if (!everyoneMentionEnabled) {
            return false;
        }
        
        // The "permission" value is compared with the LuckPerms primary group name, not a
        // permission node. With the default "owner", only players whose primary group is "owner"
        // may use @everyone. Without LuckPerms, @everyone is never allowed.
        if (plugin.isLuckPermsEnabled()) {
            try {
                User user = 
                    plugin.getLuckPermsAPI().getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    String group = user.getPrimaryGroup().toLowerCase();
                    return group.equalsIgnoreCase(everyoneMentionPermission);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error checking @everyone permission with LuckPerms: " + e.getMessage());
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Helper class for mention settings
     */
    private static class MentionSettings {
        String highlight;
        String color;
        boolean bold;
        boolean italic;
        boolean soundEnabled;
        String sound;
        /**
         * These defaults apply when a group has no sound subsection.
         */
        float volume = 1.0f;
        float pitch = 1.0f;
    }
    
    /**
     * Inner class to store mention match data
     */
    private static class MentionMatch {
        /**
         * Start is inclusive and end exclusive, both indexes into the flattened plain text, with
         * the '@' included.
         */
        int start;
        int end;
        String username;
        Player mentioned;
        boolean isEveryone;
        
        MentionMatch(int start, int end, String username, Player mentioned, boolean isEveryone) {
            this.start = start;
            this.end = end;
            this.username = username;
            this.mentioned = mentioned;
            this.isEveryone = isEveryone;
        }
    }

    /**
     * Helper class for hover and click settings
     */
    private static class MentionHoverClick {
        /**
         * A null clickAction disables click events on mentions.
         */
        String clickAction;
        String clickValue;
        List<String> hoverLines = new ArrayList<>();
    }

    /**
     * Create hover component for a mentioned player
     */
    private Component createMentionHoverComponent(Player mentioned, String username) {
        if (mentionHoverClick.hoverLines.isEmpty()) {
            return null;
        }
        
        // Get the current sender for the {player} placeholder
        String senderName = "Unknown";
        // {player} is filled with the current sender's name, or "Unknown" when getCurrentSender()
        // returns null. It never names the mentioned player.
        if (plugin.getCurrentSender() != null) {
            senderName = plugin.getCurrentSender().getName();
        }
        
        // Process each line of the hover text
        List<Component> hoverComponents = new ArrayList<>();
        for (String line : mentionHoverClick.hoverLines) {
            // Replace placeholders with actual values
            String processedLine = line.replace("{player}", senderName);
            
            // Parse MiniMessage format
            Component lineComponent = plugin.getMiniMessage().deserialize(processedLine);
            // Each line is parsed as MiniMessage after the placeholder is substituted.
            hoverComponents.add(lineComponent);
        }
        
        // Join the components with newlines
        TextComponent.Builder hoverBuilder = Component.text();
        // Lines are joined by newlines with none after the last. Three hover lines give two
        // newlines.
        for (int i = 0; i < hoverComponents.size(); i++) {
            hoverBuilder.append(hoverComponents.get(i));
            if (i < hoverComponents.size() - 1) {
                hoverBuilder.append(Component.newline());
            }
        }
        
        return hoverBuilder.build();
    }
    
    /**
     * Create click event for a mentioned player
     */
    private ClickEvent createMentionClickEvent(Player mentioned, String username) {
        // An empty or missing action yields a null event, which clears any click on the component
        // it is set on.
        if (mentionHoverClick.clickAction == null || mentionHoverClick.clickAction.isEmpty()) {
            return null;
        }
        
        // Process click value with placeholders
        String value = mentionHoverClick.clickValue;
        
        // Get the current sender for the {player} placeholder
        String senderName = "Unknown";
        if (plugin.getCurrentSender() != null) {
            senderName = plugin.getCurrentSender().getName();
        }
        
        // With the default "/msg {player}" and sender "Alex", the value is "/msg Alex".
        value = value.replace("{player}", senderName);
        
        // Create the click event
        try {
            // The action name is case-insensitive, e.g. "suggest_command". An unknown name is
            // logged and yields no click event.
            ClickEvent.Action action = 
                    ClickEvent.Action.valueOf(mentionHoverClick.clickAction.toUpperCase());
            return ClickEvent.clickEvent(action, value);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid click action for mentions: " + mentionHoverClick.clickAction);
            return null;
        }
    }
    
    /**
     * Helper method to find the component containing the actual message
     */
    private Component findMessageComponent(Component component, String plainText) {
        // Check all children
        for (Component child : component.children()) {
            String childText = PlainTextComponentSerializer.plainText().serialize(child);
            
            // If this component's content exactly matches our plain text, we've found it
            if (childText.equals(plainText)) {
                return child;
            }
            
            // If this component contains the plain text, recurse deeper
            if (plainText.contains(childText) && !childText.isEmpty()) {
                // Recursion only enters children whose non-empty text is part of the target text.
                Component nestedResult = findMessageComponent(child, plainText);
                if (nestedResult != null) {
                    return nestedResult;
                }
            }
        }
        
        // No matching component found
        return null;
    }
    
    /**
     * Helper method to replace just the message component with a highlighted version
     */
    private Component replaceMessageComponentWithHighlighted(Component original, Component messageToReplace, MentionSettings settings) {
        // If this is exactly the message component, highlight it entirely
        if (original == messageToReplace) {
            // Matching is by reference (==), not equality. messageToReplace has to be an instance
            // taken from this same tree, such as one returned by findMessageComponent.
            return highlightEntireMessage(original, settings);
        }
        
        // Otherwise, process children recursively
        List<Component> newChildren = new ArrayList<>();
        for (Component child : original.children()) {
            if (child == messageToReplace) {
                newChildren.add(highlightEntireMessage(child, settings));
            } else {
                newChildren.add(replaceMessageComponentWithHighlighted(child, messageToReplace, settings));
            }
        }
        
        return original.children(newChildren);
    }
    
    /**
     * Highlight message excluding the username prefix for ALL mode
     */
    private Component highlightMessageExceptUsername(Component original, MentionSettings settings) {
        boolean debug = plugin.getConfig().getBoolean("debug", false);
        
        if (debug) {
            plugin.getLogger().info("Applying ALL mode highlighting to message (excluding username)");
            plugin.getLogger().info("Original component: " + original);
        }
        
        // Get all children components 
        List<Component> children = original.children();
        
        // If there are no children, this is a simple message - highlight it
        if (children.isEmpty()) {
            if (debug) {
                plugin.getLogger().info("No children found, applying highlighting to whole component");
            }
            // A component without children is treated as the message itself and highlighted as a
            // whole.
            return highlightEntireMessageWithHoverAndClick(original, settings);
        }
        
        // Build new component with modified children
        List<Component> newChildren = new ArrayList<>();
        
        // The first child is treated as the username and the rest as the message;
        // keep the first child unchanged and highlight everything else
        int messageStartIndex = 1;
        
        // First component is the username, keep it unchanged
        newChildren.add(children.get(0));
        // The first child is assumed to hold the sender's name and is never styled.
        if (debug) {
            plugin.getLogger().info("Keeping first component unchanged (username): " + 
                PlainTextComponentSerializer.plainText().serialize(children.get(0)));
        }
        
        // Process the separator component specially if it's present
        if (children.size() > 1) {
            // Check if second component is a separator like ":"
            String secondText = PlainTextComponentSerializer.plainText().serialize(children.get(1));
            // The second child is kept unstyled when its text is exactly ":", blank, or merely
            // starts with ":". So a child ": hello" counts as a separator and its words stay
            // unhighlighted.
            if (secondText.equals(":") || secondText.trim().isEmpty() || secondText.startsWith(":")) {
                // Keep the separator unchanged
                newChildren.add(children.get(1));
                messageStartIndex = 2; // Start message processing from third component
                if (debug) {
                    plugin.getLogger().info("Keeping separator component unchanged: '" + secondText + "'");
                }
            }
        }
        
        // Process message components (everything after first component and separator)
        for (int i = messageStartIndex; i < children.size(); i++) {
            // Each message child is flattened to plain text by highlightEntireMessage, which
            // replaces its nested styles and events.
            Component child = children.get(i);
            String childText = PlainTextComponentSerializer.plainText().serialize(child);
            
            // Highlight the message component
            Component highlighted = highlightEntireMessageWithHoverAndClick(child, settings);
            newChildren.add(highlighted);
            
            if (debug) {
                plugin.getLogger().info("Highlighted message component " + i + ": '" + childText + "'");
            }
        }
        
        // If no message components were found to highlight, fallback to highlighting everything except first component
        if (messageStartIndex >= children.size() && children.size() > 1) {
            // Reached only with exactly two children where the second was kept as a separator. In
            // that case the separator itself is highlighted, e.g. ["Steve", ":"] gives a
            // highlighted ":".
            if (debug) {
                plugin.getLogger().info("No message components identified, falling back to highlighting all but first component");
            }
            
            newChildren.clear();
            // Keep first component
            newChildren.add(children.get(0));
            
            // Highlight everything else
            for (int i = 1; i < children.size(); i++) {
                newChildren.add(highlightEntireMessageWithHoverAndClick(children.get(i), settings));
            }
        }
        
        // Create final component with all children
        return original.children(newChildren);
    }
    
    /**
     * Helper to highlight entire message including hover and click events
     */
    private Component highlightEntireMessageWithHoverAndClick(Component original, MentionSettings settings) {
        Component highlighted = highlightEntireMessage(original, settings);
        
        // Add hover text if configured
        if (mentionHoverClick.hoverLines != null && !mentionHoverClick.hoverLines.isEmpty()) {
            // Hover and click are built without a mentioned player, so both refer to the current
            // sender.
            Component hoverComponent = createMentionHoverComponent(null, null);
            // This is only reached when hover lines exist, so the hover component is never null
            // here.
            highlighted = highlighted.hoverEvent(HoverEvent.showText(hoverComponent));
        }
        
        // Add click action if configured
        if (mentionHoverClick.clickAction != null && !mentionHoverClick.clickAction.isEmpty()) {
            ClickEvent clickEvent = createMentionClickEvent(null, null);
            highlighted = highlighted.clickEvent(clickEvent);
        }
        
        return highlighted;
    }
    
    /**
     * Check if mention sound is enabled for a player
     * @param player The player to check
     * @return true if mention sound is enabled, false otherwise
     */
    public boolean isMentionSoundEnabled(Player player) {
        // A stored per-player preference wins over the group setting, including an explicit false.
        // If no data is loaded, the group default applies.
        if (plugin.getStorageManager() != null) {
            PlayerData data = plugin.getStorageManager().getPlayerData(player.getUniqueId());
            if (data != null) {
                return data.isMentionSoundEnabled();
            }
        }
        
        // Default to the configured setting in the mention settings
        MentionSettings settings = getMentionSettings(player);
        return settings.soundEnabled;
    }
    
    /**
     * Set mention sound enabled state for a player
     * @param player The player to set the setting for
     * @param enabled Whether mention sound should be enabled
     */
    public void setMentionSoundEnabled(Player player, boolean enabled) {
        if (plugin.getStorageManager() != null) {
            // The flag is written only when loadPlayerData completes, so isMentionSoundEnabled may
            // still report the old state right after this call. Without a storage manager nothing
            // is stored.
            plugin.getStorageManager().loadPlayerData(player).thenAccept(data -> {
                data.setMentionSoundEnabled(enabled);
                
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Set mention sound " + (enabled ? "enabled" : "disabled") + " for " + player.getName());
                }
            });
        }
    }
    
    /**
     * Toggle mention sound for a player
     * @param player The player to toggle mention sound for
     * @return New state of mention sound (true=enabled, false=disabled)
     */
    public boolean toggleMentionSound(Player player) {
        // The returned state is computed before the asynchronous write lands. Without a storage
        // manager it is never saved, so the next call returns the same value again.
        boolean newState = !isMentionSoundEnabled(player);
        setMentionSoundEnabled(player, newState);
        return newState;
    }
}
