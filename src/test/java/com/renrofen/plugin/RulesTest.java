/*
 * Checks ChatUtils.isValidIP directly, then that replies and the kick message come from an edited
 * messages.yml.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    @Test
    void isValidIP() {
        assertTrue(ChatUtils.isValidIP("203.0.113.255"));
        assertFalse(ChatUtils.isValidIP("256.1.1.1"));
        // Three octets are not a full address.
        assertFalse(ChatUtils.isValidIP("1.2.3"));
        assertTrue(ChatUtils.isValidIP("2001:db8::1"));
        assertFalse(ChatUtils.isValidIP(""));
    }

    @Test
    void messagesComeFromTheEditedFile() throws Exception {
        Files.createDirectories(dir.resolve("plugins/RenroFen"));
        // The edited file sets only the prefix, the kick message and ipblock.added; {prefix} and
        // {ip} are filled in, and the colour codes do not appear in the printed line.
        Files.writeString(dir.resolve("plugins/RenroFen/messages.yml"), "general:\n  prefix: '&8<RF> '\n"
                + "kick:\n  message: '&cGo away'\nipblock:\n  added: '{prefix}{ip} blocked'\n");
        try (ConsoleSession server = new ConsoleSession(dir, "reverse-dns-check: false\n")) {
            assertTrue(server.run("ipblock add 203.0.113.9").contains("[CONSOLE] <RF> 203.0.113.9 blocked"));
            // A key absent from the edited file is not filled from defaults; the reply names the
            // missing key.
            assertTrue(server.run("ipblock list").contains("Missing message: ipblock.list-header"));
            assertTrue(server.run("join Bob 203.0.113.9").contains("Bob was refused: Go away"));
        }
    }
}
