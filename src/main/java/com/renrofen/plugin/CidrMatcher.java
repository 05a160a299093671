package com.renrofen.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CIDR list for IPv4 and IPv6 address matching.
 *
 * IPv4 addresses are stored as 32-bit ints; matching is a parallel array scan
 * using a single mask-and-compare per entry.
 *
 * IPv6 addresses are stored as pairs of 64-bit longs (high/low) with a prefix
 * length; matching is similarly a tight parallel loop.
 *
 * Instances are immutable: build once via {@link #load}.
 */
public class CidrMatcher {

    // ── IPv4 storage ──────────────────────────────────────────────────────────
    private final int[]  v4Network;  // network address  (network & mask)
    private final int[]  v4Mask;     // subnet mask bits
    private final int    v4Count;

    // ── IPv6 storage ──────────────────────────────────────────────────────────
    private final long[] v6High;     // high 64 bits of the *masked* network address
    private final long[] v6Low;      // low  64 bits of the *masked* network address
    private final int[]  v6Prefix;   // CIDR prefix length (0–128)
    private final int    v6Count;

    /**
     * Arrays are stored as given. Only load builds them.
     */
    private CidrMatcher(int[] v4Network, int[] v4Mask, int v4Count,
                        long[] v6High, long[] v6Low, int[] v6Prefix, int v6Count) {
        this.v4Network = v4Network;
        this.v4Mask    = v4Mask;
        this.v4Count   = v4Count;
        this.v6High    = v6High;
        this.v6Low     = v6Low;
        this.v6Prefix  = v6Prefix;
        this.v6Count   = v6Count;
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    public static CidrMatcher load(Logger log, File... files) {

        // Entries from all files are concatenated and duplicates kept. If no file is readable, the
        // result matches nothing.
        List<int[]>  v4List = new ArrayList<>();
        List<long[]> v6List = new ArrayList<>();
        int skipped = 0;

        for (File file : files) {
            if (file == null || !file.exists()) continue;
            log.info("[RenroFen] Loading CIDR list: " + file.getName());

            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    // Blank and comment lines are not counted as skipped.
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    try {
                        parseCidr(line, v4List, v6List);
                    } catch (Exception e) {
                        // Any parse failure counts here, including a bad prefix or a failed name
                        // lookup, and reading continues with the next line.
                        skipped++;
                    }
                }
            } catch (IOException e) {
                // Entries parsed before a read error are kept.
                log.log(Level.WARNING, "[RenroFen] Could not read " + file.getName() + ": " + e.getMessage());
            }

            // These counts are running totals across all files so far, not per file.
            log.info("[RenroFen] Loaded " + file.getName() + " → "
                    + v4List.size() + " IPv4 + " + v6List.size() + " IPv6 CIDRs total.");
        }

        if (skipped > 0) {
            log.warning("[RenroFen] Skipped " + skipped + " unparseable CIDR entries.");
        }

        int   v4Count   = v4List.size();
        int[] v4Net     = new int[v4Count];
        int[] v4Mask    = new int[v4Count];
        for (int i = 0; i < v4Count; i++) {
            v4Net[i]  = v4List.get(i)[0];
            v4Mask[i] = v4List.get(i)[1];
        }

        int    v6Count  = v6List.size();
        long[] v6High   = new long[v6Count];
        long[] v6Low    = new long[v6Count];
        int[]  v6Prefix = new int[v6Count];
        for (int i = 0; i < v6Count; i++) {
            v6High[i]   = v6List.get(i)[0];
            v6Low[i]    = v6List.get(i)[1];
            v6Prefix[i] = (int) v6List.get(i)[2];
        }

        return new CidrMatcher(v4Net, v4Mask, v4Count, v6High, v6Low, v6Prefix, v6Count);
    }

    // ── CIDR parsing ──────────────────────────────────────────────────────────

    private static void parseCidr(String cidr, List<int[]> v4List, List<long[]> v6List)
            throws Exception {

        int slash = cidr.indexOf('/');
        String addrStr   = slash >= 0 ? cidr.substring(0, slash) : cidr;
        // No slash means a single host: -1 becomes /32 or /128 below.
        int    prefixLen = slash >= 0 ? Integer.parseInt(cidr.substring(slash + 1)) : -1;

        // A literal address is parsed without a lookup, but a hostname line would be resolved
        // through DNS.
        InetAddress addr   = InetAddress.getByName(addrStr);
        byte[]      octets = addr.getAddress();

        if (octets.length == 4) {
            // IPv4 — compute mask, store masked network address
            int prefix = prefixLen >= 0 ? prefixLen : 32;
            // /0 is special-cased because Java int shifts use only the low 5 bits, so 0xFFFFFFFF
            // << 32 is still all ones. For example, /24 gives 0xFFFFFF00.
            int mask = (prefix == 0) ? 0 : (0xFFFFFFFF << (32 - prefix));
            int net  = toInt(octets) & mask;
            v4List.add(new int[]{net, mask});
        } else {
            // IPv6 — mask the two 64-bit halves, store masked network address
            int  prefix    = prefixLen >= 0 ? prefixLen : 128;
            long high      = toLong(octets, 0);
            long low       = toLong(octets, 8);

            long highMask, lowMask;
            // Long shifts use only the low 6 bits (-1L << 64 == -1L), hence the 0 and 64 cases.
            // For example, /48 gives highMask 0xFFFFFFFFFFFF0000.
            if (prefix == 0) {
                highMask = 0L;
                lowMask  = 0L;
            } else if (prefix <= 64) {
                highMask = (prefix == 64) ? -1L : (-1L << (64 - prefix));
                lowMask  = 0L;
            } else {
                // Prefixes 65–128 keep all 64 high bits. /128 shifts by 0, so every low bit is
                // kept.
                highMask = -1L;
                lowMask  = -1L << (128 - prefix);
            }

            // The prefix rides in the long array and is cast back to int in load.
            v6List.add(new long[]{high & highMask, low & lowMask, prefix});
        }
    }

    // ── Matching ──────────────────────────────────────────────────────────────

    /**
     * Returns true if {@code host} resolves to an IP matched by any CIDR entry.
     * Returns false on DNS failure.
     */
    public boolean matches(String host) {
        try {
            // A hostname here triggers a blocking DNS lookup.
            return matches(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Returns true if {@code address} is matched by any CIDR entry.
     */
    public boolean matches(InetAddress address) {
        // Java returns an IPv4-mapped IPv6 literal as a 4-byte address, so it is checked against
        // the IPv4 ranges.
        byte[] octets = address.getAddress();

        if (octets.length == 4) {
            int ip = toInt(octets);
            // Parallel array scan: one AND + one compare per entry.
            for (int i = 0; i < v4Count; i++) {
                if ((ip & v4Mask[i]) == v4Network[i]) return true;
            }
        } else {
            long high = toLong(octets, 0);
            long low  = toLong(octets, 8);
            for (int i = 0; i < v6Count; i++) {
                // Masks are rebuilt from the prefix per entry. They must match parseCidr exactly,
                // or the stored networks will never compare equal.
                int  prefix   = v6Prefix[i];
                long highMask, lowMask;
                if (prefix == 0) {
                    highMask = 0L;
                    lowMask  = 0L;
                } else if (prefix <= 64) {
                    highMask = (prefix == 64) ? -1L : (-1L << (64 - prefix));
                    lowMask  = 0L;
                } else {
                    highMask = -1L;
                    lowMask  = -1L << (128 - prefix);
                }
                if ((high & highMask) == v6High[i] && (low & lowMask) == v6Low[i]) return true;
            }
        }
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static int toInt(byte[] b) {
        // The 0xFF mask undoes byte sign extension: byte 0xC0 becomes 192, not -64.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
             | ((b[2] & 0xFF) <<  8) |  (b[3] & 0xFF);
    }

    private static long toLong(byte[] b, int from) {
        long result = 0;
        // Big-endian: b[from] ends up in the top 8 bits.
        for (int i = 0; i < 8; i++) result = (result << 8) | (b[from + i] & 0xFF);
        return result;
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    public int getV4Count() { return v4Count; }
    public int getV6Count() { return v6Count; }
}
