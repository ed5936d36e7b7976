package me.brateria.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Builds the chat line everyone sees: the format with the sender's tag and name, then the message.
 * The part before the message is the line's first child, which MentionUtil's ALL mode leaves
 * unhighlighted as the sender's name.
 */
public class FormatUtil {
    private static final Pattern TAG = Pattern.compile("(?<!\\\\)<(/?)([^<>:/]+)[^<>]*>");
    /** Tags that insert something instead of styling what follows them. */
    private static final Set<String> SELF_CLOSING = Set.of("player", "tag", "newline", "br", "lang", "tr", "translate",
            "key", "selector", "sel", "score", "nbt", "data");

    private final BrateRia plugin;
    private final boolean placeholderAPIEnabled;
    private List<String> hoverLines = new ArrayList<>();
    private String clickAction;
    private String clickValue;

    public FormatUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.placeholderAPIEnabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        // The first loadConfig runs before this object exists, so the settings are read here too.
        reloadHoverAndClickSettings();
    }

    /**
     * Reads hover_n_click, shaped like hover_n_click_mentions: hover lines with {player}, and a click
     * action and value. Without the section the name gets no hover and no click.
     */
    public void reloadHoverAndClickSettings() {
        hoverLines = new ArrayList<>();
        clickAction = null;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("hover_n_click");
        if (section == null) {
            return;
        }
        hoverLines = section.getStringList("hover");
        ConfigurationSection clickSection = section.getConfigurationSection("click");
        if (clickSection != null) {
            clickAction = clickSection.getString("action", "SUGGEST_COMMAND");
            clickValue = clickSection.getString("value", "/msg {player}");
        }
    }

    /**
     * The format is a group format (&lt;tag&gt;, &lt;player&gt;, &lt;message&gt;) or a chat style's
     * ({tag}, {player}, {message}); null falls back to the built-in default format. The message
     * already carries markdown and emojis and is inserted as it is, never parsed.
     */
    public Component formatServerMessage(Player player, String format, Component message) {
        MiniMessage miniMessage = plugin.getMiniMessage();
        String line = (format != null ? format : "<player>: <message>")
                .replace("{tag}", "<tag>").replace("{player}", "<player>").replace("{message}", "<message>");
        if (placeholderAPIEnabled) {
            line = PlaceholderAPI.setPlaceholders(player, line);
        }

        // A chat style's colours apply only while that style is the player's.
        ChatStyleUtil.ChatStyle style = plugin.getChatStyleUtil().getPlayerStyle(player);
        boolean styled = style != null && !"default".equals(style.getName());
        String nameColor = styled ? style.getNameColor() : "";
        String messageColor = styled ? style.getMessageColor() : "";

        Component name = miniMessage.deserialize(nameColor + "<name>", Placeholder.unparsed("name", player.getName()));
        if (!hoverLines.isEmpty()) {
            Component hover = Component.empty();
            for (int i = 0; i < hoverLines.size(); i++) {
                String hoverLine = hoverLines.get(i).replace("{player}", player.getName());
                if (placeholderAPIEnabled) {
                    hoverLine = PlaceholderAPI.setPlaceholders(player, hoverLine);
                }
                hover = hover.append(i > 0 ? Component.newline() : Component.empty()).append(miniMessage.deserialize(hoverLine));
            }
            name = name.hoverEvent(HoverEvent.showText(hover));
        }
        if (clickAction != null && !clickAction.isEmpty()) {
            try {
                name = name.clickEvent(ClickEvent.clickEvent(ClickEvent.Action.valueOf(clickAction.toUpperCase()),
                        clickValue.replace("{player}", player.getName())));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid click action for chat names: " + clickAction);
            }
        }

        TagResolver resolver = TagResolver.resolver(Placeholder.component("player", name),
                Placeholder.parsed("tag", plugin.getTagUtil().getPlayerTagText(player)));
        int split = line.indexOf("<message>");
        String before = split < 0 ? line : line.substring(0, split);
        String after = split < 0 ? "" : line.substring(split + "<message>".length());
        Component messagePart = messageColor.isEmpty() ? message
                : miniMessage.deserialize(messageColor + "<message>", Placeholder.component("message", message));

        // The tags still open where the message starts are opened again before it, so that they
        // style the message and the closing tags after it close them, as in a whole-line parse.
        return Component.empty().append(miniMessage.deserialize(before, resolver)).append(miniMessage.deserialize(
                openTags(before) + "<message>" + after, TagResolver.resolver(resolver, Placeholder.component("message", messagePart))));
    }

    /**
     * The opening tags of the text that are still open at its end, in order. A closing tag closes
     * its tag and every tag opened inside it, and &lt;reset&gt; closes them all, as in MiniMessage.
     */
    private static String openTags(String text) {
        List<String> names = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        Matcher tag = TAG.matcher(text);
        while (tag.find()) {
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean closing = !tag.group(1).isEmpty();
            if (closing || name.equals("reset")) {
                int index = closing ? names.lastIndexOf(name) : 0;
                if (index >= 0) {
                    names.subList(index, names.size()).clear();
                    tags.subList(index, tags.size()).clear();
                }
            } else if (!SELF_CLOSING.contains(name)) {
                names.add(name);
                tags.add(tag.group());
            }
        }
        return String.join("", tags);
    }
}
