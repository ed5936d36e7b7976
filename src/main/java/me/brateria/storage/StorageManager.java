/*
 * Chooses a storage backend from config and keeps an in-memory cache of player data in front of
 * it. Loads use the cache first and fill it only for players still online. Saves write only what
 * is cached, and removeFromCache saves before dropping the entry. shutdown starts a save for every
 * cached entry and then shuts the provider down.
 */
package me.brateria.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

import org.bukkit.entity.Player;

public class StorageManager {

  private final BrateRia plugin;
  private final Map<UUID, PlayerData> playerCache;
  private StorageProvider provider;

  public StorageManager(BrateRia plugin) {
    this.plugin = plugin;
    this.playerCache = new ConcurrentHashMap<>(); // Filled on the provider's thread, read on the server's
    initializeStorage();
  }

  private void initializeStorage() {
    // The type is upper-cased, so "mysql" works; any value other than MYSQL uses file storage. If
    // creating or initializing MySQL throws, file storage is tried instead; if that also fails,
    // the error is only logged and the file provider stays in place.
    String storageType = plugin.getConfig().getString("storage.type", "FILE").toUpperCase();
    try {
      switch (storageType) {
        case "MYSQL":
          // Привязываем провайдер MySQL
          provider = new MySQLStorageProvider(plugin);
          break;
        case "FILE":
        default:
          provider = new FileStorageProvider(plugin);
          break;
      }
      provider.initialize();
      plugin.getLogger().info("Storage initialized using " + provider.getClass().getSimpleName());
    } catch (Exception e) {
      plugin.getLogger()
          .log(Level.SEVERE, "Failed to initialize storage provider. Falling back to file storage.", e);
      provider = new FileStorageProvider(plugin);
      try {
        provider.initialize();
      } catch (Exception ex) {
        plugin.getLogger().log(Level.SEVERE, "Failed to initialize fallback storage provider.", ex);
      }
    }
  }

  public CompletableFuture<PlayerData> loadPlayerData(Player player) {
    UUID uuid = player.getUniqueId();

    // A cache hit returns the cached object itself without touching storage.
    if (playerCache.containsKey(uuid)) {
      return CompletableFuture.completedFuture(playerCache.get(uuid));
    }

    return provider.loadPlayerData(uuid).thenApply(data -> {
      // A player with no stored record gets a new PlayerData. The cache is filled when the async
      // load completes, unless the player has left by then.
      PlayerData playerData = data != null ? data : new PlayerData(uuid);
      // The stored name is refreshed from the live player on each storage load.
      playerData.setPlayerName(player.getName());
      if (player.isOnline()) {
        playerCache.put(uuid, playerData);
      }
      return playerData;
    });
  }

  public void savePlayerData(UUID uuid) {
    // Players not in the cache are not saved; the call returns silently.
    if (!playerCache.containsKey(uuid)) {
      return;
    }
    PlayerData data = playerCache.get(uuid);
    provider.savePlayerData(data).exceptionally(ex -> {
      plugin.getLogger().log(Level.SEVERE, "Failed to save player data for " + uuid, ex);
      return null;
    });
  }

  public void saveAllPlayerData() {
    for (UUID uuid : playerCache.keySet()) {
      savePlayerData(uuid);
    }
  }

  public void removeFromCache(UUID uuid) {
    // The save receives the PlayerData object before the entry is removed, so the asynchronous
    // write still has its data.
    savePlayerData(uuid);
    playerCache.remove(uuid);
  }

  public PlayerData getPlayerData(UUID uuid) {
    return playerCache.get(uuid);
  }

  public void shutdown() {
    // The provider's shutdown lets the saves started here finish.
    saveAllPlayerData();
    provider.shutdown();
  }
}
