/*
 * Turns punishment commands into calls on a PunishmentManager and answers tab completion for the
 * same commands. onCommand removes an optional leading -s flag and dispatches on the registered
 * command name to one handler per command. Each handler checks its own permission node and the
 * argument count, joins any trailing words into a reason, and calls the manager; it reports a null
 * or false result as failure and reports success only for silent issues. The list commands fetch
 * punishments from the manager, sort them newest first and page them. onTabComplete strips the
 * flag the same way and suggests player names, durations and prefixed layout keys by argument
 * position.
 */
package me.brateria.punish.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.brateria.punish.PunishmentManager;
import me.brateria.punish.model.Punishment;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as both executor and tab completer, so both paths key on the same registered
 * command names and share one manager. The class keeps no per-sender or per-call state between
 * invocations.
 */
public class PunishmentCommandHandler implements CommandExecutor, TabCompleter {
    
    /**
     * Set once in the constructor and never reassigned. Every lookup, issue, removal, reason edit
     * and layout query below goes through this reference.
     */
    private final PunishmentManager punishmentManager;
    
    public PunishmentCommandHandler(PunishmentManager punishmentManager) {
        this.punishmentManager = punishmentManager;
    }
    
    /**
     * Returns false only for a command name the switch does not know, which makes Bukkit print
     * that command's usage. Every known name returns true, even on permission, usage or manager
     * failures, because each handler sends its own message.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                             @NotNull String label, @NotNull String[] args) {
        
        // Dispatch uses the registered command name, not the label the player typed. A short form
        // such as tban therefore reaches its case only when it is registered under that name
        // itself. Lowercasing makes the match independent of case.
        String cmd = command.getName().toLowerCase();
        boolean silent = false;

        // The silent flag is recognised only as the very first argument, in any case; anywhere
        // else it is an ordinary word, so /ban Steve -s makes -s the reason. Example: /ban -s
        // Steve griefing becomes args [Steve, griefing] with silent true, so each handler reads
        // its target at index 0 with or without the flag.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s")) {
            silent = true;
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        
        // The removal, editing and listing commands take no silent parameter, so a leading -s is
        // stripped and then ignored; /unban -s Steve acts exactly like /unban Steve.
        switch (cmd) {
            case "ban":
                return handleBanCommand(sender, args, silent);
            case "tempban":
            case "tban":
                return handleTempBanCommand(sender, args, silent);
            case "banip":
                return handleBanIPCommand(sender, args, silent);
            case "tempipban":
            case "tipban":
                return handleTempIPBanCommand(sender, args, silent);
            case "mute":
                return handleMuteCommand(sender, args, silent);
            case "tempmute":
                return handleTempMuteCommand(sender, args, silent);
            case "warn":
                return handleWarnCommand(sender, args, silent);
            case "tempwarn":
            case "twarn":
                return handleTempWarnCommand(sender, args, silent);
            case "kick":
                return handleKickCommand(sender, args, silent);
            case "note":
                return handleNoteCommand(sender, args, silent);
            case "unban":
                return handleUnbanCommand(sender, args);
            case "unbanip":
                return handleUnbanIPCommand(sender, args);
            case "unmute":
                return handleUnmuteCommand(sender, args);
            case "unwarn":
                return handleUnwarnCommand(sender, args);
            case "unnote":
                return handleUnnoteCommand(sender, args);
            case "change-reason":
                return handleChangeReasonCommand(sender, args);
            case "banlist":
                return handleBanlistCommand(sender, args);
            case "history":
                return handleHistoryCommand(sender, args);
            case "check":
                return handleCheckCommand(sender, args);
            case "warns":
            case "viewwarns":
                return handleViewWarnsCommand(sender, args);
            case "notes":
            case "viewnotes":
                return handleViewNotesCommand(sender, args);
            default:
                return false;
        }
    }
    
    // ==================== BAN COMMANDS ====================
    
    private boolean handleBanCommand(CommandSender sender, String[] args, boolean silent) {
        // Permission is checked before the argument count, so a sender without the node gets the
        // permission message and never sees the usage text. Each command has its own node under
        // brateria.punish.
        if (!sender.hasPermission("brateria.punish.ban")) {
            sender.sendMessage("§cYou don't have permission to ban players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /ban [-s] [player] <reason | @layout>");
            return true;
        }
        
        String targetName = args[0];
        // Every word after the target is rejoined with single spaces into one reason string; /ban
        // Steve x-ray client gives target Steve and reason "x-ray client". With nothing after the
        // target, the fixed default text is sent instead. An @layout token is passed on exactly as
        // typed; this handler does not expand it.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        
        // A null return is the only failure signal from the manager. The handler therefore cannot
        // tell which of the causes listed in its message actually applied.
        Punishment ban = punishmentManager.banPlayer(sender, targetName, reason, silent);
        
        // On a non-silent success this handler sends the issuer nothing itself; only silent issues
        // get a confirmation here. The confirmation reads the reason from the returned punishment
        // rather than echoing the typed words.
        if (ban == null) {
            sender.sendMessage("§cFailed to ban player. They may already be banned or not exist.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aBanned " + targetName + " for: " + ban.getReason());
        }
        
        return true;
    }
    
    /**
     * Same flow as the permanent ban with one extra positional argument. The duration is always
     * args[1], so a reason can only begin at index 2.
     */
    private boolean handleTempBanCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.tempban")) {
            sender.sendMessage("§cYou don't have permission to temporarily ban players.");
            return true;
        }
        
        // Target and duration are both required, while the reason stays optional. /tempban Steve
        // 7d Hacking gives target Steve, duration "7d" and reason "Hacking"; /tempban Steve 7d
        // gives the default reason.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /tempban [-s] [player] [Xmo|Xd|Xh|Xm|Xs|#timelayout] <reason | @layout>");
            sender.sendMessage("§cExample: /tempban player 7d Hacking");
            sender.sendMessage("§cExample with layout: /tempban player #hacking @cheating");
            return true;
        }
        
        String targetName = args[0];
        // The duration token, whether a unit form like 7d or a #name layout, is passed on
        // unparsed. A bad format only shows up as the same null result as any other failure.
        String duration = args[1];
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
        
        Punishment ban = punishmentManager.tempBanPlayer(sender, targetName, duration, reason, silent);
        
        if (ban == null) {
            sender.sendMessage("§cFailed to ban player. They may already be banned, not exist, or the duration format is invalid.");
        } else if (silent) {
            // formatDuration on the returned punishment renders the length the manager recorded,
            // not the raw duration token.
            sender.sendMessage("§7(Silent) §aTemporarily banned " + targetName + " for " + ban.formatDuration() + " for: " + ban.getReason());
        }
        
        return true;
    }
    
    /**
     * Mirrors the player ban but issues an IP ban. The first argument may be a player name or an
     * address and is passed on unchanged for the manager to resolve.
     */
    private boolean handleBanIPCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.banip")) {
            sender.sendMessage("§cYou don't have permission to IP ban players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /banip [-s] [player/ip] <reason | @layout>");
            return true;
        }
        
        String target = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        
        Punishment ban = punishmentManager.banIP(sender, target, reason, silent);
        
        if (ban == null) {
            sender.sendMessage("§cFailed to IP ban target. They may already be banned, not exist, or no IP found.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aIP banned " + target + " for: " + ban.getReason());
        }
        
        return true;
    }
    
    /**
     * Uses the temporary-command argument layout (target, duration, optional reason) with the IP
     * target of /banip. The failure message groups format errors with lookup failures because both
     * come back as null.
     */
    private boolean handleTempIPBanCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.tempipban")) {
            sender.sendMessage("§cYou don't have permission to temporarily IP ban players.");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /tempipban [-s] [player/ip] [Xmo|Xd|Xh|Xm|Xs|#timelayout] <reason | @layout>");
            sender.sendMessage("§cExample: /tempipban player 7d Hacking");
            sender.sendMessage("§cExample with layout: /tempipban player #hacking @cheating");
            return true;
        }
        
        String target = args[0];
        String duration = args[1];
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
        
        Punishment ban = punishmentManager.tempBanIP(sender, target, duration, reason, silent);
        
        if (ban == null) {
            sender.sendMessage("§cFailed to IP ban target. They may already be banned, not exist, no IP found, or the duration format is invalid.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aTemporarily IP banned " + target + " for " + ban.formatDuration() + " for: " + ban.getReason());
        }
        
        return true;
    }
    
    // ==================== MUTE COMMANDS ====================
    
    private boolean handleMuteCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.mute")) {
            sender.sendMessage("§cYou don't have permission to mute players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mute [-s] [player] <reason | @layout>");
            return true;
        }
        
        String targetName = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        
        Punishment mute = punishmentManager.mutePlayer(sender, targetName, reason, silent);
        
        if (mute == null) {
            sender.sendMessage("§cFailed to mute player. They may already be muted or not exist.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aMuted " + targetName + " for: " + mute.getReason());
        }
        
        return true;
    }
    
    /**
     * Argument handling is identical to tempban: a fixed duration slot at index 1, the reason from
     * index 2, and the manager decides whether the duration is valid.
     */
    private boolean handleTempMuteCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.tempmute")) {
            sender.sendMessage("§cYou don't have permission to temporarily mute players.");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /tempmute [-s] [player] [Xmo|Xd|Xh|Xm|Xs|#timelayout] <reason | @layout>");
            sender.sendMessage("§cExample: /tempmute player 7d Spamming");
            sender.sendMessage("§cExample with layout: /tempmute player #spam @spamming");
            return true;
        }
        
        String targetName = args[0];
        String duration = args[1];
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
        
        Punishment mute = punishmentManager.tempMutePlayer(sender, targetName, duration, reason, silent);
        
        if (mute == null) {
            sender.sendMessage("§cFailed to mute player. They may already be muted, not exist, or the duration format is invalid.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aTemporarily muted " + targetName + " for " + mute.formatDuration() + " for: " + mute.getReason());
        }
        
        return true;
    }
    
    // ==================== WARN COMMANDS ====================
    
    private boolean handleWarnCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.warn")) {
            sender.sendMessage("§cYou don't have permission to warn players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /warn [-s] [player] <reason | @layout>");
            return true;
        }
        
        String targetName = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        
        // The handler does not look for an existing warning, so each /warn call reaches the
        // manager; the failure message accordingly mentions only a missing player.
        Punishment warning = punishmentManager.warnPlayer(sender, targetName, reason, silent);
        
        if (warning == null) {
            sender.sendMessage("§cFailed to warn player. They may not exist.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aWarned " + targetName + " for: " + warning.getReason());
        }
        
        return true;
    }
    
    /**
     * Same positional layout as the other timed commands. The echo on a silent success shows the
     * recorded duration and the stored reason.
     */
    private boolean handleTempWarnCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.tempwarn")) {
            sender.sendMessage("§cYou don't have permission to temporarily warn players.");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /tempwarn [-s] [player] [Xmo|Xd|Xh|Xm|Xs|#timelayout] <reason | @layout>");
            sender.sendMessage("§cExample: /tempwarn player 3d Bad behavior");
            sender.sendMessage("§cExample with layout: /tempwarn player #behavior @rude");
            return true;
        }
        
        String targetName = args[0];
        String duration = args[1];
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
        
        Punishment warning = punishmentManager.tempWarnPlayer(sender, targetName, duration, reason, silent);
        
        if (warning == null) {
            sender.sendMessage("§cFailed to warn player. They may not exist or the duration format is invalid.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aTemporarily warned " + targetName + " for " + warning.formatDuration() + " for: " + warning.getReason());
        }
        
        return true;
    }
    
    // ==================== KICK COMMAND ====================
    
    private boolean handleKickCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.kick")) {
            sender.sendMessage("§cYou don't have permission to kick players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /kick [-s] [player] <reason | @layout>");
            return true;
        }
        
        String targetName = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        
        // The handler does no online check of its own. A null result from the manager is what gets
        // reported as the player not being online.
        Punishment kick = punishmentManager.kickPlayer(sender, targetName, reason, silent);
        
        if (kick == null) {
            sender.sendMessage("§cFailed to kick player. They may not be online.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aKicked " + targetName + " for: " + kick.getReason());
        }
        
        return true;
    }
    
    // ==================== NOTE COMMAND ====================
    
    private boolean handleNoteCommand(CommandSender sender, String[] args, boolean silent) {
        if (!sender.hasPermission("brateria.punish.note")) {
            sender.sendMessage("§cYou don't have permission to add notes about players.");
            return true;
        }
        
        // Unlike /ban, a note needs at least one word after the target because there is no default
        // text; /note Steve on its own prints the usage.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /note [-s] [player] <note content | @layout>");
            return true;
        }
        
        String targetName = args[0];
        // The whole remainder becomes the note body and travels through the same reason parameter
        // as a ban reason. That is why the silent echo reads it back with getReason.
        String noteContent = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        Punishment note = punishmentManager.addNote(sender, targetName, noteContent, silent);
        
        if (note == null) {
            sender.sendMessage("§cFailed to add note about player. They may not exist.");
        } else if (silent) {
            sender.sendMessage("§7(Silent) §aAdded note about " + targetName + ": " + note.getReason());
        }
        
        return true;
    }
    
    // ==================== UNBAN COMMANDS ====================
    
    private boolean handleUnbanCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.unban")) {
            sender.sendMessage("§cYou don't have permission to unban players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unban [player]");
            return true;
        }
        
        String targetName = args[0];
        // Removal calls return a plain boolean. Only the false case is reported here; on success
        // this handler prints nothing itself.
        boolean success = punishmentManager.unbanPlayer(sender, targetName);
        
        if (!success) {
            sender.sendMessage("§cFailed to unban player. They may not be banned or not exist.");
        }
        
        return true;
    }
    
    private boolean handleUnbanIPCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.unbanip")) {
            sender.sendMessage("§cYou don't have permission to unban IPs.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unbanip [ip/player]");
            return true;
        }
        
        String target = args[0];
        // The target may be an address or a player name. The manager decides which it is; this
        // handler does not inspect the string.
        boolean success = punishmentManager.unbanIP(sender, target);
        
        if (!success) {
            sender.sendMessage("§cFailed to unban IP. It may not be banned or not exist.");
        }
        
        return true;
    }
    
    // ==================== UNMUTE COMMAND ====================
    
    private boolean handleUnmuteCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.unmute")) {
            sender.sendMessage("§cYou don't have permission to unmute players.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unmute [player]");
            return true;
        }
        
        String targetName = args[0];
        boolean success = punishmentManager.unmutePlayer(sender, targetName);
        
        if (!success) {
            sender.sendMessage("§cFailed to unmute player. They may not be muted or not exist.");
        }
        
        return true;
    }
    
    // ==================== UNWARN COMMAND ====================
    
    private boolean handleUnwarnCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.unwarn")) {
            sender.sendMessage("§cYou don't have permission to remove warnings.");
            return true;
        }
        
        // The first word picks one of two forms. The literal clear, in any case, removes all of
        // one player's warnings; any other word must be a numeric warning ID. clear is tested
        // first, so it never reaches Integer.parseInt.
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unwarn [id] or /unwarn clear [player]");
            return true;
        }
        
        // Check if we're clearing all warnings
        if (args[0].equalsIgnoreCase("clear")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /unwarn clear [player]");
                return true;
            }
            
            String targetName = args[1];
            // The returned count doubles as the result. Zero is reported as nothing to clear; a
            // positive number is echoed, for example "Cleared 3 warnings from Steve".
            int count = punishmentManager.clearWarnings(sender, targetName);
            
            if (count == 0) {
                sender.sendMessage("§cPlayer has no active warnings to clear.");
            } else {
                sender.sendMessage("§aCleared " + count + " warnings from " + targetName);
            }
            
            return true;
        }
        
        // Otherwise, remove a specific warning
        try {
            // Parsing accepts any int, including zero and negatives, and leaves range checks to
            // the manager. A non-numeric word such as abc, or a number beyond int range, lands in
            // the catch and prints the invalid-ID hint.
            int warnId = Integer.parseInt(args[0]);
            boolean success = punishmentManager.unwarnPlayer(sender, warnId);
            
            if (!success) {
                sender.sendMessage("§cFailed to remove warning. ID may be invalid or warning may not be active.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid warning ID. Use a number or 'clear [player]' to remove all warnings.");
        }
        
        return true;
    }
    
    // ==================== UNNOTE COMMAND ====================
    
    private boolean handleUnnoteCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.unnote")) {
            sender.sendMessage("§cYou don't have permission to remove notes.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unnote [id] or /unnote clear [player]");
            return true;
        }
        
        // Check if we're clearing all notes
        if (args[0].equalsIgnoreCase("clear")) {
            // Same two-form layout as /unwarn, with clear checked before any parsing. The player
            // name is the second argument.
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /unnote clear [player]");
                return true;
            }
            
            String targetName = args[1];
            // As with warnings, a count of zero is reported as having nothing to clear.
            int count = punishmentManager.clearNotes(sender, targetName);
            
            if (count == 0) {
                sender.sendMessage("§cPlayer has no notes to clear.");
            } else {
                sender.sendMessage("§aCleared " + count + " notes about " + targetName);
            }
            
            return true;
        }
        
        // Otherwise, remove a specific note
        try {
            // Any word other than clear must parse as a note ID. Non-numbers fall to the catch
            // below instead of reaching the manager.
            int noteId = Integer.parseInt(args[0]);
            boolean success = punishmentManager.removeNote(sender, noteId);
            
            if (!success) {
                sender.sendMessage("§cFailed to remove note. ID may be invalid or note may not exist.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid note ID. Use a number or 'clear [player]' to remove all notes.");
        }
        
        return true;
    }
    
    // ==================== CHANGE REASON COMMAND ====================
    
    private boolean handleChangeReasonCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.change-reason")) {
            sender.sendMessage("§cYou don't have permission to change punishment reasons.");
            return true;
        }
        
        // Two forms share this command. [id] [reason...] needs at least two arguments, while
        // [ban|mute] [player] [reason...] needs three, which is checked separately below. Any
        // first word other than ban or mute is treated as an ID.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /change-reason [id] [new reason] or /change-reason [ban/mute] [player] [new reason]");
            return true;
        }
        
        // Check if we're changing by ID or by type/player
        if (args[0].equalsIgnoreCase("ban") || args[0].equalsIgnoreCase("mute")) {
            // Changing by type/player
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /change-reason [ban/mute] [player] [new reason]");
                return true;
            }
            
            // Lowercased so that /change-reason BAN Steve text still reaches the ban branch below.
            // The same word appears in the not-found message.
            String type = args[0].toLowerCase();
            String playerName = args[1];
            String newReason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            
            Punishment punishment = null;
            
            if (type.equals("ban")) {
                // The active ban or mute is looked up by the UUID Bukkit reports for the typed
                // name, not by any stored target name.
                punishment = punishmentManager.getActiveBan(Bukkit.getOfflinePlayer(playerName).getUniqueId());
            } else if (type.equals("mute")) {
                punishment = punishmentManager.getActiveMute(Bukkit.getOfflinePlayer(playerName).getUniqueId());
            }
            
            // This form can only edit an active ban or mute. A finished punishment, or any other
            // type, has to be addressed by its ID.
            if (punishment == null) {
                sender.sendMessage("§cCould not find an active " + type + " for player " + playerName);
                return true;
            }
            
            // Both forms end in the same changeReason call; this form just resolves the ID first.
            // Example: /change-reason mute Steve spam links finds Steve's active mute, say #12,
            // and then behaves like /change-reason 12 spam links.
            boolean success = punishmentManager.changeReason(sender, punishment.getId(), newReason);
            
            if (!success) {
                sender.sendMessage("§cFailed to change reason for punishment.");
            }
        } else {
            // Changing by ID
            try {
                // Example: /change-reason 42 Using an x-ray client parses 42 and joins the
                // remaining words into the new reason. A first word such as warn fails to parse
                // and gets the invalid-ID message.
                int id = Integer.parseInt(args[0]);
                String newReason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                
                boolean success = punishmentManager.changeReason(sender, id, newReason);
                
                if (!success) {
                    sender.sendMessage("§cFailed to change reason. Punishment ID may be invalid.");
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid punishment ID. Use a number or '[ban/mute] [player] [new reason]'.");
            }
        }
        
        return true;
    }
    
    // ==================== BANLIST COMMAND ====================
    
    private boolean handleBanlistCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.banlist")) {
            sender.sendMessage("§cYou don't have permission to view the ban list.");
            return true;
        }
        
        // A non-numeric page silently falls back to 1. A numeric but out-of-range page is rejected
        // further down, once the total page count is known.
        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                // Invalid page number, use default
            }
        }
        
        int entriesPerPage = 10;
        // Computed before validation but only used after the range check. Page 3 gives startIndex
        // 20, which is the 21st entry.
        int startIndex = (page - 1) * entriesPerPage;
        
        // Get all active bans
        List<Punishment> bans = new ArrayList<>();
        // Player bans and IP bans are gathered into one new list so they sort and page together.
        // Sorting this list leaves the manager's own collections in their order.
        bans.addAll(punishmentManager.getActiveBans());
        bans.addAll(punishmentManager.getActiveIPBans());
        
        // Sort by most recent first
        bans.sort((p1, p2) -> Long.compare(p2.getIssueTime(), p1.getIssueTime()));
        
        // Calculate total pages
        int totalPages = (int) Math.ceil((double) bans.size() / entriesPerPage);
        
        // The empty case is handled before the page check. totalPages is 0 when there are no bans,
        // and this avoids printing "Valid range: 1-0".
        if (bans.isEmpty()) {
            sender.sendMessage("§aThere are no active bans.");
            return true;
        }
        
        // With 23 bans, totalPages is ceil(23 / 10) = 3, so pages 1 to 3 pass, and page 3 shows
        // indexes 20 to 22 because endIndex is clamped to the list size. Zero and negative pages
        // are rejected here.
        if (page < 1 || page > totalPages) {
            sender.sendMessage("§cPage " + page + " does not exist. Valid range: 1-" + totalPages);
            return true;
        }
        
        // Get the bans for this page
        int endIndex = Math.min(startIndex + entriesPerPage, bans.size());
        
        sender.sendMessage("§e---- §6Ban List §e-- §6Page §e" + page + "§6/§e" + totalPages + " §e----");
        
        for (int i = startIndex; i < endIndex; i++) {
            Punishment ban = bans.get(i);
            // Permanent and temporary IP bans are both labelled IP Ban. Those rows also show the
            // banned address in brackets after the name.
            String banType = (ban.getType() == Punishment.Type.IP_BAN || ban.getType() == Punishment.Type.TEMP_IP_BAN) ? "IP Ban" : "Ban";
            // An expiration time above zero marks a timed ban and shows the time remaining. Zero
            // or below is shown as permanent.
            String expiration = ban.getExpirationTime() > 0 ? 
                "§eExpires: §f" + ban.formatRemainingTime() : "§ePermanent";
                
            sender.sendMessage("§e#" + ban.getId() + " §f" + ban.getTargetName() + 
                              (ban.getType() == Punishment.Type.IP_BAN || ban.getType() == Punishment.Type.TEMP_IP_BAN ? " §7(" + ban.getTargetIP() + ")" : "") +
                              " §7- §f" + banType + " §7- " + expiration);
        }
        
        // This hint is printed on every page, including the last one.
        sender.sendMessage("§eUse §6/banlist <page> §eto view more.");
        return true;
    }
    
    // ==================== HISTORY COMMAND ====================
    
    private boolean handleHistoryCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.history")) {
            sender.sendMessage("§cYou don't have permission to view punishment history.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /history [player] <page>");
            return true;
        }
        
        String targetName = args[0];
        int page = 1;
        
        if (args.length > 1) {
            try {
                // The page is the optional second argument. As in /banlist, non-numeric text falls
                // back to page 1.
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                // Invalid page number, use default
            }
        }
        
        // History is keyed by the UUID Bukkit returns for the name; the typed name is used only
        // for display.
        UUID targetUUID = Bukkit.getOfflinePlayer(targetName).getUniqueId();
        // The list returned by the manager is sorted in place, newest issue time first; swapping
        // p1 and p2 in Long.compare gives the descending order.
        List<Punishment> history = punishmentManager.getPlayerHistory(targetUUID);
        
        // Sort by most recent first
        history.sort((p1, p2) -> Long.compare(p2.getIssueTime(), p1.getIssueTime()));
        
        if (history.isEmpty()) {
            sender.sendMessage("§aPlayer §f" + targetName + " §ahas no punishment history.");
            return true;
        }
        
        int entriesPerPage = 10;
        // Ten entries per page, as in /banlist, while /warns and /notes use five. Each entry
        // prints two lines, plus a third for timed punishments.
        int totalPages = (int) Math.ceil((double) history.size() / entriesPerPage);
        
        if (page < 1 || page > totalPages) {
            sender.sendMessage("§cPage " + page + " does not exist. Valid range: 1-" + totalPages);
            return true;
        }
        
        int startIndex = (page - 1) * entriesPerPage;
        int endIndex = Math.min(startIndex + entriesPerPage, history.size());
        
        sender.sendMessage("§e---- §6Punishment History: §f" + targetName + " §e-- §6Page §e" + page + "§6/§e" + totalPages + " §e----");
        
        for (int i = startIndex; i < endIndex; i++) {
            Punishment punishment = history.get(i);
            
            String type = getPunishmentTypeName(punishment.getType());
            // The status has three outcomes. Active and past its expiry shows Expired; active and
            // still running shows Active; anything no longer active shows Inactive regardless of
            // time.
            String status = punishment.isActive() ? 
                (punishment.isExpired() ? "§cExpired" : "§aActive") : "§cInactive";
            
            // SimpleDateFormat uses the JVM default time zone and locale, so printed times follow
            // the server's settings. A new formatter is built for each row.
            String issueDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(punishment.getIssueTime()));
            
            sender.sendMessage("§e#" + punishment.getId() + " §f" + type + " §7- " + status + " §7- §f" + 
                              issueDate + " §7- §fBy: " + punishment.getIssuerName());
            
            sender.sendMessage("  §7Reason: §f" + punishment.getReason());
            
            // Only timed punishments get the duration line. The Until date is the stored
            // expiration time, formatted the same way as the issue date.
            if (punishment.getExpirationTime() > 0) {
                String expirationDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new java.util.Date(punishment.getExpirationTime()));
                sender.sendMessage("  §7Duration: §f" + punishment.formatDuration() + 
                                  " §7(Until: §f" + expirationDate + "§7)");
            }
        }
        
        sender.sendMessage("§eUse §6/history " + targetName + " <page> §eto view more.");
        return true;
    }
    
    /**
     * Maps each listed type to a readable label for history rows. The default branch prints the
     * raw constant name, so a type not listed still shows something.
     */
    private String getPunishmentTypeName(Punishment.Type type) {
        switch (type) {
            case BAN: return "Ban";
            case TEMP_BAN: return "Temp Ban";
            case IP_BAN: return "IP Ban";
            case TEMP_IP_BAN: return "Temp IP Ban";
            case MUTE: return "Mute";
            case TEMP_MUTE: return "Temp Mute";
            case WARN: return "Warning";
            case TEMP_WARN: return "Temp Warning";
            case KICK: return "Kick";
            case NOTE: return "Note";
            default: return type.name();
        }
    }
    
    // ==================== CHECK COMMAND ====================
    
    private boolean handleCheckCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.check")) {
            sender.sendMessage("§cYou don't have permission to check player status.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /check [player/ip]");
            return true;
        }
        
        String target = args[0];
        
        // Check if target is an IP
        if (target.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            // The target counts as an address when it is four dot-separated groups of one to three
            // digits. The test checks shape only, not the value of each group. Anything else, IPv6
            // included, goes down the player path.
            checkIP(sender, target);
        } else {
            checkPlayer(sender, target);
        }
        
        return true;
    }
    
    /**
     * Reports only the IP ban for the address. Warnings, mutes and notes are looked up per player,
     * so the footer points to /history.
     */
    private void checkIP(CommandSender sender, String ip) {
        sender.sendMessage("§e---- §6IP Check: §f" + ip + " §e----");
        
        Punishment ipBan = punishmentManager.getActiveIPBan(ip);
        
        if (ipBan != null) {
            // Only TEMP_IP_BAN is called temporary. Any other type the IP lookup returns is shown
            // as permanent.
            String banType = ipBan.getType() == Punishment.Type.TEMP_IP_BAN ? "Temporarily banned" : "Permanently banned";
            sender.sendMessage("§cStatus: " + banType);
            sender.sendMessage("§7Reason: §f" + ipBan.getReason());
            sender.sendMessage("§7Banned by: §f" + ipBan.getIssuerName());
            
            if (ipBan.getExpirationTime() > 0) {
                sender.sendMessage("§7Expires in: §f" + ipBan.formatRemainingTime());
            }
        } else {
            sender.sendMessage("§aStatus: Not banned");
        }
        
        sender.sendMessage("§7Use §f/history [playername] §7to view player history");
    }
    
    /**
     * Runs four independent lookups against the same UUID: ban, mute, active warnings and notes.
     * Each prints either a detail block or a negative line, and a match in one section does not
     * stop the others.
     */
    private void checkPlayer(CommandSender sender, String playerName) {
        // The name is resolved to a UUID once through Bukkit. Every section below queries by this
        // UUID, never by the name.
        UUID playerUUID = Bukkit.getOfflinePlayer(playerName).getUniqueId();
        
        sender.sendMessage("§e---- §6Player Check: §f" + playerName + " §e----");
        
        // Check ban status
        Punishment ban = punishmentManager.getActiveBan(playerUUID);
        if (ban != null) {
            // Only TEMP_BAN is labelled temporary; any other type returned as the active ban is
            // shown as permanent.
            String banType = ban.getType() == Punishment.Type.TEMP_BAN ? "Temporarily banned" : "Permanently banned";
            sender.sendMessage("§cBan Status: " + banType);
            sender.sendMessage("§7Reason: §f" + ban.getReason());
            sender.sendMessage("§7Banned by: §f" + ban.getIssuerName());
            
            if (ban.getExpirationTime() > 0) {
                sender.sendMessage("§7Expires in: §f" + ban.formatRemainingTime());
            }
        } else {
            sender.sendMessage("§aBan Status: Not banned");
        }
        
        // Check mute status
        Punishment mute = punishmentManager.getActiveMute(playerUUID);
        if (mute != null) {
            String muteType = mute.getType() == Punishment.Type.TEMP_MUTE ? "Temporarily muted" : "Permanently muted";
            sender.sendMessage("§cMute Status: " + muteType);
            sender.sendMessage("§7Reason: §f" + mute.getReason());
            sender.sendMessage("§7Muted by: §f" + mute.getIssuerName());
            
            if (mute.getExpirationTime() > 0) {
                sender.sendMessage("§7Expires in: §f" + mute.formatRemainingTime());
            }
        } else {
            sender.sendMessage("§aMute Status: Not muted");
        }
        
        // Check active warnings
        List<Punishment> warnings = punishmentManager.getActiveWarnings(playerUUID);
        // Only the number of active warnings appears here. /warns lists all of them, including
        // removed and expired ones.
        if (!warnings.isEmpty()) {
            sender.sendMessage("§eWarning Status: §f" + warnings.size() + " active warnings");
            sender.sendMessage("§7Use §f/warns " + playerName + " §7to view warnings");
        } else {
            sender.sendMessage("§aWarning Status: No active warnings");
        }
        
        // Check notes
        List<Punishment> notes = punishmentManager.getPlayerNotes(playerUUID);
        // Notes are counted from getPlayerNotes, the same source that /notes pages through.
        if (!notes.isEmpty()) {
            sender.sendMessage("§eNotes: §f" + notes.size() + " notes");
            sender.sendMessage("§7Use §f/notes " + playerName + " §7to view notes");
        } else {
            sender.sendMessage("§aNotes: No notes");
        }
        
        sender.sendMessage("§7Use §f/history " + playerName + " §7to view full punishment history");
    }
    
    // ==================== WARNS COMMAND ====================
    
    private boolean handleViewWarnsCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.warns")) {
            sender.sendMessage("§cYou don't have permission to view player warnings.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /warns [player] <page>");
            return true;
        }
        
        String targetName = args[0];
        int page = 1;
        
        if (args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                // Invalid page number, use default
            }
        }
        
        // Warnings are taken from the full history and filtered into a new list of the two warning
        // types. Removed and expired warnings are therefore listed too, and sorting does not
        // reorder the history list.
        UUID targetUUID = Bukkit.getOfflinePlayer(targetName).getUniqueId();
        
        // Get all warnings (active and inactive)
        List<Punishment> allWarnings = punishmentManager.getPlayerHistory(targetUUID).stream()
            .filter(p -> p.getType() == Punishment.Type.WARN || 
                         p.getType() == Punishment.Type.TEMP_WARN)
            .collect(Collectors.toList());
        
        // Sort by most recent first
        allWarnings.sort((p1, p2) -> Long.compare(p2.getIssueTime(), p1.getIssueTime()));
        
        if (allWarnings.isEmpty()) {
            sender.sendMessage("§aPlayer §f" + targetName + " §ahas no warnings.");
            return true;
        }
        
        // Five per page. Twelve warnings give ceil(12 / 5) = 3 pages, and the last page holds
        // indexes 10 and 11.
        int entriesPerPage = 5;
        int totalPages = (int) Math.ceil((double) allWarnings.size() / entriesPerPage);
        
        if (page < 1 || page > totalPages) {
            sender.sendMessage("§cPage " + page + " does not exist. Valid range: 1-" + totalPages);
            return true;
        }
        
        int startIndex = (page - 1) * entriesPerPage;
        int endIndex = Math.min(startIndex + entriesPerPage, allWarnings.size());
        
        sender.sendMessage("§e---- §6Warnings for §f" + targetName + " §e-- §6Page §e" + page + "§6/§e" + totalPages + " §e----");
        
        for (int i = startIndex; i < endIndex; i++) {
            Punishment warning = allWarnings.get(i);
            
            // Same status logic as /history, except that an inactive warning is labelled Removed.
            String status = warning.isActive() ? 
                (warning.isExpired() ? "§cExpired" : "§aActive") : "§cRemoved";
            
            String issueDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(warning.getIssueTime()));
            
            sender.sendMessage("§e#" + warning.getId() + " §7- " + status + " §7- §f" + 
                              issueDate + " §7- §fBy: " + warning.getIssuerName());
            
            sender.sendMessage("  §7Reason: §f" + warning.getReason());
            
            // Timed warnings get a third line. A still-running warning shows its remaining time;
            // an expired or removed one shows its scheduled expiration date, even if it was
            // removed before that date.
            if (warning.getExpirationTime() > 0) {
                if (warning.isActive() && !warning.isExpired()) {
                    sender.sendMessage("  §7Expires in: §f" + warning.formatRemainingTime());
                } else {
                    String expirationDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                        .format(new java.util.Date(warning.getExpirationTime()));
                    sender.sendMessage("  §7Expired on: §f" + expirationDate);
                }
            }
        }
        
        sender.sendMessage("§eUse §6/warns " + targetName + " <page> §eto view more.");
        return true;
    }
    
    // ==================== NOTES COMMAND ====================
    
    private boolean handleViewNotesCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brateria.punish.notes")) {
            sender.sendMessage("§cYou don't have permission to view player notes.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /notes [player] <page>");
            return true;
        }
        
        String targetName = args[0];
        int page = 1;
        
        if (args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                // Invalid page number, use default
            }
        }
        
        UUID targetUUID = Bukkit.getOfflinePlayer(targetName).getUniqueId();
        // Notes come straight from the manager and are sorted in place, newest first.
        List<Punishment> notes = punishmentManager.getPlayerNotes(targetUUID);
        
        // Sort by most recent first
        notes.sort((p1, p2) -> Long.compare(p2.getIssueTime(), p1.getIssueTime()));
        
        if (notes.isEmpty()) {
            sender.sendMessage("§aPlayer §f" + targetName + " §ahas no notes.");
            return true;
        }
        
        // Five notes per page, so 7 notes give 2 pages and the second page holds indexes 5 and 6.
        int entriesPerPage = 5;
        int totalPages = (int) Math.ceil((double) notes.size() / entriesPerPage);
        
        if (page < 1 || page > totalPages) {
            sender.sendMessage("§cPage " + page + " does not exist. Valid range: 1-" + totalPages);
            return true;
        }
        
        int startIndex = (page - 1) * entriesPerPage;
        int endIndex = Math.min(startIndex + entriesPerPage, notes.size());
        
        sender.sendMessage("§e---- §6Notes for §f" + targetName + " §e-- §6Page §e" + page + "§6/§e" + totalPages + " §e----");
        
        for (int i = startIndex; i < endIndex; i++) {
            Punishment note = notes.get(i);
            
            // Notes get no expiry status here, only Active or Removed; the expiration time is
            // never read for them.
            String status = note.isActive() ? "§aActive" : "§cRemoved";
            String issueDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(note.getIssueTime()));
            
            sender.sendMessage("§e#" + note.getId() + " §7- " + status + " §7- §f" + 
                              issueDate + " §7- §fBy: " + note.getIssuerName());
            
            // The note body is stored in the reason field and printed under a Note label.
            sender.sendMessage("  §7Note: §f" + note.getReason());
        }
        
        sender.sendMessage("§eUse §6/notes " + targetName + " <page> §eto view more.");
        return true;
    }
    
    // ==================== TAB COMPLETION ====================
    
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        // Completion mirrors onCommand: it switches on the same lowercased registered name and
        // accepts the same optional leading -s.
        String cmd = command.getName().toLowerCase();
        
        // Check if first arg is -s flag
        boolean hasSilentFlag = false;
        String[] actualArgs = args;
        
        // Stripping here is case-insensitive, as in onCommand, but the branches below that offer
        // -s back compare it case-sensitively. Only the unwarn, unnote and change-reason branches
        // read actualArgs.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s")) {
            hasSilentFlag = true;
            actualArgs = new String[args.length - 1];
            System.arraycopy(args, 1, actualArgs, 0, args.length - 1);
        }
        
        // argIndex is the 1-based position, after the flag, of the argument being typed, because
        // Bukkit includes the current partial token, which is an empty string right after a space.
        // Example: /tempban -s Steve 7 gives args [-s, Steve, 7] and argIndex 2, so duration
        // suggestions follow.
        int argIndex = hasSilentFlag ? args.length - 1 : args.length;
        
        switch (cmd) {
            case "ban": case "mute": case "warn": case "kick": case "note":
            case "unban": case "unmute": case "check":
                // When -s is the only token, argIndex is 0 and no later branch would match, so the
                // flag itself is offered back. A partial "-" instead gives argIndex 1 and gets
                // player names.
                if (args.length == 1 && args[0].equals("-s")) {
                    return Collections.singletonList("-s");
                } else if (argIndex == 1) {
                    // Returning null makes Bukkit fall back to its own completion of online player
                    // names. The empty list at the end is what suppresses suggestions.
                    return null; // Default Bukkit player completion
                }
                // In the second slot, note content gets Bukkit's default completion and unban,
                // unmute and check fall through to the empty list. Ban, mute, warn and kick all
                // get the reason layout keys.
                if (argIndex == 2) {
                    if (cmd.equals("note")) {
                        return null; // Default Bukkit completion for note content
                    } else if (cmd.equals("unban") || cmd.equals("unmute") || cmd.equals("check")) {
                        break; // These take no reason
                    } else {
                        // For bans/mutes/warns, suggest reason layout
                        List<String> layouts = new ArrayList<>(punishmentManager.getLayoutUtil().getReasonLayouts().keySet());
                        // The keys are copied before prefixing, so adding @ changes only this
                        // suggestion list. The whole list is returned, unfiltered by what has been
                        // typed so far.
                        layouts.replaceAll(s -> "@" + s);
                        return layouts;
                    }
                }
                break;
                
            // Timed commands have one more slot. Position 2 is the duration and position 3 the
            // start of the reason; positions beyond that get nothing.
            case "tempban": case "tban": case "tempmute": case "tempwarn": case "twarn":
            case "tempipban": case "tipban":
                if (args.length == 1 && args[0].equals("-s")) {
                    return Collections.singletonList("-s");
                } else if (argIndex == 1) {
                    return null; // Default Bukkit player completion
                }
                if (argIndex == 2) {
                    // Suggest time layouts for temp commands
                    List<String> suggestions = new ArrayList<>(Arrays.asList("1d", "3d", "7d", "30d", "1h", "6h", "12h"));
                    
                    // Add time layouts
                    for (String layout : punishmentManager.getTimeUtil().getTimeLayouts().keySet()) {
                        // The fixed unit examples come first, then each time layout key with a #
                        // prefix, matching the #timelayout form in the usage text.
                        suggestions.add("#" + layout);
                    }
                    
                    return suggestions;
                } else if (argIndex == 3) {
                    // For the reason, suggest reason layouts
                    List<String> layouts = new ArrayList<>(punishmentManager.getLayoutUtil().getReasonLayouts().keySet());
                    // Only the first word of the reason gets layout suggestions; later words fall
                    // through to the empty list.
                    layouts.replaceAll(s -> "@" + s);
                    return layouts;
                }
                break;
                
            // /banip completes like /ban: player names in the first slot, then reason layouts. An
            // address typed in the first slot gets no suggestions beyond Bukkit's player names.
            case "banip":
                if (args.length == 1 && args[0].equals("-s")) {
                    return Collections.singletonList("-s");
                } else if (argIndex == 1) {
                    return null; // Default Bukkit player completion
                }
                if (argIndex == 2) {
                    // Suggest reason layouts for IP ban
                    List<String> layouts = new ArrayList<>(punishmentManager.getLayoutUtil().getReasonLayouts().keySet());
                    layouts.replaceAll(s -> "@" + s);
                    return layouts;
                }
                break;
                
            case "unwarn": case "unnote":
                // This group has no -s branch. The first slot offers only clear, because numeric
                // IDs are not suggested. With -s present, actualArgs[0] is still the first real
                // argument.
                if (argIndex == 1) {
                    return Collections.singletonList("clear");
                } else if (argIndex == 2 && actualArgs[0].equalsIgnoreCase("clear")) {
                    return null; // Player name completion
                }
                break;
                
            case "change-reason":
                // Only the type form is suggested; ID-based edits get no completion help. Once ban
                // or mute is chosen, the second slot completes player names.
                if (argIndex == 1) {
                    return Arrays.asList("ban", "mute");
                } else if (argIndex == 2 && (actualArgs[0].equalsIgnoreCase("ban") || actualArgs[0].equalsIgnoreCase("mute"))) {
                    return null; // Player name completion
                }
                break;
                
            case "warns": case "viewwarns": case "notes": case "viewnotes": case "history":
                // Only the player slot completes; page numbers are not suggested.
                if (argIndex == 1) {
                    return null; // Player name completion
                }
                break;
                
            case "banlist":
                // No further completion needed
                break;
        }
        
        // Unlike null, the empty list tells Bukkit to show nothing, so every unmatched position
        // gets no suggestions at all.
        return Collections.emptyList();
    }
}
