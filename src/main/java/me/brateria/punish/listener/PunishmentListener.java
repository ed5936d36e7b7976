/*
 * Enforces bans and mutes held by PunishmentManager. At pre-login it checks the connecting UUID
 * and then the IP address, and on chat it checks whether the speaker is muted. Each check asks
 * whether a punishment applies and fetches the active record. If that record has expired, it is
 * marked inactive and the history is saved instead of blocking. Expired punishments are therefore
 * cleared lazily, only when the affected player tries to join or talk.
 */
package me.brateria.punish.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import me.brateria.BrateRia;
import me.brateria.punish.PunishmentManager;
import me.brateria.punish.model.Punishment;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PunishmentListener implements Listener {
    
    private final BrateRia plugin;
    private final PunishmentManager punishmentManager;
    
    public PunishmentListener(BrateRia plugin, PunishmentManager punishmentManager) {
        this.plugin = plugin;
        this.punishmentManager = punishmentManager;
    }
    
    /**
     * Check for bans during login
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID playerUUID = event.getUniqueId();
        // The IP is reduced to its host-address string, which is the form passed to isIPBanned and
        // getActiveIPBan.
        String playerIP = event.getAddress().getHostAddress();
        
        // Check UUID ban
        if (punishmentManager.isPlayerBanned(playerUUID)) {
            Punishment ban = punishmentManager.getActiveBan(playerUUID);
            // A null record after a positive isPlayerBanned is skipped without action, and the IP
            // check below still runs.
            if (ban != null) {
                // Check if expired
                if (ban.isExpired()) {
                    // Ban expired, deactivate it
                    ban.setActive(false);
                    punishmentManager.savePunishmentHistory();
                } else {
                    // Ban not expired, disallow login
                    event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                        punishmentManager.formatBanMessage(ban)
                    );
                    // Returning here skips the IP check, so a player banned both ways sees the
                    // UUID ban's message.
                    return;
                }
            }
        }
        
        // Check IP ban
        if (punishmentManager.isIPBanned(playerIP)) {
            Punishment ban = punishmentManager.getActiveIPBan(playerIP);
            if (ban != null) {
                // Check if expired
                if (ban.isExpired()) {
                    // Ban expired, deactivate it
                    ban.setActive(false);
                    // An expired UUID ban that was just cleared also leads here, so a still-active
                    // IP ban can still refuse the same login.
                    punishmentManager.savePunishmentHistory();
                } else {
                    // Ban not expired, disallow login
                    event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                        punishmentManager.formatBanMessage(ban)
                    );
                }
            }
        }
    }
    
    /**
     * Cancel chat messages from muted players
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        // ignoreCancelled means messages another listener already cancelled are never checked, and
        // HIGH priority runs this after lower-priority chat listeners.
        Player player = event.getPlayer();
        
        if (punishmentManager.isPlayerMuted(player.getUniqueId())) {
            Punishment mute = punishmentManager.getActiveMute(player.getUniqueId());
            
            if (mute != null) {
                // Check if expired
                if (mute.isExpired()) {
                    // Mute expired, deactivate it and let the message through
                    mute.setActive(false);
                    punishmentManager.savePunishmentHistory();
                    // The event is left uncancelled, so the message that revealed the expiry still
                    // goes through.
                    player.sendMessage("§aYour mute has expired, you can now chat again.");
                } else {
                    // Cancel the event and notify player
                    event.setCancelled(true);
                    player.sendMessage(punishmentManager.formatMuteNotification(mute));
                }
            }
        }
    }
}
