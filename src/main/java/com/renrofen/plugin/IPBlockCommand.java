/*
 * Handles the /ipblock command and its tab completion. It edits and queries the manual block list
 * held by the config manager. onCommand checks the renrofen.block permission, dispatches on the
 * first argument, and reports each outcome through message keys from the plugin's Messages. Adding
 * an IP also kicks online players whose address text equals it. Tab completion offers sub-command
 * names and, for remove and check, the blocked IPs already stored.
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
 * /ipblock — manage the manual blocked IP list.
 *
 * Sub-commands:
 *   add    <ip>   — add an IP to the block list
 *   remove <ip>   — remove an IP from the block list
 *   list          — list all manually blocked IPs
 *   check  <ip>   — check if an IP is blocked or allowed
 */
public class IPBlockCommand implements CommandExecutor, TabCompleter {

    private final RenroFen plugin;

    /**
     * Sub-command names offered by tab completion; matching is by prefix, so typing "re" yields
     * only "remove".
     */
    private static final List<String> SUBS = Arrays.asList("add", "remove", "list", "check");

    public IPBlockCommand(RenroFen plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages msg = plugin.getMessages();

        // Permission is checked before the argument count, so a sender without renrofen.block gets
        // only the no-permission message, even with no arguments.
        if (!plugin.getLuckPerms().has(sender, "renrofen.block")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(msg.get("ipblock.usage"));
            return true;
        }

        ConfigManager cfg = plugin.getConfigManager();

        // Only the sub-command is lower-cased, so "ADD" works, while the IP argument is used
        // exactly as typed.
        switch (args[0].toLowerCase()) {
            case "add": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipblock.usage"));
                    return true;
                }
                String ip = args[1];
                // Only add validates the IP; remove and check pass any string straight to the
                // config manager.
                if (!ChatUtils.isValidIP(ip)) {
                    sender.sendMessage(msg.get("general.invalid-ip", "ip", ip));
                    return true;
                }
                // A false return is reported with the already-blocked message, and in that case no
                // one is kicked.
                if (cfg.addBlockedIP(ip)) {
                    // Kick any currently online player with this IP
                    String kickMsg = ChatUtils.colorize(cfg.getKickMessage());
                    // The match is on the exact text of each player's address, so the typed IP
                    // must be written the way the address prints; the kick message is colorized
                    // once before the loop rather than per player.
                    plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> p.getAddress() != null
                                  && p.getAddress().getAddress().getHostAddress().equals(ip))
                        .forEach(p -> p.kickPlayer(kickMsg));

                    sender.sendMessage(msg.get("ipblock.added", "ip", ip));
                } else {
                    sender.sendMessage(msg.get("ipblock.already-blocked", "ip", ip));
                }
                break;
            }

            case "remove": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipblock.usage"));
                    return true;
                }
                String ip = args[1];
                // A false return is reported with the not-found message.
                if (cfg.removeBlockedIP(ip)) {
                    sender.sendMessage(msg.get("ipblock.removed", "ip", ip));
                } else {
                    sender.sendMessage(msg.get("ipblock.not-found", "ip", ip));
                }
                break;
            }

            case "list": {
                Set<String> ips = cfg.getBlockedIPs();
                if (ips.isEmpty()) {
                    sender.sendMessage(msg.get("ipblock.list-empty"));
                    return true;
                }
                sender.sendMessage(msg.get("ipblock.list-header",
                        "count", String.valueOf(ips.size())));
                // Entries print in the set's own iteration order, one message per IP, after a
                // header carrying the count.
                for (String ip : ips) {
                    sender.sendMessage(msg.get("ipblock.list-entry", "ip", ip));
                }
                break;
            }

            case "check": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipblock.usage"));
                    return true;
                }
                String ip     = args[1];
                String yesTxt = ChatUtils.colorize("&aYes");
                String noTxt  = ChatUtils.colorize("&cNo");

                // Blocked and allowed are checked separately, so one IP can show Yes for both
                // lines.
                sender.sendMessage(msg.get("ipblock.check-header", "ip", ip));
                sender.sendMessage(msg.get("ipblock.check-blocked", "value",
                        cfg.isBlocked(ip) ? yesTxt : noTxt));
                sender.sendMessage(msg.get("ipblock.check-allowed", "value",
                        cfg.isAllowedIP(ip) ? yesTxt : noTxt));
                break;
            }

            default:
                sender.sendMessage(msg.get("ipblock.usage"));
                break;
        }
        // Returning true on every handled path keeps Bukkit from printing the command's usage text
        // from the plugin description.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // The sub-command is matched ignoring case, but the IP prefix is compared
        // case-sensitively; add gets no suggestions because it takes a new IP.
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("check"))) {
            // The stored set is copied into a new list before filtering, and an empty second
            // argument lists every blocked IP.
            return new ArrayList<>(plugin.getConfigManager().getBlockedIPs()).stream()
                    .filter(ip -> ip.startsWith(args[1]))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
