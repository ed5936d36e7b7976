// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: the version and authors of plugin.yml.
package org.bukkit.plugin;

import java.util.List;

public class PluginDescriptionFile {
    private final String version;
    private final List<String> authors;

    public PluginDescriptionFile(String version, List<String> authors) {
        this.version = version;
        this.authors = authors;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
