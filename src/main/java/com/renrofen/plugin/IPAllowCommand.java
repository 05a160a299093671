/*
 * Handles a command with add, remove and list subcommands for the allowed-IP list, after checking
 * the renrofen.allow permission through the plugin's permission helper. Reads and changes go
 * through ConfigManager, and each outcome is reported with a message key looked up in Messages.
 * Tab completion suggests the subcommands and, for remove, the IPs currently allowed.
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

public class IPAllowCommand implements CommandExecutor, TabCompleter {

    private final RenroFen plugin;
    /**
     * This order is the order in which tab suggestions appear.
     */
    private static final List<String> SUBS = Arrays.asList("add", "remove", "list");

    public IPAllowCommand(RenroFen plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Messages msg = plugin.getMessages();

        // Permission is checked first, so an unauthorised sender does not even get the usage text.
        if (!plugin.getLuckPerms().has(sender, "renrofen.allow")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(msg.get("ipallow.usage"));
            return true;
        }

        ConfigManager cfg = plugin.getConfigManager();

        // Subcommand matching ignores case, so "ADD" works like "add".
        switch (args[0].toLowerCase()) {
            case "add" -> {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipallow.usage"));
                    return true;
                }
                String ip = args[1];
                // Only add validates the address. remove accepts any string, so an entry can be
                // taken out whatever its form.
                if (!ChatUtils.isValidIP(ip)) {
                    sender.sendMessage(msg.get("general.invalid-ip", "ip", ip));
                    return true;
                }
                // A false result is reported as already-allowed.
                boolean added = cfg.addAllowedIP(ip);
                sender.sendMessage(added
                    ? msg.get("ipallow.added",   "ip", ip)
                    : msg.get("ipallow.already-allowed", "ip", ip));
            }

            case "remove" -> {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipallow.usage"));
                    return true;
                }
                String ip = args[1];
                // A false result is reported as not-found.
                boolean removed = cfg.removeAllowedIP(ip);
                sender.sendMessage(removed
                    ? msg.get("ipallow.removed",   "ip", ip)
                    : msg.get("ipallow.not-found", "ip", ip));
            }

            case "list" -> {
                Set<String> list = cfg.getAllowedIPs();
                if (list.isEmpty()) {
                    sender.sendMessage(msg.get("ipallow.list-empty"));
                } else {
                    sender.sendMessage(msg.get("ipallow.list-header",
                        "count", String.valueOf(list.size())));
                    // Entries come out in the set's own iteration order, unsorted.
                    for (String entry : list) {
                        sender.sendMessage(msg.get("ipallow.list-entry", "ip", entry));
                    }
                }
            }

            // Unknown subcommands fall back to the usage message.
            default -> sender.sendMessage(msg.get("ipallow.usage"));
        }
        // Always returns true, so Bukkit never prints the registered usage line. Usage is sent
        // through Messages instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String label, String[] args) {
        if (args.length == 1) {
            // Prefix match against the lowercased first argument. An empty argument matches all
            // three subcommands.
            return SUBS.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            // Copies the allowed IPs and filters them by a case-sensitive prefix of the second
            // argument.
            return new ArrayList<>(plugin.getConfigManager().getAllowedIPs())
                .stream()
                .filter(ip -> ip.startsWith(args[1]))
                .collect(Collectors.toList());
        }
        // Returns an empty list rather than null, so Bukkit adds no default player-name
        // suggestions.
        return new ArrayList<>();
    }
}
