// Stand-in for a player connected to the stand-in server: prints what the player receives, hears or
// is sent, and answers permissions from the console's perm, unperm and op lines.
package standin;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StandInServer.text(message));
    }

    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.isOnline(this);
    }

    public Player getPlayer() {
        return this;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /**
     * No PlayerKickEvent is fired here, so listeners cannot change or cancel the kick, whereas
     * Paper fires one before the player leaves.
     */
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.toString(), volume, pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound + " " + volume + " " + pitch);
    }

    public void addCustomChatCompletions(Collection<String> completions) {
        server.print("[" + name + "] completions: " + String.join(", ", completions));
    }
}
