/*
 * Checks the order of the join-time checks with reverse-DNS lookups switched off or on in
 * config.yml. A bypass player or an allowed address gets in even from a blocked address, a blocked
 * address alone is refused, and an unlisted one is admitted.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinCheckTest {

    @TempDir
    Path dir;

    @Test
    void exemptionsComeBeforeTheBlockList() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, "reverse-dns-check: false\n")) {
            server.run("ipblock add 203.0.113.9");
            server.run("ipuser add Steve");
            assertTrue(server.run("join Steve 203.0.113.9").contains("Steve is online"));

            server.run("ipblock add 203.0.113.10");
            server.run("ipallow add 203.0.113.10");
            assertTrue(server.run("join Alex 203.0.113.10").contains("Alex is online"));

            assertTrue(server.run("join Bob 203.0.113.9").contains("Bob was refused: Connection Refused"));
            assertTrue(server.run("join Eve 198.51.100.7").contains("Eve is online"));
        }
    }

    @Test
    void reverseDnsMarkerRefuses() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, "reverse-dns-check: true\n")) {
            assertTrue(server.run("join Mallory 127.0.0.2").contains("Mallory was refused: Connection Refused"));
            assertTrue(server.run("join Carol 127.0.0.3").contains("Carol is online"));
        }
    }
}
