/*
 * Checks that a player's chat style, tag and mention sound setting survive a quit and a restart
 * with file storage and with MySQL storage. The helper sets a style and tag, restarts without the
 * tag data file and requires the chat line to still show both, so they must come from player
 * storage. A wrong MySQL password must fall back to file storage, and a corrupt player file must
 * give fresh data rather than an error.
 */
package me.brateria;

import static me.brateria.TestServer.assertNotPrinted;
import static me.brateria.TestServer.assertPrinted;
import static me.brateria.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File storage and MySQL storage of player data, across a quit and a restart. */
class StorageJobsTest {
    @TempDir
    Path folder;
    TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void fileStorageKeepsStyleTagAndMentionSound() throws Exception {
        // The helper returns the restarted server, which the @AfterEach step later stops.
        server = keepAcrossRestart(new TestServer(folder).start(), "Alice");
        Path stored = server.data.resolve("storage/" + uuid("Alice") + ".json");
        assertTrue(Files.readString(stored).contains("\"chatStyle\": \"fancy\""), Files.readString(stored));

        // A stored file without style and tag keys still loads, with its mention sound setting.
        Files.writeString(server.data.resolve("storage/" + uuid("Bob") + ".json"),
                "{\"uuid\": \"" + uuid("Bob") + "\", \"mentionSoundEnabled\": false}");
        // Bob's file sets the mention sound off, so being mentioned prints no sound for him, and
        // with no style key he chats in the default gray format.
        List<String> chat = server.run("join Bob", "wait 5", "chat Alice hi @Bob", "chat Bob plain", "wait 2");
        assertNotPrinted(chat, "[Bob] sound");
        assertPrinted(chat, "[Alice] <gray><click", "Bob</hover></click></gray><dark_gray>:</dark_gray> plain");
    }

    @Test
    void mysqlStorageKeepsStyleAndTagAndFallsBackOnABadPassword() throws Exception {
        server = new TestServer(folder).start();
        server.stop();
        server.edit("config.yml", "type: FILE", "type: MYSQL");
        // The name is unique per run, so rows left in the database by earlier runs cannot match
        // it.
        String name = "Sql" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        server = keepAcrossRestart(server.start(), name);
        assertPrinted(server.all(), "Storage initialized using MySQLStorageProvider");
        // With MySQL in use, no JSON file is written for the player.
        assertTrue(!Files.exists(server.data.resolve("storage/" + uuid(name) + ".json")));
        server.stop();

        server.edit("config.yml", "password: brateria", "password: wrong");
        server = new TestServer(folder).start();
        assertPrinted(server.all(), "[SEVERE] [BrateRia] Failed to initialize storage provider. Falling back to file storage.");
        assertPrinted(server.all(), "[INFO] [BrateRia] File storage initialized at: ");
    }

    @Test
    void aCorruptFileGivesFreshDataAtJoin() throws Exception {
        String file = "storage/" + uuid("Alice") + ".json";
        server = new TestServer(folder).start(file, "{not json");
        Path stored = server.data.resolve(file);
        List<String> lines = server.run("join Alice", "join Bob", "wait 5", "chat Alice /ec style fancy", "chat Bob hi @Alice", "wait 2", "quit Alice", "wait 5");
        // Fresh data has the mention sound on, so Alice hears Bob's mention.
        assertPrinted(lines, "[Alice] sound");
        assertNotPrinted(server.all(), "SEVERE");
        // The corrupt file is overwritten with valid data when Alice quits.
        assertTrue(Files.readString(stored).contains("\"chatStyle\": \"fancy\""), Files.readString(stored));
    }

    /** Sets a style and a tag, quits, restarts without the tag file, joins and chats; returns the new server. */
    private TestServer keepAcrossRestart(TestServer server, String name) throws Exception {
        server.run("join " + name, "chat " + name + " /ec style fancy", "chat " + name + " /ec tag builder", "wait 2", "quit " + name, "wait 2");
        server.stop();
        // Deleting the tag data file shows that the tag shown after the restart comes from player
        // storage.
        Files.delete(server.data.resolve("player_tag_data.yml"));
        server = new TestServer(folder).start();
        assertPrinted(server.run("join " + name, "wait 5", "chat " + name + " back", "wait 2"),
                "[CONSOLE] <green>[Builder]</green> <light_purple>✦</light_purple>", name + "</hover></click></light_purple> <dark_gray>»</dark_gray> <aqua>back");
        return server;
    }
}
