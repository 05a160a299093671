/*
 * Handles /ipupdate, which drives the Firehol updater and the CIDR matcher held by the IP check
 * manager. After the renrofen.update permission check, download and reload run on the plugin's
 * async runner and report back when done. Status and backups read file metadata directly and reply
 * at once. Each path that changes the lists ends by calling reloadMatcher, then reads the new
 * matcher's IPv4 and IPv6 counts, treating a null matcher as nothing loaded.
 */
package com.renrofen.plugin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /ipupdate — manage Firehol list updates.
 *
 * Sub-commands:
 *   download  — force an immediate update (default for any other argument)
 *   reload    — reload already-downloaded files into memory (no download)
 *   status    — show when each file was last updated and its size
 *   backups   — list saved .bak files in the Firehol folder
 */
public class IPUpdateCommand implements CommandExecutor, TabCompleter {

    private final RenroFen plugin;

    /**
     * "download" is left out, so tab completion never suggests it, though it is the default
     * action.
     */
    private static final List<String> SUBS = Arrays.asList("status", "reload", "backups");

    public IPUpdateCommand(RenroFen plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages msg = plugin.getMessages();

        if (!plugin.getLuckPerms().has(sender, "renrofen.update")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return true;
        }

        // No argument means download, and because download is the default case, any unknown word,
        // such as a typo of status, also starts a download.
        String sub = args.length > 0 ? args[0].toLowerCase() : "download";

        switch (sub) {

            case "reload": {
                // The start message goes out first; the result is sent later from the task, after
                // onCommand has already returned.
                sender.sendMessage(msg.get("ipupdate.reload-start"));
                plugin.runAsync(() -> {
                    plugin.reloadMatcher();
                    CidrMatcher m = plugin.getIPCheckManager().getMatcher();
                    // A null matcher after reloading is reported as having no files to load.
                    if (m != null) {
                        sender.sendMessage(msg.get("ipupdate.reload-done",
                                "v4", String.valueOf(m.getV4Count()),
                                "v6", String.valueOf(m.getV6Count())));
                    } else {
                        sender.sendMessage(msg.get("ipupdate.no-files"));
                    }
                });
                break;
            }

            case "status": {
                showStatus(sender);
                break;
            }

            case "backups": {
                showBackups(sender);
                break;
            }

            default:
                sender.sendMessage(msg.get("ipupdate.starting"));
                plugin.runAsync(() -> {
                    boolean ok = plugin.getFireholUpdater().forceUpdate();
                    // The matcher is reloaded even when the update fails, so memory reflects
                    // whatever files are on disk.
                    plugin.reloadMatcher();
                    CidrMatcher m = plugin.getIPCheckManager().getMatcher();
                    // Success needs both a true result from forceUpdate and a loaded matcher;
                    // either one missing gives the failed message.
                    if (ok && m != null) {
                        sender.sendMessage(msg.get("ipupdate.success",
                                "v4", String.valueOf(m.getV4Count()),
                                "v6", String.valueOf(m.getV6Count())));
                    } else {
                        sender.sendMessage(msg.get("ipupdate.failed"));
                    }
                });
                break;
        }
        return true;
    }

    // ── Status ────────────────────────────────────────────────────────────────

    private void showStatus(CommandSender sender) {
        Messages msg = plugin.getMessages();
        sender.sendMessage(msg.get("ipupdate.status-header"));

        // The four list files are reported in this fixed order, each as present with details or as
        // missing.
        printFile(sender, msg, plugin.getFireholUpdater().getLevel1File());
        printFile(sender, msg, plugin.getFireholUpdater().getAnonFile());
        printFile(sender, msg, plugin.getFireholUpdater().getX4BNetVpnFile());
        printFile(sender, msg, plugin.getFireholUpdater().getX4BNetDcFile());

        CidrMatcher m = plugin.getIPCheckManager().getMatcher();
        // The in-memory counts are shown only when a matcher is loaded.
        if (m != null) {
            sender.sendMessage(msg.get("ipupdate.status-memory",
                    "v4", String.valueOf(m.getV4Count()),
                    "v6", String.valueOf(m.getV6Count())));
        }
    }

    private void printFile(CommandSender sender, Messages msg, File f) {
        if (!f.exists()) {
            sender.sendMessage(msg.get("ipupdate.status-missing", "file", f.getName()));
            return;
        }
        // A new SimpleDateFormat is built per call, and the time is shown to the second in the
        // JVM's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
        // Size is whole KiB by integer division: 1500 bytes shows 1, and any file under 1024 bytes
        // shows 0.
        sender.sendMessage(msg.get("ipupdate.status-file",
                "file", f.getName(),
                "size", String.valueOf(f.length() / 1024),
                "date", date));
    }

    // ── Backups ───────────────────────────────────────────────────────────────

    private void showBackups(CommandSender sender) {
        Messages msg = plugin.getMessages();
        File folder  = plugin.getFireholUpdater().getFireholFolder();

        // Every list's files ending in ".bak" are listed. listFiles returns null if the folder is
        // missing or unreadable.
        File[] baks = folder.listFiles((dir, name) ->
                name.endsWith(".bak"));

        if (baks == null || baks.length == 0) {
            sender.sendMessage(msg.get("ipupdate.backups-empty"));
            return;
        }

        // Newest first
        Arrays.sort(baks, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        sender.sendMessage(msg.get("ipupdate.backups-header", "count", String.valueOf(baks.length)));
        for (File b : baks) {
            // Backup dates show minutes only, unlike status, and sizes again use whole KiB.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(b.lastModified()));
            sender.sendMessage(msg.get("ipupdate.backups-entry",
                    "file", b.getName(),
                    "size", String.valueOf(b.length() / 1024),
                    "date", date));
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
