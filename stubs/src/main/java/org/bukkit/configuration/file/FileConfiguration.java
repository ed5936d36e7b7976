// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration, only the members BrateRia calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

public abstract class FileConfiguration extends Section {
    public abstract void save(File file) throws IOException;
}
