/*
 * Drives the plugin's commands through ConsoleSession by typing console lines and checking the
 * printed replies. Lines starting with join, as, op and tab are handled by the host: they bring a
 * named player online at an address, run a command as that player, make a player an operator, and
 * print the tab-completion list. Each test gets its own temporary folder, so the lists start empty
 * unless a test reopens a session on the same folder.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    Path dir;

    @Test
    void ipallowAddsListsRemovesAndRefusesBadInput() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            server.run("ipallow add 198.51.100.1");
            server.run("ipallow add 198.51.100.2");
            String list = server.run("ipallow list");
            assertTrue(list.contains("Allowed IPs (2):") && list.contains("- 198.51.100.1")
                    && list.contains("- 198.51.100.2"), list);
            // Completion for ipallow remove offers the entries on the list; trim drops the line
            // break that ends the printed line.
            assertEquals("[CONSOLE] [198.51.100.1]", server.run("tab ipallow remove 198.51.100.1").trim());
            assertTrue(server.run("ipallow remove 198.51.100.1").contains("198.51.100.1 has been removed"));
            list = server.run("ipallow list");
            assertTrue(list.contains("Allowed IPs (1):") && !list.contains("198.51.100.1"), list);

            // 999 is over the 255 an octet can hold, so the add is refused and the following list
            // must not show it.
            assertTrue(server.run("ipallow add 999.1.1.1").contains("999.1.1.1 is not a valid IP address"));
            assertFalse(server.run("ipallow list").contains("999.1.1.1"));
            assertTrue(server.run("ipallow remove 203.0.113.5").contains("203.0.113.5 was not found on the allow-list"));
            // With no subcommand the reply is a usage text that includes /ipallow add <ip>.
            assertTrue(server.run("ipallow").contains("/ipallow add <ip>"));
        }
    }

    @Test
    void ipblockKicksChecksAndCompletes() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            server.run("join Alex 198.51.100.7");
            // Blocking the address of a player who is online also kicks that player with the
            // refusal message, besides printing the confirmation.
            String added = server.run("ipblock add 198.51.100.7");
            assertTrue(added.contains("[Alex] kicked: Connection Refused"), added);
            assertTrue(added.contains("[CONSOLE] [RenroFen] 198.51.100.7 has been added to the IP block-list."), added);
            // After the kick Alex is no longer online, so the host cannot run a command as Alex.
            assertTrue(server.run("as Alex ipblock list").contains("Alex is not online"));

            server.run("ipallow add 198.51.100.7");
            String check = server.run("ipblock check 198.51.100.7");
            // One address can be blocked and allowed at the same time; check reports each list on
            // its own line.
            assertTrue(check.contains("Manually Blocked: Yes") && check.contains("Manually Allowed: Yes"), check);
            // With an empty last argument, completion for ipblock remove lists every blocked
            // address, here the only one.
            assertEquals("[CONSOLE] [198.51.100.7]", server.run("tab ipblock remove ").trim());
        }
    }

    @Test
    void iplistShowsCountsEntriesAndEmptyLists() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            // An empty list gives its own message rather than an empty header.
            assertTrue(server.run("iplist users").contains("The bypass list is currently empty."));
            server.run("ipblock add 203.0.113.9");
            server.run("ipallow add 198.51.100.1");
            server.run("ipuser add Steve");
            // iplist with no argument and iplist all print the same counts summary.
            for (String line : new String[]{"iplist", "iplist all"}) {
                String summary = server.run(line);
                assertTrue(summary.contains("Blocked IPs:  1") && summary.contains("Allowed IPs:  1")
                        && summary.contains("Bypass Players: 1"), summary);
            }
            assertTrue(server.run("iplist blocked").contains("- 203.0.113.9"));
            assertTrue(server.run("iplist allowed").contains("- 198.51.100.1"));
            // Steve was added with a capital but is listed as steve, so names are stored in lower
            // case.
            assertTrue(server.run("iplist users").contains("- steve"));
            // Completion for the first iplist argument gives the four views in this order.
            assertEquals("[CONSOLE] [blocked, allowed, users, all]", server.run("tab iplist ").trim());
        }
    }

    @Test
    void ipuserTreatsNamesCaseInsensitivelyAndLooksUpOnlinePlayers() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            assertTrue(server.run("ipuser add Steve").contains("Steve added to the bypass list"));
            // Adding steve after Steve counts as a duplicate, and check with STEVE finds the
            // entry: names compare without regard to case.
            assertTrue(server.run("ipuser add steve").contains("steve is already on the bypass list"));
            assertTrue(server.run("ipuser check STEVE").contains("Bypass: Yes"));
            String list = server.run("ipuser list");
            assertTrue(list.contains("Bypass Players (1):") && list.contains("- steve"), list);
            assertTrue(server.run("ipuser remove steve").contains("steve removed from the bypass list"));
            assertTrue(server.run("ipuser check Steve").contains("Bypass: No"));

            server.run("join Alex 198.51.100.7");
            server.run("ipallow add 198.51.100.7");
            // Lookup completion offers online player names starting with the typed text, so a
            // finds Alex whatever the case.
            assertEquals("[CONSOLE] [Alex]", server.run("tab ipuser lookup a").trim());
            // lookup takes the address from the online player and reports its standing on each
            // list: Alex's address was allowed, not blocked, and Alex is not on the bypass list.
            String lookup = server.run("ipuser lookup alex");
            assertTrue(lookup.contains("Info for Alex:") && lookup.contains("IP Address: 198.51.100.7")
                    && lookup.contains("Manually Blocked: No") && lookup.contains("Manually Allowed: Yes")
                    && lookup.contains("Bypass Player: No"), lookup);
            // lookup works only for players who are online.
            assertTrue(server.run("ipuser lookup Nobody").contains("Nobody is not currently online."));
        }
    }

    @Test
    void onlyOpsRunTheCommandsWithoutLuckPerms() throws Exception {
        // Without LuckPerms loaded, a non-operator is refused each of these five commands and an
        // operator is refused none.
        String[] commands = {"ipallow list", "ipblock list", "iplist", "ipuser list", "ipupdate status"};
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            server.run("join Alex 198.51.100.7");
            for (String command : commands) {
                assertTrue(server.run("as Alex " + command).contains("[Alex] [RenroFen] You do not have permission"), command);
            }
            server.run("op Alex");
            for (String command : commands) {
                String answer = server.run("as Alex " + command);
                // The reply must be sent to Alex rather than the console and carry no permission
                // refusal.
                assertTrue(answer.startsWith("[Alex]") && !answer.contains("permission"), answer);
            }
        }
    }

    @Test
    void entriesSurviveARestart() throws Exception {
        // Both sessions use the same folder, so the second starts from what the first stored.
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            server.run("ipblock add 203.0.113.9");
            server.run("ipallow add 198.51.100.1");
            server.run("ipuser add Steve");
        }
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            String summary = server.run("iplist");
            assertTrue(summary.contains("Blocked IPs:  1") && summary.contains("Allowed IPs:  1")
                    && summary.contains("Bypass Players: 1"), summary);
            // The stored block also takes effect at join after the restart, not only in the
            // counts.
            assertTrue(server.run("join Bob 203.0.113.9").contains("Bob was refused"));
        }
    }
}
