// Stand-in for Paper's org.bukkit.Location: BrateRia only passes it from getLocation() to playSound.
package org.bukkit;

public class Location {
}
