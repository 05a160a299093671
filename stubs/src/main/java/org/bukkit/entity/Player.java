// Stand-in for the Bukkit API: only the members that RenroFen calls. The console host implements it.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);
}
