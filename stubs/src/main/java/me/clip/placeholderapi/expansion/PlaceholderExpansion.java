// Stand-in for PlaceholderAPI's PlaceholderExpansion, only the members BrateRia calls.
package me.clip.placeholderapi.expansion;

import java.lang.reflect.Field;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Makes PlaceholderAPI.setPlaceholders answer %identifier_...% through this expansion. */
    @SuppressWarnings("unchecked")
    public boolean register() {
        // Unlike PlaceholderAPI, registering here checks neither canRegister nor required plugins,
        // and succeeds unless reflection fails.
        try {
            Field expansions = PlaceholderAPI.class.getDeclaredField("EXPANSIONS");
            expansions.setAccessible(true);
            ((Map<String, PlaceholderExpansion>) expansions.get(null)).put(getIdentifier().toLowerCase(), this);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
