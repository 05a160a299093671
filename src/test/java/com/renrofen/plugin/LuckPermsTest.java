/*
 * Starts the session with the LuckPerms plugin loaded ahead of RenroFen and grants permission
 * nodes with lp user lines. Each node opens only its own commands: renrofen.block opens ipblock
 * but not ipallow or iplist, and renrofen.admin opens ipupdate and iplist. At join,
 * renrofen.bypass and renrofen.admin let a player in from a blocked address, while renrofen.list
 * does not.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the LuckPerms stand-in loaded before the plugin, as the README's LuckPerms start does. */
class LuckPermsTest {

    @TempDir
    Path dir;

    @Test
    void grantedNodesRunCommandsForNonOps() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, "reverse-dns-check: false\n", true)) {
            // The node is set before Alex joins and still applies once Alex is online.
            server.run("lp user Alex permission set renrofen.block");
            server.run("join Alex 198.51.100.7");
            assertTrue(server.run("as Alex ipblock list").contains("[Alex] [RenroFen] The IP block-list is currently empty."));
            assertTrue(server.run("as Alex ipallow list").contains("You do not have permission"));
            assertTrue(server.run("as Alex iplist").contains("[Alex] [RenroFen] You do not have permission"));
            server.run("join Root 198.51.100.9");
            server.run("lp user Root permission set renrofen.admin");
            assertTrue(server.run("as Root ipupdate status").contains("[Root] [RenroFen] --- Firehol List Status ---"));
            assertTrue(server.run("as Root iplist").contains("[Root] [RenroFen] --- RenroFen List Summary ---"));
        }
    }

    @Test
    void bypassAndAdminNodesJoinFromABlockedAddress() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, "reverse-dns-check: false\n", true)) {
            server.run("ipblock add 203.0.113.9");
            server.run("lp user Steve permission set renrofen.bypass");
            server.run("lp user Ann permission set renrofen.admin");
            server.run("lp user Bob permission set renrofen.list");
            assertTrue(server.run("join Steve 203.0.113.9").contains("Steve is online"));
            assertTrue(server.run("join Ann 203.0.113.9").contains("Ann is online"));
            // renrofen.list gives no exemption from the block-list at join.
            assertTrue(server.run("join Bob 203.0.113.9").contains("Bob was refused"));
        }
    }
}
