// Stand-in for the Bukkit API: only the members that RenroFen calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false makes the server show the command's usage from plugin.yml. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
