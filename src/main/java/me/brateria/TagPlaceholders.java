package me.brateria;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.brateria.util.TagUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion that exposes a player's tags as %brateria_...% placeholders.
 */
public class TagPlaceholders extends PlaceholderExpansion {

    private final BrateRia plugin;
    private final TagUtil tagUtil;

    public TagPlaceholders(BrateRia plugin) {
        this.plugin = plugin;
        this.tagUtil = plugin.getTagUtil();
    }

    /**
     * Gets the identifier of this placeholder expansion
     * This is the string that will be used in placeholders like %brateria_tag%
     *
     * @return The identifier
     */
    @Override
    @NotNull
    public String getIdentifier() {
        return "brateria";
    }

    /**
     * Gets the author of this placeholder expansion
     *
     * @return The author
     */
    @Override
    @NotNull
    public String getAuthor() {
        // List.toString gives the authors in bracketed, comma-separated form.
        return plugin.getDescription().getAuthors().toString();
    }

    /**
     * Gets the version of this placeholder expansion
     *
     * @return The version
     */
    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Whether this expansion should be persistent between reloads
     * If true, PlaceholderAPI will not unregister this when it reloads
     *
     * @return true
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Handle a placeholder request
     *
     * @param player The player
     * @param identifier The placeholder identifier
     * @return The replacement value or null if not found
     */
    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // A null player yields an empty string rather than null, so the placeholder is replaced
        // with nothing.
        if (player == null) {
            return "";
        }

        // %brateria_tag% is the global tag
        if (identifier.equals("tag")) {
            Component tagComponent = tagUtil.getPlayerTagComponent(player);
            return componentToString(tagComponent);
        }

        // %brateria_raw_tag% gets the raw tag string without formatting
        else if (identifier.equals("raw_tag")) {
            return tagUtil.getPlayerTagName(player);
        }

        // %brateria_has_tag_[tagname]% checks if the player owns a specific tag
        else if (identifier.startsWith("has_tag_")) {
            // getPlayer below relies on this check. Offline players always report "false".
            if (!player.isOnline()) return "false";

            // 8 is the length of "has_tag_", so "has_tag_vip" gives "vip".
            String tagName = identifier.substring(8);
            return tagUtil.checkTagOwnership(player.getPlayer(), tagName);
        }

        // Support for custom tag sets

        // %brateria_tags_[setname]% gets the active tag from a specific set
        else if (identifier.startsWith("tags_")) {
            // 5 is the length of "tags_". None of these prefixes overlaps another, so the order of
            // the branches does not matter.
            String tagSetName = identifier.substring(5);
            Component tagComponent = tagUtil.getPlayerCustomTagComponent(player, tagSetName);
            return componentToString(tagComponent);
        }

        // %brateria_raw_tags_[setname]% gets the raw tag string from a specific set
        else if (identifier.startsWith("raw_tags_")) {
            String tagSetName = identifier.substring(9);
            return tagUtil.getPlayerCustomTagName(player, tagSetName);
        }

        // %brateria_has_custom_tag_[setname]_[tagname]% checks if the player owns a specific tag in a set
        else if (identifier.startsWith("has_custom_tag_")) {
            if (!player.isOnline()) return "false";

            String params = identifier.substring(15);
            // The split limit of 2 means the set name ends at its first underscore, while the tag
            // name may contain underscores. For example, "has_custom_tag_ranks_top_donor" gives
            // set "ranks" and tag "top_donor".
            String[] parts = params.split("_", 2);
            if (parts.length < 2) return "false";

            String tagSetName = parts[0];
            String tagName = parts[1];

            return tagUtil.checkCustomTagOwnership(player.getPlayer(), tagSetName, tagName);
        }

        // Unknown identifiers return null, which PlaceholderAPI treats as not handled.
        return null;
    }

    /**
     * Convert a Component to a legacy string
     *
     * @param component The component to convert
     * @return The legacy string representation
     */
    private String componentToString(Component component) {
        if (component == null || Component.empty().equals(component)) {
            return "";
        }

        // The output uses section-sign colour codes.
        return LegacyComponentSerializer.legacySection().serialize(component);
    }
}
