/*
 * Handles /ipuser, which edits and queries the bypass player list in the config manager and looks
 * up online players against all three lists. After the renrofen.user permission check, and a usage
 * reply when there are no arguments, the lower-cased first argument selects the sub-command. Add,
 * remove and list work on stored names, and check reads only the bypass list. Lookup resolves an
 * online player to an address before asking the block, allow and bypass checks about it. Tab
 * completion draws from stored bypass names or online players, depending on the sub-command.
 */
package com.renrofen.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /ipuser — manage the bypass (whitelist) player list.
 *
 * Sub-commands:
 *   add    <player>  — add a player to the bypass list
 *   remove <player>  — remove a player from the bypass list
 *   list             — list all bypassed players
 *   check  <player>  — check if a player is on the bypass list
 *   lookup <player>  — look up an online player's current IP and check all lists
 */
public class IPUserCommand implements CommandExecutor, TabCompleter {

    private final RenroFen plugin;

    private static final List<String> SUBS = Arrays.asList("add", "remove", "list", "check", "lookup");

    public IPUserCommand(RenroFen plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages msg = plugin.getMessages();

        if (!plugin.getLuckPerms().has(sender, "renrofen.user")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(msg.get("ipuser.usage"));
            return true;
        }

        ConfigManager cfg = plugin.getConfigManager();
        // Both labels are built before dispatch and shared by the check and lookup replies.
        String yesTxt = ChatUtils.colorize("&aYes");
        String noTxt  = ChatUtils.colorize("&cNo");

        switch (args[0].toLowerCase()) {
            case "add": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipuser.usage"));
                    return true;
                }
                // The name is stored as typed, with no check that such a player exists or is
                // online; a false return is reported as already bypassed.
                String name = args[1];
                if (cfg.addBypassPlayer(name)) {
                    sender.sendMessage(msg.get("ipuser.added", "player", name));
                } else {
                    sender.sendMessage(msg.get("ipuser.already-bypassed", "player", name));
                }
                break;
            }

            case "remove": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipuser.usage"));
                    return true;
                }
                String name = args[1];
                // A false return is reported with the not-found message.
                if (cfg.removeBypassPlayer(name)) {
                    sender.sendMessage(msg.get("ipuser.removed", "player", name));
                } else {
                    sender.sendMessage(msg.get("ipuser.not-found", "player", name));
                }
                break;
            }

            case "list": {
                Set<String> players = cfg.getBypassPlayers();
                if (players.isEmpty()) {
                    sender.sendMessage(msg.get("ipuser.list-empty"));
                    return true;
                }
                sender.sendMessage(msg.get("ipuser.list-header",
                        "count", String.valueOf(players.size())));
                // Names print in the set's iteration order after a header with the count.
                for (String p : players) {
                    sender.sendMessage(msg.get("ipuser.list-entry", "player", p));
                }
                break;
            }

            case "check": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipuser.usage"));
                    return true;
                }
                String name = args[1];
                sender.sendMessage(msg.get("ipuser.check-header", "player", name));
                // This consults only the bypass list, not the player's IP.
                sender.sendMessage(msg.get("ipuser.check-bypass", "value",
                        cfg.isBypassPlayer(name) ? yesTxt : noTxt));
                break;
            }

            case "lookup": {
                if (args.length < 2) {
                    sender.sendMessage(msg.get("ipuser.usage"));
                    return true;
                }
                String name = args[1];
                // Only online players are found; the name match ignores case and the first hit
                // wins.
                Optional<? extends Player> opt = plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> p.getName().equalsIgnoreCase(name))
                        .findFirst();

                if (!opt.isPresent()) {
                    sender.sendMessage(msg.get("ipuser.offline", "player", name));
                    return true;
                }
                Player target = opt.get();
                // A player with no address gets the text "unknown", which is then passed to the
                // block and allow checks as if it were an IP.
                String ip     = target.getAddress() != null
                        ? target.getAddress().getAddress().getHostAddress() : "unknown";

                sender.sendMessage(msg.get("ipuser.lookup-header", "player", target.getName()));
                sender.sendMessage(msg.get("ipuser.lookup-ip", "ip", ip));
                sender.sendMessage(msg.get("ipuser.lookup-blocked", "value",
                        cfg.isBlocked(ip) ? yesTxt : noTxt));
                sender.sendMessage(msg.get("ipuser.lookup-allowed", "value",
                        cfg.isAllowedIP(ip) ? yesTxt : noTxt));
                // The bypass check uses the name as the server spells it, not as typed, so typing
                // it in lower case still checks the online player's own spelling.
                sender.sendMessage(msg.get("ipuser.lookup-bypass", "value",
                        cfg.isBypassPlayer(target.getName()) ? yesTxt : noTxt));
                break;
            }

            default:
                sender.sendMessage(msg.get("ipuser.usage"));
                break;
        }
        // Returning true on every handled path keeps Bukkit from printing the command's usage
        // text.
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
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("remove") || sub.equals("check")) {
                // The typed prefix is lower-cased but stored names are compared as stored, so a
                // name kept with capitals is suggested only when its start is already lower case;
                // an empty argument lists every stored name.
                return new ArrayList<>(plugin.getConfigManager().getBypassPlayers()).stream()
                        .filter(p -> p.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            // Add and lookup suggest online player names, compared ignoring case on both sides.
            if (sub.equals("add") || sub.equals("lookup")) {
                // Suggest online players
                return plugin.getServer().getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(p -> p.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }
}
