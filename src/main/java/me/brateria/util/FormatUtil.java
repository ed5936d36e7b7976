package me.brateria.util;

import java.util.ArrayList;
import java.util.List;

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

        Component result = Component.empty().append(miniMessage.deserialize(before, resolver)).append(messagePart);
        return after.isEmpty() ? result : result.append(miniMessage.deserialize(after, resolver));
    }
}
