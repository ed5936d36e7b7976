package me.brateria.punish;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.brateria.BrateRia;
import me.brateria.punish.model.Punishment;
import me.brateria.punish.util.LayoutUtil;
import me.brateria.punish.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages all punishment operations
 */
public class PunishmentManager {
    private final BrateRia plugin;
    private final File punishmentDir;
    private final File layoutsFile;
    private final File historyFile;
    private final TimeUtil timeUtil;
    private final LayoutUtil layoutUtil;
    
    /**
     * activePunishments holds the same Punishment objects as punishmentHistory, never copies, so
     * setActive on an entry is seen through both lists. An entry can expire while it is still in
     * this list, so every query over it checks isActive and !isExpired again instead of trusting
     * membership.
     */
    private final List<Punishment> activePunishments = new ArrayList<>();
    private final List<Punishment> punishmentHistory = new ArrayList<>();
    private int nextPunishmentId = 1;
    
    /**
     * Setup order matters. The punishments folder must exist before history.yml is created inside
     * it, and both utilities must exist before loadLayouts and loadPunishmentHistory fill them.
     */
    public PunishmentManager(BrateRia plugin) {
        this.plugin = plugin;
        
        this.punishmentDir = new File(plugin.getDataFolder(), "punishments");
        if (!punishmentDir.exists()) {
            punishmentDir.mkdirs();
        }
        
        this.layoutsFile = new File(plugin.getDataFolder(), "layout.yml");
        if (!layoutsFile.exists()) {
            // Passing false keeps an existing layout.yml. The bundled copy is only written when
            // the file is absent.
            plugin.saveResource("layout.yml", false);
        }
        
        this.historyFile = new File(punishmentDir, "history.yml");
        if (!historyFile.exists()) {
            try {
                historyFile.createNewFile();
                // A new history file is seeded with next_id 1 and an empty list, so the first load
                // finds both keys.
                YamlConfiguration config = new YamlConfiguration();
                config.set("next_id", 1);
                config.set("punishments", new ArrayList<>());
                config.save(historyFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create punishment history file", e);
            }
        }
        
        this.timeUtil = new TimeUtil();
        this.layoutUtil = new LayoutUtil();
        
        loadLayouts();
        loadPunishmentHistory();
    }
    
    /**
     * Load punishment layouts and time formats
     */
    @SuppressWarnings("deprecation")
	public void loadLayouts() {
        // The file is read from disk on every call, so calling this again picks up edits to
        // layout.yml.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(layoutsFile);
        
        // Load reason layouts
        ConfigurationSection reasonsSection = config.getConfigurationSection("messages");
        // getConfigurationSection returns null when the key is absent, and that null is passed
        // straight to the utility.
        layoutUtil.loadReasonLayouts(reasonsSection);
        
        // Load time layouts
        ConfigurationSection timeSection = config.getConfigurationSection("time");
        timeUtil.loadTimeLayouts(timeSection);
    }
    
    /**
     * Load punishment history from file
     */
    @SuppressWarnings("unchecked")
	private void loadPunishmentHistory() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(historyFile);
        // next_id is read back so IDs continue after a restart instead of starting at 1 again and
        // repeating.
        nextPunishmentId = config.getInt("next_id", 1);
        
        List<?> punishmentList = config.getList("punishments");
        // With no "punishments" list the in-memory lists are left as they are rather than cleared.
        if (punishmentList == null) return;
        
        // Both lists are emptied before refilling so a repeated load does not duplicate entries.
        punishmentHistory.clear();
        activePunishments.clear();
        
        for (Object obj : punishmentList) {
            // List elements that are not maps are skipped without a log line.
            if (obj instanceof Map) {
                try {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    
                    // A missing key or a value of the wrong type throws here. The catch below logs
                    // that one entry and skips it, and the remaining entries still load.
                    int id = (Integer) map.get("id");
                    Punishment.Type type = Punishment.Type.valueOf((String) map.get("type"));
                    UUID targetUUID = UUID.fromString((String) map.get("target_uuid"));
                    String targetName = (String) map.get("target_name");
                    String targetIP = (String) map.get("target_ip");
                    // issuer_uuid is written only when the issuer was a player, so its absence
                    // means a console or other non-player issuer.
                    UUID issuerUUID = map.containsKey("issuer_uuid") ? 
                            UUID.fromString((String) map.get("issuer_uuid")) : null;
                    String issuerName = (String) map.get("issuer_name");
                    String reason = (String) map.get("reason");
                    long issueTime = (Long) map.get("issue_time");
                    // Small values (e.g. for permanent punishments) are read back as Integer
                    long expirationTime = ((Number) map.get("expiration_time")).longValue();
                    boolean active = (Boolean) map.get("active");
                    // Entries written without a layout load with an empty layout name.
                    String layoutUsed = (String) map.getOrDefault("layout_used", "");
                    
                    Punishment punishment = new Punishment(
                            id, type, targetUUID, targetName, targetIP,
                            issuerUUID, issuerName, reason,
                            issueTime, expirationTime, active, layoutUsed
                    );
                    
                    punishmentHistory.add(punishment);
                    
                    // Expired or inactive entries are kept in history only. An expired one keeps
                    // its stored active flag, and that flag is written back unchanged on the next
                    // save.
                    if (active && !punishment.isExpired()) {
                        activePunishments.add(punishment);
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error loading punishment: " + obj, e);
                }
            }
        }
    }
    
    /**
     * Save punishment history to file
     */
    public void savePunishmentHistory() {
        // A new configuration is built each time, so the whole file is rewritten from
        // punishmentHistory on every save.
        YamlConfiguration config = new YamlConfiguration();
        // The counter is saved together with the list so a reload never hands out an ID already in
        // use.
        config.set("next_id", nextPunishmentId);
        
        List<Map<String, Object>> punishmentList = new ArrayList<>();
        for (Punishment punishment : punishmentHistory) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", punishment.getId());
            map.put("type", punishment.getType().name());
            map.put("target_uuid", punishment.getTargetUUID().toString());
            map.put("target_name", punishment.getTargetName());
            map.put("target_ip", punishment.getTargetIP());
            // The key is omitted rather than stored as null, and the loader tests for it with
            // containsKey.
            if (punishment.getIssuerUUID() != null) {
                map.put("issuer_uuid", punishment.getIssuerUUID().toString());
            }
            map.put("issuer_name", punishment.getIssuerName());
            map.put("reason", punishment.getReason());
            map.put("issue_time", punishment.getIssueTime());
            map.put("expiration_time", punishment.getExpirationTime());
            map.put("active", punishment.isActive());
            // A null layout is stored as an empty string, which matches the loader's default.
            map.put("layout_used", punishment.getLayoutUsed() == null ? "" : punishment.getLayoutUsed());
            
            punishmentList.add(map);
        }
        
        config.set("punishments", punishmentList);
        
        try {
            config.save(historyFile);
        } catch (IOException e) {
            // A failed write is only logged. The in-memory lists keep the change, so memory and
            // disk disagree until the next successful save.
            plugin.getLogger().log(Level.SEVERE, "Could not save punishment history", e);
        }
    }
    
    /**
     * Get a player's IP address
     * @param player Player
     * @return IP address
     */
    @SuppressWarnings("deprecation")
	private String getPlayerIP(Player player) {
        // This returns the numeric text form of the connection address, the form compared against
        // stored IPs elsewhere in this class.
        return player.getAddress().getAddress().getHostAddress();
    }
    
    /**
     * Get a player's IP address from cache using their name
     * @param playerName Player name
     * @return IP address or empty string
     */
    @SuppressWarnings("deprecation")
	private String getCachedPlayerIP(String playerName) {
        // Try to get the player if they're online
        Player player = Bukkit.getPlayerExact(playerName);
        // An online player's live address takes precedence over any address stored in history.
        if (player != null) {
            return getPlayerIP(player);
        }
        
        // Otherwise check the punishment history for any recorded IPs
        for (Punishment punishment : punishmentHistory) {
            // History is kept in insertion order, so the oldest matching entry with a non-empty IP
            // wins, not the most recent one. The name match ignores case.
            if (punishment.getTargetName().equalsIgnoreCase(playerName) &&
                    !punishment.getTargetIP().isEmpty()) {
                return punishment.getTargetIP();
            }
        }
        
        // Return empty string if no IP found
        return "";
    }
    
    /**
     * Get a punishment by ID
     * @param id Punishment ID
     * @return The punishment or null if not found
     */
    public Punishment getPunishmentById(int id) {
        // This is a linear scan. IDs are unique because they come only from nextPunishmentId.
        for (Punishment punishment : punishmentHistory) {
            if (punishment.getId() == id) {
                return punishment;
            }
        }
        return null;
    }
    
    /**
     * Get all active punishments for a player
     * @param playerUUID Player UUID
     * @return List of active punishments
     */
    public List<Punishment> getActivePunishments(UUID playerUUID) {
        // The returned list is a new list. Changing it does not change activePunishments.
        return activePunishments.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID) && p.isActive() && !p.isExpired())
                .collect(Collectors.toList());
    }
    
    /**
     * Get all punishment history for a player
     * @param playerUUID Player UUID
     * @return List of punishments
     */
    public List<Punishment> getPlayerHistory(UUID playerUUID) {
        return punishmentHistory.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID))
                .collect(Collectors.toList());
    }
    
    /**
     * Get all active bans
     * @return List of active bans
     */
    public List<Punishment> getActiveBans() {
        return activePunishments.stream()
                .filter(p -> (p.getType() == Punishment.Type.BAN || p.getType() == Punishment.Type.TEMP_BAN) && 
                        p.isActive() && !p.isExpired())
                .collect(Collectors.toList());
    }
    
    /**
     * Get all active IP bans
     * @return List of active IP bans
     */
    public List<Punishment> getActiveIPBans() {
        return activePunishments.stream()
                .filter(p -> (p.getType() == Punishment.Type.IP_BAN || p.getType() == Punishment.Type.TEMP_IP_BAN) && 
                        p.isActive() && !p.isExpired())
                .collect(Collectors.toList());
    }
    
    /**
     * Get all active mutes
     * @return List of active mutes
     */
    public List<Punishment> getActiveMutes() {
        return activePunishments.stream()
                .filter(p -> (p.getType() == Punishment.Type.MUTE || p.getType() == Punishment.Type.TEMP_MUTE) && 
                        p.isActive() && !p.isExpired())
                .collect(Collectors.toList());
    }
    
    /**
     * Get all active warnings for a player
     * @param playerUUID Player UUID
     * @return List of active warnings
     */
    public List<Punishment> getActiveWarnings(UUID playerUUID) {
        return activePunishments.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID) && 
                        (p.getType() == Punishment.Type.WARN || p.getType() == Punishment.Type.TEMP_WARN) && 
                        p.isActive() && !p.isExpired())
                .collect(Collectors.toList());
    }
    
    /**
     * Get all notes for a player
     * @param playerUUID Player UUID
     * @return List of player notes
     */
    public List<Punishment> getPlayerNotes(UUID playerUUID) {
        // Notes are taken from the full history and filtered only by their active flag, not by
        // expiry.
        return punishmentHistory.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID) && 
                        p.getType() == Punishment.Type.NOTE && p.isActive())
                .collect(Collectors.toList());
    }
    
    /**
     * Check if a player is already banned
     * @param playerUUID Player UUID
     * @return True if the player is already banned
     */
    public boolean isPlayerBanned(UUID playerUUID) {
        return activePunishments.stream()
                .anyMatch(p -> p.getTargetUUID().equals(playerUUID) && 
                        (p.getType() == Punishment.Type.BAN || p.getType() == Punishment.Type.TEMP_BAN) && 
                        p.isActive() && !p.isExpired());
    }
    
    /**
     * Check if an IP is already banned
     * @param ip IP address
     * @return True if the IP is already banned
     */
    public boolean isIPBanned(String ip) {
        // This is an exact string comparison, so the address must be in the same textual form that
        // getPlayerIP produces.
        return activePunishments.stream()
                .anyMatch(p -> p.getTargetIP().equals(ip) && 
                        (p.getType() == Punishment.Type.IP_BAN || p.getType() == Punishment.Type.TEMP_IP_BAN) && 
                        p.isActive() && !p.isExpired());
    }
    
    /**
     * Check if a player is already muted
     * @param playerUUID Player UUID
     * @return True if the player is already muted
     */
    public boolean isPlayerMuted(UUID playerUUID) {
        return activePunishments.stream()
                .anyMatch(p -> p.getTargetUUID().equals(playerUUID) && 
                        (p.getType() == Punishment.Type.MUTE || p.getType() == Punishment.Type.TEMP_MUTE) && 
                        p.isActive() && !p.isExpired());
    }
    
    /**
     * Get a player's active ban if any
     * @param playerUUID Player UUID
     * @return Active ban or null if not banned
     */
    public Punishment getActiveBan(UUID playerUUID) {
        return activePunishments.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID) && 
                        (p.getType() == Punishment.Type.BAN || p.getType() == Punishment.Type.TEMP_BAN) && 
                        p.isActive() && !p.isExpired())
                .findFirst()
                .orElse(null);
    }
    
    /**
     * Get an IP's active ban if any
     * @param ip IP address
     * @return Active ban or null if not banned
     */
    public Punishment getActiveIPBan(String ip) {
        return activePunishments.stream()
                .filter(p -> p.getTargetIP().equals(ip) && 
                        (p.getType() == Punishment.Type.IP_BAN || p.getType() == Punishment.Type.TEMP_IP_BAN) && 
                        p.isActive() && !p.isExpired())
                .findFirst()
                .orElse(null);
    }
    
    /**
     * Get a player's active mute if any
     * @param playerUUID Player UUID
     * @return Active mute or null if not muted
     */
    public Punishment getActiveMute(UUID playerUUID) {
        return activePunishments.stream()
                .filter(p -> p.getTargetUUID().equals(playerUUID) && 
                        (p.getType() == Punishment.Type.MUTE || p.getType() == Punishment.Type.TEMP_MUTE) && 
                        p.isActive() && !p.isExpired())
                .findFirst()
                .orElse(null);
    }
    
    /**
     * Create a new punishment
     * @param type Punishment type
     * @param targetUUID Target UUID
     * @param targetName Target name
     * @param targetIP Target IP
     * @param issuer Command sender issuing the punishment
     * @param reason Reason for punishment
     * @param duration Duration in milliseconds (0 or less for permanent)
     * @param layoutName Optional layout name used
     * @return The created punishment
     */
    private Punishment createPunishment(Punishment.Type type, UUID targetUUID, String targetName, String targetIP,
                                       CommandSender issuer, String reason, long duration, String layoutName) {
        // Any sender that is not a Player, such as the console or a command block, is recorded as
        // "Console" with no UUID.
        UUID issuerUUID = null;
        String issuerName = "Console";
        
        if (issuer instanceof Player) {
            Player issuerPlayer = (Player) issuer;
            issuerUUID = issuerPlayer.getUniqueId();
            issuerName = issuerPlayer.getName();
        }
        
        // Process layout if needed
        String processedReason = layoutUtil.processReason(reason);
        
        Punishment punishment;
        // A duration of zero or less selects the permanent constructor. The callers pass -1 for
        // permanent types, so a temporary command must never reach this point with a non-positive
        // duration.
        if (duration > 0) {
            punishment = new Punishment(type, targetUUID, targetName, targetIP, issuerUUID, issuerName, processedReason, duration);
        } else {
            punishment = new Punishment(type, targetUUID, targetName, targetIP, issuerUUID, issuerName, processedReason);
        }
        
        // Post-increment hands out the current counter. On a fresh file the first punishment gets
        // ID 1 and next_id becomes 2.
        punishment.setId(nextPunishmentId++);
        punishment.setLayoutUsed(layoutName);
        
        // The new entry goes into both lists and is saved before the caller kicks or broadcasts.
        // The record therefore exists on disk even if a later step throws.
        activePunishments.add(punishment);
        punishmentHistory.add(punishment);
        
        savePunishmentHistory();
        return punishment;
    }
    
    /**
     * Permanently ban a player
     * @param issuer Command sender issuing the ban
     * @param targetName Target player name
     * @param reason Reason for ban (supports layout references with @)
     * @param silent Whether to broadcast ban message
     * @return The ban punishment, or null if target is already banned
     */
    @SuppressWarnings("deprecation")
	public Punishment banPlayer(CommandSender issuer, String targetName, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            // A name that has never joined still yields an OfflinePlayer, so its UUID is used
            // as-is for the record.
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Don't ban players who are already banned
        if (isPlayerBanned(targetUUID)) {
            return null;
        }
        
        // Create the punishment
        Punishment ban = createPunishment(Punishment.Type.BAN, targetUUID, targetName, targetIP, 
                issuer, reason, -1, reason.startsWith("@") ? reason.substring(1) : "");
        
        // Kick the player if they're online
        if (targetPlayer != null) {
            // The kick screen is built from the saved record, so it shows the processed reason.
            targetPlayer.kickPlayer(formatBanMessage(ban));
        }
        
        // Broadcast ban message if not silent
        if (!silent) {
            broadcastBanMessage(ban);
        }
        
        return ban;
    }
    
    /**
     * Temporarily ban a player
     * @param issuer Command sender issuing the ban
     * @param targetName Target player name
     * @param duration Duration string or "#layoutName"
     * @param reason Reason for ban (supports layout references with @)
     * @param silent Whether to broadcast ban message
     * @return The ban punishment, or null if target is already banned
     */
    @SuppressWarnings("deprecation")
	public Punishment tempBanPlayer(CommandSender issuer, String targetName, String duration, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Don't ban players who are already banned
        if (isPlayerBanned(targetUUID)) {
            return null;
        }
        
        // Parse duration
        long durationMillis;
        String layoutName = "";
        
        // "#short" selects the layout named "short", and the length comes from timeUtil with the
        // target name. Anything else, such as "1d", is parsed as a literal duration.
        if (duration.startsWith("#")) {
            // Use layout time format
            layoutName = duration.substring(1);
            durationMillis = timeUtil.calculateLayoutDuration(layoutName, targetName);
        } else {
            // Parse static time format
            durationMillis = TimeUtil.parseTime(duration);
        }
        
        // A zero or negative result must stop here. Otherwise createPunishment would treat it as
        // permanent and turn a failed temporary ban into a permanent one.
        if (durationMillis <= 0) {
            return null; // Invalid duration
        }
        
        // Create the punishment
        Punishment ban = createPunishment(Punishment.Type.TEMP_BAN, targetUUID, targetName, targetIP, 
                issuer, reason, durationMillis, reason.startsWith("@") ? reason.substring(1) : layoutName);
        
        // Kick the player if they're online
        if (targetPlayer != null) {
            targetPlayer.kickPlayer(formatBanMessage(ban));
        }
        
        // Broadcast ban message if not silent
        if (!silent) {
            broadcastTempBanMessage(ban);
        }
        
        return ban;
    }
    
    /**
     * IP ban an IP address or player's IP
     * @param issuer Command sender issuing the ban
     * @param target IP address or player name
     * @param reason Reason for ban (supports layout references with @)
     * @param silent Whether to broadcast ban message
     * @return The ban punishment, or null if target IP is already banned
     */
    @SuppressWarnings("deprecation")
	public Punishment banIP(CommandSender issuer, String target, String reason, boolean silent) {
        String ip;
        String targetName = "";
        // When the target is a raw IP, the ban is recorded with an empty name and a null UUID.
        UUID targetUUID = null;
        
        // Determine if the target is an IP address or a player name
        if (target.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            // The pattern accepts any four dot-separated groups of one to three digits, for
            // example 192.168.0.10. Anything else, including an IPv6 literal, goes down the
            // player-name path.
            ip = target;
        } else {
            Player targetPlayer = Bukkit.getPlayerExact(target);
            if (targetPlayer != null) {
                ip = getPlayerIP(targetPlayer);
                targetName = targetPlayer.getName();
                targetUUID = targetPlayer.getUniqueId();
            } else {
                // Try to get IP from player's name
                ip = getCachedPlayerIP(target);
                // An offline player can only be IP-banned if some earlier punishment recorded an
                // address for them.
                if (ip.isEmpty()) {
                    return null; // No IP found for player
                }
                targetName = target;
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(target);
                targetUUID = offlineTarget.getUniqueId();
            }
        }
        
        // Don't ban IPs that are already banned
        if (isIPBanned(ip)) {
            return null;
        }
        
        // Create the punishment
        Punishment ban = createPunishment(Punishment.Type.IP_BAN, targetUUID, targetName, ip, 
                issuer, reason, -1, reason.startsWith("@") ? reason.substring(1) : "");
        
        // Kick all players with this IP
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Every online player whose address matches is kicked, not only the named target.
            if (getPlayerIP(player).equals(ip)) {
                player.kickPlayer(formatBanMessage(ban));
            }
        }
        
        // Broadcast ban message if not silent
        if (!silent) {
            broadcastIPBanMessage(ban);
        }
        
        return ban;
    }
    
    /**
     * Temporarily IP ban an IP address or player's IP
     * @param issuer Command sender issuing the ban
     * @param target IP address or player name
     * @param duration Duration string or "#layoutName"
     * @param reason Reason for ban (supports layout references with @)
     * @param silent Whether to broadcast ban message
     * @return The ban punishment, or null if target IP is already banned
     */
    @SuppressWarnings("deprecation")
	public Punishment tempBanIP(CommandSender issuer, String target, String duration, String reason, boolean silent) {
        String ip;
        String targetName = "";
        UUID targetUUID = null;
        
        // Determine if the target is an IP address or a player name
        if (target.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            ip = target;
        } else {
            Player targetPlayer = Bukkit.getPlayerExact(target);
            if (targetPlayer != null) {
                ip = getPlayerIP(targetPlayer);
                targetName = targetPlayer.getName();
                targetUUID = targetPlayer.getUniqueId();
            } else {
                // Try to get IP from player's name
                ip = getCachedPlayerIP(target);
                if (ip.isEmpty()) {
                    return null; // No IP found for player
                }
                targetName = target;
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(target);
                targetUUID = offlineTarget.getUniqueId();
            }
        }
        
        // Don't ban IPs that are already banned
        if (isIPBanned(ip)) {
            return null;
        }
        
        // Parse duration
        long durationMillis;
        String layoutName = "";
        
        if (duration.startsWith("#")) {
            // Use layout time format
            layoutName = duration.substring(1);
            // A ban placed on a raw IP has no name, so the layout duration is looked up with the
            // IP instead.
            durationMillis = timeUtil.calculateLayoutDuration(layoutName, targetName.isEmpty() ? ip : targetName);
        } else {
            // Parse static time format
            durationMillis = TimeUtil.parseTime(duration);
        }
        
        if (durationMillis <= 0) {
            return null; // Invalid duration
        }
        
        // Create the punishment
        Punishment ban = createPunishment(Punishment.Type.TEMP_IP_BAN, targetUUID, targetName, ip, 
                issuer, reason, durationMillis, reason.startsWith("@") ? reason.substring(1) : layoutName);
        
        // Kick all players with this IP
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (getPlayerIP(player).equals(ip)) {
                player.kickPlayer(formatBanMessage(ban));
            }
        }
        
        // Broadcast ban message if not silent
        if (!silent) {
            broadcastTempIPBanMessage(ban);
        }
        
        return ban;
    }
    
    /**
     * Permanently mute a player
     * @param issuer Command sender issuing the mute
     * @param targetName Target player name
     * @param reason Reason for mute (supports layout references with @)
     * @param silent Whether to broadcast mute message
     * @return The mute punishment, or null if target is already muted
     */
    @SuppressWarnings("deprecation")
	public Punishment mutePlayer(CommandSender issuer, String targetName, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Don't mute players who are already muted
        if (isPlayerMuted(targetUUID)) {
            return null;
        }
        
        // Create the punishment
        Punishment mute = createPunishment(Punishment.Type.MUTE, targetUUID, targetName, targetIP, 
                issuer, reason, -1, reason.startsWith("@") ? reason.substring(1) : "");
        
        // Notify the player if they're online
        if (targetPlayer != null) {
            // A mute only messages the target. The player stays connected.
            targetPlayer.sendMessage(formatMuteNotification(mute));
        }
        
        // Broadcast mute message if not silent
        if (!silent) {
            broadcastMuteMessage(mute);
        }
        
        return mute;
    }
    
    /**
     * Temporarily mute a player
     * @param issuer Command sender issuing the mute
     * @param targetName Target player name
     * @param duration Duration string or "#layoutName"
     * @param reason Reason for mute (supports layout references with @)
     * @param silent Whether to broadcast mute message
     * @return The mute punishment, or null if target is already muted
     */
    @SuppressWarnings("deprecation")
	public Punishment tempMutePlayer(CommandSender issuer, String targetName, String duration, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Don't mute players who are already muted
        if (isPlayerMuted(targetUUID)) {
            return null;
        }
        
        // Parse duration
        long durationMillis;
        String layoutName = "";
        
        if (duration.startsWith("#")) {
            // Use layout time format
            layoutName = duration.substring(1);
            durationMillis = timeUtil.calculateLayoutDuration(layoutName, targetName);
        } else {
            // Parse static time format
            durationMillis = TimeUtil.parseTime(duration);
        }
        
        if (durationMillis <= 0) {
            return null; // Invalid duration
        }
        
        // Create the punishment
        Punishment mute = createPunishment(Punishment.Type.TEMP_MUTE, targetUUID, targetName, targetIP, 
                issuer, reason, durationMillis, reason.startsWith("@") ? reason.substring(1) : layoutName);
        
        // Notify the player if they're online
        if (targetPlayer != null) {
            targetPlayer.sendMessage(formatMuteNotification(mute));
        }
        
        // Broadcast mute message if not silent
        if (!silent) {
            broadcastTempMuteMessage(mute);
        }
        
        return mute;
    }
    
    /**
     * Warn a player
     * @param issuer Command sender issuing the warning
     * @param targetName Target player name
     * @param reason Reason for warning (supports layout references with @)
     * @param silent Whether to broadcast warning message
     * @return The warning punishment
     */
    @SuppressWarnings("deprecation")
	public Punishment warnPlayer(CommandSender issuer, String targetName, String reason, boolean silent) {
        // Warnings have no duplicate check, so repeated warnings stack as separate entries.
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Create the punishment
        Punishment warning = createPunishment(Punishment.Type.WARN, targetUUID, targetName, targetIP, 
                issuer, reason, -1, reason.startsWith("@") ? reason.substring(1) : "");
        
        // Notify the player if they're online
        if (targetPlayer != null) {
            targetPlayer.sendMessage(formatWarnNotification(warning));
        }
        
        // Broadcast warning message if not silent
        if (!silent) {
            broadcastWarnMessage(warning);
        }
        
        return warning;
    }
    
    /**
     * Temporarily warn a player
     * @param issuer Command sender issuing the warning
     * @param targetName Target player name
     * @param duration Duration string or "#layoutName"
     * @param reason Reason for warning (supports layout references with @)
     * @param silent Whether to broadcast warning message
     * @return The warning punishment
     */
    @SuppressWarnings("deprecation")
	public Punishment tempWarnPlayer(CommandSender issuer, String targetName, String duration, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String targetIP = "";
        
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Parse duration
        long durationMillis;
        String layoutName = "";
        
        if (duration.startsWith("#")) {
            // Use layout time format
            layoutName = duration.substring(1);
            durationMillis = timeUtil.calculateLayoutDuration(layoutName, targetName);
        } else {
            // Parse static time format
            durationMillis = TimeUtil.parseTime(duration);
        }
        
        // Same rule as the ban commands: a temporary warning needs a positive length.
        if (durationMillis <= 0) {
            return null; // Invalid duration
        }
        
        // Create the punishment
        Punishment warning = createPunishment(Punishment.Type.TEMP_WARN, targetUUID, targetName, targetIP, 
                issuer, reason, durationMillis, reason.startsWith("@") ? reason.substring(1) : layoutName);
        
        // Notify the player if they're online
        if (targetPlayer != null) {
            targetPlayer.sendMessage(formatWarnNotification(warning));
        }
        
        // Broadcast warning message if not silent
        if (!silent) {
            broadcastTempWarnMessage(warning);
        }
        
        return warning;
    }
    
    /**
     * Kick a player
     * @param issuer Command sender issuing the kick
     * @param targetName Target player name
     * @param reason Reason for kick (supports layout references with @)
     * @param silent Whether to broadcast kick message
     * @return The kick punishment, or null if target is not online
     */
    public Punishment kickPlayer(CommandSender issuer, String targetName, String reason, boolean silent) {
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        
        // A kick is only recorded for an online player. Offline names return null without creating
        // an entry.
        if (targetPlayer == null) {
            return null; // Target must be online
        }
        
        // Create the punishment
        Punishment kick = createPunishment(Punishment.Type.KICK, targetPlayer.getUniqueId(), targetPlayer.getName(), 
                getPlayerIP(targetPlayer), issuer, reason, -1, reason.startsWith("@") ? reason.substring(1) : "");
        
        // Kick the player
        targetPlayer.kickPlayer(formatKickMessage(kick));
        
        // Broadcast kick message if not silent
        if (!silent) {
            broadcastKickMessage(kick);
        }
        
        return kick;
    }
    
    /**
     * Add a note to a player
     * @param issuer Command sender issuing the note
     * @param targetName Target player name
     * @param note Note content (supports layout references with @)
     * @param silent Whether to broadcast note message
     * @return The note punishment
     */
    @SuppressWarnings("deprecation")
	public Punishment addNote(CommandSender issuer, String targetName, String note, boolean silent) {
        String targetIP = "";
        
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        
        // Notes resolve the target the same way as bans and mutes, so an offline name still gets a
        // UUID and any known IP.
        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetIP = getPlayerIP(targetPlayer);
        } else {
            // Handle offline players - try to get UUID from name
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
            targetUUID = offlineTarget.getUniqueId();
            // Try to get cached IP from player name
            targetIP = getCachedPlayerIP(targetName);
        }
        
        // Create the punishment
        Punishment punishment = createPunishment(Punishment.Type.NOTE, targetUUID, targetName, targetIP, 
                issuer, note, -1, note.startsWith("@") ? note.substring(1) : "");
        
        // Broadcast note message if not silent (even for notes, allowing silence)
        if (!silent) {
            broadcastNoteMessage(punishment);
        }
        
        return punishment;
    }
    
    /**
     * Unban a player
     * @param issuer Command sender issuing the unban
     * @param targetName Target player name
     * @return true if player was unbanned, false if not banned
     */
    @SuppressWarnings("deprecation")
	public boolean unbanPlayer(CommandSender issuer, String targetName) {
        // The name is resolved through the offline lookup, so a ban can be lifted whether or not
        // the player is online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        Punishment ban = getActiveBan(target.getUniqueId());
        
        if (ban == null) {
            return false; // Player is not banned
        }
        
        // Clearing the flag and removing the entry from the active list both have to happen before
        // the save, or the file would still mark the ban active.
        ban.setActive(false);
        activePunishments.remove(ban);
        savePunishmentHistory();
        
        // Broadcast unban message
        broadcastUnbanMessage(issuer.getName(), targetName);
        
        return true;
    }
    
    /**
     * Unban an IP address
     * @param issuer Command sender issuing the unban
     * @param ip IP address
     * @return true if IP was unbanned, false if not banned
     */
    @SuppressWarnings("deprecation")
	public boolean unbanIP(CommandSender issuer, String ip) {
        // If the input is not an IP address, it's probably a player name
        if (!ip.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            // Try to get the IP from a player's name
            String cachedIP = getCachedPlayerIP(ip);
            if (cachedIP.isEmpty()) {
                issuer.sendMessage("§cCould not find IP address for player: " + ip);
                return false;
            }
            ip = cachedIP;
        }
        
        Punishment ban = getActiveIPBan(ip);
        
        // This fallback scans the full history for an IP-ban entry with the active flag still set
        // that getActiveIPBan did not return. Clearing that flag keeps it from being reported as
        // active again.
        if (ban == null) {
            // Try to find any active ban in history even if it's not in activePunishments
            boolean foundInHistory = false;
            for (Punishment p : punishmentHistory) {
                if ((p.getType() == Punishment.Type.IP_BAN || p.getType() == Punishment.Type.TEMP_IP_BAN) && 
                    p.getTargetIP().equals(ip)) {
                    foundInHistory = true;
                    if (p.isActive()) {
                        // Found an active ban in history but not in activePunishments
                        p.setActive(false);
                        activePunishments.remove(p);
                        savePunishmentHistory();
                        
                        // Broadcast unban message
                        broadcastUnbanIPMessage(issuer.getName(), ip);
                        return true;
                    }
                }
            }
            
            // foundInHistory without an earlier return means every IP-ban entry for this address
            // was already inactive.
            if (foundInHistory) {
                issuer.sendMessage("§cThis IP is already unbanned.");
            } else {
                issuer.sendMessage("§cNo active bans found for this IP: " + ip);
            }
            return false;
        }
        
        ban.setActive(false);
        activePunishments.remove(ban);
        savePunishmentHistory();
        
        // Broadcast unban message
        broadcastUnbanIPMessage(issuer.getName(), ip);
        
        return true;
    }
    
    /**
     * Unmute a player
     * @param issuer Command sender issuing the unmute
     * @param targetName Target player name
     * @return true if player was unmuted, false if not muted
     */
    @SuppressWarnings("deprecation")
	public boolean unmutePlayer(CommandSender issuer, String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        Punishment mute = getActiveMute(target.getUniqueId());
        
        if (mute == null) {
            return false; // Player is not muted
        }
        
        mute.setActive(false);
        activePunishments.remove(mute);
        savePunishmentHistory();
        
        // Broadcast unmute message
        broadcastUnmuteMessage(issuer.getName(), targetName);
        
        // Notify the player if they're online
        Player player = Bukkit.getPlayer(target.getUniqueId());
        if (player != null) {
            // The unmute notice is sent only if the player is online. It is not stored anywhere.
            player.sendMessage("§aYou have been unmuted.");
        }
        
        return true;
    }
    
    /**
     * Remove a warning from a player
     * @param issuer Command sender issuing the unwarn
     * @param warnId Warning ID
     * @return true if warning was removed, false if not found
     */
    public boolean unwarnPlayer(CommandSender issuer, int warnId) {
        Punishment warning = getPunishmentById(warnId);
        
        // The ID must belong to a WARN or TEMP_WARN entry that is still flagged active. Other
        // types and already removed warnings return false.
        if (warning == null || (warning.getType() != Punishment.Type.WARN && 
                warning.getType() != Punishment.Type.TEMP_WARN) || !warning.isActive()) {
            return false;
        }
        
        warning.setActive(false);
        activePunishments.remove(warning);
        savePunishmentHistory();
        
        // Broadcast unwarn message
        broadcastUnwarnMessage(issuer.getName(), warning.getTargetName(), warnId);
        
        return true;
    }
    
    /**
     * Clear all warnings for a player
     * @param issuer Command sender issuing the clear
     * @param targetName Target player name
     * @return Number of warnings cleared
     */
    @SuppressWarnings("deprecation")
	public int clearWarnings(CommandSender issuer, String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        List<Punishment> warnings = getActiveWarnings(target.getUniqueId());
        
        if (warnings.isEmpty()) {
            return 0;
        }
        
        // The count is taken before the loop and is the number reported in the broadcast.
        int count = warnings.size();
        
        // warnings is a new list built by the stream collector, so removing entries from
        // activePunishments inside this loop does not disturb the iteration.
        for (Punishment warning : warnings) {
            warning.setActive(false);
            activePunishments.remove(warning);
        }
        
        // The file is saved once after the whole batch rather than once per warning.
        savePunishmentHistory();
        
        // Broadcast clear warnings message
        broadcastClearWarningsMessage(issuer.getName(), targetName, count);
        
        return count;
    }
    
    /**
     * Remove a note from a player
     * @param issuer Command sender issuing the removal
     * @param noteId Note ID
     * @return true if note was removed, false if not found
     */
    public boolean removeNote(CommandSender issuer, int noteId) {
        Punishment note = getPunishmentById(noteId);
        
        // Only a note that is still flagged active can be removed. Removing the same ID a second
        // time returns false.
        if (note == null || note.getType() != Punishment.Type.NOTE || !note.isActive()) {
            return false;
        }
        
        note.setActive(false);
        activePunishments.remove(note);
        savePunishmentHistory();
        
        // Broadcast remove note message
        broadcastRemoveNoteMessage(issuer.getName(), note.getTargetName(), noteId);
        
        return true;
    }
    
    /**
     * Clear all notes for a player
     * @param issuer Command sender issuing the clear
     * @param targetName Target player name
     * @return Number of notes cleared
     */
    @SuppressWarnings("deprecation")
	public int clearNotes(CommandSender issuer, String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // Notes are looked up in history, so removing them from activePunishments only matters for
        // the entries that are also held there.
        List<Punishment> notes = getPlayerNotes(target.getUniqueId());
        
        if (notes.isEmpty()) {
            return 0;
        }
        
        int count = notes.size();
        
        for (Punishment note : notes) {
            note.setActive(false);
            activePunishments.remove(note);
        }
        
        savePunishmentHistory();
        
        // Broadcast clear notes message
        broadcastClearNotesMessage(issuer.getName(), targetName, count);
        
        return count;
    }
    
    /**
     * Change the reason for a punishment
     * @param issuer Command sender issuing the change
     * @param id Punishment ID
     * @param newReason New reason (supports layout references with @)
     * @return true if reason was changed, false if punishment not found
     */
    public boolean changeReason(CommandSender issuer, int id, String newReason) {
        Punishment punishment = getPunishmentById(id);
        
        if (punishment == null) {
            return false;
        }
        
        // Process layout if needed
        String processedReason = layoutUtil.processReason(newReason);
        
        // Any punishment ID is accepted, including inactive ones. Only the reason changes, and the
        // stored layout name is left as it was.
        punishment.setReason(processedReason);
        savePunishmentHistory();
        
        // Broadcast change reason message
        broadcastChangeReasonMessage(issuer.getName(), punishment.getTargetName(), id, processedReason);
        
        return true;
    }
    
    /**
     * Format a ban message for a player
     * @param ban Ban punishment
     * @return Formatted ban message
     */
    public String formatBanMessage(Punishment ban) {
        StringBuilder sb = new StringBuilder();
        // The § sequences are Minecraft formatting codes, and each \n starts a new line on the
        // kick screen.
        sb.append("§cYou are banned from this server.\n");
        sb.append("§7Reason: §f").append(ban.getReason()).append("\n");
        
        // A positive expiration time marks a temporary punishment. Permanent ones are stored with
        // zero or less and get the "permanent" line instead.
        if (ban.getExpirationTime() > 0) {
            sb.append("§7Expires: §f").append(ban.formatRemainingTime());
        } else {
            sb.append("§7Ban is permanent");
        }
        
        return sb.toString();
    }
    
    /**
     * Format a kick message for a player
     * @param kick Kick punishment
     * @return Formatted kick message
     */
    public String formatKickMessage(Punishment kick) {
        // The reason is the processed text stored on the record, not the raw command argument.
        return "§cYou have been kicked from the server.\n§7Reason: §f" + kick.getReason();
    }
    
    /**
     * Format a mute notification for a player
     * @param mute Mute punishment
     * @return Formatted mute notification
     */
    public String formatMuteNotification(Punishment mute) {
        StringBuilder sb = new StringBuilder();
        sb.append("§cYou have been muted.\n");
        sb.append("§7Reason: §f").append(mute.getReason()).append("\n");
        
        if (mute.getExpirationTime() > 0) {
            // The remaining time is computed when the message is built, so it reflects the moment
            // of sending.
            sb.append("§7Expires: §f").append(mute.formatRemainingTime());
        } else {
            sb.append("§7Mute is permanent");
        }
        
        return sb.toString();
    }
    
    /**
     * Format a warning notification for a player
     * @param warning Warning punishment
     * @return Formatted warning notification
     */
    private String formatWarnNotification(Punishment warning) {
        StringBuilder sb = new StringBuilder();
        sb.append("§c§lWARNING\n");
        sb.append("§7Reason: §f").append(warning.getReason()).append("\n");
        
        // A permanent warning has no expiry line. The issuer line follows directly after the
        // reason.
        if (warning.getExpirationTime() > 0) {
            sb.append("§7Expires: §f").append(warning.formatRemainingTime()).append("\n");
        }
        
        sb.append("§7Issued by: §f").append(warning.getIssuerName());
        
        return sb.toString();
    }
    
    /**
     * Broadcast a ban message
     * @param ban Ban punishment
     */
    private void broadcastBanMessage(Punishment ban) {
        String message = "§c" + ban.getTargetName() + " §7has been banned by §f" + 
                ban.getIssuerName() + " §7for: §f" + ban.getReason();
        // broadcastMessage sends this to every online player as well as the console. The silent
        // flag in the callers is the only way to skip it.
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a temporary ban message
     * @param ban Ban punishment
     */
    private void broadcastTempBanMessage(Punishment ban) {
        String message = "§c" + ban.getTargetName() + " §7has been temporarily banned by §f" + 
                ban.getIssuerName() + " §7for §f" + ban.formatDuration() + " §7for: §f" + ban.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast an IP ban message
     * @param ban Ban punishment
     */
    private void broadcastIPBanMessage(Punishment ban) {
        // IP bans placed on a raw address have an empty name, so the address is shown instead.
        String message = "§c" + (ban.getTargetName().isEmpty() ? ban.getTargetIP() : ban.getTargetName()) + 
                " §7has been IP banned by §f" + ban.getIssuerName() + " §7for: §f" + ban.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a temporary IP ban message
     * @param ban Ban punishment
     */
    private void broadcastTempIPBanMessage(Punishment ban) {
        String message = "§c" + (ban.getTargetName().isEmpty() ? ban.getTargetIP() : ban.getTargetName()) + 
                " §7has been temporarily IP banned by §f" + ban.getIssuerName() + 
                " §7for §f" + ban.formatDuration() + " §7for: §f" + ban.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a mute message
     * @param mute Mute punishment
     */
    private void broadcastMuteMessage(Punishment mute) {
        String message = "§c" + mute.getTargetName() + " §7has been muted by §f" + 
                mute.getIssuerName() + " §7for: §f" + mute.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a temporary mute message
     * @param mute Mute punishment
     */
    private void broadcastTempMuteMessage(Punishment mute) {
        String message = "§c" + mute.getTargetName() + " §7has been temporarily muted by §f" + 
                mute.getIssuerName() + " §7for §f" + mute.formatDuration() + " §7for: §f" + mute.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a warning message
     * @param warning Warning punishment
     */
    private void broadcastWarnMessage(Punishment warning) {
        String message = "§c" + warning.getTargetName() + " §7has been warned by §f" + 
                warning.getIssuerName() + " §7for: §f" + warning.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a temporary warning message
     * @param warning Warning punishment
     */
    private void broadcastTempWarnMessage(Punishment warning) {
        String message = "§c" + warning.getTargetName() + " §7has been temporarily warned by §f" + 
                warning.getIssuerName() + " §7for §f" + warning.formatDuration() + " §7for: §f" + warning.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a kick message
     * @param kick Kick punishment
     */
    private void broadcastKickMessage(Punishment kick) {
        String message = "§c" + kick.getTargetName() + " §7has been kicked by §f" + 
                kick.getIssuerName() + " §7for: §f" + kick.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a note message
     * @param note Note punishment
     */
    private void broadcastNoteMessage(Punishment note) {
        String message = "§7A note has been added to §f" + note.getTargetName() + 
                " §7by §f" + note.getIssuerName() + " §7with content: §f" + note.getReason();
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast an unban message
     * @param issuerName Issuer name
     * @param playerName Player name
     */
    private void broadcastUnbanMessage(String issuerName, String playerName) {
        String message = "§a" + playerName + " §7has been unbanned by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast an IP unban message
     * @param issuerName Issuer name
     * @param ip IP address
     */
    private void broadcastUnbanIPMessage(String issuerName, String ip) {
        String message = "§a" + ip + " §7has been unbanned by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast an unmute message
     * @param issuerName Issuer name
     * @param playerName Player name
     */
    private void broadcastUnmuteMessage(String issuerName, String playerName) {
        String message = "§a" + playerName + " §7has been unmuted by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast an unwarn message
     * @param issuerName Issuer name
     * @param playerName Player name
     * @param warnId Warning ID
     */
    private void broadcastUnwarnMessage(String issuerName, String playerName, int warnId) {
        // The ID shown is the same one the issuer passed to unwarnPlayer.
        String message = "§7Warning #" + warnId + " has been removed from §f" + playerName + 
                " §7by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a clear warnings message
     * @param issuerName Issuer name
     * @param playerName Player name
     * @param count Number of warnings cleared
     */
    private void broadcastClearWarningsMessage(String issuerName, String playerName, int count) {
        String message = "§7All warnings (" + count + ") have been cleared from §f" + playerName + 
                " §7by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a remove note message
     * @param issuerName Issuer name
     * @param playerName Player name
     * @param noteId Note ID
     */
    private void broadcastRemoveNoteMessage(String issuerName, String playerName, int noteId) {
        String message = "§7Note #" + noteId + " has been removed from §f" + playerName + 
                " §7by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a clear notes message
     * @param issuerName Issuer name
     * @param playerName Player name
     * @param count Number of notes cleared
     */
    private void broadcastClearNotesMessage(String issuerName, String playerName, int count) {
        String message = "§7All notes (" + count + ") have been cleared from §f" + playerName + 
                " §7by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Broadcast a change reason message
     * @param issuerName Issuer name
     * @param playerName Player name
     * @param id Punishment ID
     * @param newReason New reason
     */
    private void broadcastChangeReasonMessage(String issuerName, String playerName, int id, String newReason) {
        String message = "§7Punishment #" + id + " for §f" + playerName + " §7has had its reason changed to: §f" + 
                newReason + " §7by §f" + issuerName;
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Get the time utility
     * @return Time utility
     */
    public TimeUtil getTimeUtil() {
        return timeUtil;
    }
    
    /**
     * Get the layout utility
     * @return Layout utility
     */
    public LayoutUtil getLayoutUtil() {
        return layoutUtil;
    }
}
