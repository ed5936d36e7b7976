package me.brateria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The stand-in server with the plug-in from the test class path, driven by console lines. */
final class TestServer {
    final Path folder;
    final Path data;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private StandInServer server;

    TestServer(Path folder) {
        this.folder = folder;
        this.data = folder.resolve("plugins/BrateRia");
    }

    /** Starts the server; the files given as name and content are written into the data folder first. */
    TestServer start(String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(data.resolve(files[i]).getParent());
            Files.writeString(data.resolve(files[i]), files[i + 1]);
        }
        server = StandInServer.start(folder.toFile(), getClass().getClassLoader(), output::add);
        return this;
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            server.handle(line);
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    List<String> all() {
        return output;
    }

    void stop() {
        server.stop();
    }

    /** Rewrites a data file, replacing each "old" with "new" given in pairs. */
    void edit(String file, String... replacements) throws IOException {
        String text = Files.readString(data.resolve(file));
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(data.resolve(file), text);
    }

    /** The UUID the stand-in gives an offline-mode player of that name. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String find(List<String> lines, String... fragments) {
        for (String line : lines) {
            boolean all = true;
            for (String fragment : fragments) {
                all &= line.contains(fragment);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }

    static void assertPrinted(List<String> lines, String... fragments) {
        assertTrue(find(lines, fragments) != null, "no line with " + String.join(" + ", fragments) + " in:\n" + String.join("\n", lines));
    }

    static void assertNotPrinted(List<String> lines, String... fragments) {
        String line = find(lines, fragments);
        assertTrue(line == null, "unexpected line: " + line);
    }
}
