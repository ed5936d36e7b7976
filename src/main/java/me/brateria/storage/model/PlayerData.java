package me.brateria.storage.model;

import java.util.UUID;

/**
 * One player's stored settings. Gson writes and reads the fields directly; its use of the no-arg
 * constructor keeps the defaults below for keys a stored file lacks.
 */
public class PlayerData {

  private UUID uuid;
  private String playerName;
  private String chatStyle = "default";
  private String playerTag = "";
  private boolean mentionSoundEnabled = true;
  private long lastLogin;
  /** Epoch milliseconds of the last quit, 0 for never. */
  private long lastLogout;

  private PlayerData() {
  }

  public PlayerData(UUID uuid) {
    this.uuid = uuid;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setPlayerName(String playerName) {
    this.playerName = playerName;
  }

  public String getChatStyle() {
    return chatStyle;
  }

  public void setChatStyle(String chatStyle) {
    this.chatStyle = chatStyle;
  }

  public String getPlayerTag() {
    return playerTag;
  }

  public void setPlayerTag(String playerTag) {
    this.playerTag = playerTag;
  }

  public boolean isMentionSoundEnabled() {
    return mentionSoundEnabled;
  }

  public void setMentionSoundEnabled(boolean mentionSoundEnabled) {
    this.mentionSoundEnabled = mentionSoundEnabled;
  }

  public void updateLoginTimestamp() {
    lastLogin = System.currentTimeMillis();
  }

  public void updateLogoutTimestamp() {
    lastLogout = System.currentTimeMillis();
  }

  public long getLastLogout() {
    return lastLogout;
  }
}
