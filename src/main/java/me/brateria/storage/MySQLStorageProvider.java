package me.brateria.storage;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.brateria.BrateRia;
import me.brateria.storage.model.PlayerData;

/**
 * Stores each player's data as one JSON row, keyed by UUID, in a MySQL or MariaDB table. The
 * connection settings come from storage.mysql in config.yml. All queries run on one background
 * thread, which shutdown lets finish before the connection closes.
 */
public class MySQLStorageProvider implements StorageProvider {

  private final BrateRia plugin;
  private final Gson gson = new Gson();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Connection connection;

  public MySQLStorageProvider(BrateRia plugin) {
    this.plugin = plugin;
  }

  @Override
  public void initialize() throws Exception {
    String url = "jdbc:mariadb://" + plugin.getConfig().getString("storage.mysql.host", "127.0.0.1") + ":"
        + plugin.getConfig().getInt("storage.mysql.port", 3306) + "/"
        + plugin.getConfig().getString("storage.mysql.database", "brateria");
    // The driver is shaded into the plug-in jar, where DriverManager does not look for drivers itself.
    Class.forName("org.mariadb.jdbc.Driver");
    connection = DriverManager.getConnection(url, plugin.getConfig().getString("storage.mysql.username", "brateria"),
        plugin.getConfig().getString("storage.mysql.password", ""));
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS brateria_players (uuid CHAR(36) PRIMARY KEY, data TEXT NOT NULL)");
    }
    plugin.getLogger().info("MySQL storage initialized at: " + url);
  }

  @Override
  public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
    // No row and a failed query both complete with null, as FileStorageProvider does.
    return CompletableFuture.supplyAsync(() -> {
      try (PreparedStatement statement = connection.prepareStatement("SELECT data FROM brateria_players WHERE uuid = ?")) {
        statement.setString(1, uuid.toString());
        try (ResultSet result = statement.executeQuery()) {
          return result.next() ? gson.fromJson(result.getString("data"), PlayerData.class) : null;
        }
      } catch (SQLException e) {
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
      try (PreparedStatement statement = connection.prepareStatement(
          "INSERT INTO brateria_players (uuid, data) VALUES (?, ?) ON DUPLICATE KEY UPDATE data = VALUES(data)")) {
        statement.setString(1, data.getUuid().toString());
        statement.setString(2, gson.toJson(data));
        statement.executeUpdate();
      } catch (SQLException e) {
        plugin.getLogger().log(Level.WARNING, "Failed to save player data for " + data.getUuid(), e);
      }
    }, executor);
  }

  @Override
  public void shutdown() {
    executor.shutdown();
    try {
      executor.awaitTermination(10, TimeUnit.SECONDS);
      if (connection != null) {
        connection.close();
      }
    } catch (InterruptedException | SQLException e) {
      plugin.getLogger().log(Level.WARNING, "Failed to close the MySQL connection", e);
    }
  }
}
