/*
 * Contract for player data backends: initialize first, then asynchronous loads and saves by UUID,
 * and shutdown last.
 */
package me.brateria.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.brateria.storage.model.PlayerData;

public interface StorageProvider {

  void initialize() throws Exception;

  CompletableFuture<PlayerData> loadPlayerData(UUID uuid);

  CompletableFuture<Void> savePlayerData(PlayerData data);

  void shutdown();
}
