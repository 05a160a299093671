package com.renrofen.plugin;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Join-check logic.
 */
public class IPCheckManager {

    /**
     * ALLOWED means an exemption matched and later checks were skipped. PASS means no rule
     * matched. BLOCKED means a block rule matched.
     */
    public enum CheckResult { ALLOWED, BLOCKED, PASS }

    // Thread-safe CIDR matcher
    private final AtomicReference<CidrMatcher> matcherRef = new AtomicReference<>();

    private final RenroFen plugin;

    public IPCheckManager(RenroFen plugin) {
        this.plugin = plugin;
    }

    /**
     * The matcher can be replaced from another thread while checks run. The reference stays null
     * until the first set, so callers must handle null.
     */
    public void setMatcher(CidrMatcher matcher) { matcherRef.set(matcher); }
    public CidrMatcher getMatcher()             { return matcherRef.get(); }

    /**
     * Run all checks in priority order:
     * 1. LuckPerms permission bypass (renrofen.bypass)
     * 2. Bypass player list
     * 3. IP allow list
     * 4. IP block list (manually blocked IPs)
     * 5. Firehol CIDR matcher
     * 6. Reverse DNS check (if enabled)
     */
    public CheckResult check(String ip, String playerName) {
        // Every exemption is tested before any block rule. A bypassed player or allow-listed IP is
        // therefore never blocked, even if the IP is on the manual block list.
        ConfigManager cfg = plugin.getConfigManager();

        // ── 1. LuckPerms bypass permission ──────────────────────────────────
        if (plugin.getLuckPerms().hasBypass(playerName)) {
            logAllow(cfg, playerName, ip, "BYPASS (LuckPerms renrofen.bypass)");
            return CheckResult.ALLOWED;
        }

        // ── 2. Bypass player list ────────────────────────────────────────────
        if (cfg.isBypassPlayer(playerName)) {
            logAllow(cfg, playerName, ip, "BYPASS (bypass list)");
            return CheckResult.ALLOWED;
        }

        // ── 3. IP allow list ─────────────────────────────────────────────────
        if (cfg.isAllowedIP(ip)) {
            logAllow(cfg, playerName, ip, "ALLOWED (IP allow-list)");
            return CheckResult.ALLOWED;
        }

        // ── 4. Manual block list ─────────────────────────────────────────────
        if (cfg.isBlocked(ip)) {
            // Blocks are always logged as warnings. Allows and passes are logged only when
            // connection logging is enabled.
            plugin.getLogger().warning("[RenroFen] " + playerName + " (" + ip + ") → BLOCKED (manual block-list)");
            return CheckResult.BLOCKED;
        }

        // ── 5. Firehol CIDR check ────────────────────────────────────────────
        CidrMatcher matcher = matcherRef.get();
        if (matcher != null && matcher.matches(ip)) {
            plugin.getLogger().warning("[RenroFen] " + playerName + " (" + ip + ") → BLOCKED (Firehol CIDR)");
            return CheckResult.BLOCKED;
        }

        // ── 6. Reverse DNS (optional) ────────────────────────────────────────
        if (cfg.isReverseDnsCheck()) {
            CheckResult dns = checkReverseDns(ip, playerName);
            // Reverse DNS can only block. Any other outcome falls through to the final PASS.
            if (dns == CheckResult.BLOCKED) return CheckResult.BLOCKED;
        }

        logAllow(cfg, playerName, ip, "PASS");
        return CheckResult.PASS;
    }

    /**
     * Logs only when connection logging is enabled in the config.
     */
    private void logAllow(ConfigManager cfg, String player, String ip, String reason) {
        if (cfg.isLogConnections()) {
            plugin.getLogger().info("[RenroFen] " + player + " (" + ip + ") → " + reason);
        }
    }

    /**
     * Reverse DNS check.
     * Performs a reverse lookup on the IP and checks if the hostname contains
     * known datacenter, VPN, or proxy provider markers.
     * Only called when reverse DNS checks are enabled in the config.
     */
    private CheckResult checkReverseDns(String ip, String playerName) {
        try {
            InetAddress   addr     = InetAddress.getByName(ip);
            // getCanonicalHostName performs a reverse lookup on the calling thread. If no name is
            // found, it returns the address text itself.
            String        hostname = addr.getCanonicalHostName().toLowerCase();

            // If canonical hostname equals IP, no PTR record exists — pass
            if (hostname.equals(ip)) return CheckResult.PASS;

            // Known datacenter/VPN provider markers found in reverse DNS
            String[] markers = {
                // Cloud providers
                "amazonaws.com", "googleusercontent.com", "azure.com", "azurewebsites.net",
                // Hosting providers commonly used for VPNs
                "digitalocean.com", "linode.com", "linodeusercontent.com", "vultr.com",
                "hetzner.com", "hetzner.de", "ovh.com", "ovh.net", "ovhcloud.com",
                "choopa.com", "choopa.net", "psychz.net", "nocix.net", "serverius.net",
                "leaseweb.com", "leaseweb.net", "quadranet.com", "reliablesite.net",
                // VPN / proxy keywords in hostname
                "tor-exit", "torproject.org", "mullvad.net", "nordvpn.com", "expressvpn.com",
                "protonvpn.com", "privateinternetaccess.com", "surfshark.com",
                "cyberghost", "ipvanish.com", "purevpn.com", "perfect-privacy.com",
                "hidemyass.com", "vpnunlimited.com",
                // Generic proxy markers
                "proxy", "vpn", "socks", "anonymize"
            };

            // Markers are plain substrings, so short ones like "vpn" or "proxy" match anywhere in
            // the hostname. The first hit blocks.
            for (String marker : markers) {
                if (hostname.contains(marker)) {
                    plugin.getLogger().warning("[RenroFen] " + playerName + " (" + ip + ") → BLOCKED (rDNS: " + hostname + ")");
                    return CheckResult.BLOCKED;
                }
            }
        } catch (Exception e) {
            // Reverse lookup failed — treat as inconclusive, pass through
            plugin.getLogger().log(Level.FINE, "[RenroFen] rDNS failed for " + ip + ": " + e.getMessage());
        }
        return CheckResult.PASS;
    }
}
