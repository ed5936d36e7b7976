// Stand-in for Paper's org.bukkit.event.EventPriority: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    LOW,
    NORMAL,
    HIGH,
    HIGHEST
}
