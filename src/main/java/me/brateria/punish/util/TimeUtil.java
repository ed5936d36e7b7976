/*
 * Turns duration text such as "1h30m" into milliseconds and runs escalating time layouts, where
 * each layout maps a use count to a duration. Layouts are read from config into a map keyed by
 * lowercased name. calculateLayoutDuration looks one up, reads how many times the player has
 * already had it, records one more use, and returns the duration for that level. The per-player
 * counts live only in this object's map and are cleared only by the reset methods, not by
 * reloading layouts. A result of -1 means permanent.
 */
package me.brateria.punish.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

public class TimeUtil {
    private final Map<String, TimeLayout> timeLayouts = new HashMap<>();
    /**
     * Lowercased player name to lowercased layout name to the number of times that layout has been
     * applied.
     */
    private final Map<String, Map<String, Integer>> playerTimeLayoutHistory = new HashMap<>();

    /**
     * "mo" is listed before the single letters so "2mo" matches as months rather than as "2m"
     * followed by a stray "o".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)(mo|[smhdMy])");

    public static class TimeLayout {
        private final String name;
        private final Map<Integer, Long> levels = new HashMap<>();

        public TimeLayout(String name) {
            this.name = name;
        }

        public void addLevel(int count, long duration) {
            levels.put(count, duration);
        }

        public Map<Integer, Long> getLevels() {
            return levels;
        }

        public String getName() {
            return name;
        }

        /**
         * With levels 1=1h, 2=1d, 3=7d, count 2 gives 1d and count 5 falls back to the highest
         * key, 3, giving 7d. The search starts at 0, so if no key is above 0 the result is level
         * 0's duration, or -1 when there is none.
         */
        public long getDurationForLevel(int count) {
            if (levels.containsKey(count)) {
                return levels.get(count);
            }

            int highestLevel = 0;
            for (int level : levels.keySet()) {
                if (level > highestLevel) {
                    highestLevel = level;
                }
            }

            return levels.getOrDefault(highestLevel, -1L);
        }
    }

    public void loadTimeLayouts(ConfigurationSection config) {
        timeLayouts.clear();

        if (config == null) {
            return;
        }

        for (String layoutName : config.getKeys(false)) {
            ConfigurationSection layoutSection = config.getConfigurationSection(layoutName);
            if (layoutSection == null) {
                continue;
            }

            TimeLayout layout = new TimeLayout(layoutName);

            // Level keys must be integers; the catch skips any other key instead of failing the
            // whole layout.
            for (String level : layoutSection.getKeys(false)) {
                try {
                    int count = Integer.parseInt(level);
                    String timeStr = layoutSection.getString(level);
                    if (timeStr != null) {
                        long time = parseTime(timeStr);
                        layout.addLevel(count, time);
                    }
                } catch (NumberFormatException ignored) {}
            }

            // A layout with no valid level is left out, so getTimeLayout returns null for it.
            if (!layout.getLevels().isEmpty()) {
                timeLayouts.put(layoutName.toLowerCase(), layout);
            }
        }
    }

    public TimeLayout getTimeLayout(String name) {
        return timeLayouts.get(name.toLowerCase());
    }

    public Map<String, TimeLayout> getTimeLayouts() {
        return Collections.unmodifiableMap(timeLayouts);
    }

    public static long parseTime(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }

        if (input.equalsIgnoreCase("perm") || input.equalsIgnoreCase("permanent")) {
            return -1;
        }

        // Whitespace is removed so "1h 30m" parses like "1h30m".
        input = input.toLowerCase().replaceAll("\\s+", "");

        try {
            // A bare number is seconds: "90" gives 90000; a number too long for a long gives -1.
            if (input.matches("\\d+")) {
                return TimeUnit.SECONDS.toMillis(Long.parseLong(input));
            }
        } catch (NumberFormatException e) {
            return -1;
        }

        long totalMillis = 0;
        Matcher matcher = TIME_PATTERN.matcher(input);

        // Each number-unit pair adds up, so "1h30m" is 3600000 + 1800000 = 5400000. Characters
        // outside a pair are skipped, and text with no pair at all yields 0.
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            switch (unit) {
                case "s" -> totalMillis += TimeUnit.SECONDS.toMillis(value);
                case "m" -> totalMillis += TimeUnit.MINUTES.toMillis(value);
                case "h" -> totalMillis += TimeUnit.HOURS.toMillis(value);
                case "d" -> totalMillis += TimeUnit.DAYS.toMillis(value);
                case "M", "mo" -> totalMillis += TimeUnit.DAYS.toMillis(value * 30);
                case "y" -> totalMillis += TimeUnit.DAYS.toMillis(value * 365);
            }
        }

        return totalMillis;
    }

    public long calculateLayoutDuration(String layoutName, String playerName) {
        TimeLayout layout = getTimeLayout(layoutName);

        if (layout == null) {
            return -1; // Invalid layout returns permanent
        }

        // The count is read before the increment, so a player's first use gets level 1, the second
        // level 2, and so on.
        int count = getPlayerLayoutCount(playerName, layoutName);
        incrementPlayerLayoutCount(playerName, layoutName);

        return layout.getDurationForLevel(count);
    }

    private int getPlayerLayoutCount(String playerName, String layoutName) {
        String key = playerName.toLowerCase();
        String layoutKey = layoutName.toLowerCase();

        Map<String, Integer> playerHistory = playerTimeLayoutHistory.get(key);
        if (playerHistory == null) {
            return 1;
        }

        return playerHistory.getOrDefault(layoutKey, 0) + 1;
    }

    private void incrementPlayerLayoutCount(String playerName, String layoutName) {
        String key = playerName.toLowerCase();
        String layoutKey = layoutName.toLowerCase();

        Map<String, Integer> playerHistory = playerTimeLayoutHistory.computeIfAbsent(key, k -> new HashMap<>());

        int currentCount = playerHistory.getOrDefault(layoutKey, 0);
        playerHistory.put(layoutKey, currentCount + 1);
    }

    public void resetPlayerLayoutHistory(String playerName, String layoutName) {
        String key = playerName.toLowerCase();
        String layoutKey = layoutName.toLowerCase();

        Map<String, Integer> playerHistory = playerTimeLayoutHistory.get(key);
        if (playerHistory != null) {
            playerHistory.remove(layoutKey);
        }
    }

    public void resetAllPlayerLayoutHistory(String playerName) {
        String key = playerName.toLowerCase();
        playerTimeLayoutHistory.remove(key);
    }
}
