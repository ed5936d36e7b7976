// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, handing the YAML itself to
// SnakeYAML. Only the members BrateRia calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Options options = new Options();

    /** An empty configuration for a missing or broken file. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (yaml().load(reader) instanceof Map<?, ?> values) {
                config.map.putAll(Section.of(values).map);
            }
        } catch (NoSuchFileException e) {
            // a missing file loads empty
        } catch (Exception e) {
            // A broken file is reported on standard error here, whereas Bukkit logs it at SEVERE
            // through the server logger.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public Options options() {
        return options;
    }

    @Override
    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        text.append(yaml().dump(toMap()));
        // The parent folders of the file are not created here, so saving into a missing folder
        // throws, whereas Bukkit creates them first.
        Files.writeString(file.toPath(), text);
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
    }

    /** Stand-in for the options of a YAML file: only the header BrateRia sets. */
    public static class Options {
        private String header;

        public Options header(String header) {
            this.header = header;
            return this;
        }
    }
}
