package me.brateria.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.brateria.punish.model.Punishment;
import me.brateria.punish.util.TimeUtil;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The duration and expiry rules that bans, mutes and warnings rest on. */
class PunishmentRulesTest {

    @Test
    void parseTimeReadsUnitsSumsAndPermanent() {
        assertEquals(90_000, TimeUtil.parseTime("90"));
        assertEquals(5_400_000, TimeUtil.parseTime("1h30m"));
        assertEquals(30L * 86_400_000, TimeUtil.parseTime("1mo"));
        assertEquals(365L * 86_400_000 + 2 * 86_400_000, TimeUtil.parseTime("1y 2d"));
        assertEquals(-1, TimeUtil.parseTime("perm"));
        assertEquals(-1, TimeUtil.parseTime(""));
        assertEquals(0, TimeUtil.parseTime("soon"));
    }

    @Test
    void layoutDurationsRiseWithEachUseAndStayAtTheHighestLevel() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("spam.1", "1h");
        config.set("spam.3", "1d");
        TimeUtil timeUtil = new TimeUtil();
        timeUtil.loadTimeLayouts(config);
        assertEquals(3_600_000, timeUtil.calculateLayoutDuration("SPAM", "Steve"));
        assertEquals(86_400_000, timeUtil.calculateLayoutDuration("spam", "steve"));
        assertEquals(86_400_000, timeUtil.calculateLayoutDuration("spam", "Steve"));
        assertEquals(3_600_000, timeUtil.calculateLayoutDuration("spam", "Alex"));
        assertEquals(-1, timeUtil.calculateLayoutDuration("unknown", "Alex"));
    }

    @Test
    void temporaryPunishmentsExpireAndPermanentOnesNever() throws Exception {
        Punishment temporary = new Punishment(Punishment.Type.TEMP_MUTE, UUID.randomUUID(), "Steve", "", null, "Console", "spam", 90_061_000);
        assertEquals("1d 1h 1m 1s", temporary.formatDuration());
        assertFalse(temporary.isExpired());
        Punishment permanent = new Punishment(Punishment.Type.BAN, UUID.randomUUID(), "Steve", "", null, "Console", "x");
        assertEquals("Permanent", permanent.formatRemainingTime());
        assertFalse(permanent.isExpired());
        Punishment shortOne = new Punishment(Punishment.Type.TEMP_BAN, UUID.randomUUID(), "Steve", "", null, "Console", "x", 1);
        Thread.sleep(5);
        assertTrue(shortOne.isExpired());
    }

    @Test
    void aRawIpBanHasATargetUuidThatLoadsBack() {
        Punishment ban = new Punishment(Punishment.Type.IP_BAN, null, "", "10.1.2.3", null, "Console", "proxy");
        assertEquals(ban.getTargetUUID(), UUID.fromString(ban.getTargetUUID().toString()));
        assertFalse(ban.getTargetUUID().equals(UUID.nameUUIDFromBytes("OfflinePlayer:".getBytes())));
    }
}
