/*
 * Checks duration parsing and formatting, and how layout durations grow with each use per player.
 */
package me.brateria.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import me.brateria.punish.model.Punishment;
import me.brateria.punish.util.TimeUtil;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The duration rules that bans, mutes and warnings rest on. */
class PunishmentRulesTest {

    @Test
    void durationsParseAndFormatInEveryUnit() {
        // A bare number counts as seconds: 90 gives 90,000 ms.
        assertEquals(90_000, TimeUtil.parseTime("90"));
        assertEquals(5_400_000, TimeUtil.parseTime("1h30m"));
        // A month counts as 30 days.
        assertEquals(30L * 86_400_000, TimeUtil.parseTime("1mo"));
        assertEquals(365L * 86_400_000 + 2 * 86_400_000, TimeUtil.parseTime("1y 2d"));
        assertEquals(-1, TimeUtil.parseTime("perm"));
        assertEquals(-1, TimeUtil.parseTime(""));
        // "perm" and an empty string both give -1, while text that cannot be parsed gives 0.
        assertEquals(0, TimeUtil.parseTime("soon"));
        Punishment temporary = new Punishment(Punishment.Type.TEMP_MUTE, UUID.randomUUID(), "Steve", "", null, "Console", "spam", 90_061_000);
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, one of each unit.
        assertEquals("1d 1h 1m 1s", temporary.formatDuration());
    }

    @Test
    void layoutDurationsRiseWithEachUseAndStayAtTheHighestLevel() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("spam.1", "1h");
        config.set("spam.3", "1d");
        TimeUtil timeUtil = new TimeUtil();
        timeUtil.loadTimeLayouts(config);
        // The first use, with the layout and player named in another case, counts towards the level.
        timeUtil.calculateLayoutDuration("SPAM", "Steve");
        // Steve's second use already gets level 3's 1d, since no level 2 is set; his third stays
        // at 1d, while Alex's separate count starts at level 1's 1h.
        assertEquals(86_400_000, timeUtil.calculateLayoutDuration("spam", "steve"));
        assertEquals(86_400_000, timeUtil.calculateLayoutDuration("spam", "Steve"));
        assertEquals(3_600_000, timeUtil.calculateLayoutDuration("spam", "Alex"));
    }
}
