/*
 * Handles the read-only /iplist command, showing the blocked IPs, allowed IPs or bypass players
 * from the config manager, or a summary of all three counts. After the renrofen.list permission
 * check, the first argument picks the view. The two helpers format a set either as a header with
 * its count plus one line per entry, or as an empty message.
 */
package com.renrofen.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /iplist — view all IP lists at a glance.
 * Sub-commands: blocked, allowed, users, all (default)
 */
public class IPListCommand implements CommandExecutor, TabCompleter {

    private final RenroFen plugin;

    /**
     * Used only for tab completion; "all" is listed though it is also what no argument gives.
     */
    private static final List<String> SUBS = Arrays.asList("blocked", "allowed", "users", "all");

    public IPListCommand(RenroFen plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages msg = plugin.getMessages();

        if (!plugin.getLuckPerms().has(sender, "renrofen.list")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return true;
        }

        ConfigManager cfg = plugin.getConfigManager();
        // With no argument the summary is shown, and any unrecognised word also falls through to
        // the summary via the default label.
        String sub = args.length > 0 ? args[0].toLowerCase() : "all";

        switch (sub) {
            case "blocked": {
                // The blocked view reuses the ipblock.* message keys, so its output matches
                // /ipblock list.
                printList(sender, msg, "ipblock.list-header", "ipblock.list-empty",
                        "ipblock.list-entry", cfg.getBlockedIPs());
                break;
            }
            case "allowed": {
                printList(sender, msg, "ipallow.list-header", "ipallow.list-empty",
                        "ipallow.list-entry", cfg.getAllowedIPs());
                break;
            }
            case "users": {
                printUserList(sender, msg, cfg.getBypassPlayers());
                break;
            }
            case "all":
            default: {
                sender.sendMessage(msg.get("iplist.summary-header"));
                // Each count is the size of a fresh call to the matching getter on the config
                // manager.
                sender.sendMessage(msg.get("iplist.summary-blocked",
                        "count", String.valueOf(cfg.getBlockedIPs().size())));
                sender.sendMessage(msg.get("iplist.summary-allowed",
                        "count", String.valueOf(cfg.getAllowedIPs().size())));
                sender.sendMessage(msg.get("iplist.summary-users",
                        "count", String.valueOf(cfg.getBypassPlayers().size())));
                sender.sendMessage(msg.get("iplist.hint"));
                break;
            }
        }
        return true;
    }

    /**
     * Message keys are passed in so one method serves both IP lists; each entry fills the "ip"
     * placeholder.
     */
    private void printList(CommandSender sender, Messages msg, String headerKey,
                            String emptyKey, String entryKey, Set<String> entries) {
        if (entries.isEmpty()) {
            sender.sendMessage(msg.get(emptyKey));
            return;
        }
        sender.sendMessage(msg.get(headerKey, "count", String.valueOf(entries.size())));
        for (String e : entries) {
            sender.sendMessage(msg.get(entryKey, "ip", e));
        }
    }

    /**
     * Same shape as printList, but with fixed ipuser.* keys and the "player" placeholder, since
     * entries are names rather than IPs.
     */
    private void printUserList(CommandSender sender, Messages msg, Set<String> users) {
        if (users.isEmpty()) {
            sender.sendMessage(msg.get("ipuser.list-empty"));
            return;
        }
        sender.sendMessage(msg.get("ipuser.list-header", "count", String.valueOf(users.size())));
        for (String u : users) {
            sender.sendMessage(msg.get("ipuser.list-entry", "player", u));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later arguments get an empty list.
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
