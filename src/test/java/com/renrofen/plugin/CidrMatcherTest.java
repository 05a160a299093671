/*
 * Writes small CIDR list files into a temporary folder, loads each through CidrMatcher.load, and
 * checks which addresses the resulting matcher accepts and how many IPv4 and IPv6 ranges it kept.
 * The load helper is the only way these tests build a matcher, so every case starts from a real
 * file on disk.
 */
package com.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CidrMatcherTest {

    @TempDir
    Path dir;

    private CidrMatcher load(String name, String lines) throws Exception {
        // Files.writeString returns the path it wrote, so the file is created and handed to the
        // loader as a File in one expression.
        return CidrMatcher.load(Logger.getAnonymousLogger(), Files.writeString(dir.resolve(name), lines).toFile());
    }

    @Test
    void ipv4PrefixesAndBareAddresses() throws Exception {
        CidrMatcher all = load("all", "0.0.0.0/0\n");
        assertTrue(all.matches("8.8.8.8"));
        assertFalse(all.matches("2001:db8::1"));

        CidrMatcher m = load("v4", "203.0.113.9/32\n198.51.100.7\n");
        assertTrue(m.matches("203.0.113.9"));
        assertFalse(m.matches("203.0.113.8"));
        assertTrue(m.matches("198.51.100.7"));
        assertFalse(m.matches("198.51.100.6"));
        assertTrue(m.matches("::ffff:198.51.100.7"));
    }

    @Test
    void ipv6PrefixesBelowAtAndAbove64() throws Exception {
        // Prefixes of 48, 64, 96 and 128 cut the 128-bit address below, at and above its 64-bit
        // middle. For /96, 2001:db8:cc::ffff:1 keeps the first six groups 2001:0db8:00cc:0:0:0 and
        // matches, while 2001:db8:cc::1:0:1 has 1 in the sixth group and does not.
        CidrMatcher m = load("v6", "2001:db8:aa::/48\n2001:db8:bb:1::/64\n2001:db8:cc::/96\n2001:db8:dd::1/128\n");
        assertTrue(m.matches("2001:db8:aa:ffff::1"));
        assertFalse(m.matches("2001:db8:ab::1"));
        assertTrue(m.matches("2001:db8:bb:1:ffff::1"));
        assertFalse(m.matches("2001:db8:bb:2::1"));
        assertTrue(m.matches("2001:db8:cc::ffff:1"));
        assertFalse(m.matches("2001:db8:cc::1:0:1"));
        assertTrue(m.matches("2001:db8:dd::1"));
        assertFalse(m.matches("2001:db8:dd::2"));
    }

    @Test
    void commentsBlankAndBadLinesAreSkipped() throws Exception {
        CidrMatcher m = load("mixed", "# comment\n\n   \nnot-an-address\n1.2.3.4/abc\n192.0.2.0/24\n2001:db8::/32\n");
        assertEquals(1, m.getV4Count());
        assertEquals(1, m.getV6Count());
    }
}
