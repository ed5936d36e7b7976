// Stand-in for Paper's AsyncPlayerPreLoginEvent, only the members BrateRia calls. Fired off the main
// thread; the stand-in server reads the refusal message when a handler disallows the login.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent {
    private final UUID uniqueId;
    private final InetAddress address;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(UUID uniqueId, InetAddress address) {
        this.uniqueId = uniqueId;
        this.address = address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void disallow(Result result, String message) {
        this.kickMessage = message;
    }

    public enum Result {
        KICK_BANNED
    }
}
