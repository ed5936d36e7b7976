/*
 * Persists PlayerData as JSON through Gson. initialize resolves and creates the directory and must
 * run before any load or save, since both build file paths from it. Read and write I/O errors and
 * malformed JSON are logged rather than passed on; a load then yields null, the same as when no
 * file exists. Because tasks share one thread, they run in the order submitted, so a load queued
 * after a save reads what that save wrote.
 */
package me.brateria.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

/**
 * Stores one pretty-printed JSON file per player, named by UUID, in the configured directory under
 * the plugin data folder. Loads and saves run on one background thread, which shutdown lets finish.
 */
public class FileStorageProvider implements StorageProvider {

  private final BrateRia plugin;
  private final Gson gson;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private File storageDirectory;

  public FileStorageProvider(BrateRia plugin) {
    this.plugin = plugin;
    this.gson = new GsonBuilder().setPrettyPrinting().create();
  }

  @Override
  public void initialize() throws Exception {
    // The path comes from storage.file.directory, default "storage", relative to the plugin data
    // folder. A failed mkdirs aborts initialization with an IOException.
    String directoryPath = plugin.getConfig().getString("storage.file.directory", "storage");
    this.storageDirectory = new File(plugin.getDataFolder(), directoryPath);
    if (!storageDirectory.exists()) {
      if (!storageDirectory.mkdirs()) {
        throw new IOException("Failed to create storage directory: " + storageDirectory.getAbsolutePath());
      }
    }
    plugin.getLogger().info("File storage initialized at: " + storageDirectory.getAbsolutePath());
  }

  @Override
  public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
    return CompletableFuture.supplyAsync(() -> {
      File playerFile = new File(storageDirectory, uuid.toString() + ".json");
      if (!playerFile.exists()) {
        return null;
      }
      try {
        String json = Files.readString(playerFile.toPath());
        PlayerData data = gson.fromJson(json, PlayerData.class);

        // Gson gives null for an empty file, which is treated like a missing record.
        if (data == null) {
          return null;
        }

        // A file whose stored UUID differs from its file name is rejected and logged.
        if (!data.getUuid().equals(uuid)) {
          plugin.getLogger().warning("UUID mismatch in player data file: " + playerFile.getName());
          return null;
        }

        return data;
      } catch (IOException | JsonSyntaxException e) {
        plugin.getLogger().log(Level.WARNING, "Failed to load player data for " + uuid, e);
        return null;
      }
    }, executor);
  }

  @Override
  public CompletableFuture<Void> savePlayerData(PlayerData data) {
    return CompletableFuture.runAsync(() -> {
      if (data == null) {
        return;
      }
      File playerFile = new File(storageDirectory, data.getUuid().toString() + ".json");
      try {
        String json = gson.toJson(data);
        // CREATE with TRUNCATE_EXISTING writes a new file or fully replaces the old one, so no
        // stale tail of a longer earlier JSON remains.
        Files.writeString(playerFile.toPath(), json, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      } catch (IOException e) {
        plugin.getLogger().log(Level.WARNING, "Failed to save player data for " + data.getUuid(), e);
      }
    }, executor);
  }

  @Override
  public void shutdown() {
    executor.shutdown();
    try {
      // Waits up to 10 seconds for queued saves; after that it returns anyway, and unfinished
      // tasks are not waited for.
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      plugin.getLogger().log(Level.WARNING, "Interrupted while saving player data", e);
    }
  }

  private File getPlayerFile(UUID uuid) {
    return new File(storageDirectory, uuid.toString() + ".json");
  }
}
