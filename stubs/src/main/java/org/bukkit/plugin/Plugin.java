// Stand-in for the Bukkit API: only the members that RenroFen calls.
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
}
