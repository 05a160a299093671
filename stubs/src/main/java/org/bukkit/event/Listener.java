// Stand-in for the Bukkit API: only the members that RenroFen calls.
package org.bukkit.event;

public interface Listener {
}
