// Stand-in for the Bukkit API: only the members that RenroFen calls (none on Command itself).
package org.bukkit.command;

public abstract class Command {
}
