// Stand-in for Paper's org.bukkit.Sound: a few constants; BrateRia only calls valueOf and toString.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    BLOCK_NOTE_BLOCK_PLING,
    UI_BUTTON_CLICK
}
