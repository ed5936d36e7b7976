/*
 * Drives a started test server with console lines and checks what it prints for bans, IP bans,
 * mutes, warnings, kicks, notes, history, checks, reason changes and tab completion. Each test
 * gets a fresh temporary folder with Steve and Alex online, so punishment IDs start again at 1 in
 * every test. Each printed line begins with its recipient in brackets, such as [Alex] or
 * [CONSOLE], and the assertions use that prefix to tell who saw a message.
 */
package me.brateria;

import static me.brateria.TestServer.assertNotPrinted;
import static me.brateria.TestServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bans, mutes, warnings, kicks and notes, and records. */
class PunishmentJobsTest {
    /**
     * JUnit supplies a new empty directory per test, so no saved punishments carry over between
     * tests.
     */
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(folder).start();
        server.run("join Steve 10.0.0.5", "join Alex 10.0.0.6");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void bansKickBroadcastRefuseLoginAndExpire() {
        List<String> ban = server.run("ban Steve griefing");
        assertPrinted(ban, "[Steve] kicked: §cYou are banned from this server.");
        assertPrinted(ban, "[Alex] §cSteve §7has been banned by §fConsole §7for: §fgriefing");
        // All fragments must sit on one printed line, so the refusal itself must say the ban is
        // permanent.
        assertPrinted(server.run("join Steve 10.0.0.5"), "[Steve] login refused: §cYou are banned", "Ban is permanent");
        assertPrinted(server.run("ban Steve again"), "[CONSOLE] §cFailed to ban player. They may already be banned");
        assertPrinted(server.run("banlist"), "[CONSOLE] §e#1 §fSteve §7- §fBan §7- §ePermanent");
        assertPrinted(server.run("unban Steve"), "[Alex] §aSteve §7has been unbanned by §fCONSOLE");
        assertNotPrinted(server.run("join Steve 10.0.0.5"), "refused");

        // The -s flag keeps the confirmation on the console only; the next assertion checks that
        // Alex sees no broadcast.
        List<String> silent = server.run("tempban -s Steve 1s");
        assertPrinted(silent, "[CONSOLE] §7(Silent) §aTemporarily banned Steve for 1s");
        assertNotPrinted(silent, "[Alex]", "banned");
        assertPrinted(server.run("join Steve 10.0.0.5"), "[Steve] login refused");
        // The wait gives the one-second ban time to lapse, after which the same join is no longer
        // refused.
        assertNotPrinted(server.run("wait 25", "join Steve 10.0.0.5"), "refused");
    }

    @Test
    void ipBansOfAPlayerAndOfARawAddress() {
        assertPrinted(server.run("banip Alex"), "[Alex] kicked: §cYou are banned");
        assertPrinted(server.run("join Eve 10.0.0.6"), "[Eve] login refused");
        assertPrinted(server.run("banip 10.1.2.3 proxy"), "§c10.1.2.3 §7has been IP banned by §fConsole §7for: §fproxy");
        assertPrinted(server.run("join Mallory 10.1.2.3"), "[Mallory] login refused");
        assertPrinted(server.run("tempipban 10.9.9.9 1h"), "temporarily IP banned");
        // Entry #1 is Alex's IP ban, so the raw-address ban is #2; it has no player name, hence
        // the blank between the colour code and the address.
        assertPrinted(server.run("banlist"), "[CONSOLE] §e#2 §f §7(10.1.2.3) §7- §fIP Ban §7- §ePermanent");
        assertPrinted(server.run("unbanip 10.1.2.3"), "§a10.1.2.3 §7has been unbanned by §fCONSOLE");
        assertNotPrinted(server.run("join Mallory 10.1.2.3"), "refused");
        // A player name here resolves to that player's address, 10.0.0.6.
        assertPrinted(server.run("unbanip Alex"), "§a10.0.0.6 §7has been unbanned");
        assertPrinted(server.run("unbanip 10.1.2.3"), "§cThis IP is already unbanned.");
    }

    @Test
    void mutesCancelChatUntilLifted() {
        assertPrinted(server.run("mute Steve spamming"), "[Steve] §cYou have been muted.\n§7Reason: §fspamming\n§7Mute is permanent");
        // The wait lets chat handling finish before output is collected; the muted message is
        // cancelled and only Steve's notice appears.
        List<String> muted = server.run("chat Steve hello", "wait 2");
        assertPrinted(muted, "[Steve] §cYou have been muted.");
        assertNotPrinted(muted, "hello");
        assertPrinted(server.run("mute Steve again"), "[CONSOLE] §cFailed to mute");
        assertPrinted(server.run("unmute Steve"), "§aSteve §7has been unmuted by §fCONSOLE");
        assertPrinted(server.run("chat Steve hello", "wait 2"), "[Alex]", "hello");

        assertPrinted(server.run("tempmute Alex 1s flood"), "§cAlex §7has been temporarily muted by §fConsole §7for §f1s");
        assertNotPrinted(server.run("chat Alex one", "wait 2"), "[Steve]", "one");
        // After the wait the one-second mute has lapsed, so Alex's chat reaches Steve again.
        assertPrinted(server.run("wait 25", "chat Alex two", "wait 2"), "[Steve]", "two");
    }

    @Test
    void warningsKicksAndNotes() {
        // These become warnings #1 and #2.
        server.run("warn Steve first", "tempwarn Steve 1h second");
        List<String> warns = server.run("warns Steve");
        assertPrinted(warns, "[CONSOLE] §e#2 §7- §aActive");
        assertPrinted(warns, "Reason: §fsecond");
        assertPrinted(warns, "[CONSOLE] §e#1 §7- §aActive");
        // unwarn takes a warning ID, so running it twice fails the second time and a non-numeric
        // ID is rejected.
        assertPrinted(server.run("unwarn 1"), "§7Warning #1 has been removed from §fSteve §7by §fCONSOLE");
        assertPrinted(server.run("unwarn 1"), "§cFailed to remove warning.");
        assertPrinted(server.run("unwarn abc"), "§cInvalid warning ID.");
        // Only warning #2 is left, hence the count of 1.
        assertPrinted(server.run("unwarn clear Steve"), "§aCleared 1 warnings from Steve");

        assertPrinted(server.run("kick Alex bye"), "[Alex] kicked: §cYou have been kicked from the server.\n§7Reason: §fbye");
        assertPrinted(server.run("note Steve watch him"), "§7A note has been added to §fSteve");
        assertPrinted(server.run("notes Steve"), "[CONSOLE]   §7Note: §fwatch him");
        // IDs are shared across kinds: warnings 1 and 2, the kick 3, so the note is 4.
        assertPrinted(server.run("unnote 4"), "§7Note #4 has been removed from §fSteve");
        assertPrinted(server.run("notes Steve"), "§aPlayer §fSteve §ahas no notes.");
    }

    @Test
    void historyCheckChangeReasonLayoutsAndRestart() throws Exception {
        // An @ reason is replaced by the matching preset text from layout.yml.
        assertPrinted(server.run("ban Alex @hacking"), "for: §fUsing a hacked client");
        // #spam takes its duration from the spam time layout, here 1h.
        assertPrinted(server.run("tempmute Steve #spam @spam"), "temporarily muted by §fConsole §7for §f1h §7for: §fSpamming in chat");
        // An unknown # layout gives no duration, so the ban fails with the format error.
        assertPrinted(server.run("tempban Steve #nolayout x"), "§cFailed to ban player.", "the duration format is invalid.");
        for (int i = 0; i < 11; i++) {
            server.run("note Steve n" + i);
        }
        List<String> page1 = server.run("history Steve");
        assertPrinted(page1, "§6Punishment History: §fSteve §e-- §6Page §e1§6/§e2");
        assertPrinted(server.run("history Steve 2"), "Temp Mute §7- §aActive", "By: Console");
        assertPrinted(server.run("history Steve 3"), "§cPage 3 does not exist. Valid range: 1-2");

        List<String> check = server.run("check Steve");
        assertPrinted(check, "§cMute Status: Temporarily muted");
        assertPrinted(check, "§eNotes: §f11 notes");
        assertPrinted(server.run("check 10.0.0.6"), "§aStatus: Not banned");
        // Punishment #1 is Alex's ban; its reason switches to another preset.
        assertPrinted(server.run("change-reason ban Alex @griefing"), "§7Punishment #1 for §fAlex §7has had its reason changed to: §fGriefing other players' builds");
        assertPrinted(server.run("change-reason 99 x"), "§cFailed to change reason.");

        // Right after the name, tempban offers durations and # layouts.
        assertPrinted(server.run("tab Steve /tempban Steve "), "[Steve] tab: 1d, 3d, 7d, 30d, 1h, 6h, 12h, #", "#spam");
        assertPrinted(server.run("tab Steve /ban St"), "[Steve] tab: Steve");
        assertPrinted(server.run("tab Steve /ban -s"), "[Steve] tab: -s");
        assertPrinted(server.run("tab Steve /ban -s St"), "[Steve] tab: Steve");
        assertPrinted(server.run("tab Steve /ban Steve "), "[Steve] tab: @", "@spam");
        assertPrinted(server.run("tab Steve /history S"), "[Steve] tab: Steve");

        server.stop();
        // Starting on the same folder shows that punishments and notes survive a restart.
        server = new TestServer(folder).start();
        assertPrinted(server.run("join Alex 10.0.0.6"), "[Alex] login refused: §cYou are banned", "Griefing other players' builds");
        assertPrinted(server.run("check Steve"), "§cMute Status: Temporarily muted");
        assertPrinted(server.run("note Steve after restart"), "after restart");
        // The ban took 1, the mute 2, the 11 notes 3 to 13 and the failed tempban none, so the new
        // note is #14.
        assertPrinted(server.run("history Steve"), "§e#14 §fNote");
    }
}
