/*
 * Holds one punishment's data and works out its expiry state and readable durations from the
 * stored times. The full constructor takes every field as given. The two shorter ones stamp the
 * issue time from the current clock and start at id 0, active and with an empty layout. The
 * temporary one then adds its duration to that same issue time. isExpired, formatDuration and
 * formatRemainingTime all treat an expiration time of zero or below as permanent, and the two
 * format methods share one formatter that breaks seconds into days, hours, minutes and seconds.
 */
package me.brateria.punish.model;

import java.util.UUID;

/**
 * One punishment record. Permanent punishments store an expiration time of -1; temporary ones the
 * epoch millisecond at which they end.
 */
public class Punishment {

    public enum Type {
        BAN, TEMP_BAN, IP_BAN, TEMP_IP_BAN, MUTE, TEMP_MUTE, WARN, TEMP_WARN, KICK, NOTE
    }

    /**
     * Not final: the shorter constructors leave it at 0 until setId replaces it.
     */
    private int id;
    private final Type type;
    private final UUID targetUUID;
    private final String targetName;
    private final String targetIP;
    private final UUID issuerUUID;
    private final String issuerName;
    private String reason;
    private final long issueTime;
    /**
     * Not final because the temporary constructor sets it after delegating, once issueTime is
     * known.
     */
    private long expirationTime;
    private boolean active;
    private String layoutUsed;

    /**
     * A raw IP ban has no player; its null target UUID is kept as the nil UUID, which matches no
     * player and is saved and loaded like any other.
     */
    public Punishment(int id, Type type, UUID targetUUID, String targetName, String targetIP, UUID issuerUUID,
                      String issuerName, String reason, long issueTime, long expirationTime, boolean active, String layoutUsed) {
        this.id = id;
        this.type = type;
        this.targetUUID = targetUUID != null ? targetUUID : new UUID(0, 0);
        this.targetName = targetName;
        this.targetIP = targetIP;
        this.issuerUUID = issuerUUID;
        this.issuerName = issuerName;
        this.reason = reason;
        this.issueTime = issueTime;
        this.expirationTime = expirationTime;
        this.active = active;
        this.layoutUsed = layoutUsed;
    }

    /** A permanent punishment issued now. */
    public Punishment(Type type, UUID targetUUID, String targetName, String targetIP, UUID issuerUUID,
                      String issuerName, String reason) {
        // The issue time is read from the clock once here, so a temporary punishment built on top
        // of this measures its end from the same instant.
        this(0, type, targetUUID, targetName, targetIP, issuerUUID, issuerName, reason, System.currentTimeMillis(), -1, true, "");
    }

    /** A temporary punishment issued now that ends duration milliseconds later. */
    public Punishment(Type type, UUID targetUUID, String targetName, String targetIP, UUID issuerUUID,
                      String issuerName, String reason, long duration) {
        this(type, targetUUID, targetName, targetIP, issuerUUID, issuerName, reason);
        // Uses the issueTime stamped by the delegated constructor, so formatDuration reports
        // exactly the duration: 5400000 ms gives "1h 30m".
        this.expirationTime = issueTime + duration;
    }

    public boolean isExpired() {
        // Zero or negative never expires, and the >= makes a punishment count as expired from its
        // exact end millisecond on; the active flag is not touched here.
        return expirationTime > 0 && System.currentTimeMillis() >= expirationTime;
    }

    /** The whole length, e.g. "1d 2h", or "Permanent". */
    public String formatDuration() {
        return expirationTime > 0 ? format(expirationTime - issueTime) : "Permanent";
    }

    /** The time left, e.g. "59m 58s", or "Permanent". */
    public String formatRemainingTime() {
        // Clamped at zero so a lapsed temporary punishment reads "0s" and not a negative count.
        return expirationTime > 0 ? format(Math.max(0, expirationTime - System.currentTimeMillis())) : "Permanent";
    }

    /**
     * Works from the largest unit down, skipping any unit that does not fit. For example, 93784000
     * ms is 93784 s, which gives 1d with 7384 left, then 2h with 184 left, then 3m and 4s, so "1d
     * 2h 3m 4s". 86460 s gives "1d 1m", and anything under one second gives "0s".
     */
    private static String format(long millis) {
        long seconds = millis / 1000;
        long[] sizes = {86400, 3600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            if (seconds >= sizes[i]) {
                text.append(seconds / sizes[i]).append(units[i]).append(' ');
                seconds %= sizes[i];
            }
        }
        return text.length() == 0 ? "0s" : text.toString().trim();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetIP() {
        return targetIP;
    }

    public UUID getIssuerUUID() {
        return issuerUUID;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getIssueTime() {
        return issueTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLayoutUsed() {
        return layoutUsed;
    }

    public void setLayoutUsed(String layoutUsed) {
        this.layoutUsed = layoutUsed;
    }
}
