/*
 * Runs two sessions in separate folders against one MySQL-type database, so whatever the second
 * sees must come from the database rather than from local files. The three plugin tables are
 * dropped first so counts start from zero.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the MariaDB on 127.0.0.1:3306 that .ci/run starts (database renrofen, user renrofen). */
class MySqlStorageTest {

    private static final String CONFIG = "reverse-dns-check: false\ndatabase:\n  type: mysql\n  mysql:\n"
            + "    host: 127.0.0.1\n    database: renrofen\n    username: renrofen\n    password: renrofen\n";

    @TempDir
    Path dir;

    @Test
    void entriesSurviveARestart() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/renrofen", "renrofen", "renrofen");
             Statement st = db.createStatement()) {
            // Dropping the tables before the first session means the plugin has to create them
            // again.
            st.execute("DROP TABLE IF EXISTS renrofen_blocked_ips, renrofen_allowed_ips, renrofen_bypass_players");
        } catch (SQLException e) {
            // With no database reachable the test is skipped, except when the CI variable is set;
            // there the connection error is rethrown and fails the test.
            assumeTrue(System.getenv("CI") != null, "No MariaDB on 127.0.0.1:3306; .ci/run starts one");
            throw e;
        }
        // first and second are different folders, so no local file carries entries from one
        // session to the next.
        try (ConsoleSession server = new ConsoleSession(dir.resolve("first"), CONFIG)) {
            assertTrue(server.run("ipblock add 203.0.113.9").contains("has been added"));
            assertTrue(server.run("ipallow add 198.51.100.1").contains("has been added"));
            assertTrue(server.run("ipuser add Steve").contains("added to the bypass list"));
        }
        try (ConsoleSession server = new ConsoleSession(dir.resolve("second"), CONFIG)) {
            String summary = server.run("iplist");
            assertTrue(summary.contains("Blocked IPs:  1") && summary.contains("Allowed IPs:  1")
                    && summary.contains("Bypass Players: 1"), summary);
            // All three lists apply at join in the second session: Bob is refused, Steve gets in
            // through the bypass list, and Ann joins from an allowed address.
            assertTrue(server.run("join Bob 203.0.113.9").contains("Bob was refused"));
            assertTrue(server.run("join Steve 203.0.113.9").contains("Steve is online"));
            assertTrue(server.run("join Ann 198.51.100.1").contains("Ann is online"));
        }
    }
}
