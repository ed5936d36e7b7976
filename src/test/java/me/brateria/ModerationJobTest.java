/*
 * Runs a local HTTP moderation service and a scripted server pointed at it. It checks that flagged
 * chat is blocked or censored by category, reported to a player with the notify permission and
 * logged to moderation/flagged.yml. It also checks that category changes take effect after a
 * reload and that chat still flows once the service stops.
 */
package me.brateria;

import static me.brateria.TestServer.assertNotPrinted;
import static me.brateria.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModerationServer;

/** AI moderation against the stand-in moderation server, and chat going on without it. */
class ModerationJobTest {
    @TempDir
    Path folder;

    @Test
    void flaggedMessagesAreBlockedOrCensoredLoggedAndReported() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released for the moderation
        // service to take.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer moderation = ModerationServer.start(port, new File("stubs/moderation-words.yml"));
        TestServer server = new TestServer(folder).start();
        try {
            // Turns moderation on with a test key and replaces the default API base URL with the
            // local service's address.
            server.edit("ai_moderation.yml", "enabled: false", "enabled: true", "your-api-key-here", "test-key",
                    "https://api.openai.com", "http://127.0.0.1:" + port);
            server.run("join Alice", "join Bob", "join Mod", "perm Mod brateria.notify.moderation", "ec reload", "wait 5");

            List<String> blocked = server.run("chat Alice you hateword", "wait 2");
            assertPrinted(blocked, "[Alice] <red>Your message was blocked by moderation.");
            assertPrinted(blocked, "[Mod] <red>[Moderation]</red> <gray>Alice: you hateword (hate)");
            assertNotPrinted(blocked, "[Bob]", "hateword");
            // Censoring masks the whole message: "you idiot" has nine characters, so it becomes
            // nine asterisks.
            List<String> censored = server.run("chat Alice you idiot", "wait 2");
            assertPrinted(censored, "[Alice] <yellow>Your message was flagged by moderation.");
            assertPrinted(censored, "[Bob]", "</dark_gray> *********");
            assertPrinted(server.run("chat Alice nice day", "wait 2"), "[Bob]", "</dark_gray> nice day");

            // Only the two flagged messages are logged, in order, and the clean one is not.
            List<?> entries = YamlConfiguration.loadConfiguration(server.data.resolve("moderation/flagged.yml").toFile()).getList("entries");
            assertEquals(2, entries.size());
            assertEquals("BLOCK", ((Map<?, ?>) entries.get(0)).get("action_taken"));
            assertEquals("*********", ((Map<?, ?>) entries.get(1)).get("processed_message"));

            // A category removed from the file is no longer applied after a reload.
            server.edit("ai_moderation.yml", "  hate: BLOCK\n", "");
            assertPrinted(server.run("ec reload", "wait 5", "chat Alice you hateword", "wait 2"), "[Bob]", "</dark_gray> you hateword");

            moderation.stop(0);
            // With the service stopped, messages pass through unmoderated.
            assertPrinted(server.run("chat Alice hateword again", "wait 2"), "[Bob]", "</dark_gray> hateword again");
        } finally {
            moderation.stop(0);
            server.stop();
        }
    }
}
