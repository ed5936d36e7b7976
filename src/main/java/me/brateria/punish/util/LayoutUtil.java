/*
 * Maps layout names to stored punishment reason texts, loaded from a config section, so a reason
 * typed as "@name" expands to its text. Names are lowercased on every store and lookup, which
 * makes them case-insensitive.
 */
package me.brateria.punish.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class LayoutUtil {
    private final Map<String, String> reasonLayouts = new HashMap<>();

    /**
     * Replaces all layouts: the map is cleared first, so a null section leaves none, and only
     * top-level keys with a non-empty string value are kept.
     */
    public void loadReasonLayouts(ConfigurationSection config) {
        reasonLayouts.clear();

        if (config == null) {
            return;
        }

        for (String layoutName : config.getKeys(false)) {
            String reason = config.getString(layoutName);
            if (reason != null && !reason.isEmpty()) {
                reasonLayouts.put(layoutName.toLowerCase(), reason);
            }
        }
    }

    public String getReasonFromLayout(String layoutName) {
        return reasonLayouts.get(layoutName.toLowerCase());
    }

    public boolean layoutExists(String layoutName) {
        return reasonLayouts.containsKey(layoutName.toLowerCase());
    }

    public String processReason(String input) {
        if (input == null || input.isEmpty()) {
            return "No reason specified";
        }

        if (input.startsWith("@")) {
            String layoutName = input.substring(1);
            String layoutReason = getReasonFromLayout(layoutName);
            return layoutReason != null ? layoutReason : input;
        }

        return input;
    }

    public Map<String, String> getReasonLayouts() {
        return Collections.unmodifiableMap(reasonLayouts);
    }

    public void setLayout(String name, String reason) {
        reasonLayouts.put(name.toLowerCase(), reason);
    }

    public void removeLayout(String name) {
        reasonLayouts.remove(name.toLowerCase());
    }
}
