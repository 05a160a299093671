/*
 * Checks start-up: a fresh folder gets config.yml, messages.yml and renrofen.db, and all five
 * commands answer. A MySQL database that cannot be reached leaves the plugin disabled with its
 * commands unregistered.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void freshFolderGetsItsFilesAndTheFiveCommands() throws Exception {
        try (ConsoleSession server = new ConsoleSession(dir, null)) {
            assertTrue(server.enabled());
            for (String file : new String[]{"config.yml", "messages.yml", "renrofen.db"}) {
                assertTrue(Files.exists(dir.resolve("plugins/RenroFen/" + file)), file);
            }
            assertTrue(server.run("ipallow list").contains("allow-list is currently empty"));
            assertTrue(server.run("ipblock list").contains("block-list is currently empty"));
            assertTrue(server.run("iplist").contains("List Summary"));
            assertTrue(server.run("ipuser list").contains("bypass list is currently empty"));
            assertTrue(server.run("ipupdate status").contains("Firehol List Status"));
        }
    }

    @Test
    void unreachableDatabaseDisablesThePlugin() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port that is most likely not
        // listening when the plugin connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String config = "database:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: " + closedPort + "\n";
        // ConsoleSession waits for the matcher only when the plugin is enabled, so this start
        // returns without waiting.
        try (ConsoleSession server = new ConsoleSession(dir, config)) {
            assertFalse(server.enabled());
            // A disabled plugin's commands are unknown to the host.
            assertTrue(server.run("ipblock list").contains("Unknown command: ipblock"));
        }
    }
}
