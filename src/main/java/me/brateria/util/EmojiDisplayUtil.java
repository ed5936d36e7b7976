/*
 * Reads emoji_display.yml into layout templates, category settings, emoji-to-category mappings and
 * filters, then uses them to sort a player's emojis into display categories. A caller passes the
 * permitted and full emoji lists from EmojiUtil to groupEmojisByCategory, which yields a map from
 * category key to entries marked available or locked. That map goes to getSortedCategories, which
 * drops hidden and empty categories and orders the rest. The getters and formatting helpers then
 * supply the text templates for rendering. All state is rebuilt by loadSettings, which the
 * constructor calls, so a reload swaps in fresh maps and sets.
 */
package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.brateria.BrateRia;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class EmojiDisplayUtil {

    private final BrateRia plugin;

    /**
     * Templates use MiniMessage-style tags; the {category}, {shortcuts} and {permission}
     * placeholders are not filled in by this class, and only {emoji} in lockedEmojiFormat is
     * replaced here.
     */
    private String header;
    private String noEmojisMessage;
    private String emptyCategoryMessage;
    private String categoryHeaderFormat;
    private String lockedCategoryHeaderFormat;
    private String lockedCategoryMessage;
    private int emojisPerLine;
    private String emojiSpacer;
    private String hoverFormat;
    private String lockedHoverFormat;
    private String shortcutSeparator;

    private boolean showCategories;
    private String defaultCategoryName;
    private Map<String, String> categoryDisplayNames;
    /**
     * Lower values sort first; categories missing from this map rank as Integer.MAX_VALUE and so
     * go after every configured one.
     */
    private Map<String, Integer> categoryOrder;
    private boolean showEmptyCategories;
    private Set<String> hiddenCategories;
    private String lockedEmojiFormat;

    /**
     * The key that unmapped emojis fall into, distinct from defaultCategoryName, which is only the
     * label shown for that key.
     */
    private String defaultCategory;
    private Map<String, List<String>> categoryMappings;
    /**
     * Reverse index of categoryMappings built during loading; if an emoji id is listed under two
     * categories, the one read last wins.
     */
    private Map<String, String> emojiToCategory;

    private Set<String> hiddenEmojis;
    private boolean showLockedEmojis;
    private boolean showLockedCategories;

    public EmojiDisplayUtil(BrateRia plugin) {
        this.plugin = plugin;
        loadSettings();
    }

    public void loadSettings() {

        // When the file is missing, the bundled default of the same name is copied into the data
        // folder before it is read.
        File configFile = new File(plugin.getDataFolder(), "emoji_display.yml");
        if (!configFile.exists()) {
            plugin.saveResource("emoji_display.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        ConfigurationSection layoutSection = config.getConfigurationSection("layout");
        // With the section present each key falls back to its own default; with it absent the else
        // branch assigns the same defaults at once, so both paths give identical values for an
        // empty config.
        if (layoutSection != null) {
            header = layoutSection.getString("header", "<gold>Available Emojis:</gold>");
            noEmojisMessage = layoutSection.getString("no_emojis_message", "<yellow>No emojis available.</yellow>");
            emptyCategoryMessage = layoutSection.getString("empty_category_message", "<gray>No emojis in this category.</gray>");
            categoryHeaderFormat = layoutSection.getString("category_header", "<gray>― {category} ―</gray>");
            lockedCategoryHeaderFormat = layoutSection.getString("locked_category_header", "<red>― {category} [LOCKED] ―</red>");
            lockedCategoryMessage = layoutSection.getString("locked_category_message", "<gray>You don't have access to these emojis. Unlock with permissions.</gray>");
            emojisPerLine = layoutSection.getInt("emojis_per_line", 8);
            emojiSpacer = layoutSection.getString("emoji_spacer", " ");
            hoverFormat = layoutSection.getString("hover_format", "<yellow>{shortcuts}</yellow>");
            lockedHoverFormat = layoutSection.getString("locked_hover_format", "<red>Locked: Requires {permission}</red>");
            shortcutSeparator = layoutSection.getString("shortcut_separator", "</yellow><gray>, </gray><yellow>");
        } else {

            header = "<gold>Available Emojis:</gold>";
            noEmojisMessage = "<yellow>No emojis available.</yellow>";
            emptyCategoryMessage = "<gray>No emojis in this category.</gray>";
            categoryHeaderFormat = "<gray>― {category} ―</gray>";
            lockedCategoryHeaderFormat = "<red>― {category} [LOCKED] ―</red>";
            lockedCategoryMessage = "<gray>You don't have access to these emojis. Unlock with permissions.</gray>";
            emojisPerLine = 8;
            emojiSpacer = " ";
            hoverFormat = "<yellow>{shortcuts}</yellow>";
            lockedHoverFormat = "<red>Locked: Requires {permission}</red>";
            shortcutSeparator = "</yellow><gray>, </gray><yellow>";
        }

        ConfigurationSection categoriesSection = config.getConfigurationSection("categories");
        // New collections are made on every load, so entries removed from the file disappear after
        // a reload, while sets already returned by the getters keep their old contents.
        categoryDisplayNames = new HashMap<>();
        categoryOrder = new HashMap<>();
        hiddenCategories = new HashSet<>();

        if (categoriesSection != null) {
            showCategories = categoriesSection.getBoolean("show_categories", true);
            defaultCategoryName = categoriesSection.getString("default_category_name", "GENERAL");
            showEmptyCategories = categoriesSection.getBoolean("show_empty_categories", false);
            lockedEmojiFormat = categoriesSection.getString("locked_emoji_format", "<red>{emoji}</red>");

            ConfigurationSection displayNamesSection = categoriesSection.getConfigurationSection("display_names");
            if (displayNamesSection != null) {
                for (String key : displayNamesSection.getKeys(false)) {
                    categoryDisplayNames.put(key, displayNamesSection.getString(key));
                }
            }

            ConfigurationSection orderSection = categoriesSection.getConfigurationSection("order");
            if (orderSection != null) {
                for (String key : orderSection.getKeys(false)) {
                    categoryOrder.put(key, orderSection.getInt(key));
                }
            }

            hiddenCategories.addAll(categoriesSection.getStringList("hidden_categories"));
        } else {
            showCategories = true;
            defaultCategoryName = "GENERAL";
            showEmptyCategories = false;
            lockedEmojiFormat = "<red>{emoji}</red>";
        }

        ConfigurationSection emojiCategoriesSection = config.getConfigurationSection("emoji_categories");
        categoryMappings = new HashMap<>();
        emojiToCategory = new HashMap<>();

        if (emojiCategoriesSection != null) {
            defaultCategory = emojiCategoriesSection.getString("default_category", "general");

            ConfigurationSection mappingsSection = emojiCategoriesSection.getConfigurationSection("mappings");
            if (mappingsSection != null) {
                // Each listed id is mapped back to its category; no check is made that the ids
                // exist among the loaded emojis.
                for (String category : mappingsSection.getKeys(false)) {
                    List<String> emojiIds = mappingsSection.getStringList(category);
                    categoryMappings.put(category, emojiIds);

                    for (String emojiId : emojiIds) {
                        emojiToCategory.put(emojiId, category);
                    }
                }
            }
        } else {
            defaultCategory = "general";
        }

        ConfigurationSection filtersSection = config.getConfigurationSection("filters");
        hiddenEmojis = new HashSet<>();

        // Both locked-visibility flags default to true whether the key or the whole section is
        // missing.
        if (filtersSection != null) {
            hiddenEmojis.addAll(filtersSection.getStringList("hidden_emojis"));
            showLockedEmojis = filtersSection.getBoolean("show_locked_emojis", true);
            showLockedCategories = filtersSection.getBoolean("show_locked_categories", true);
        } else {
            showLockedEmojis = true;
            showLockedCategories = true;
        }

        plugin.getLogger().info("Loaded emoji display settings");
    }

    /**
     * Emojis not listed under any mapping land in defaultCategory.
     */
    public String getCategoryForEmoji(EmojiUtil.EmojiData emojiData) {
        return emojiToCategory.getOrDefault(emojiData.id, defaultCategory);
    }

    /**
     * Example: with default 'general' and a mapping only for 'animals', a permitted unmapped emoji
     * goes into general as available, a non-permitted animals emoji goes into animals as locked
     * when showLockedEmojis is on, and a hidden emoji appears nowhere. Permission state comes only
     * from whether an emoji's id is in availableEmojis.
     */
    public Map<String, List<EmojiDisplayData>> groupEmojisByCategory(
            List<EmojiUtil.EmojiData> availableEmojis,
            List<EmojiUtil.EmojiData> allEmojis,
            Player player) {

        Map<String, List<EmojiDisplayData>> categorized = new HashMap<>();

        // An id set lets the locked pass test membership without rescanning availableEmojis for
        // every emoji.
        Set<String> availableEmojiIds = new HashSet<>();
        for (EmojiUtil.EmojiData emoji : availableEmojis) {
            availableEmojiIds.add(emoji.id);
        }

        // Pre-seeding the default and every mapped category makes them present even when empty, so
        // getSortedCategories can decide through showEmptyCategories whether to keep them.
        categorized.put(defaultCategory, new ArrayList<>());
        for (String category : categoryMappings.keySet()) {
            categorized.put(category, new ArrayList<>());
        }

        for (EmojiUtil.EmojiData emoji : availableEmojis) {

            if (isEmojiHidden(emoji.id)) {
                continue;
            }

            String category = getCategoryForEmoji(emoji);
            categorized.computeIfAbsent(category, k -> new ArrayList<>()).add(
                    new EmojiDisplayData(emoji, true, false)
            );
        }

        // Emojis the player lacks permission for are added as locked entries
        if (showLockedEmojis) {
            // Runs after the available pass, so in every category the locked entries follow the
            // permitted ones.
            for (EmojiUtil.EmojiData emoji : allEmojis) {

                if (!availableEmojiIds.contains(emoji.id) && !isEmojiHidden(emoji.id)) {
                    String category = getCategoryForEmoji(emoji);
                    categorized.computeIfAbsent(category, k -> new ArrayList<>()).add(
                            new EmojiDisplayData(emoji, false, false)
                    );
                }
            }
        }

        return categorized;
    }

    /**
     * Example: order {animals: 1}, categories general, food and animals, with food empty and
     * showEmptyCategories false, gives [animals, general]. Food is removed, animals ranks 1, and
     * general has no order so it ranks Integer.MAX_VALUE.
     */
    public List<CategoryDisplayData> getSortedCategories(
            Map<String, List<EmojiDisplayData>> emojiCategories,
            EmojiUtil emojiUtil,
            Player player) {

        List<CategoryDisplayData> result = new ArrayList<>();

        List<Map.Entry<String, List<EmojiDisplayData>>> categoryEntries = new ArrayList<>(emojiCategories.entrySet());

        // Hidden categories are dropped even when they hold available emojis.
        categoryEntries.removeIf(entry -> hiddenCategories.contains(entry.getKey()));

        if (!showEmptyCategories) {
            categoryEntries.removeIf(entry -> entry.getValue().isEmpty());
        }

        // Categories without a configured order go last
        categoryEntries.sort((a, b) -> {
            // List.sort is stable, so categories tied on order, including all unordered ones, keep
            // the HashMap iteration order, which is not defined.
            int orderA = categoryOrder.getOrDefault(a.getKey(), Integer.MAX_VALUE);
            int orderB = categoryOrder.getOrDefault(b.getKey(), Integer.MAX_VALUE);
            return Integer.compare(orderA, orderB);
        });

        for (Map.Entry<String, List<EmojiDisplayData>> entry : categoryEntries) {
            String category = entry.getKey();
            List<EmojiDisplayData> emojis = entry.getValue();

            // False both for a category holding only locked entries and for an empty one kept by
            // showEmptyCategories, since anyMatch on an empty stream is false.
            boolean hasAvailableEmojis = emojis.stream()
                    .anyMatch(emojiData -> emojiData.isAvailable());

            result.add(new CategoryDisplayData(category, emojis, hasAvailableEmojis));
        }

        return result;
    }

    /**
     * The default key always shows defaultCategoryName even if display_names also lists it; other
     * keys use their configured name or the key upper-cased, so 'animals' becomes 'ANIMALS'.
     */
    public String getCategoryDisplayName(String categoryKey) {
        if (defaultCategory.equals(categoryKey)) {
            return defaultCategoryName;
        }

        return categoryDisplayNames.getOrDefault(categoryKey, categoryKey.toUpperCase());
    }

    /**
     * Locked emojis are wrapped by substituting the unicode into lockedEmojiFormat; with the
     * default '<red>{emoji}</red>' and unicode X this yields '<red>X</red>'. Available emojis are
     * returned bare.
     */
    public String formatEmoji(EmojiUtil.EmojiData emoji, boolean available) {
        if (!available) {
            return lockedEmojiFormat.replace("{emoji}", emoji.unicode);
        }

        return emoji.unicode;
    }

    /**
     * Checks the raw id against filters.hidden_emojis; both grouping passes call it, so a hidden
     * emoji is excluded whether it is permitted or not.
     */
    public boolean isEmojiHidden(String emojiId) {
        return hiddenEmojis.contains(emojiId);
    }

    public String getHeader() {
        return header;
    }

    public String getNoEmojisMessage() {
        return noEmojisMessage;
    }

    public String getEmptyCategoryMessage() {
        return emptyCategoryMessage;
    }

    public String getCategoryHeaderFormat() {
        return categoryHeaderFormat;
    }

    public String getLockedCategoryHeaderFormat() {
        return lockedCategoryHeaderFormat;
    }

    public String getLockedCategoryMessage() {
        return lockedCategoryMessage;
    }

    public int getEmojisPerLine() {
        return emojisPerLine;
    }

    public String getEmojiSpacer() {
        return emojiSpacer;
    }

    public String getHoverFormat() {
        return hoverFormat;
    }

    public String getLockedHoverFormat() {
        return lockedHoverFormat;
    }

    public String getShortcutSeparator() {
        return shortcutSeparator;
    }

    public boolean isShowCategories() {
        return showCategories;
    }

    public boolean isShowEmptyCategories() {
        return showEmptyCategories;
    }

    /**
     * Returns the live set, so a caller's changes affect getSortedCategories until the next
     * loadSettings replaces it.
     */
    public Set<String> getHiddenCategories() {
        return hiddenCategories;
    }

    public Set<String> getHiddenEmojis() {
        return hiddenEmojis;
    }

    public String getDefaultCategory() {
        return defaultCategory;
    }

    public boolean isShowLockedEmojis() {
        return showLockedEmojis;
    }

    public boolean isShowLockedCategories() {
        return showLockedCategories;
    }

    /**
     * One emoji as shown to a player; available false means it is listed as locked. Both
     * constructions in groupEmojisByCategory pass selected as false.
     */
    public static class EmojiDisplayData {
        private final EmojiUtil.EmojiData emoji;
        private final boolean available;
        private final boolean selected;

        public EmojiDisplayData(EmojiUtil.EmojiData emoji, boolean available, boolean selected) {
            this.emoji = emoji;
            this.available = available;
            this.selected = selected;
        }

        public EmojiUtil.EmojiData getEmoji() {
            return emoji;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * One ordered category ready for rendering; the emoji list is the same instance held in the
     * grouped map, and hasAvailableEmojis is computed once in getSortedCategories.
     */
    public static class CategoryDisplayData {
        private final String category;
        private final List<EmojiDisplayData> emojis;
        private final boolean hasAvailableEmojis;

        public CategoryDisplayData(String category, List<EmojiDisplayData> emojis, boolean hasAvailableEmojis) {
            this.category = category;
            this.emojis = emojis;
            this.hasAvailableEmojis = hasAvailableEmojis;
        }

        public String getCategory() {
            return category;
        }

        public List<EmojiDisplayData> getEmojis() {
            return emojis;
        }

        public boolean hasAvailableEmojis() {
            return hasAvailableEmojis;
        }
    }
}
