/*
 * Restricts which commands players see and can run, driven by disabled_commands.yml. loadConfig
 * reads the mode, error message, command list and colon setting, and normalizes every listed
 * command to a lowercase "/name" form. onCommandSend strips commands from the list sent to the
 * client, while onCommandPreprocess cancels blocked commands as they are typed. The add, remove
 * and setter methods change the in-memory state, then write the whole configuration back to the
 * same file. Players holding the bypass permission skip both handlers.
 */
package me.brateria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandBlockUtil implements Listener {
    
    private final BrateRia plugin;
    private FileConfiguration config;
    /**
     * Holds "BLACKLIST", "WHITELIST" or "HIDE" when set through setMode; a value read from the
     * file is only uppercased, and any other string makes both handlers block nothing.
     */
    private String mode;
    private Component errorMessage;
    private List<String> commands;
    private boolean hideColonCommands;
    private String bypassPermission;
    
    public CommandBlockUtil(BrateRia plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    /**
     * Overwrites all in-memory settings from the file, so an earlier change whose save failed is
     * lost on reload.
     */
    public void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "disabled_commands.yml");
        if (!configFile.exists()) {
            plugin.saveResource("disabled_commands.yml", false);
        }
        
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Load configuration settings
        mode = config.getString("Mode", "BLACKLIST").toUpperCase();
        String messageText = config.getString("Message", "<red>You do not have access to that command.");
        
        // An empty Message leaves errorMessage null, so blocked commands are cancelled silently.
        if (messageText != null && !messageText.isEmpty()) {
            errorMessage = plugin.getMiniMessage().deserialize(messageText);
        } else {
            errorMessage = null;
        }
        
        commands = config.getStringList("Commands");
        hideColonCommands = config.getBoolean("HideColonCommands", false);
        bypassPermission = config.getString("BypassPermission", "brateria.commands.bypass");
        
        // Normalize command list
        List<String> normalizedCommands = new ArrayList<>();
        // For example "Spawn" becomes "/spawn" and "/Op" becomes "/op", matching the form the
        // handlers build for comparison.
        for (String command : commands) {
            if (!command.startsWith("/")) {
                normalizedCommands.add("/" + command.toLowerCase());
            } else {
                normalizedCommands.add(command.toLowerCase());
            }
        }
        commands = normalizedCommands;
        
        plugin.getLogger().info("Loaded command blocker in " + mode + " mode with " + commands.size() + " commands");
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();
        
        // Check for bypass permission
        if (player.hasPermission(bypassPermission)) {
            return;
        }
        
        List<String> commandsToRemove = new ArrayList<>();
        
        // HIDE hides listed commands here the same way as BLACKLIST, but does not block running
        // them in onCommandPreprocess.
        if (mode.equals("BLACKLIST") || mode.equals("HIDE")) {
            for (String command : event.getCommands()) {
                // The client receives command names without the slash, so the slash is added
                // before checking the normalized list.
                String fullCommand = "/" + command.toLowerCase();
                
                if (commands.contains(fullCommand)) {
                    commandsToRemove.add(command);
                } else if (hideColonCommands && command.contains(":")) {
                    commandsToRemove.add(command);
                }
            }
        } else if (mode.equals("WHITELIST")) {
            for (String command : event.getCommands()) {
                String fullCommand = "/" + command.toLowerCase();
                if (!commands.contains(fullCommand)) {
                    commandsToRemove.add(command);
                }
            }
        }
        
        // Removal waits until after the loop because removing from the collection while iterating
        // it could throw ConcurrentModificationException.
        event.getCommands().removeAll(commandsToRemove);
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Respects cancellation by handlers that ran earlier.
        if (event.isCancelled()) return;
        
        Player player = event.getPlayer();
        String message = event.getMessage().toLowerCase();
        
        // Check for bypass permission
        if (player.hasPermission(bypassPermission)) {
            return;
        }
        
        // Trim command to get just the command name
        String[] parts = message.split(" ", 2);
        String command = parts[0].toLowerCase();
        
        boolean shouldBlock = false;
        
        // HIDE falls through both branches, leaving shouldBlock false.
        if (mode.equals("BLACKLIST")) {
            if (commands.contains(command)) {
                shouldBlock = true;
            } else if (hideColonCommands && command.contains(":")) {
                shouldBlock = true;
            }
        } else if (mode.equals("WHITELIST")) {
            if (!commands.contains(command)) {
                shouldBlock = true;
            }
        }
        
        if (shouldBlock) {
            event.setCancelled(true);
            if (errorMessage != null) {
                player.sendMessage(errorMessage);
            }
            
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().log(Level.INFO, "Blocked command '" + command + "' from player " + player.getName());
            }
        }
    }
    
    public void reloadConfig() {
        loadConfig();
    }
    
    /**
     * Applies the same normalization as loadConfig so the entry matches the handlers' comparisons;
     * duplicates are ignored, and a failed save is only logged while the in-memory change stays
     * active.
     */
    public void addCommand(String command) {
        if (!command.startsWith("/")) {
            command = "/" + command;
        }
        command = command.toLowerCase();
        
        if (!commands.contains(command)) {
            commands.add(command);
            config.set("Commands", commands);
            try {
                config.save(new File(plugin.getDataFolder(), "disabled_commands.yml"));
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save disabled_commands.yml", e);
            }
        }
    }
    
    public void removeCommand(String command) {
        if (!command.startsWith("/")) {
            command = "/" + command;
        }
        command = command.toLowerCase();
        
        // Nothing is written when the command is not listed.
        if (commands.contains(command)) {
            commands.remove(command);
            config.set("Commands", commands);
            try {
                config.save(new File(plugin.getDataFolder(), "disabled_commands.yml"));
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save disabled_commands.yml", e);
            }
        }
    }
    
    /**
     * Values other than the three modes are silently ignored and the current mode is kept.
     */
    public void setMode(String newMode) {
        if (newMode.equalsIgnoreCase("BLACKLIST") || 
            newMode.equalsIgnoreCase("WHITELIST") || 
            newMode.equalsIgnoreCase("HIDE")) {
            
            mode = newMode.toUpperCase();
            config.set("Mode", mode);
            try {
                config.save(new File(plugin.getDataFolder(), "disabled_commands.yml"));
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save disabled_commands.yml", e);
            }
        }
    }
    
    /**
     * Takes effect at once for both handlers and is persisted to the file.
     */
    public void setHideColonCommands(boolean hide) {
        this.hideColonCommands = hide;
        config.set("HideColonCommands", hide);
        try {
            config.save(new File(plugin.getDataFolder(), "disabled_commands.yml"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save disabled_commands.yml", e);
        }
    }
    
    public String getMode() {
        return mode;
    }
    
    /**
     * Returns a copy so callers cannot alter the live list.
     */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }
    
    public boolean isHideColonCommands() {
        return hideColonCommands;
    }
}
