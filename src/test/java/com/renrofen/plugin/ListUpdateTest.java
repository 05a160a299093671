/*
 * Runs the plugin against a local HttpServer that serves the four list files under their download
 * paths, with firehol.download-base-url pointed at the server's port. Each request path is
 * recorded, so tests can tell whether and what the plugin downloaded. Lists written to the firehol
 * folder before start count as fresh, so only ipupdate or force-update-on-start fetches them; the
 * tests then check file contents, .bak backups, the active CIDR counts and join refusals.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The lists are served from an HTTP server on 127.0.0.1 that firehol.download-base-url points at. */
class ListUpdateTest {

    /**
     * Paths the plugin requests under the base URL; FILES below holds the local file names in the
     * same order.
     */
    private static final String LEVEL1 = "/firehol/blocklist-ipsets/master/firehol_level1.netset";
    private static final String ANON = "/firehol/blocklist-ipsets/master/firehol_anonymous.netset";
    private static final String VPN = "/X4BNet/lists_vpn/main/output/vpn/ipv4.txt";
    private static final String DC = "/X4BNet/lists_vpn/main/output/datacenter/ipv4.txt";
    private static final String[] FILES = {"firehol_level1.netset", "firehol_anonymous.netset",
            "x4bnet_vpn.netset", "x4bnet_datacenter.netset"};

    @TempDir
    Path dir;

    /** Served bodies by path; a path with none answers 404. */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * A CopyOnWriteArrayList because the server's handler thread adds to it while the test thread
     * reads it.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private String config;

    @BeforeEach
    void serve() throws Exception {
        // Together the four bodies hold 4 IPv4 ranges and 1 IPv6 range, the counts the update
        // messages expect when all lists are on.
        served.putAll(Map.of(LEVEL1, "# level1\n198.51.100.0/24\n2001:db8::/32\n", ANON, "203.0.113.0/25\n",
                VPN, "192.0.2.0/25\n", DC, "192.0.2.128/25\n"));
        // Port 0 lets the system choose a free port, read back into config below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body at all; this covers the 404 and also the empty 200 that
            // one test serves and expects to fail.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // reverse-dns-check is off so that only the lists decide each join.
        config = "reverse-dns-check: false\nfirehol:\n  download-base-url: http://127.0.0.1:"
                + http.getAddress().getPort() + "/\n";
    }

    @AfterEach
    void stopServing() {
        http.stop(0);
    }

    /** Lists already on disk and fresh, so the start-up update leaves them alone. */
    private Path writeLists(String content) throws Exception {
        // createDirectories also makes plugins/RenroFen and returns the folder, so tests can read
        // the files back.
        Path folder = Files.createDirectories(dir.resolve("plugins/RenroFen/firehol"));
        for (String file : FILES) Files.writeString(folder.resolve(file), content);
        return folder;
    }

    @Test
    void ipupdateDownloadsReportsAndTheMatcherRefuses() throws Exception {
        Path folder = writeLists("# old\n");
        try (ConsoleSession server = new ConsoleSession(dir, config)) {
            assertTrue(requested.isEmpty(), "fresh lists were downloaded at start: " + requested);
            server.run("ipupdate");
            // The update finishes after run returns, so await polls for the completion message.
            server.await("Update complete! 4 IPv4 + 1 IPv6 CIDRs now active.");
            for (String file : FILES) {
                assertTrue(Files.readString(folder.resolve(file)).contains("/"), file);
                // Each file gets exactly one backup whose name is the file name, a dot, something,
                // and .bak.
                assertEquals(1, folder.toFile().list((d, name) -> name.startsWith(file + ".") && name.endsWith(".bak")).length, file);
            }
            assertTrue(server.run("join Eve 198.51.100.20").contains("Eve was refused: Connection Refused"));

            String status = server.run("ipupdate status");
            // Each file is a few bytes, so its size shows as 0 KB.
            for (String file : FILES) assertTrue(status.contains(file + " → 0 KB | Updated: "), status);
            String backups = server.run("ipupdate backups");
            for (String file : FILES) assertTrue(backups.contains("- " + file + "."), backups);

            assertEquals("[CONSOLE] [status, reload, backups]", server.run("tab ipupdate ").trim());
            server.run("ipupdate reload");
            // reload reports the same counts from the files the update wrote.
            server.await("Matcher reloaded: 4 IPv4 + 1 IPv6 CIDRs.");
        }
    }

    @Test
    void switchedOffListIsNeitherDownloadedNorLoaded() throws Exception {
        writeLists("192.0.2.0/25\n");
        try (ConsoleSession server = new ConsoleSession(dir, config + "lists:\n  x4bnet-vpn: false\n")) {
            server.run("ipupdate");
            server.await("Update complete! 3 IPv4 + 1 IPv6 CIDRs now active.");
            assertFalse(requested.contains(VPN));
            assertTrue(server.run("join Eve 192.0.2.10").contains("Eve is online"));
        }
    }

    @Test
    void failedDownloadKeepsThePreviousFile() throws Exception {
        Path level1 = writeLists("198.51.100.0/24\n").resolve(FILES[0]);
        // Only level1 stays on, so each ipupdate makes exactly one request.
        String lists = "lists:\n  firehol-anonymous: false\n  x4bnet-vpn: false\n  x4bnet-datacenter: false\n";
        try (ConsoleSession server = new ConsoleSession(dir, config + lists)) {
            // First a 404, then a 200 with an empty body; both count as failures and the file
            // keeps its earlier contents.
            served.remove(LEVEL1);
            server.run("ipupdate");
            server.await("Download failed.");
            served.put(LEVEL1, "");
            server.run("ipupdate");
            server.await("Download failed.");
            assertEquals(2, requested.size());
            assertEquals("198.51.100.0/24\n", Files.readString(level1));
        }
    }

    @Test
    void startUpSkipsYoungListsUnlessForced() throws Exception {
        writeLists("# old\n");
        try (ConsoleSession server = new ConsoleSession(dir, config)) {
            assertTrue(requested.isEmpty(), requested.toString());
        }
        // The second session differs only by force-update-on-start, which fetches all four lists
        // at start-up despite their age.
        try (ConsoleSession server = new ConsoleSession(dir, config.replace("firehol:\n",
                "firehol:\n  force-update-on-start: true\n"))) {
            // ConsoleSession waits for the matcher to be ready, and by then all four lists have
            // been requested.
            assertEquals(4, requested.size());
            assertTrue(server.run("join Eve 198.51.100.20").contains("Eve was refused"));
        }
    }
}
