/*
 * Checks the plug-in's start and stop, its command blocker, join and leave lines, delayed welcome
 * messages, help, version and reload by driving a test server with console lines. Start must write
 * the default data files and register every command without errors, and stop must save punishments
 * and player data. Several tests edit data files and then reload, showing that each setting is
 * read from disk again rather than kept from start. Unlike the punishment tests, each test starts
 * its own server, since some edit files first.
 */
package me.brateria;

import static me.brateria.TestServer.assertNotPrinted;
import static me.brateria.TestServer.assertPrinted;
import static me.brateria.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, command blocker, join and leave, welcome, help, version and reload. */
class ServerJobsTest {
    /**
     * A new directory per test, so each start writes fresh defaults.
     */
    @TempDir
    Path folder;
    TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void startWritesDefaultsRegistersCommandsAndStopSaves() throws Exception {
        server = new TestServer(folder).start();
        // Start must log no missing command and no exception, which the next two lines check.
        assertPrinted(server.all(), "BrateRia has been enabled!");
        assertNotPrinted(server.all(), "cannot be found");
        assertNotPrinted(server.all(), "Exception");
        // Each of these must exist as a regular file after the first start.
        for (String file : List.of("config.yml", "chat_styles.yml", "player_tags.yml", "banned_words.yml", "ai_moderation.yml",
                "lang.yml", "disabled_commands.yml", "emojis.yml", "emoji_display.yml", "markdown.yml", "layout.yml", "channels.yml",
                "moderation/flagged.yml", "custom_tags/example.yml", "custom_tags/seasonal.yml", "custom_tags/ranks.yml")) {
            assertTrue(Files.isRegularFile(server.data.resolve(file)), file);
        }

        server.run("join Alice", "chat Alice /ec style fancy", "warn Alice spam");
        server.stop();
        assertPrinted(server.all(), "All player data saved.");
        // A warning given before stop must reach the punishment history file.
        assertTrue(Files.readString(server.data.resolve("punishments/history.yml")).contains("reason: spam"));
        // Alice is still online at stop, so only onDisable writes her file.
        assertTrue(Files.readString(server.data.resolve("storage/" + uuid("Alice") + ".json")).contains("\"chatStyle\": \"fancy\""));
    }

    @Test
    void commandBlockerBlocksSavesAndHides() throws Exception {
        server = new TestServer(folder).start();
        server.run("join Alice", "join Bob");
        // Adding a command also writes it to disabled_commands.yml, as checked next.
        server.run("eccmd add kick");
        assertTrue(Files.readString(server.data.resolve("disabled_commands.yml")).contains("/kick"));
        List<String> blocked = server.run("chat Alice /kick Bob");
        assertPrinted(blocked, "[Alice]", "You do not have access to that command.");
        // A blocked command must not run at all, so nobody is kicked.
        assertNotPrinted(blocked, "kicked");

        server.run("eccmd mode HIDE");
        assertTrue(Files.readString(server.data.resolve("disabled_commands.yml")).contains("Mode: HIDE"));
        // Takes the text after ": " on Alice's command-list line and splits it on ", " into names.
        List<String> commands = Arrays.asList(TestServer.find(server.run("commands Alice"), "[Alice] commands: ").split(": ")[1].split(", "));
        assertTrue(!commands.contains("kick") && commands.contains("ban"), commands.toString());
        // HIDE only hides: the command runs and answers by its own permission check.
        assertPrinted(server.run("chat Alice /kick Bob"), "[Alice]", "You don't have permission to kick players.");

        assertPrinted(server.run("eccmd list"), "/kick");
        assertPrinted(server.run("eccmd info"), "Mode: <white>HIDE");
        // In WHITELIST mode only listed commands pass: /ban is now blocked while /kick runs and
        // answers with its own permission check.
        server.run("eccmd mode WHITELIST");
        assertPrinted(server.run("chat Alice /ban Bob"), "[Alice]", "You do not have access to that command.");
        assertPrinted(server.run("chat Alice /kick Bob"), "[Alice] §cYou don't have permission to kick players.");
        // Removing and reloading must also take /kick out of the saved file.
        server.run("eccmd remove kick", "eccmd reload");
        assertTrue(!Files.readString(server.data.resolve("disabled_commands.yml")).contains("/kick"));
    }

    @Test
    void commandBlockerColonFormsAndBypass() throws Exception {
        server = new TestServer(folder).start();
        server.run("join Alice", "join Bob", "eccmd add kick");
        // By default the namespaced form is not blocked.
        assertNotPrinted(server.run("chat Alice /brateria:ec version"), "You do not have access");
        server.run("eccmd colon true");
        assertPrinted(server.run("chat Alice /brateria:ec version"), "[Alice]", "You do not have access to that command.");
        // With colon blocking on, namespaced names are hidden from the command list as well.
        assertNotPrinted(server.run("commands Alice"), "brateria:");
        // The bypass permission lets the blocked /kick through to its own permission check.
        assertPrinted(server.run("perm Alice brateria.commands.bypass", "chat Alice /kick Bob"), "[Alice] §cYou don't have permission to kick players.");
    }

    @Test
    void joinAndLeaveMessagesFollowTheGroup() throws Exception {
        server = new TestServer(folder).start();
        assertPrinted(server.run("join Alice"), "[CONSOLE] <green>+</green> <gray>Alice");
        // Members of the admin group get a red name and a group suffix, unlike Alice.
        assertPrinted(server.run("group Bob admin", "join Bob"), "[Alice] <green>+</green> <red>Bob</red> <gray>(admin)");
        assertPrinted(server.run("quit Bob"), "[Alice] <red>-</red> <red>Bob</red> <gray>(admin)");
        assertPrinted(server.run("quit Alice"), "[CONSOLE] <red>-</red> <gray>Alice");
    }

    @Test
    void welcomeComesAfterJoinAndHonoursTheCooldown() throws Exception {
        server = new TestServer(folder).start();
        // The welcome is delayed, so it is not yet there after a short wait.
        List<String> first = server.run("join Alice", "wait 3");
        assertNotPrinted(first, "Welcome");
        assertPrinted(server.run("wait 15"), "[Alice]", "Welcome", "Alice!");

        server.run("quit Alice", "wait 5");
        // Rejoining soon after leaving gives no welcome, which the cooldown explains.
        assertNotPrinted(server.run("join Alice", "wait 20"), "Welcome");

        server.run("group Bob admin");
        // Admins get their own welcome text with the group name.
        assertPrinted(server.run("join Bob", "wait 20"), "[Bob] <red>Welcome back, Bob (admin).");
    }

    @Test
    void welcomeOnFirstJoinOnly() throws Exception {
        server = new TestServer(folder).start();
        // First-join-only is turned on and the cooldown off, so only the first-join rule can
        // suppress the second welcome.
        server.edit("config.yml", "first_join_only: false", "first_join_only: true", "cooldown: 60", "cooldown: 0");
        server.run("ec reload");
        assertPrinted(server.run("join Alice", "wait 15"), "[Alice]", "Welcome", "Alice!");
        assertNotPrinted(server.run("quit Alice", "wait 5", "join Alice", "wait 15"), "Welcome");
    }

    @Test
    void helpVersionAndReload() throws Exception {
        server = new TestServer(folder).start();
        server.run("join Alice", "join Olga", "op Olga");
        List<String> help = server.run("chat Alice /ec");
        assertPrinted(help, "[Alice]", "/ec style");
        // Alice lacks the reload permission, so help does not list /ec reload for her, while the
        // operator Olga sees it.
        assertNotPrinted(help, "[Alice]", "/ec reload");
        assertPrinted(server.run("chat Olga /ec help"), "[Olga]", "/ec reload");
        assertPrinted(server.run("chat Alice /ec version"), "[Alice] <aqua>BrateRia v1.0.0");
        assertPrinted(server.run("chat Alice /ec reload"), "[Alice] <red>You don't have permission");

        server.edit("config.yml", "default: \"<tag><gray><player></gray>", "default: \"<tag><blue><player></blue>");
        server.edit("banned_words.yml", "- darn", "- heck");
        assertPrinted(server.run("ec reload"), "[CONSOLE] <green>BrateRia configuration reloaded.");
        // After reload the default format uses blue and the new banned word is masked with four
        // asterisks.
        assertPrinted(server.run("chat Alice oh heck", "wait 2"), "[Olga]", "<blue>", "Alice", "oh ****");
        assertPrinted(server.run("ec filter reload"), "Word filter reloaded.");

        server.edit("lang.yml", "Unknown subcommand. Use /ec help.", "No such subcommand.");
        server.edit("layout.yml", "Spamming in chat", "Flooding the chat");
        server.run("ec reload");
        assertPrinted(server.run("chat Alice /ec nope"), "[Alice] <red>No such subcommand.");
        // The reloaded layout file changes the text of the @spam reason.
        assertPrinted(server.run("warn Alice @spam"), "Flooding the chat");
        server.edit("config.yml", "Welcome back, {player} ({playergroup}).", "Hail, {player}.");
        assertPrinted(server.run("ec welcome reload"), "Welcome message settings reloaded!");
        assertPrinted(server.run("group Bob admin", "join Bob", "wait 15"), "[Bob] <red>Hail, Bob.");
    }
}
